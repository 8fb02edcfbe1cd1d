/*
 * Token states; only ACTIVE cards count as active and can answer a reader.
 */
package com.valdenix.hcesdk.api;

public enum TokenState {
    ACTIVE, SUSPENDED
}
