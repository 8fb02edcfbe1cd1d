package com.valdenix.hcesdk.exception;

public class ApduProcessingException extends Exception {
    public ApduProcessingException(String message) { super(message); }
}
