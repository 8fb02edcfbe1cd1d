package com.valdenix.hcesdk.mpp.comm.message;

import com.valdenix.hcesdk.mpp.DeviceService;
import com.valdenix.hcesdk.mpp.MppService;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application login. Everything but the wrapped DEK and the MAC is filled on construction.
 */
public class MPPLoginRequest extends MPPRequest {
    private final String version = "1.0";
    private final String requestorID = MppService.getMppService().getRequesterID();
    private final String stan = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
    private final String clientID = DeviceService.getDeviceService().getDeviceId();
    private final String mppPubKeyId = MppService.getMppService().getMppPubKeyId().toString();
    private final String datetime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    private String encryptedDEK;
    private String mac;

    public MPPLoginRequest() { super("LOGIN"); }

    public String getVersion() { return version; }
    public String getRequestorID() { return requestorID; }
    public String getStan() { return stan; }
    public String getClientID() { return clientID; }
    public String getMppPubKeyId() { return mppPubKeyId; }
    public String getDatetime() { return datetime; }
    public String getEncryptedDEK() { return encryptedDEK; }
    public void setEncryptedDEK(String encryptedDEK) { this.encryptedDEK = encryptedDEK; }
    public void setMac(String mac) { this.mac = mac; }
}
