/*
 * Declares the management operations that XqeConfiguration exposes as get and set pairs, each
 * backed by one key of the XQE configuration tree that is read and written through XqeConfigUtil.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

/**
 * <p>
 * Interface for MBean XqeConfiguration.
 * </p>
 *
 */
public  interface XqeConfigurationMBean {

	/**
	 * Integer getters such as this one parse the stored string with Integer.parseInt, so a missing
	 * or non-numeric value fails with NumberFormatException.
	 */
	public  Integer getXqeQueryNodeMultiplierLimit() throws SnmpException;
	/**
	 * Integer and Boolean setters store x.toString(), so a null argument throws
	 * NullPointerException.
	 */
	public  void setXqeQueryNodeMultiplierLimit (Integer x) throws SnmpException;
	public  Integer getXqeQueryPlanningTimeLimit() throws SnmpException;
	public  void setXqeQueryPlanningTimeLimit (Integer x) throws SnmpException;
	public  Integer getXqeSnmpPort() throws SnmpException;
	public  void setXqeSnmpPort (Integer x) throws SnmpException;
	/**
	 * Boolean getters wrap the stored string in new Boolean, so only a case-insensitive "true"
	 * gives true and a missing value gives false.
	 */
	public  Boolean getXqeSnmpEnabled() throws SnmpException;
	public  void setXqeSnmpEnabled (Boolean x) throws SnmpException;
	/**
	 * String setters such as this one pass x to the configuration tree unchanged.
	 */
	public  String getXqeMetricsDatabasePassword() throws SnmpException;
	public  void setXqeMetricsDatabasePassword (String x) throws SnmpException;
	public  Integer getXqeRefreshInterval() throws SnmpException;
	public  void setXqeRefreshInterval (Integer x) throws SnmpException;
	public  String getXqeMetricsDatabaseUserid() throws SnmpException;
	public  void setXqeMetricsDatabaseUserid (String x) throws SnmpException;
	public  Boolean getXqeReloadConfig() throws SnmpException;
	public  void setXqeReloadConfig (Boolean x) throws SnmpException;
	public  String getXqeMetricsDatabaseConnection() throws SnmpException;
	public  void setXqeMetricsDatabaseConnection (String x) throws SnmpException;
	public  Boolean getXqeMetricsDatabaseEnabled() throws SnmpException;
	public  void setXqeMetricsDatabaseEnabled (Boolean x) throws SnmpException;
	public  Boolean getXqeLogPlanFailures() throws SnmpException;
	public  void setXqeLogPlanFailures (Boolean x) throws SnmpException;
	public  Boolean getXqeMetricsCompressedFile() throws SnmpException;
	public  void setXqeMetricsCompressedFile (Boolean x) throws SnmpException;
	public  Boolean getXqeCompressPartialDataset() throws SnmpException;
	public  void setXqeCompressPartialDataset (Boolean x) throws SnmpException;
	public  Boolean getXqeCacheQueryPlans() throws SnmpException;
	public  void setXqeCacheQueryPlans (Boolean x) throws SnmpException;
	public  Boolean getXqeMetricsEnabled() throws SnmpException;
	/**
	 * Besides storing the flag, this starts MetricsService when x is true and the service is not
	 * enabled, and stops it when x is false and the service is enabled.
	 */
	public  void setXqeMetricsEnabled (Boolean x) throws SnmpException;

	public  String getXqeMetadataDefaultProvider() throws SnmpException;
	public  void setXqeMetadataDefaultProvider (String x) throws SnmpException;
}
