package com.ibm.bi.qs.utils;

import com.ibm.bi.qs.model.api.DataSetType;

/**
 * Adapter used to connect to Metadata Store
 */
public interface Adapter {
	
	/**
	 * Get the dashboard metadata for the given dashboard id
	 * 
	 * @param tenantId
	 * @param dsType
	 * @param dashboardID
	 * @return Dashboard metadata
	 */
	public Object getDashboardMetadata(String tenantId, DataSetType dsType, String dashboardID);
}
