package com.valdenix.hcesdk.mpp.comm.message;

public class MPPOtpRequest extends MPPRequest {
    private String enrolID, idvType;

    public MPPOtpRequest() { super("OTP"); }

    public void setEnrolID(String enrolID) { this.enrolID = enrolID; }
    public void setIdvType(String idvType) { this.idvType = idvType; }
}
