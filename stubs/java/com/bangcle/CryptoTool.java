/*
 * Stand-in for a third-party device-fingerprint library (com.bangcle), which is not available
 * here. It computes the fingerprint from what the device reports of itself.
 */
package com.bangcle;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoTool {
    /** SHA-256, in hex, of the device's build fingerprint, maker, model, hardware and SDK level. */
    public static String getFpInfo() {
        String device = Build.FINGERPRINT + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.HARDWARE
                + "|" + Build.VERSION.SDK_INT;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
