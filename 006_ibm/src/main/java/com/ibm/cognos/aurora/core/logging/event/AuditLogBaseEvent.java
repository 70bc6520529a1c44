/*
 * Adds an operation and log data to the three ids of a base event. Both fields start with a
 * default, and both setters turn null into that default, so getOperation and getLogData never
 * return null.
 */
package com.ibm.cognos.aurora.core.logging.event;

import com.ibm.cognos.aurora.core.logging.Operation;

/**
 * An audit event: an operation and its log data.
 */
public class AuditLogBaseEvent extends BaseLogEvent
{
    private static final long serialVersionUID = 1L;

    private Operation operation = Operation.UNKNOWN;
    private Object logData = "";

    public AuditLogBaseEvent()
    {
    }

    public AuditLogBaseEvent(String sessionID, String requestID, String subRequestID, Operation operation, Object logData)
    {
        super(sessionID, requestID, subRequestID);
        setOperation(operation);
        setLogData(logData);
    }

    public Operation getOperation()
    {
        return operation;
    }

    public void setOperation(Operation operation)
    {
        // Null falls back to UNKNOWN so toString can call getName with no null check.
        this.operation = operation == null ? Operation.UNKNOWN : operation;
    }

    public Object getLogData()
    {
        return logData;
    }

    public void setLogData(Object logData)
    {
        this.logData = logData == null ? "" : logData;
    }

    @Override
    public String toString()
    {
        // Appends the operation name and log data after the ids, tab-separated, e.g.
        // "s1\tr1\tq1\tQuery\tdone".
        return super.toString() + '\t' + operation.getName() + '\t' + logData;
    }
}
