package com.ibm.norbevia.tm1;

/**
 * Provides access to the class for the possible audit events.
 * 
 *
 */
public class AuditLogEvent
{
    // Members
    public String label;
    /**
     * The raw event code; nothing here checks it against the other enums.
     */
    public int    code;


    public AuditLogEvent(int nCode, String strLabel)
    {
        label = strLabel;
        code = nCode;
    }
}
