package com.valdenix.hcesdk.exception;

public class DBNotInitialisedException extends Exception {
    public DBNotInitialisedException(String message) { super(message); }
}
