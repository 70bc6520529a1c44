/*
 * Picks the logging implementation from a system property and hands out per-thread request IDs to
 * its subclasses. One static map, shared by every logger, ties each thread to a number taken from
 * a counter on that thread's first message. The ID is kept until releaseRequestId runs on the same
 * thread.
 */
package com.ibm.norbevia.internal.ombridge.logging;

import java.util.HashMap;

/**
 * <pre>
 *  This class defines bridge Logging interface
 * 
 *  The system property LOGGER_PROPERTY selects the implementation:
 *   IPF logging (the default) or the default logger.
 * 
 *  Each thread is given a request ID that is attached to its messages.
 * </pre>
 */
public abstract class BridgeLogger
{

	public final static String LOGGER_PROPERTY = "com.ibm.norbevia.internal.ombridge.logging.ipf" ;
	public final static String USE_IPF_LOGGER = "true" ;

	/**
	 * Keyed by the current thread's hashCode, not by the Thread object.
	 */
	private static HashMap<Integer, Integer> threadRequestID = new HashMap<Integer, Integer>(Thread.activeCount()) ;
	protected static int   nextRequestID = 1 ;


	static BridgeLogger getInstance(String name)
	{
		BridgeLogger logger = null ;
		
		// Absent property defaults to "true", so IPF logging is used unless the property holds
		// another value, compared case-insensitively.
		String useIPF = System.getProperty(LOGGER_PROPERTY,USE_IPF_LOGGER) ;
		if (useIPF.equalsIgnoreCase(USE_IPF_LOGGER))
		{
			logger = new IPFLogger(name) ;
		}
		else
		{
			logger = new DefaultLogger(name) ;
		}

		
		return logger ;
	}

	/* 
	 * Get a request ID for all messages
	 */
	protected static String getRequestID()
	{
			// The lock makes the lookup, insert and increment one step: the first new thread gets
			// 1 and the next gets 2, and a repeat call from either returns its stored number.
			synchronized(threadRequestID)
			{
				Integer threadID = new Integer(Thread.currentThread().hashCode()) ;
				Integer requestID = threadRequestID.get(threadID )  ;
				if (requestID == null)
				{
					threadRequestID.put(threadID, new Integer(nextRequestID)) ;
					return Integer.toString(nextRequestID++) ;
				}
				else
				{
					return Integer.toString(requestID.intValue()) ;
				}
			}
	}

	/**
	 * After release, the thread's next message draws a fresh number from the counter.
	 */
	static void releaseRequestId()
	{
		synchronized(threadRequestID)
		{
			threadRequestID.remove(new Integer(Thread.currentThread().hashCode())) ;
		}
	}


	protected static String addRequestID(String s)
	{
		// 13 extra characters leave room for the brackets, the space and the ID digits, e.g. "[7]
		// msg".
		StringBuffer entry = new StringBuffer(s.length() + 13) ;
		entry.append("[") ;
		entry.append(getRequestID()) ;
		entry.append("] ") ;
		entry.append(s) ;
		return entry.toString() ;
	}


	public abstract void debug(String msg) ;

	public abstract void info(String msg) ;

	public abstract void warn(String msg) ;

	public abstract void error(String msg) ;
	
	public abstract void error(Throwable ex);
	
	public abstract void error(String msg, Throwable ex);

	public abstract void fatal(String msg) ;

	public abstract void fatal(String msg, Throwable ex);

	public abstract boolean isDebugEnabled() ;

	public abstract boolean isInfoEnabled() ;

	public abstract boolean isWarnEnabled() ;

	public abstract boolean isErrorEnabled() ;

	public abstract boolean isFatalEnabled() ;

}
