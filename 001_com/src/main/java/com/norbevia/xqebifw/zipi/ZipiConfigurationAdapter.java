/*
 * Adapts an ICCLConfiguration to the Configuration type that ZipiFactory.getConfig().reconfigure
 * takes; only getValue and getICCLConfiguration use it, and the other getters return null.
 */
package com.norbevia.xqebifw.zipi;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.Configuration;

import org.dom4j.Element;

public class ZipiConfigurationAdapter implements Configuration
{
	private ICCLConfiguration cclConfig;
	
	protected ZipiConfigurationAdapter(ICCLConfiguration config)
	{
		cclConfig = config;
	}
	
	public Element getCmResponse()
	{
		return null;
	}

	public Element getCmResponse(String filename)
	{
		return null;
	}

	public Object getDispatcherList()
	{
		return null;
	}

	public ICCLConfiguration getICCLConfiguration()
	{
		return cclConfig;
	}

	public String getLocalLoadBalancingMode()
	{
		return null;
	}

	public String getLocalSearchPath()
	{
		return null;
	}

	public String getLocalServerGroup()
	{
		return null;
	}

	/**
	 * A CCLConfigurationException is swallowed and yields null, so callers must treat null as no
	 * usable value.
	 */
	public String getValue(String key)
	{
		String value = null;
		try
		{
			value = cclConfig.getValue(key, false);
		}
		catch (CCLConfigurationException ex)
		{
			// unreadable value: return null
		}
		return value;
	}

	/**
	 * No per-service reconfiguration is done; the method returns at once.
	 */
	public void reconfigureForService(String serviceName)
	{
	}

}
