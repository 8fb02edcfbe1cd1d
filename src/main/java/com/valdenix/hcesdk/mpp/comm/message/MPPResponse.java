package com.valdenix.hcesdk.mpp.comm.message;

/**
 * An answer from the MPP; respCode "00" means success.
 */
public abstract class MPPResponse {
    private String respCode;

    public String getRespCode() { return respCode; }
}
