/*
 * Enumerates the seven lifecycle states a ROLAP cube can be in; each carries a lowercase label
 * that toString returns instead of the constant name.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

/**
 * List of ROLAPCube states, with string names and some convenient methods. 
 *
 */
public enum ROLAPCubeStateEnum
{
	DISABLED("disabled"),
	STOPPED("stopped"),
	STARTING("starting"),
	RUNNING("running"),
	STOPPING("stopping"),
	PAUSED("paused"),
	PAUSING("pausing");
	
	private String name;
	
	ROLAPCubeStateEnum(String pName)
	{
		name = pName;
	}
	
	/**
	 * Replaces the default enum name, so string concatenation and logging show the lowercase
	 * label, for example PAUSED prints as paused.
	 */
	public String toString()
	{
		return name;
	}
	
	public boolean isStopped()
	{
		switch(this)
		{
			case STOPPED: return true;
			default: return false;
		}
	}

	public boolean isRunning()
	{
		switch(this)
		{
			case RUNNING: return true;
			default: return false;
		}
	}
	
	public boolean isPaused()
	{
		switch(this)
		{
			case PAUSED: return true;
			default: return false;
		}
	}
}
