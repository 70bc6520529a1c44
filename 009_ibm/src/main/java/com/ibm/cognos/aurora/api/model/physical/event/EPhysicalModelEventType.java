package com.ibm.cognos.aurora.api.model.physical.event;

/**
 * What a physical model watcher noticed.
 */
public enum EPhysicalModelEventType
{
    /**
     * The DATASOURCE_ kinds report availability; the CHANGE kinds report what a check found
     * changed.
     */
    DATASOURCE_AVAILABLE,
    DATASOURCE_UNAVAILABLE,
    METADATA_CHANGE,
    DATA_CHANGE
}
