package com.norbevia.xqe.config;

import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.net.URL;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Variant that logs each timer-driven reload and logs reload failures at error level.
 */
public class XQEPeriodicallyReloadableXMLConfigurationWithLogs extends XQEPeriodicallyReloadableXMLConfiguration {
	
	private static final long serialVersionUID = -1592172339134113508L;
	
	/**
	 * Holder class so the trace logger is created only on first use.
	 */
	private static class SingletonLogHolder {
	    static final XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Configuration", LogLevel.TRACE);
	}
	
	/**
	 * Instantiates an XQEPeriodicallyReloadableXMLConfigurationWithLogs from the supplied file name.
	 * 
	 * @param fileName the name of an XML file to load the configuration from.
	 * <br>Do not pass null.
	 * 
	 * @throws ConfigurationException if the {@link XQEPeriodicallyReloadableXMLConfiguration XQEPeriodicallyReloadableXMLConfiguration}
	 * constructor fails.
	 */
	public XQEPeriodicallyReloadableXMLConfigurationWithLogs(final String fileName) throws ConfigurationException {

		super(fileName);

	}
	
	/**
	 * Instantiates an XQEPeriodicallyReloadableXMLConfigurationWithLogs from the supplied url.
	 * 
	 * @param url the url of a file to load the configuration from.
	 * <br>Do not pass null.
	 * 
	 * @throws ConfigurationException if the {@link XQEPeriodicallyReloadableXMLConfiguration XQEPeriodicallyReloadableXMLConfiguration}
	 * constructor fails.
	 */
	public XQEPeriodicallyReloadableXMLConfigurationWithLogs(final URL url) throws ConfigurationException {

		super(url);

	}
	
	@Override
	public void doReload() {
		
		// The isOn() check avoids building the message string when tracing is off.
		if (SingletonLogHolder.LOGGER.isOn()) {
			SingletonLogHolder.LOGGER.log("Reloading configuration " + getFile());
		}
		
		super.doReload();
		
		if (SingletonLogHolder.LOGGER.isOn()) {
			SingletonLogHolder.LOGGER.log("Reloaded configuration " + getFile());
		}
		
		
	}
	
	/**
	 * Logs the throwable at error level.
	 */
	@Override
	protected void handleConfigReloadTimerTaskThrowable(final Throwable throwable) {
		
		// Failures are logged at error level, separately from the trace-level reload messages.
		XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Configuration", LogLevel.ERROR).log(throwable);
		
		super.handleConfigReloadTimerTaskThrowable(throwable);
		
	}
	
}
