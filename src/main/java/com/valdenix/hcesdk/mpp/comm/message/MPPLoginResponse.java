package com.valdenix.hcesdk.mpp.comm.message;

/**
 * Login answer: the session ID and the session's MAC and ENC keys, each encrypted under the DEK.
 */
public class MPPLoginResponse extends MPPResponse {
    private String sessionID, macKey, encKey, error;

    public boolean isSuccessful() { return "00".equals(getRespCode()); }
    public String getSessionID() { return sessionID; }
    public String getMacKey() { return macKey; }
    public String getEncKey() { return encKey; }
    public String getError() { return error; }
}
