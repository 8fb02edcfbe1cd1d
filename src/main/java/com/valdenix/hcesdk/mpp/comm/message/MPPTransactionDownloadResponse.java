package com.valdenix.hcesdk.mpp.comm.message;

public class MPPTransactionDownloadResponse extends MPPResponse {
    private String currencyCode, geoLocation, industryCategory, merchName, transAmount, transDate,
            transStatus, transType;

    public String getCurrencyCode() { return currencyCode; }
    public String getGeoLocation() { return geoLocation; }
    public String getIndustryCategory() { return industryCategory; }
    public String getMerchName() { return merchName; }
    public String getTransAmount() { return transAmount; }
    public String getTransDate() { return transDate; }
    public String getTransStatus() { return transStatus; }
    public String getTransType() { return transType; }
}
