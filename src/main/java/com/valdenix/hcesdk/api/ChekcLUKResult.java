package com.valdenix.hcesdk.api;

/**
 * Whether a token needs more limited-use keys, and the secret the issuer needs to send them.
 */
public class ChekcLUKResult {
    private final boolean needReplenishTokenLUK;
    private final String lukSecret;

    public ChekcLUKResult(boolean needReplenishTokenLUK, String lukSecret) {
        this.needReplenishTokenLUK = needReplenishTokenLUK;
        this.lukSecret = lukSecret;
    }

    public boolean getNeedReplenishTokenLUK() { return needReplenishTokenLUK; }
    public String getLukSecret() { return lukSecret; }
}
