/*
 * Stand-in for the Essbase Java API (com.essbase.api), a vendor client library that no public
 * repository serves. Only the members the Essbase data provider calls are here; they are served by
 * the in-memory stand-in server in com.essbase.api.standin (the Essbase server itself cannot run
 * here).
 */
package com.essbase.api.base;

public class EssException extends Exception {
    private static final long serialVersionUID = 1L;
    private int code;
    private int nativeCode;
    private String nativeMessage;
    private String message;

    public EssException() {
    }

    public EssException(int code, int nativeCode, String nativeMessage) {
        this.code = code;
        this.nativeCode = nativeCode;
        this.nativeMessage = nativeMessage;
    }

    public int getCode() { return code; }
    public int getNativeCode() { return nativeCode; }
    public void setNativeCode(int nativeCode) { this.nativeCode = nativeCode; }
    public String getNativeMessage() { return nativeMessage; }
    public void setNativeMessage(String nativeMessage) { this.nativeMessage = nativeMessage; }
    public void setMessage(String message) { this.message = message; }

    @Override
    public String getMessage() {
        if (message != null) return message;
        return "Error " + (nativeCode != 0 ? nativeCode : code) + (nativeMessage == null ? "" : ": " + nativeMessage);
    }
}
