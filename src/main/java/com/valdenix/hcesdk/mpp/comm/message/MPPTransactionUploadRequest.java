package com.valdenix.hcesdk.mpp.comm.message;

public class MPPTransactionUploadRequest extends MPPRequest {
    private String tokenID, amount, atc, cryptogram, cryptogramInformationData, currencyCode,
            datetime, unpredictableNo, panSeq, transType;

    public MPPTransactionUploadRequest() { super("TRANSACTION_UPLOAD"); }

    public void setTokenID(String tokenID) { this.tokenID = tokenID; }
    public void setAmount(String amount) { this.amount = amount; }
    public void setAtc(String atc) { this.atc = atc; }
    public void setCryptogram(String cryptogram) { this.cryptogram = cryptogram; }
    public void setCryptogramInformationData(String cid) { this.cryptogramInformationData = cid; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public void setDatetime(String datetime) { this.datetime = datetime; }
    public void setUnpredictableNo(String unpredictableNo) { this.unpredictableNo = unpredictableNo; }
    public void setPanSeq(String panSeq) { this.panSeq = panSeq; }
    public void setTransType(String transType) { this.transType = transType; }
}
