/*
 * Adds a traced object and a message to the base ids; both default to empty strings, and the
 * setters store null as given.
 */
package com.ibm.cognos.aurora.core.logging.event;

/**
 * A trace message about an object.
 */
public class TraceLogEvent extends BaseLogEvent
{
    private static final long serialVersionUID = 1L;

    private String message = "";
    private String tracedObject = "";

    public TraceLogEvent()
    {
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getTracedObject()
    {
        return tracedObject;
    }

    public void setTracedObject(String tracedObject)
    {
        this.tracedObject = tracedObject;
    }

    @Override
    public String toString()
    {
        // The traced object comes before the message, after the three ids.
        return super.toString() + '\t' + tracedObject + '\t' + message;
    }
}
