/*
 * Who verified the cardholder on the device, or NONE if nobody did.
 */
package com.valdenix.hcesdk.api;

public enum CVMVerifyingEntity {
    NONE, MOBILE_APPLICATION, MOBILE_OS
}
