package com.ibm.cognos.aurora.api.storage.data.pmta;

/**
 * Cube deployed on PMTA storage
 */
public interface IDeployedCube
{
	/**
	 * Get cube name. The cube name needs not be unique - two cubes with same name may exist,
	 * but getCube() (by name) will retrieve the first one found in storage.
	 */
	public String					getName();
	/**
	 * Get cube identifier - unique universal id of cube that includes both cube name and it's catalog name
	 */
	public String					getIdentifier();
	/**
	 * Get storage object that deploys this cube.
	 */
	public ILocalPMTAStorage		getStorage();
	
	/**
	 * Return false if the cube was dropped between time of it's acquisition from storage.getCube() and now.
	 */
	public boolean			exists();
	/**
	 * Drop the cube (delete it from the storage).
	 */
	public void				drop();
}
