package com.ibm.norbevia.internal.ombridge.logging;

import java.util.logging.Level;

/**
 * The bridge logger used when IPF logging is turned off: hands each message, tagged with the
 * thread's request ID, to the JDK logger of the same name, whose configuration sets the levels.
 */
public class DefaultLogger extends BridgeLogger
{
	private final java.util.logging.Logger log;

	public DefaultLogger(String name)
	{
		super();
		log = java.util.logging.Logger.getLogger(name);
	}

	private void write(Level level, String msg, Throwable ex)
	{
		// The request ID is added only for levels that will be written, so disabled levels cost
		// just this check.
		if (log.isLoggable(level))
			log.log(level, addRequestID(String.valueOf(msg)), ex);
	}

	/**
	 * FINE is the JDK level matching debug, so the JDK configuration must enable FINE to see it.
	 */
	public void debug(String msg) { write(Level.FINE, msg, null); }

	public void info(String msg) { write(Level.INFO, msg, null); }

	public void warn(String msg) { write(Level.WARNING, msg, null); }

	public void error(String msg) { write(Level.SEVERE, msg, null); }

	public void error(Throwable ex) { write(Level.SEVERE, String.valueOf(ex), ex); }

	public void error(String msg, Throwable ex) { write(Level.SEVERE, msg, ex); }

	/**
	 * The JDK has no level above SEVERE, so fatal and error read alike in the log, and
	 * isFatalEnabled always equals isErrorEnabled.
	 */
	public void fatal(String msg) { write(Level.SEVERE, msg, null); }

	public void fatal(String msg, Throwable ex) { write(Level.SEVERE, msg, ex); }

	public boolean isDebugEnabled() { return log.isLoggable(Level.FINE); }

	public boolean isInfoEnabled() { return log.isLoggable(Level.INFO); }

	public boolean isWarnEnabled() { return log.isLoggable(Level.WARNING); }

	public boolean isErrorEnabled() { return log.isLoggable(Level.SEVERE); }

	public boolean isFatalEnabled() { return log.isLoggable(Level.SEVERE); }
}
