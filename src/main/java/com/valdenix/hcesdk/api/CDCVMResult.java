package com.valdenix.hcesdk.api;

/**
 * Outcome of the cardholder verification done on the device before a payment.
 */
public class CDCVMResult {
    private final boolean verified;
    private final CVMType type;
    private final CVMVerifyingEntity entity;

    public CDCVMResult(boolean verified, CVMType type, CVMVerifyingEntity entity) {
        this.verified = verified;
        this.type = type;
        this.entity = entity;
    }

    /** True when a CVM other than NONE was verified on the device. */
    public boolean isCdcvmPerformed() { return verified && type != CVMType.NONE && entity != CVMVerifyingEntity.NONE; }
}
