package com.valdenix.hcesdk.mpp;

import com.valdenix.hcesdk.api.service.ConfigService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import d.Codec;

/**
 * What the SDK knows of the MPP: its public key and key ID, this app's requester ID, and the
 * requester key the MPP checks login MACs with.
 */
public class MppService {
    private static final MppService instance = new MppService();
    private byte[] requesterKey;

    public static MppService getMppService() {
        return instance;
    }

    public void setRequesterKey(String key) {
        try {
            requesterKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getMppPublicKey() { return ConfigService.getInstance().get("mpp.publicKey"); }
    public Integer getMppPubKeyId() { return Integer.valueOf(ConfigService.getInstance().get("mpp.publicKeyId")); }
    public String getRequesterID() { return ConfigService.getInstance().get("mpp.requesterId"); }

    /** HMAC-SHA256 under the requester key of the hex-encoded data, in hex. */
    public String getMACbyRequesterKey(String hexData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(requesterKey, "HmacSHA256"));
            return Codec.encode(mac.doFinal(Codec.decode(hexData)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
