package com.norbevia.xqe.trace.config;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.appender.Parameters;
import com.norbevia.xqe.trace.appender.XQEDummyLogAppender;
import com.norbevia.xqe.trace.appender.XQELogAppender;
import com.norbevia.xqe.trace.logger.XQELoggerStub;
import com.norbevia.xqe.trace.logger.XQELoggerStubKey;

/**
 * Dummy logging config that hands out a single dummy stub and appender
 * 
 */
public class DummyLoggingConfig implements ILoggingConfig {
	/**
	 * These are static singletons, so every DummyLoggingConfig shares one appender and one stub.
	 */
	private static final XQELogAppender DUMMY_APPENDER = new XQEDummyLogAppender(new Parameters());
	
	/**
	 * Every key maps to this one stub at CRITICAL, whatever component or group is asked for.
	 */
	private static final XQELoggerStub DUMMY_STUB = new XQELoggerStub(DUMMY_APPENDER, "DummyComponent", "DummyEventGroup", LogLevel.CRITICAL);
	
	private final ServiceEnumeration mService;

	public DummyLoggingConfig(ServiceEnumeration service) {
		mService = service;
	}
	
    @Override
    public XQELogAppender getDefaultAppender() {
        return DUMMY_APPENDER;
    }

    @Override
    public void commit() {
        // no-op
    }

    @Override
    public XQELoggerStub getLoggerStub(XQELoggerStubKey key) {
        return DUMMY_STUB;
    }

    @Override
    public boolean isEnabled() {
        // It reports enabled, so callers always get DUMMY_STUB and never a null stub.
        return true;
    }

    /*
     * This method should be used for cleanup purposes.
     */
    @Override
    public void release() {
        // no-op
    }

    /*
     * Re-reads the configuration
     */
    @Override
    public void reload() {
        // no-op
    }

    /*
     * Loads the configuration and creates the loggers, if necessary
     */
    @Override
    public void load() {
        // no-op
    }
    
    public void checkForUpdate() {
        // no op
    }

	@Override
	public ServiceEnumeration getService() {
		return mService;
	}
}
