package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;

/**
 * Cache of keys stored in a specific table.
 * Keys can be located through their names.
 */
public class SecondaryKeyCache extends LookupCache
{
	/** Index used for null names. */
	private static final long INDEX_FOR_NULL_NAMES = 0L;
	/**
	 * For a null name the lookup is skipped and INDEX_FOR_NULL_NAMES (0) is used.
	 */
	private static final String LOOKUP_SQL = "SELECT MIN(%s) FROM %s WHERE %s=?"; //note: MIN(%s) picks the lowest id when a name occurs more than once
	
	/**
	 * Creates a cache for a secondary key.
	 */
	public SecondaryKeyCache(ZipiDatabase zipiDB, String tableName, String idColumn, String nameColumn, int maxLength)
	{
		super(zipiDB, tableName, idColumn, nameColumn, maxLength, INDEX_FOR_NULL_NAMES, LOOKUP_SQL);
	}
	
	/**
	 * Looks up an index in the database and generates a new one if necessary.
	 */
	@Override
	protected Long lookup(ZipiDatabase zipiDB, LookupSQLBuilder lsb) throws SQLException
	{
		Long index = zipiDB.lookup(lsb);
		
		// -1 means not found. A fresh id from the table's sequence is then returned, but it is not
		// inserted here.
		if(index == -1L)
		{
			index = zipiDB.getNextID(getTableName(), getIdColumn());
		}
		
		return index;
	}

	/**
	 * Searches the key by name.
	 * @throws SQLException 
	 */
	public SecondaryKey getSecondaryKeyFor(String name) throws SQLException
	{
		// The name is trimmed before lookup, so the key stores the trimmed name.
		name = trim(name);
		return new SecondaryKey(name, getIndex(name));
	}
}
