/*
 * Declares a data directory tied to a bridge: its file location, its server name, and deletion.
 */
package com.ibm.cognos.aurora.api.pmta_bridge;

import java.io.File;

public interface ITM1DataDirectory
{
	IPMTABridge getBridge();

	File getDirectory();

	String getServerName();

	boolean delete();
}
