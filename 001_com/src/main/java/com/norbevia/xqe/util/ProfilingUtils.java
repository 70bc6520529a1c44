package com.norbevia.xqe.util;

/**
 *	Placeholder for profiling helpers; currently has no members.
 *
 */
public class ProfilingUtils
{
	
	/**
	 * Has no members; instances carry no state.
	 */
	public ProfilingUtils()
	{
	}

}
