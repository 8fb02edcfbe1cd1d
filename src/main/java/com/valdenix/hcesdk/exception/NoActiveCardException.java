package com.valdenix.hcesdk.exception;

public class NoActiveCardException extends Exception {
    public NoActiveCardException(String message) { super(message); }
}
