package com.valdenix.hcesdk.mpp.comm.message;

/**
 * Tells the MPP how a replenishment ended: "00" stored, "99" failed.
 */
public class MPPNotificationReplenishTokenRequest extends MPPRequest {
    private String status, tokenID;

    public MPPNotificationReplenishTokenRequest() { super("NOTIFY_REPLENISH"); }

    public void setStatus(String status) { this.status = status; }
    public void setTokenID(String tokenID) { this.tokenID = tokenID; }
}
