/*
 * Registers the shared SAPJCODestinationProvider with JCo's Environment, and tests connection
 * settings by pinging a destination that exists only for the test. JCo resolves the destination
 * names built here only through the registered provider, so registration comes before any lookup.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;

public class SAPDestinationManager 
{
	
	/**
	 * JCo accepts one destination data provider at a time and throws if a second is registered.
	 * The check together with synchronized makes repeated calls harmless, and if some other
	 * provider is already registered, this one is not added.
	 */
	public static synchronized void registerDestinationProvider() 
	{
		SAPJCODestinationProvider dest = SAPJCODestinationProvider.getInstance();
		if (!Environment.isDestinationDataProviderRegistered()) 
		{
			Environment.registerDestinationDataProvider(dest);
		}
	}

	/**
	 * Passes this provider whenever any provider is registered. Both methods lock on the class, so
	 * register and unregister never interleave.
	 */
	public static synchronized void unregisterDestinationProvider() 
	{
		SAPJCODestinationProvider dest = SAPJCODestinationProvider.getInstance();
		if (Environment.isDestinationDataProviderRegistered()) 
		{
			Environment.unregisterDestinationDataProvider(dest);
		}
	}

	/* Method to test specified SAP connection information. 
	 * Returns true if connected successfully, throws ERPException otherwise */
	public static boolean testDestination(SAPConnectionInfo connInfo) 
	{
		boolean connected = false;
		SAPJCODestinationProvider dest = null;
        try 
        {
    		dest = SAPJCODestinationProvider.getInstance();
    		// The properties are added under a name from SAPUtil, and JCo fetches them through the
    		// provider on getDestination. The finally block removes them whether the ping succeeds
    		// or throws.
    		String destname = dest.addDestinationProperties(connInfo);
    		JCoDestination destination = dest.getDestination(destname);
            destination.ping();
            connected = true;
        } 
        catch (JCoException e) 
        {
        	throw new ERPException(XQEMessageKeys.ERP_ConnectionError, e);
        }
        finally
        {
        	dest.removeDestinationProperties(connInfo);
        }        
        return connected;
	}

}
