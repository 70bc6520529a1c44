package com.ibm.cognos.aurora.api.storage.data;

import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.pmta.ILocalPMTAStorage;
import com.ibm.cognos.aurora.api.storage.data.tabular.ILocalTabularStorage;

import java.util.Collection;

/**
 * Represents a collection of all local storage components used by application
 */
public interface ILocalDataRepository
{
	/**
	 * Get all local storage components.
	 * 
	 * @return - all created local storage components
	 */
	public Collection<ILocalDataStorage> getStorages();
	/**
	 * Get one local storage component by name.
	 * 
	 * @param name - name of local storage to get
	 * @return - storage with given name or null if not found
	 */
	public ILocalDataStorage getStorage( String name);
	
	/**
	 * Create new tabular (relational) storage
	 * 
	 * @return the created tabular storage
	 */
	public ILocalTabularStorage createTabularStorage()
		throws StorageException;
	/**
	 * Same as createTabularStorage() but specifies name for created storage (default name is used when this
	 * API is not called).
	 */
	public ILocalTabularStorage createTabularStorage( String name)
		throws StorageException;
	
	/**
	 * Create new PMTA storage
	 * 
	 * @return the created PMTA storage
	 */
	public ILocalPMTAStorage createPMTAStorage()
		throws StorageException;
	/**
	 * Same as createPMTAStorage() but specifies name for created storage (default name is used when this
	 * API is not called).
	 */
	public ILocalPMTAStorage createPMTAStorage( String name)
		throws StorageException;
	
	/**
	 * Clear the repository - close all storage components and free all space utilized for data
	 */
	public void clear();
}
