package com.norbevia.pogo.monitoring.jmx.utils;

/**
 * MBean helpers.
 */
public final class MBeanUtils {

    private MBeanUtils() {
    }

    /** The id of this process. */
    public static int getLocalProcessId() {
        // The pid is a long; the cast keeps only its low 32 bits.
        return (int) ProcessHandle.current().pid();
    }
}
