/*
 * Immutable pair of token ID and state. toString joins them with a space, for example "T1 ACTIVE".
 */
package com.valdenix.hcesdk.api;

public class Token {
    private final String tokenID;
    private final TokenState tokenState;

    public Token(String tokenID, TokenState tokenState) {
        this.tokenID = tokenID;
        this.tokenState = tokenState;
    }

    public String getTokenID() { return tokenID; }

    @Override
    public String toString() { return tokenID + " " + tokenState; }
}
