/*
 * Holds the SDK's settings in one shared instance. load reads the hcesdk.properties asset and
 * parses luk.max into maxLUK, which setMaxLUK may override later. get returns null for any name
 * that is absent. Before load runs, maxLUK is 0 and every get returns null.
 */
package com.valdenix.hcesdk.api.service;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, read from the asset hcesdk.properties at init, and its switches.
 */
public class ConfigService {
    private static final ConfigService instance = new ConfigService();
    private final Properties settings = new Properties();
    private int maxLUK;
    private boolean simulateHostNoResponse;

    public static ConfigService getInstance() {
        return instance;
    }

    void load(Context context) {
        try (InputStream in = context.getAssets().open("hcesdk.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read hcesdk.properties", e);
        }
        // If luk.max is missing or not a number, parseInt throws NumberFormatException and load
        // fails after the settings have already been read.
        maxLUK = Integer.parseInt(get("luk.max"));
    }

    public String get(String name) {
        return settings.getProperty(name);
    }

    public int getMaxLUK() { return maxLUK; }
    public void setMaxLUK(int maxLUK) { this.maxLUK = maxLUK; }
    public boolean isSimulateHostNoResponse() { return simulateHostNoResponse; }
    public void setSimulateHostNoResponse(boolean simulate) { this.simulateHostNoResponse = simulate; }
}
