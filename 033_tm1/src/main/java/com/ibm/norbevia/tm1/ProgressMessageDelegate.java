/*
 * Passes each progress report to the attached listeners in the order they were attached, and hands
 * each one the AsyncJob given at construction along with the arguments.
 */
package com.ibm.norbevia.tm1;

import java.util.Vector;

public class ProgressMessageDelegate
{
	// fields
	private Vector<IProgressMessageListener> m_arrListeners;
	private AsyncJob m_AsyncJob;

	// constructors
	protected ProgressMessageDelegate(AsyncJob AsyncJob)
	{
		m_arrListeners = new Vector<IProgressMessageListener>();
		m_AsyncJob = AsyncJob;
	}

	// methods
	public boolean attach(IProgressMessageListener listener)
	{
		// Vector.add always returns true, so a listener attached twice is called twice per report.
		return m_arrListeners.add(listener);
	}
	public boolean detach(IProgressMessageListener listener)
	{
		// Vector.remove drops only the first match and returns false if the listener was never
		// attached.
		return m_arrListeners.remove(listener);
	}
	protected void invoke(ProgressMessageArgs progressMessageArgs)
	{
		for(int nIndex = 0; nIndex < m_arrListeners.size(); nIndex++)
		{
			IProgressMessageListener listener = m_arrListeners.get(nIndex);
			// There is no catch, so an exception from one listener stops the later listeners from
			// being called.
			listener.onProgressMessage(m_AsyncJob, progressMessageArgs);
		}
	}
}
