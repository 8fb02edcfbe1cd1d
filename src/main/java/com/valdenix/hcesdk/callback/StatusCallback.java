package com.valdenix.hcesdk.callback;

/**
 * Receives the outcome of an SDK call: success with its result, or failure with its reason.
 */
public interface StatusCallback<S, F> {
    void success(S data);

    void failure(F data);
}
