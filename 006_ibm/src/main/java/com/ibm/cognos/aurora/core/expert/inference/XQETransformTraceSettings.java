/*
 * Holds five independent on/off switches for tracing transforms, each starting false and exposed
 * through its own setter and getter pair; no method combines them, so callers decide how the flags
 * interact.
 */
package com.ibm.cognos.aurora.core.expert.inference;

public final class XQETransformTraceSettings {

    /**
     * General trace switch; getTraceEnabled reports only this field, so turning it off leaves the
     * other four flags unchanged.
     */
    private boolean mTrace = false;
    private boolean mQuery = false;
    private boolean mQueryReason = false;
    private boolean mNodeReason = false;
    private boolean mTiming = false;

    public void setTraceEnabled( boolean set )
    {
        mTrace = set;
    }

    public void setTraceQueryEnabled( boolean set )
    {
        mQuery = set;
    }

    public void setTraceQueryReasonEnabled( boolean set )
    {
        mQueryReason = set;
    }

    public void setTraceNodeReasonEnabled( boolean set )
    {
        mNodeReason = set;
    }

    /**
     * Setters only store the given value, so a later call simply overwrites the earlier setting.
     */
    public void setTraceTimingEnabled( boolean set )
    {
        mTiming = set;
    }

    public boolean getTraceEnabled()
    {
        return mTrace;
    }

    public boolean getTraceQueryEnabled()
    {
        return mQuery;
    }

    public boolean getTraceQueryReasonEnabled()
    {
        return mQueryReason;
    }

    public boolean getTraceNodeReasonEnabled()
    {
        return mNodeReason;
    }

    public boolean getTraceTimingEnabled()
    {
        return mTiming;
    }
}
