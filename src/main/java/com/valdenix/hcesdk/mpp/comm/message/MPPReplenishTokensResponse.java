package com.valdenix.hcesdk.mpp.comm.message;

import java.util.List;

public class MPPReplenishTokensResponse extends MPPResponse {
    private String tokenID;
    private List<TokenKeyType> tokenKey;

    public String getTokenID() { return tokenID; }
    public List<TokenKeyType> getTokenKey() { return tokenKey; }
}
