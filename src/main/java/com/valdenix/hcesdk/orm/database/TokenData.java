package com.valdenix.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One limited-use key of a token, both keys wrapped under the KEK.
 */
@DatabaseTable(tableName = "token_key")
public class TokenData {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(index = true)
    private String tokenID;
    @DatabaseField
    private String luk;
    @DatabaseField
    private String luk2;
    @DatabaseField
    private String atc;
    @DatabaseField
    private String derivationData;
    @DatabaseField
    private String ttl;

    public String getTokenID() { return tokenID; }
    public void setTokenID(String tokenID) { this.tokenID = tokenID; }
    public String getLuk() { return luk; }
    public void setLuk(String luk) { this.luk = luk; }
    public void setLuk2(String luk2) { this.luk2 = luk2; }
    public String getAtc() { return atc; }
    public void setAtc(String atc) { this.atc = atc; }
    public void setDerivationData(String derivationData) { this.derivationData = derivationData; }
    public String getTtl() { return ttl; }
    public void setTtl(String ttl) { this.ttl = ttl; }
}
