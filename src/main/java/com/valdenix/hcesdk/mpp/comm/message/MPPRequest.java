package com.valdenix.hcesdk.mpp.comm.message;

/**
 * A message to the MPP; messageType tells the MPP how to read the rest.
 */
public abstract class MPPRequest {
    private final String messageType;

    protected MPPRequest(String messageType) { this.messageType = messageType; }

    public String getMessageType() { return messageType; }
}
