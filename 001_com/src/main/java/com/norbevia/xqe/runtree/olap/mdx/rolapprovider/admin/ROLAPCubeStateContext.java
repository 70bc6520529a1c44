package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

/**
 * Context object sent to all ROLAP cube state machine callbacks. It is used to tell the callbacks 
 * what cube is transitioning, and information about how it is happening (if forced.)
 *
 */
public class ROLAPCubeStateContext
{
	/** Cube transitioning through the state machine */
	private ROLAPCube mCube;
	/** true if this is a forced transition ("stopping" cube to "stopped" state instead of "paused") */
	private boolean mForceStop;
	
	public ROLAPCubeStateContext(ROLAPCube pCube, boolean pForceStop)
	{
		mCube = pCube;
		mForceStop = pForceStop;
	}
	
	public ROLAPCubeStateContext(ROLAPCube pCube)
	{
		// Defaults to an unforced transition, so STOPPED requires a zero reservation count.
		this(pCube, false);
	}

	public ROLAPCube getCube()
	{
		return mCube;
	}
	
	public boolean isForceStop()
	{
		return mForceStop;
	}
	
	public String toString()
	{
		// Relies on mCube being non-null.
		return mCube.getName();
	}
}
