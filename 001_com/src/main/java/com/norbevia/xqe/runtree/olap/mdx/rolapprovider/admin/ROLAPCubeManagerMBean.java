/*
 * Declares the JMX management interface for the cube manager: an addCube operation, server-wide
 * configuration attributes and the cube states. Only result-set cache encryption, the query time
 * threshold and the admin command timeout have setters; all other attributes are read-only.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

public interface ROLAPCubeManagerMBean {
	
	public void addCube(String cubeName);

	// server configuration
	public boolean getConfigIsManualCubeStart();
	public int getConfigMultiDimensionalQuerySizeLimit();
	
	public int getConfigInitialJVMHeapSize();
	public int getConfigMaxJVMHeapSize();
	public String getConfigAdditionalJVMArgs();
	
	public String getConfigMemberCacheFolder();
	public String getConfigResultSetCacheFolder();
	public boolean getConfigResultSetCacheEncrypted();
	public void setConfigResultSetCacheEncrypted(boolean encrypted);
	public int getConfigResultSetCacheQueryTimeThreshold();
	public void setConfigResultSetCacheQueryTimeThreshold(int threshold);
	public int getConfigAdminCommandTimeout();
	public void setConfigAdminCommandTimeout(int timeout);
	
	
    public ROLAPCubeStateResult getCubeStates();
	
}
