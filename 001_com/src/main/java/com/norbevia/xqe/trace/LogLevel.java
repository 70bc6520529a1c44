package com.norbevia.xqe.trace;

/**
 * An enum to model log levels
 * 
 */
public enum LogLevel {
    TRACE, INFO, WARN, ERROR, CRITICAL, NONE;

    /**
     * Must match the declaration order above; NONE (ordinal 5) has no constant and is reached only
     * through the default branch.
     */
    private static final int TRACE_ORDINAL = 0;
    private static final int INFO_ORDINAL = 1;
    private static final int WARN_ORDINAL = 2;
    private static final int ERROR_ORDINAL = 3;
    private static final int CRITICAL_ORDINAL = 4;

    /**
     * Returns the enum value of the logging levels.
     * 
     * @param ordinal
     *            ordinal value of the logging levels
     * 
     * @return LogLevel that represents the ordinal
     */
    public static LogLevel valueOf(final int ordinal) {
        switch (ordinal) {
        case TRACE_ORDINAL:
            return TRACE;
        case INFO_ORDINAL:
            return INFO;
        case WARN_ORDINAL:
            return WARN;
        case ERROR_ORDINAL:
            return ERROR;
        case CRITICAL_ORDINAL:
            return CRITICAL;
        // Unknown ordinals, including negatives, yield NONE rather than throwing.
        default:
            return NONE;
        }
    }
}
