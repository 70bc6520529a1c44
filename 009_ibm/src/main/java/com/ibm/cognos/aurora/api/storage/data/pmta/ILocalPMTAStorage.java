package com.ibm.cognos.aurora.api.storage.data.pmta;

import com.ibm.cognos.aurora.api.pmta_bridge.IPMTAApplication;
import com.ibm.cognos.aurora.api.pmta_bridge.ITM1LocalServer;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataStorage;
import com.ibm.icu.util.ULocale;

import java.io.File;

/**
 * PMTA storage. PMTA storage represents a multidimensional storage that uses a TM1 server
 * as its "engine" and holds deployed cubes and dimensions.
 * 
 * PMTA storage can be filled with data using quickImport().
 */
public interface ILocalPMTAStorage extends ILocalDataStorage
{
	/**
	 * Catalog name of this storage; cube and dimension identifiers include it, which makes them
	 * unique where names are not.
	 */
	public String						getCatalogName();
	// get TM1 data archive file for this OLAP storage
	public File							getDataArchiveFile();
	// get TM1 local server used with this storage
	public ITM1LocalServer				getLocalServer();
	/**
	 * Application object of the PMTA bridge that backs this storage.
	 */
	public IPMTAApplication				getApplication();

	/**
	 * Lists every cube currently deployed in this storage.
	 */
	public IDeployedCube[]				getCubes()
		throws StorageException;
	
	/**
	 * Names need not be unique; when several cubes share the name, the first one found is
	 * returned.
	 */
	public IDeployedCube				getCube( String name)
		throws StorageException;

	
	public void							dropCube( String name)
		throws StorageException;
	
	/**
	 * Lists every dimension currently deployed in this storage.
	 */
	public IDeployedDimension[]			getDimensions()
		throws StorageException;
	
	/**
	 * Names need not be unique; when several dimensions share the name, the first one found is
	 * returned.
	 */
	public IDeployedDimension			getDimension( String name)
		throws StorageException;
	
	public void							dropDimension( String name)
		throws StorageException;

	/**
	 * Quickly import data from csv file for a single dimension in a single ULocale.
	 */
	public void							quickImport( String dimName, String csvFile, ULocale locale);
}
