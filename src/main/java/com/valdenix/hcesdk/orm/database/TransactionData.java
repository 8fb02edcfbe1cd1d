package com.valdenix.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A payment made on this device, kept until it is uploaded to the MPP.
 */
@DatabaseTable(tableName = "transaction_log")
public class TransactionData {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String tokenID;
    @DatabaseField
    private String amount;
    @DatabaseField
    private String atc;
    @DatabaseField
    private String cryptogram;
    @DatabaseField
    private String cryptogramInformationData;
    @DatabaseField
    private String currencyCode;
    @DatabaseField
    private String dateTime;
    @DatabaseField
    private String unpredictableNumber;
    @DatabaseField
    private String panSeq;
    @DatabaseField
    private String transType;
    @DatabaseField
    private int uploaded;

    TransactionData() {
    }

    public TransactionData(String tokenID, String amount, String atc, String cryptogram, String cryptogramInformationData,
                           String currencyCode, String dateTime, String unpredictableNumber, String panSeq, String transType) {
        this.tokenID = tokenID;
        this.amount = amount;
        this.atc = atc;
        this.cryptogram = cryptogram;
        this.cryptogramInformationData = cryptogramInformationData;
        this.currencyCode = currencyCode;
        this.dateTime = dateTime;
        this.unpredictableNumber = unpredictableNumber;
        this.panSeq = panSeq;
        this.transType = transType;
    }

    public String getTokenID() { return tokenID; }
    public String getAmount() { return amount; }
    public String getAtc() { return atc; }
    public String getCryptogram() { return cryptogram; }
    public String getCryptogramInformationData() { return cryptogramInformationData; }
    public String getCurrencyCode() { return currencyCode; }
    public String getDateTime() { return dateTime; }
    public String getUnpredictableNumber() { return unpredictableNumber; }
    public String getPanSeq() { return panSeq; }
    public String getTransType() { return transType; }
    public int getUploaded() { return uploaded; }
    public void setUploaded(int uploaded) { this.uploaded = uploaded; }
}
