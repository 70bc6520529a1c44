package com.ibm.cognos.aurora.api.storage.data.pmta;

/**
 * Dimension deployed on PMTA storage
 */
public interface IDeployedDimension
{
	/**
	 * Get dimension name. The dimension name needs not be unique - two dimensions with same name may exist,
	 * but getDimension() (by name) will retrieve the first one found in storage.
	 */
	public String					getName();
	/**
	 * Get dimension identifier - unique universal id of dimension that includes both dimension name and it's catalog name
	 */
	public String					getIdentifier();
	/**
	 * Get storage object that deploys this dimension.
	 */
	public ILocalPMTAStorage		getStorage();
	
	/**
	 * Return false if the dimension was dropped between time of it's acquisition from storage.getDimension() and now.
	 */
	public boolean			exists();
	/**
	 * Drop the dimension (delete it from the storage).
	 */
	public void				drop();
}
