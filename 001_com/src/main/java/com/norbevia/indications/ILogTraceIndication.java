package com.norbevia.indications;

/**
 * The trace fields a renderer reads.
 */
public interface ILogTraceIndication
{
    /**
     * Implemented by LogTraceIndication, whose message and object are never null.
     */
    public String getMessage();
    public String getObject();
    public String getActionString();
    public String getRequester();
}
