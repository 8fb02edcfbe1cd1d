package com.valdenix.hcesdk.callback;

/**
 * Handed in by an app that talks to the MPP itself: it gets each request as JSON and returns the
 * MPP's JSON reply.
 */
public interface MppCallback {
    String sendToMpp(String request);
}
