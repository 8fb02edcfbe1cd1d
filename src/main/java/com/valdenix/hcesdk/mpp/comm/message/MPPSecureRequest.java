package com.valdenix.hcesdk.mpp.comm.message;

/**
 * Envelope of every message after login; payload is a JWE under the session keys.
 */
public class MPPSecureRequest {
    private String requestorID, sessionID, clientID, payload;

    public void setRequestorID(String requestorID) { this.requestorID = requestorID; }
    public void setSessionID(String sessionID) { this.sessionID = sessionID; }
    public void setClientID(String clientID) { this.clientID = clientID; }
    public void setPayload(String payload) { this.payload = payload; }
}
