package com.norbevia.xqe.config;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Abstract base class for all XQE xml configuration files
 */
abstract class AbstractXQEXMLConfiguration extends XMLConfiguration
{
	/**
	 * Fixed serial version so serialized forms stay compatible while the class layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 2533105426796308900L;
	
    /**
	 * Creates and loads the configuration file specified by name
	 * @param fileName The name of the file
	 * @throws ConfigurationException
	 */
	AbstractXQEXMLConfiguration(String fileName) throws ConfigurationException 
	{
        // The superclass constructor loads the file, so the listener added below sees only later
        // changes, not the initial load.
        super(fileName);

        this.addConfigurationListener(new TracingConfigurationListener());
    }

    /**
     * Creates and loads the configuration file specified by URL
     * @param url
     * @throws ConfigurationException
     */
    AbstractXQEXMLConfiguration(URL url) throws ConfigurationException
    {
        // As with the file-name constructor, the URL content is loaded before the tracing listener
        // is attached.
        super(url);

        this.addConfigurationListener(new TracingConfigurationListener());
    }
    
    /**
     * Register a timer task if applicable
     * @param timer
     * @return the registered timer task if any
     */
    abstract TimerTask registerTimerTask(Timer timer);
    
    /**
     * Unregister the timer task if applicable
     * @return the unregistered timer task if any
     */
    abstract TimerTask unregisterTimerTask();


}
