package com.valdenix.hcesdk.mpp.comm.message;

/**
 * One limited-use key as the MPP sends it: both keys encrypted under the request's DEK.
 */
public class TokenKeyType {
    private String limitedUseKey, limitedUseKey2, atc, derivationData, ttl;

    public String getLimitedUseKey() { return limitedUseKey; }
    public String getLimitedUseKey2() { return limitedUseKey2; }
    public String getAtc() { return atc; }
    public String getDerivationData() { return derivationData; }
    public String getTtl() { return ttl; }

    @Override
    public String toString() { return "TokenKeyType(atc=" + atc + ", ttl=" + ttl + ")"; }
}
