package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.tables.MultiColumnKeyTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches the multi-column primary key of one table. Call addSecondaryKey/addColumn first, then
 * prepareBatch, then createLookupSQLBuilder, because each step relies on the state left by the one
 * before.
 */
public class PrimaryKeyCache
{
	private final static PogoLogger log = PogoLogger.getLogger();
	
	protected final ZipiDatabase zipiDB;
	protected final String tableName;
	protected final List<SecondaryKeyCache> secondaryKeyCaches = new ArrayList<SecondaryKeyCache>();
	
	private final List<String> regularColumns = new ArrayList<String>();
	
	private MultiColumnKeyTable zipiTable;
	protected MultiColumnLookupSQLBuilder lsb;

	public PrimaryKeyCache(ZipiDatabase zipiDB, String tableName)
	{
		this.zipiDB = zipiDB;
		this.tableName = tableName;
	}
	
	/**
	 * Returns the table name associated with this primary key.
	 */
	public String getTableName()
	{
		return tableName;
	}
	
	/**
	 * Registers a secondary key due to be looked up in the table.
	 */
	public void addSecondaryKey(String columnId, String columnName, int columnSize)
	{
		secondaryKeyCaches.add(new SecondaryKeyCache(zipiDB, tableName, columnId, columnName, columnSize));
	}
	
	/**
	 * Registers a regular (non-key) column of the table.
	 */
	public void addColumn(String columnName)
	{
		regularColumns.add(columnName);
	}
	
	/**
	 * Finishes the cache preparations and prepares it for lookups against the 
	 * data source.
	 */
	public void prepareBatch() throws SQLException
	{
		zipiTable = (MultiColumnKeyTable)zipiDB.getZipiTable(tableName);
	}

	/**
	 * Creates the {@link LookupSQLBuilder} class containing the SQL needed to 
	 * query the table for this key and all its secondary keys.
	 */
	public void createLookupSQLBuilder() throws SQLException
	{
		// zipiTable is still null here unless prepareBatch has run.
		lsb = new MultiColumnLookupSQLBuilder(zipiDB, zipiTable, secondaryKeyCaches);
		
		for (LookupCache secondaryKey : secondaryKeyCaches)
			secondaryKey.createLookupSQLBuilder();
	}

	/**
	 * Logs the value we are getting an index for.
	 */
	protected void logValues(String... nameValues)
	{      
		// Returns early so that no string is built when debug logging is off.
		if (!log.isDebugEnabled())
			return;
		
		StringBuilder sb = new StringBuilder("Getting index for: ");
		for (String nameValue : nameValues)
			sb.append(nameValue).append(", ");
		log.debug(sb);
	}

	/**
	 * Closes all the resources associated with this key and all its secondary keys.
	 */
	public void close()
	{
		for (LookupCache cache : secondaryKeyCaches)
			cache.close();
		// lsb is null if createLookupSQLBuilder never ran, so close stays callable after a failed
		// setup.
		if(lsb != null)
			lsb.close();
	}

	/**
	 * Throws a NullPointerException if createLookupSQLBuilder has not run yet.
	 */
	public LookupBatchPreparedStatement getLookupBatchPreparedStatement() {
		return lsb.getLookupBatchPreparedStatement();
	}
	
	
	/**
	 * Tries to determine an index for the given values.
	 */
	protected Long lookupTable(SecondaryKeys secondaryKeys, String... nameValues) throws SQLException
	{
		// Lookup and insert both overwrite the builder's current values, so they share one builder
		// and the calls must not interleave.
		lsb.setValue(secondaryKeys, nameValues);
		return zipiDB.getIndexFromLookupTable(lsb);
	}

	/**
	 * Inserts a new index for the given values.
	 */
	protected void insertIntoTable(SecondaryKeys secondaryKeys, String... nameValues) throws SQLException
	{
		lsb.setValue(secondaryKeys, nameValues);
		zipiDB.insertIntoLookupTable(lsb);
	}

	/**
	 * Converts the name values to a set of secondary keys.
	 * NOTE: the name values are expected in the same order as the secondary keys were added.
	 */
	protected SecondaryKeys buildSecondaryKeys(String... nameValues) throws SQLException
	{
		logValues(nameValues);
		
		// nameValues must hold at least one entry per secondary key, in the order the keys were
		// added. A shorter array throws ArrayIndexOutOfBoundsException, and extra entries are
		// ignored.
		int i=0;
		SecondaryKeys secondaryKeys = new SecondaryKeys();
		for (SecondaryKeyCache cache : secondaryKeyCaches)
		{
			secondaryKeys.add(cache.getSecondaryKeyFor(nameValues[i++]));
		}
		return secondaryKeys;
	}
	
	

	
}
