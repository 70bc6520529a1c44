/*
 * Declares a local server's bridge and data directory, its connection details (host, credentials,
 * session, URL), its status flags, and shutdown.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

public interface ITM1LocalServer
{
	IPMTABridge getBridge();

	ITM1DataDirectory getDataDirectory();

	String getAdminHost();

	String getServerName();

	String getUserName();

	String getPassword();

	String getSessionID();

	String getURL();

	boolean isAvailable();

	boolean isInProcess();

	void shutdown(final boolean bForceStop) throws PMTABridgeException;
}
