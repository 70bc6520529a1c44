/*
 * Provides one lazily created, process-wide trace logger for the physical metadata adapter.
 * Creation is synchronized, so only one instance is ever made.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.mfw4j.framework.log.MFWLogPhysMDAdaptorTraceEvent;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool.IDbConnectionPool;

public final class MFWPhysMDLog extends MFWLogPhysMDAdaptorTraceEvent 
{ 
	private static MFWPhysMDLog singletonInstance = null;
 
	private MFWPhysMDLog()
	{
	}
 
	public static synchronized MFWPhysMDLog getInstance() 
	{
		if (singletonInstance == null) 
		{
			singletonInstance = new MFWPhysMDLog();
		}
		return singletonInstance;
	}

	@Override
	public void log(String format, Object... args) {
		super.log(format, args);
	}

	public String getCategory() {
		return "MFW Physical Metadata adapter"; //$NON-NLS-1$
	}

	public String getLogEventString() 
	{
		return "MFW Physical Metadata adapter"; //$NON-NLS-1$
	}

	/**
	 * Does nothing when tracing is disabled. Otherwise it logs the pool's hash code and its XML
	 * form under a short header.
	 */
	public void log(IDbConnectionPool aConnection)
	{
		if ( ! isEnabled() )
			return;

		log("Connection settings:");      //$NON-NLS-1$
		log("--------------------");      //$NON-NLS-1$
		log("  I_PhysMDConnectionPool hashCode=%d", aConnection.hashCode()); //$NON-NLS-1$
		log("  %s", aConnection.toXml());        //$NON-NLS-1$
	}

}
