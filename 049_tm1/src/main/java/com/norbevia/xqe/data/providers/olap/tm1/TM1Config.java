/*
 * Loads the XQEODP configuration for the TM1 provider and keeps itself subscribed to that
 * configuration's reload events. The single instance comes from the singleton helper, and building
 * it runs reload once. After that, configurationChanged runs reload again after each file reload.
 * When no XQEODP configuration exists yet, reload builds a default one, adds it to the manager and
 * registers this object as listener before reading the TM1 component section.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.config.ConfigException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.SingletonHelper;
import org.apache.commons.configuration.AbstractFileConfiguration;

/**
 * Singleton object to contain and manage configuration values
 * 
 *
 */

public final class TM1Config implements XQEConfigurationListener
{
	private static final String STR_LOAD_ERR = "Error loading XQEODP configuration: ";
	
	/**
	 * Keeps this listener from being registered more than once, because reload runs at
	 * construction and again on every reload event.
	 */
	private boolean isRegistered = false;
	
	private TM1Config()
	{
		TM1Log.TM1LogWrapper.log(TM1Log.CONFIGURATION_TM1PROVIDER, LogLevel.TRACE, "Constructing TM1Config");
		reload();
	}

	/**
	 * Singleton helper
	 */
	private static SingletonHelper<TM1Config> singletonHelper = new SingletonHelper<TM1Config>() {

		@Override
		protected TM1Config newInstance() {
			return new TM1Config();
		}

		@Override
		protected void releaseImpl(TM1Config theInstance) {
			
		}

		@Override
		protected void initializeImpl(TM1Config theInstance) {
						
		}
	};

	/**
	 * Get an instance of this object
	 */
	public static TM1Config instance()
	{
		return singletonHelper.getInstance();
	}

	
	/**
	 * reload the latest values for all configuration options
	 */
	@Override
	public void configurationChanged(XQEConfigurationEvent e)
	{
		// Events fired before the update are ignored, and only EVENT_RELOAD leads to a reload; any
		// other event type passes through the switch with no effect.
		if(!e.isBeforeUpdate())
		{
			switch(e.getType())
			{
			case AbstractFileConfiguration.EVENT_RELOAD:
				reload();
				break;
			}
		}
	}
	
	/**
	 * Read configuration values from XQE Configuration Framework
	 */
	public void reload()
	{
		TM1Log.TM1LogWrapper.log(TM1Log.CONFIGURATION_TM1PROVIDER, LogLevel.TRACE, "Loading TM1Config");
		XQEConfiguration config = null;
		
		config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQEODP);
		
		if(config == null)
		{
			TM1Log.TM1LogWrapper.log(TM1Log.CONFIGURATION_TM1PROVIDER, LogLevel.TRACE, "Constructing new XQEConfiguration instance for XQEODP");
			try {
				
				config = XQECCLConfigurationAdapter.createDefaultConfigurationForService(ServiceEnumeration.XQEODP);
				XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQEODP, config);
				config.registerConfigurationListener(this);
				isRegistered = true;
				
			} catch (ConfigException ce) {
				// A missing-file error is logged as a warning and any other ConfigException as an
				// error. Both return without reading the TM1 section and leave isRegistered false,
				// so the next reload tries again.
				if(XQEMessageKeys.CFG_FileExistError == ce.getMessageKey())
				{
					TM1Log.TM1LogWrapper.log(TM1Log.CONFIGURATION_TM1PROVIDER, LogLevel.WARN, ce, STR_LOAD_ERR);
				}
				else
				{
					TM1Log.TM1LogWrapper.log(TM1Log.CONFIGURATION_TM1PROVIDER, LogLevel.ERROR, ce, STR_LOAD_ERR);
				}
				return;
			}
		}
		else if(!isRegistered)
		{
			config.registerConfigurationListener(this);
			isRegistered = true;
		}

		// A missing TM1 section is tolerated; next() is called only on a section that exists.
		XQESubConfiguration tm1Config = config.getConfigForXQEODPComponent("TM1");
		
		if(tm1Config != null)
		{
			tm1Config.next();
		}
		
		writeToLog();
	}
	
	public boolean isRegistered()
	{
		return isRegistered;
	}
	
	public void writeToLog()
	{
	}
	
}
