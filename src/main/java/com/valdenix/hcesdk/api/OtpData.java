/*
 * Mutable holder for OTP enrollment values: expiry, code length, maximum attempts and enrollment
 * ID. All are plain strings with no parsing, and unset fields read as null.
 */
package com.valdenix.hcesdk.api;

public class OtpData {
    private String idvExpiry, idvLength, idvMaxAttempt, enrollID;

    public String getIdvExpiry() { return idvExpiry; }
    public void setIdvExpiry(String idvExpiry) { this.idvExpiry = idvExpiry; }
    public String getIdvLength() { return idvLength; }
    public void setIdvLength(String idvLength) { this.idvLength = idvLength; }
    public String getIdvMaxAttempt() { return idvMaxAttempt; }
    public void setIdvMaxAttempt(String idvMaxAttempt) { this.idvMaxAttempt = idvMaxAttempt; }
    public String getEnrollID() { return enrollID; }
    public void setEnrollID(String enrollID) { this.enrollID = enrollID; }
}
