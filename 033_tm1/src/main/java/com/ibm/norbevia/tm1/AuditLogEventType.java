package com.ibm.norbevia.tm1;

/**
 * Enumeration of Audit Log Event Types.
 * 
 *
 */
public enum AuditLogEventType
{
    /**
     * Constant order gives the ordinals.
     */
    Unset, System, Object
}
