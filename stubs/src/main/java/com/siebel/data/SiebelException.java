// Stand-in for the Siebel Java Data Bean (com.siebel.data), which is not served by Maven Central:
// only the members the Siebel data source calls, over the in-memory server of
// InMemorySiebelServer, since a Siebel object manager cannot run here.
package com.siebel.data;

public class SiebelException extends Exception {
    private final int errorCode;

    public SiebelException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
