/*
 * Serves as the single JCo destination data provider, mapping destination names to connection
 * Properties. A caller adds properties built from SAPConnectionInfo and then asks getDestination
 * for the returned name; JCoDestinationManager calls back into getDestinationProperties(String) to
 * read them, and removeDestinationProperties drops the entry. The one instance shares the map
 * across threads, so reads take the read lock and adds or removes take the write lock.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SAPJCODestinationProvider implements DestinationDataProvider
{
	/**
	 * Eager singleton. The private constructor leaves getInstance as the only way in, so
	 * registration and property changes always touch the same map.
	 */
	private static final SAPJCODestinationProvider _destinationProvider = new SAPJCODestinationProvider();
	private Map<String, Properties> destinations = new HashMap<String, Properties>();
	private ReentrantReadWriteLock destMapLock = new ReentrantReadWriteLock();

	private SAPJCODestinationProvider()
	{

	}

	public static SAPJCODestinationProvider getInstance()
	{
		return _destinationProvider;
	}

	/**
	 * A later add under the same name replaces the earlier Properties. Add and remove both derive
	 * the name through SAPUtil.getDestinationName, so pass the same connection info to both.
	 */
	public String addDestinationProperties(SAPConnectionInfo conninfo)
	{
		Properties properties = null;
		String destName = SAPUtil.getDestinationName(conninfo);
		if (conninfo.isPoolingEnabled())
		{
			properties = getDestinationPropertiesWithPool(conninfo);
		}
		else
		{
			properties = getDestinationProperties(conninfo);
		}

		try
		{
			destMapLock.writeLock().lock();
			destinations.put(destName, properties);
		}
		catch (Exception e)
		{
			throw new ERPException(e);
		}
		finally
		{
			destMapLock.writeLock().unlock();
		}
		return destName;
	}
	
	public void removeDestinationProperties(SAPConnectionInfo conninfo)
	{
		String destName = SAPUtil.getDestinationName(conninfo);

		try
		{
			destMapLock.writeLock().lock();
			destinations.remove(destName);
		}
		finally
		{
			destMapLock.writeLock().unlock();
		}
	}

	/**
	 * Starts from the plain connection properties and adds the four JCo pool settings taken from
	 * the connection info.
	 */
	private Properties getDestinationPropertiesWithPool(SAPConnectionInfo sapConnInfo)
	{
		Properties prop = getDestinationProperties(sapConnInfo);
		prop.put("jco.destination.pool_capacity", sapConnInfo.getConnPoolCapacity());
		prop.put("jco.destination.peak_limit", sapConnInfo.getConnPoolPeakLimit());
		prop.put("jco.destination.expiration_time", sapConnInfo.getConnExpirationTime());
		prop.put("jco.destination.expiration_check_period", sapConnInfo.getConnExpirationPeriod());
		return prop;
	}
	
	private Properties getDestinationProperties(SAPConnectionInfo sapConnInfo)
	{
		Properties prop = new Properties();
		prop.put("jco.client.client", sapConnInfo.getClient());
		prop.put("jco.client.user", sapConnInfo.getUser());
		prop.put("jco.client.passwd", sapConnInfo.getPassword());
		prop.put("jco.client.lang", sapConnInfo.getLanguage());
		prop.put("jco.client.saprouter", sapConnInfo.getRouterString());

		// Load-balanced logon uses the message server, system ID and logon group. Otherwise the
		// application server host and system number are used, and only one of the two key sets is
		// put.
		if (SAPUtil.isLoadBalancedEnvironment(sapConnInfo))
		{
			// Load balancing specific properties
			prop.setProperty("jco.client.mshost", sapConnInfo.getMessageServer());
			prop.setProperty("jco.client.r3name", sapConnInfo.getSystemId());
			prop.setProperty("jco.client.group", sapConnInfo.getLogonGroup());
		}
		else
		{
			// direct connect properties
			prop.put("jco.client.ashost", sapConnInfo.getServer());
			prop.put("jco.client.sysnr", sapConnInfo.getSystemNo());
		}
		
		return prop;
	}
	
	/**
	 * JCo calls this when a destination name is looked up. It returns null for a name never added
	 * or already removed.
	 */
	public Properties getDestinationProperties(String name) 
	{
		Properties prop = null;
		try
		{	
			destMapLock.readLock().lock();		
			prop =  destinations.get(name);
		}
		finally
		{
			destMapLock.readLock().unlock();
		}
		
		return prop;
	}

	/**
	 * No listener is stored, and supportsEvents returns false, so later changes to the map are not
	 * pushed to JCo.
	 */
	public void setDestinationDataEventListener(
			DestinationDataEventListener listener) 
	{
		
	}

	public boolean supportsEvents() 
	{
		return false;
	}
	
	/**
	 * Converts JCo's checked exception into ERPException. ERPException is unchecked, since no
	 * throws clause is declared, so callers need no try block here.
	 */
	public JCoDestination getDestination(String destName)
	{
		JCoDestination destination = null;
		try 
		{
			destination = JCoDestinationManager.getDestination(destName);
		} 
		catch (JCoException e) 
		{
			throw new ERPException(XQEMessageKeys.ERP_ConnectionError, e);
		}
		return destination;		
	}
}
