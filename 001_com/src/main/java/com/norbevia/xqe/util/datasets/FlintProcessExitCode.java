package com.norbevia.xqe.util.datasets;

/**
 * Exit codes of the Flint process.
 */
public enum FlintProcessExitCode {
    /**
     * Indicate success at the end of processing
     */
    NORMAL(0),
    /**
     * Indicate an OOM error with the process
     */
    OOM(52),
    /**
     * Reserved for other exception cases.
     */
    UNKNOWN(Integer.MAX_VALUE);

    /**
     * Exit code used for flint process (0 normal finish, >0 for error)
     */
    private final int exitCode;

    /**
     * c'tor
     *
     * @param code
     * used exit code of process definition
     */
    private FlintProcessExitCode(int code) {
        // 0 means normal finish and values above 0 mean errors, as stated on the field.
        this.exitCode = code;
    }

    /**
     * Returns the code of the instance
     *
     * @return Code which represents the process exit state
     */
    public int getExitCode() {
        return this.exitCode;
    }
}
