/*
 * A configuration that never reloads: reload() does nothing, and both timer hooks return null
 * without touching the timer, so callers receive no task to schedule or cancel.
 */
package com.norbevia.xqe.config;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.configuration.ConfigurationException;

public class XQEXMLConfiguration extends AbstractXQEXMLConfiguration {
	private static final long serialVersionUID = 1L;

	public XQEXMLConfiguration(final String fileName) throws ConfigurationException {
		super(fileName);
	}
	
	public XQEXMLConfiguration(final URL url) throws ConfigurationException {
		super(url);
	}
	
	@Override
	public void reload() {
		
	}

	@Override
	public TimerTask registerTimerTask(Timer timer) {
	
		return null;
	}

	@Override
	public TimerTask unregisterTimerTask() {
		
		return null;
	}

}
