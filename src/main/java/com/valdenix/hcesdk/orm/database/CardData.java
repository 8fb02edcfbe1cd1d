package com.valdenix.hcesdk.orm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valdenix.hcesdk.api.TokenState;

/**
 * A provisioned card: its token and what a payment answers with.
 */
@DatabaseTable(tableName = "card")
public class CardData {
    @DatabaseField(id = true)
    private String tokenID;
    @DatabaseField
    private TokenState tokenState;
    @DatabaseField
    private String maskedRealPan;
    @DatabaseField
    private String aid;
    @DatabaseField
    private String panSeq;
    @DatabaseField
    private String track2;
    @DatabaseField
    private boolean defaultCard;

    public String getTokenID() { return tokenID; }
    public TokenState getTokenState() { return tokenState; }
    public void setTokenState(TokenState tokenState) { this.tokenState = tokenState; }
    public String getMaskedRealPan() { return maskedRealPan; }
    public String getAid() { return aid; }
    public String getPanSeq() { return panSeq; }
    public String getTrack2() { return track2; }
    public boolean isDefaultCard() { return defaultCard; }
    public void setDefaultCard(boolean defaultCard) { this.defaultCard = defaultCard; }
}
