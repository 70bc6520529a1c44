/*
 * Wraps a native chore task pairing a process name with a map of parameters keyed by string;
 * instances come from the native create factory.
 */
package com.ibm.norbevia.tm1;

import java.util.Map;

public class ChoreTask extends Peer
{
	private Server m_Server;
	
	protected ChoreTask(long lPinnedPtr)
	{
		super(lPinnedPtr);
	}
	
	public static native ChoreTask create(String processName, Map<String, ChoreTaskParameter> parameters);
	
	public native String getProcessName();
	public native Map<String, ChoreTaskParameter> getChoreTaskParameters();
}
