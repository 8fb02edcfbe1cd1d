package com.valdenix.hcesdk.mpp.comm.message;

public class MPPOtpResponse extends MPPResponse {
    private String enrolID, idvExpiry, idvLength, idvMaxAttempt;

    public String getEnrolID() { return enrolID; }
    public String getIdvExpiry() { return idvExpiry; }
    public String getIdvLength() { return idvLength; }
    public String getIdvMaxAttempt() { return idvMaxAttempt; }
}
