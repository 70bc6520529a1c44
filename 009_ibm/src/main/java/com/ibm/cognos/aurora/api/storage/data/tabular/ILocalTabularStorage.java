package com.ibm.cognos.aurora.api.storage.data.tabular;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataStorage;

import java.io.File;

/**
 * Tabular (relational database) storage. Tabular storage represents a relational database
 * that holds tables and can be filled with data by CSV import or batch inserts.
 */
public interface ILocalTabularStorage extends ILocalDataStorage
{
	/**
	 * Get database catalogue name that is backed by the local tabular storage.
	 */
	public String						getCatalogName();

	/**
	 * Get database schema name that is backed by the local tabular storage.
	 */
	public String						getSchemaName();

	// describe existing table
	public ITableDescriptor				describeTable( String tableName);

	// list all tables in the storage
	public ITable[]						getTables()
		throws StorageException;

	// get defined table by it's qualified name 
	public ITable						getTable( String tableName)
		throws StorageException;
	
	// clear existing table in the storage
	public void							clearTable( String tableName)
		throws StorageException;
	
	// drop existing table from the storage
	public void							dropTable( String tableName)
		throws StorageException;

	// create (register) new table in the storage
	public ITable						createTable( ITableDescriptor tabDesc)
		throws StorageException;

	// import a CSV file into a table
	public void							importCSV( String tableName, File csvFileName, String header, String quote, String escape, String nullstring)
		throws StorageException;
	// import a CSV file into a table (specifying file size)
	public void							importCSV( String tableName, long fileSize, File csvFileName, String header, String quote, String escape, String nullstring)
		throws StorageException;
	// prepare batch insert (for quick transfer of several rows at once)
	public IBatchRowInsert				prepareBatchInsert( String tableName)
		throws StorageException;

	/**
	 * Format value of datum according to storage settings (e.g. date format)
	 */
	public String formatValueForCSV( IValue value);
}
