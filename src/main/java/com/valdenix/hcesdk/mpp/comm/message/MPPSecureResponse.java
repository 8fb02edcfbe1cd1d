package com.valdenix.hcesdk.mpp.comm.message;

public class MPPSecureResponse extends MPPResponse {
    public static final String APP_LOGIN_EXPIRED = "81";
    public static final String APP_LOGIN_INVALID = "82";

    private String payload;

    public String getPayload() { return payload; }
    public boolean isAppLoginExpired() { return APP_LOGIN_EXPIRED.equals(getRespCode()); }
    public boolean isAppLoginInvalid() { return APP_LOGIN_INVALID.equals(getRespCode()); }
}
