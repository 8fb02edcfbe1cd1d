/*
 * Reads cards through CardDatabase.query, so any database failure surfaces as
 * IllegalStateException. getLUKsCount returns a token's stored key count as a string.
 * getAllActiveTokens and getAllActiveCards filter all cards down to those whose state is ACTIVE.
 */
package com.valdenix.hcesdk.api.service;

import b.CardDatabase;

import com.valdenix.hcesdk.api.Token;
import com.valdenix.hcesdk.api.TokenState;
import com.valdenix.hcesdk.exception.NoCardException;
import com.valdenix.hcesdk.orm.database.CardData;

import java.util.ArrayList;
import java.util.List;

public class CardService {

    /** How many limited-use keys the token holds. */
    public String getLUKsCount(String tokenID) throws NoCardException {
        // An unknown token throws NoCardException rather than returning "0". A card with no keys
        // left does return "0".
        if (CardDatabase.query(db -> db.getCardData(tokenID)) == null) {
            throw new NoCardException("No card for token " + tokenID);
        }
        int count = CardDatabase.query(db -> db.getStoredKeyCount(tokenID));
        return String.valueOf(count);
    }

    public List<Token> getAllActiveTokens() {
        List<Token> tokens = new ArrayList<>();
        for (CardData card : getAllActiveCards()) {
            tokens.add(new Token(card.getTokenID(), card.getTokenState()));
        }
        return tokens;
    }

    List<CardData> getAllActiveCards() {
        List<CardData> active = new ArrayList<>();
        for (CardData card : CardDatabase.query(CardDatabase::getAllCards)) {
            if (card.getTokenState() == TokenState.ACTIVE) {
                active.add(card);
            }
        }
        return active;
    }
}
