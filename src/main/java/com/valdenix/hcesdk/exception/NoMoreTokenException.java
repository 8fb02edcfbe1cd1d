package com.valdenix.hcesdk.exception;

public class NoMoreTokenException extends Exception {
    public NoMoreTokenException(String message) { super(message); }
}
