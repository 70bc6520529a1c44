/*
 * Declares the JMX management interface for one ROLAP cube. Under the standard MBean convention,
 * each get/set pair becomes an attribute and every other method becomes an operation. The Config*
 * attributes mirror the per-cube settings kept in ROLAPCubeConfiguration. The interface also
 * declares lifecycle operations, incremental loading, and monitoring data returned as open-type
 * TabularData.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import javax.management.openmbean.TabularData;

public interface ROLAPCubeMBean {
	
	/**
	 * Read-only attribute, since it has no setter; the state is exposed as text.
	 */
	public String getStateStr();
	
	/**
	 * ReservationCount is the only attribute outside the Config* group that clients can write.
	 */
	public int getReservationCount();
	public void setReservationCount(int count);
	
	// configuration
	public boolean getConfigIsDisabled();
	public boolean getConfigIsEnableDynamicMemberCaching();
	public int getConfigMemberCacheLimit();
	public String getConfigStartupTriggerName();
	public boolean getConfigIsDisableResultSetCache();
	public int getConfigResultSetCacheSizeLimit();
	public int getConfigPredicateThreshold();
	public boolean getConfigIsDisableExternalAggregates();
	public boolean getConfigIsAggregateLoggingEnabled();
	public int getConfigMultiDimensionalQuerySizeLimit();
	public int getConfigMaxDataCacheSize();
	public int getConfigMaxAggregateCacheSize();

	
	void setConfigIsDisabled(boolean disabled);
	void setConfigIsEnableDynamicMemberCaching(boolean enableDynamicMemberCaching);
	void setConfigMemberCacheLimit(int limit);
	void setConfigStartupTriggerName( String triggerName );
	void setConfigIsDisableResultSetCache(boolean disableResultSetCache);
	void setConfigResultSetCacheSizeLimit(int limit);
	void setConfigPredicateThreshold(int threshold);
	void setConfigIsDisableExternalAggregates(boolean disableExternalAggregates);
	void setConfigIsAggregateLoggingEnabled(boolean aggregateLoggingEnabled);
	void setConfigMultiDimensionalQuerySizeLimit(int limit);
	void setConfigMaxDataCacheSize(int size);
	void setConfigMaxAggregateCacheSize(int size);
	
	/**
	 * Like the startup trigger, this trigger name is a read-write string attribute.
	 */
	public String getConfigPostInMemoryTriggerName();
	public void setConfigPostInMemoryTriggerName( String triggerName );
	
	public int getConfigMaxHierarchyLoadThreads();
	public void setConfigMaxHierarchyLoadThreads( int threads );
	public int getConfigMaxAggregateLoadThreads();
	public void setConfigMaxAggregateLoadThreads( int threads );
	
	public int getConfigMeasuresThreshold();
	public void setConfigMeasuresThreshold( int threshold );
	
	/**
	 * The optimization setting is typed as String rather than the enum, which keeps it a plain
	 * open type for JMX clients.
	 */
	public String getConfigAutoAggrOptimization();
	public void setConfigAutoAggrOptimization(String optimization);
	
	// operations
	public void delete();
	/**
	 * Starting and stopping each come in plain and forced variants, exposed as separate JMX
	 * operations alongside restart and pause.
	 */
	public void start();
	public void forceStart();
	public void stop();
	public void forceStop();
	public void restart(); 
	public void clearDataCache();
	public void refreshMemberCache();
	public void refreshSecurity();
	public void clearWorkloadLog();
	public void pause();
	
	// Incremental loading
	public String incrementallyLoad(String spec);
	
	// monitoring
	public TabularData getCacheInfo();
	public TabularData getReservationInfo();
	public String[] getAdminMessages();
}
