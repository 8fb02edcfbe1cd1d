package com.valdenix.hcesdk.exception;

public class NoCardException extends Exception {
    public NoCardException(String message) { super(message); }
}
