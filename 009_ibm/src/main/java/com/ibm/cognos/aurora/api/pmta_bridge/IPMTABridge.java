/*
 * Declares the bridge entry point. It covers creating and deleting a private data directory and
 * starting a server on that directory, either in process or out of process. It also covers
 * querying and stopping that server, opening models by connection string or by private client
 * path, and reaching the CDF importer.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

import java.util.Locale;

public interface IPMTABridge
{
	ITM1DataDirectory createPrivateDataDirectory() throws PMTABridgeException;

	boolean deleteDataDirectory(final ITM1DataDirectory dataDir) throws PMTABridgeException;

	/**
	 * The data directory passed here is also the key that getServer, stopServer and the is*
	 * methods take afterwards.
	 */
	ITM1LocalServer startInProcessServer(final ITM1DataDirectory dataDir, final String cServerName, final String cAdminHost)
		throws PMTABridgeException;

	ITM1LocalServer startOutOfProcessServer(final ITM1DataDirectory dataDir, final String cServerName, final String cAdminHost)
		throws PMTABridgeException;

	ITM1LocalServer getServer(final ITM1DataDirectory dataDir) throws PMTABridgeException;

	void stopServer(final ITM1DataDirectory dataDir, final boolean bForceStop) throws PMTABridgeException;

	boolean isServerStarted(final ITM1DataDirectory dataDir) throws PMTABridgeException;

	boolean isServerAvailable(final ITM1DataDirectory dataDir) throws PMTABridgeException;

	boolean isInProcessServer(final ITM1DataDirectory dataDir) throws PMTABridgeException;

	IPMTAApplication openModel(final String cConnectionString, final String cUsername,
		final Locale locale) throws PMTABridgeException;

	IPMTAApplication openPrivateClientModel(final String cModelPath, final String cUsername,
		final String cPassword, final Locale locale) throws PMTABridgeException;

	ICDFDataImporter getImporter();
	
	void dispose() throws PMTABridgeException;
}
