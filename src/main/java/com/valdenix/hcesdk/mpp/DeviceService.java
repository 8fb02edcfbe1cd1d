package com.valdenix.hcesdk.mpp;

import android.content.Context;
import android.provider.Settings;

public class DeviceService {
    private static final DeviceService instance = new DeviceService();
    private Context context;

    public static DeviceService getDeviceService() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
