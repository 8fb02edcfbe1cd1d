package com.valdenix.hcesdk.mpp.comm.message;

public class MPPTransactionDownloadRequest extends MPPRequest {
    private String tokenID;

    public MPPTransactionDownloadRequest() { super("TRANSACTION_DOWNLOAD"); }

    public void setTokenID(String tokenID) { this.tokenID = tokenID; }
}
