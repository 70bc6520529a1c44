/*
 * Abstract base class that holds a trace object, null until setTrace is called.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.trace.XQETrace;

public abstract class XQEEnvironment
{
    /**
     * Subclasses can read this field directly, as well as through getTrace.
     */
    protected XQETrace mTrace = null;
    
    public void setTrace(XQETrace trace) { mTrace = trace; }
    public XQETrace getTrace() { return mTrace; }
}
