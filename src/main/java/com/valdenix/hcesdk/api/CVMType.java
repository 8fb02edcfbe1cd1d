/*
 * Kinds of device cardholder verification, including NONE for no verification.
 */
package com.valdenix.hcesdk.api;

public enum CVMType {
    NONE, PASSCODE, FINGERPRINT, PATTERN
}
