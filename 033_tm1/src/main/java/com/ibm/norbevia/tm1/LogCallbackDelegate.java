/*
 * Fans each log message out to listeners in attach order; attach and detach edit the Vector.
 */
package com.ibm.norbevia.tm1;

import java.util.Vector;

public class LogCallbackDelegate
{
	private Vector<ILogCallbackListener>
		m_arrListeners;

	protected LogCallbackDelegate()
	{
		m_arrListeners = new Vector<ILogCallbackListener>();
	}

	public boolean attach( ILogCallbackListener listener )
	{
		return m_arrListeners.add(listener);
	}

	public boolean detach( ILogCallbackListener listener )
	{
		// Removes only the first match, so a listener attached twice stays attached once.
		return m_arrListeners.remove(listener);
	}

	protected void log( String strLogger, String strMessage, LogLevel eLevel )
	{
		for ( int i = 0; i < m_arrListeners.size(); i++ )
		{
			m_arrListeners.get(i).onLogCallback(strLogger, strMessage, eLevel);
		}
	}
}
