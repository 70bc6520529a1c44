package com.norbevia.xqe.data.providers.olap.mdds.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Contains logging switches for MDDS Package of XQE
 */
public class MDDSLogger
{
	//CONNECTION LAYER - Event Groups
	/** CONNECTION LAYER:  CREATING A CONNECTION */ 
	public static final XQELogger CONN_CREATE = MDDSLogger.getLogger("Connection.Create",LogLevel.INFO);		
	/** CONNECTION LAYER:  RELEASING A CONNECTION */ 
	public static final XQELogger CONN_RELEASE = MDDSLogger.getLogger("Connection.Release",LogLevel.INFO);		
	/** CONNECTION LAYER:  CANCELLING A CONNECTION */ 
	public static final XQELogger CONN_CANCEL = MDDSLogger.getLogger("Connection.Cancel",LogLevel.TRACE);
	/** CONNECTION LAYER:  CONNECTION PARAMETERS - BUILDING THEM ETC */ 
	public static final XQELogger CONN_PARAM = MDDSLogger.getLogger("Connection.Parameter",LogLevel.TRACE);		
	/** CONNECTION LAYER:  CONNECTION POOLING */ 
	public static final XQELogger CONN_POOL = MDDSLogger.getLogger("Connection.Pooling",LogLevel.TRACE);		
	/** CONNECTION LAYER:  MESSAGES RELATED TO USING THE THIRD PARTY CONNECTION (ie. CALLING MDDS API) */ 
	public static final XQELogger CONN_3RDPARTY = MDDSLogger.getLogger("Connection.3rdParty",LogLevel.TRACE);		

	//DATA QUERY LAYER - Event Groups
	/** DATA QUERY - MDX */ 
	public static final XQELogger DATA_MDX = MDDSLogger.getLogger("DataQuery.MDX",LogLevel.TRACE);		
	
	/**
	 * All MDDS event groups live under the XQEODP service with component "MDDS"; the level given
	 * here is the default for that group.
	 */
	public static XQELogger getLogger(String eventGroup, LogLevel defaultLevel)
	{
		return XQELog.getLogger(ServiceEnumeration.XQEODP, "MDDS", eventGroup, defaultLevel); 
	}

}
