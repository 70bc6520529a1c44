package com.norbevia.cclcorej.util;

/**
 * Registration of the product with the operating system's usage (metering) service. Only z/OS has
 * such a service, reached through its native interface; this build carries no native part, so
 * registration reports {@link #RC_NOT_AVAILABLE}.
 */
public class CCLUsageData
{
    /** Registration done. */
    public static final int RC_OK = 0;
    /** The system offers no usage service to this process. */
    public static final int RC_NOT_AVAILABLE = 16;

    /**
     * Registers this process for usage tracking; returns the service's return code.
     */
    public int registerUsageTracking()
    {
        // Fixed result: no registration takes place, and RC_OK is never returned.
        return RC_NOT_AVAILABLE;
    }
}
