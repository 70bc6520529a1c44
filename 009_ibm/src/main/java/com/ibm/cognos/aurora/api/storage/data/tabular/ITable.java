package com.ibm.cognos.aurora.api.storage.data.tabular;

import com.ibm.cognos.aurora.api.storage.StorageException;

import java.io.File;

/**
 * Table in tabular storage.
 */
public interface ITable
{
	/**
	 * Get (last part of) table path.
	 */
	public String					getName();
	/**
	 * Get table path.
	 */
	public String					getIdentifier();
	/**
	 * Get table descriptor. If the table in storage is dropped any other way than by calling table.drop(),
	 * the descriptor acquired by calling this method may be stale.
	 */
	public ITableDescriptor			getDescriptor();
	
	/**
	 * Get storage object that contains this table.
	 */
	public ILocalTabularStorage		getStorage();
	
	/**
	 * Return false if the table was dropped between time of it's acquisition from storage.getTable() and now.
	 */
	public boolean			exists();
	
	/**
	 * Clear the table (delete it's content)
	 */
	public void				clear();

	/**
	 * Drop the table (erase it from the storage)
	 */
	public void				drop();
	
	/**
	 * Import data from CSV file to this table
	 */
	public void				importCSV( File file, String header, String quote, String escape, String nullstring)
		throws StorageException;
	// import a CSV file into a table specifying file size
	public void				importCSV( File file, long fileSize, String header, String quote, String escape, String nullstring)
		throws StorageException;

	// prepare batch insert (for quick transfer of several rows at once)
	public IBatchRowInsert	prepareBatchInsert();
}
