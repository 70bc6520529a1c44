/*
 * Shutdown reasons of the service, each pairing a process exit code with a message.
 */
package com.ibm.bi.qs.rest.service;

public enum ExitCode {

    NORMAL(0, "Dataset-Service: shutdown."), CRITICAL(1, "Dataset-Service: shutdown due to the critical error."), OUT_OF_MEMORY(2,
            "Dataset-Service: shutdown due to the OutOfMemoryError."), ORPHAN(3, "Dataset-Service: shutdown as an orphan process.");

    private int code;
    private String message;
    /**
     * Set on a shared enum constant, so it stays for every later caller; e.g. ORPHAN with ".
     * Parent pid is 42" reads "...orphan process. Parent pid is 42".
     */
    private String detail;

    private ExitCode(int theCode, String theMessage) {
        code = theCode;
        message = theMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return detail == null ? message : message + detail;
    }

    public void setDetail(String theDetail) {
        detail = theDetail;
    }
}
