/*
 * Mutable holder of five independent trace switches, each off when the object is created and read
 * back through a matching getter.
 */
package com.norbevia.xqe.query.engine;

public final class XQETransformTraceSettings
{
	/**
	 * Master trace switch; setting it does not change the other four flags, and this class never
	 * checks them against it.
	 */
	private boolean mTrace = false;
	private boolean mQuery = false;
	private boolean mQueryReason = false;
	private boolean mNodeReason = false;
	private boolean mTiming = false;

	public void setTraceEnabled(boolean set) 
		{ mTrace = set; }
	public void setTraceQueryEnabled(boolean set)
		{ mQuery = set; }
	public void setTraceQueryReasonEnabled(boolean set)
		{ mQueryReason = set; }
	public void setTraceNodeReasonEnabled(boolean set)
		{ mNodeReason = set; }
	public void setTraceTimingEnabled(boolean set)
		{ mTiming = set; }

	public boolean getTraceEnabled()
		{ return mTrace; }
	public boolean getTraceQueryEnabled()
		{ return mQuery; }
	public boolean getTraceQueryReasonEnabled()
		{ return mQueryReason; }
	public boolean getTraceNodeReasonEnabled()
		{ return mNodeReason; }
	public boolean getTraceTimingEnabled()
		{ return mTiming; }
}
