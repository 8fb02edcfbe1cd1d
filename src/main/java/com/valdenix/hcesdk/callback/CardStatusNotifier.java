package com.valdenix.hcesdk.callback;

import com.valdenix.hcesdk.api.TokenState;

/**
 * Handed in by the app to hear about a card whose status may have changed.
 */
public interface CardStatusNotifier {
    void cardStatusUpdate(String tokenID, TokenState oldState, TokenState newState);
}
