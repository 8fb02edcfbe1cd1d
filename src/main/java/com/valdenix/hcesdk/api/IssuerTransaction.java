/*
 * Mutable holder for one transaction as the issuer reports it. It covers currency, location,
 * industry category, merchant, amount, date, status, type and a masked card number. Each field has
 * a plain getter and setter pair with no checks.
 */
package com.valdenix.hcesdk.api;

public class IssuerTransaction {
    /**
     * Every field is a String, amounts and dates included, so nothing parses or range-checks a
     * value when it is set. A field never set reads as null.
     */
    private String currencyCode, geoLocation, industryCategory, merchName, transAmount, transDate,
            transStatus, transType, maskedRealPan;

    public String getCurrencyCode() { return currencyCode; }
    public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
    public String getGeoLocation() { return geoLocation; }
    public void setGeoLocation(String geoLocation) { this.geoLocation = geoLocation; }
    public String getIndustryCategory() { return industryCategory; }
    public void setIndustryCategory(String industryCategory) { this.industryCategory = industryCategory; }
    public String getMerchName() { return merchName; }
    public void setMerchName(String merchName) { this.merchName = merchName; }
    public String getTransAmount() { return transAmount; }
    public void setTransAmount(String transAmount) { this.transAmount = transAmount; }
    public String getTransDate() { return transDate; }
    public void setTransDate(String transDate) { this.transDate = transDate; }
    public String getTransStatus() { return transStatus; }
    public void setTransStatus(String transStatus) { this.transStatus = transStatus; }
    public String getTransType() { return transType; }
    public void setTransType(String transType) { this.transType = transType; }
    public String getMaskedRealPan() { return maskedRealPan; }
    public void setMaskedRealPan(String maskedRealPan) { this.maskedRealPan = maskedRealPan; }
}
