/*
 * Adds an object type, object path, status and message to an audit event, and renders them two
 * ways. toString gives a tab-separated record, and getTraceMessage gives a short readable line.
 * The type and status setters turn null into UNKNOWN. The path and message are stored as given, so
 * either may be null.
 */
package com.ibm.cognos.aurora.core.logging.event;

import com.ibm.cognos.aurora.core.logging.ObjectType;
import com.ibm.cognos.aurora.core.logging.Status;

/**
 * An audit event about an object (a service, a query, ...): its type and path, the status of the
 * operation and a message.
 */
public class AuditLogEvent extends AuditLogBaseEvent
{
    private static final long serialVersionUID = 1L;

    private ObjectType objectType = ObjectType.UNKNOWN;
    private String objectPath = "";
    private Status status = Status.UNKNOWN;
    private String message = "";

    public AuditLogEvent()
    {
    }

    public ObjectType getObjectType()
    {
        return objectType;
    }

    public void setObjectType(ObjectType objectType)
    {
        this.objectType = objectType == null ? ObjectType.UNKNOWN : objectType;
    }

    public String getObjectPath()
    {
        return objectPath;
    }

    public void setObjectPath(String objectPath)
    {
        // Stored as given: getTraceMessage skips a null path, while toString prints it as "null".
        this.objectPath = objectPath;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status == null ? Status.UNKNOWN : status;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * @return the text a trace line shows for this event: operation, status, object and message.
     */
    public String getTraceMessage()
    {
        StringBuilder sb = new StringBuilder();
        // Operation and status always lead; the path and message follow only when they are
        // non-null and non-empty.
        sb.append(getOperation().getName()).append(' ').append(status.getName());
        if (objectPath != null && objectPath.length() > 0)
        {
            sb.append(' ').append(objectPath);
        }
        if (message != null && message.length() > 0)
        {
            // Example: QUERY, SUCCESS, path "/a/b" and message "ok" give "Query Success /a/b: ok";
            // with both empty the result is "Query Success".
            sb.append(": ").append(message);
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return super.toString() + '\t' + objectType.getName() + '\t' + objectPath + '\t' + status.getName() + '\t' + message;
    }
}
