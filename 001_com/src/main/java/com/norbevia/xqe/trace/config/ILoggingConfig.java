/*
 * Contract for a per-service logging configuration: it hands out logger stubs by key and a default
 * appender, reports whether logging is enabled, and is loaded, reloaded, committed and released as
 * a unit.
 */
package com.norbevia.xqe.trace.config;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.appender.XQELogAppender;
import com.norbevia.xqe.trace.logger.XQELoggerStub;
import com.norbevia.xqe.trace.logger.XQELoggerStubKey;

public interface ILoggingConfig {

	public abstract XQELoggerStub getLoggerStub(XQELoggerStubKey key);

	public abstract XQELogAppender getDefaultAppender();

	public abstract void load();

	/*
	 * Re-reads the configuration
	 */
	public abstract void reload();

	public void commit();

	public abstract void release();

	public abstract boolean isEnabled();
	
	public abstract ServiceEnumeration getService();
}
