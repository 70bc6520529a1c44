package com.ibm.cognos.aurora.core.logging;

/**
 * The step of a measured operation a performance event records.
 */
public enum LogAction
{
    /**
     * Passed to startPerfDebug and stopPerfDebug to mark which step the event records.
     */
    START,
    FINISH,
    CALL,
    RETURN
}
