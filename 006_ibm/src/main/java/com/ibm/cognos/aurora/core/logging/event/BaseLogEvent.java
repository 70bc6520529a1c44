/*
 * Holds the session, request and sub-request ids that every log event shares, and prints them as
 * the first three tab-separated fields of each subclass's text. The ids default to empty strings,
 * but the constructor and setters store whatever they get, null included.
 */
package com.ibm.cognos.aurora.core.logging.event;

import java.io.Serializable;

/**
 * What every log event carries: the session, request and sub-request it belongs to.
 */
public class BaseLogEvent implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String sessionID = "";
    private String requestID = "";
    private String subRequestID = "";

    public BaseLogEvent()
    {
    }

    public BaseLogEvent(String sessionID, String requestID, String subRequestID)
    {
        this.sessionID = sessionID;
        this.requestID = requestID;
        this.subRequestID = subRequestID;
    }

    public String getSessionID()
    {
        return sessionID;
    }

    public void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
    }

    public String getRequestID()
    {
        return requestID;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public String getSubRequestID()
    {
        return subRequestID;
    }

    public void setSubRequestID(String subRequestID)
    {
        this.subRequestID = subRequestID;
    }

    @Override
    public String toString()
    {
        // Subclasses append their own fields after this, each preceded by one more tab; a null id
        // prints as "null".
        return sessionID + '\t' + requestID + '\t' + subRequestID;
    }
}
