package com.norbevia.indications;

/**
 * An audit record of access to an object (a request served, a cube opened).
 */
public class LogAuditAccessIndication extends LogAuditIndication
{
    public LogAuditAccessIndication(String component, int version)
    {
        super(component, version);
    }

    /**
     * Only the type name differs; it renders with the audit fields, being a LogAuditIndication.
     */
    @Override
    public String getType() { return "AuditAccess"; }
}
