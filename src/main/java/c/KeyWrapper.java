package c;

import android.util.Base64;

import b.SessionStore;

import com.valdenix.hcesdk.exception.DBNotInitialisedException;
import com.valdenix.hcesdk.mpp.tasks.SecureMessageAsyncTask;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys at rest are wrapped under the KEK. Each label names a 32-byte data key (DEK) that is sent to
 * the MPP wrapped with its public key; the MPP encrypts what it sends back under the DEK's first
 * half ("DEK") or second half ("DEK2"). The secure-messaging DEK comes from the session key, any
 * other is made at random on first use and kept in the SessionStore.
 */
public final class KeyWrapper {
    public static final String RSA = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static byte[] kek;
    private static byte[] secureMessagingDek;

    private KeyWrapper() {
    }

    public static void init(String kekText, String sessionKey) {
        kek = Arrays.copyOf(sha256(kekText), 16);
        secureMessagingDek = sha256(sessionKey);
    }

    /**
     * With the MPP public key: the label's DEK encrypted for the MPP (Base64). With data: as
     * wrap(label, "DEK", data).
     */
    public static String wrap(String label, String keyOrData) {
        try {
            PublicKey mppKey = publicKey(keyOrData);
            if (mppKey == null) {
                return wrap(label, "DEK", keyOrData);
            }
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, mppKey);
            return Base64.encodeToString(cipher.doFinal(dek(label)), Base64.DEFAULT);
        } catch (GeneralSecurityException | SQLException | DBNotInitialisedException e) {
            throw new IllegalStateException("Cannot wrap under " + label, e);
        }
    }

    /** Data encrypted under one half of the label's DEK, decrypted and wrapped under the KEK. */
    public static String wrap(String label, String dekName, String data) throws SQLException, DBNotInitialisedException {
        byte[] dek = dek(label);
        byte[] key = "DEK2".equals(dekName) ? Arrays.copyOfRange(dek, 16, 32) : Arrays.copyOf(dek, 16);
        return encrypt(kek, decrypt(key, data));
    }

    public static String unwrap(String wrapped) {
        return new String(decrypt(kek, wrapped), StandardCharsets.UTF_8);
    }

    private static byte[] dek(String label) throws SQLException, DBNotInitialisedException {
        if (SecureMessageAsyncTask.DEK_SECURE_MESSAGING.equals(label)) {
            return secureMessagingDek;
        }
        String stored = SessionStore.getInstance().get("DEK" + label);
        if (stored != null) {
            return decrypt(kek, stored);
        }
        byte[] dek = new byte[32];
        new SecureRandom().nextBytes(dek);
        SessionStore.getInstance().put("DEK" + label, encrypt(kek, dek));
        return dek;
    }

    private static PublicKey publicKey(String text) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(text, Base64.DEFAULT)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String encrypt(byte[] key, byte[] plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decrypt(byte[] key, String data) {
        try {
            byte[] in = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, 16));
            return cipher.doFinal(in, 16, in.length - 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot decrypt", e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
