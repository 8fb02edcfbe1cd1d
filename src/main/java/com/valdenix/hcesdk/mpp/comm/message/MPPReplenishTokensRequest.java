package com.valdenix.hcesdk.mpp.comm.message;

public class MPPReplenishTokensRequest extends MPPRequest {
    private String tokenID, numKeys, encryptedDEK, mppPubKeyId, fpinfo;

    public MPPReplenishTokensRequest() { super("REPLENISH"); }

    public void setTokenID(String tokenID) { this.tokenID = tokenID; }
    public void setNumKeys(String numKeys) { this.numKeys = numKeys; }
    public void setEncryptedDEK(String encryptedDEK) { this.encryptedDEK = encryptedDEK; }
    public void setMppPubKeyId(String mppPubKeyId) { this.mppPubKeyId = mppPubKeyId; }
    public void setFpinfo(String fpinfo) { this.fpinfo = fpinfo; }
}
