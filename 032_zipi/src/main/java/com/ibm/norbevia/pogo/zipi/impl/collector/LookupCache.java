package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.util.StringUtils;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;

/**
 * Maps lookup values to their Primary Key for faster updates.
 */
public class LookupCache {
    private final ZipiDatabase zipiDB;
    private final String tableName;
    private final String idColumn;
	private final String nameColumn;
    private final int maxLength;
    private final LRUCache<String, Long> lruCache;
    /**
     * Returned for a null name without touching the cache or the database. It is -1 by default.
     */
    private final long indexForNullNames;
	private final String lookupSql;
    private LookupSQLBuilder lsb;

    /**
     * Creates this object with default values
     *
     * @param zipiDB
     * @param tableName
     * @param nameColumn
     * @param maxLength
     */
    public LookupCache(final ZipiDatabase zipiDB, final String tableName, final String nameColumn, final int maxLength) {
        this(zipiDB, tableName, "ID", nameColumn, maxLength, -1L, LookupSQLBuilder.DEFAULT_LOOKUP_SQL);
    }

    public LookupCache(final ZipiDatabase zipiDB, final String tableName, 
    		final String idColumn, final String nameColumn, final int maxLength, 
    		final long indexForNullNames, final String lookupSql) {
        this.zipiDB = zipiDB;
        this.tableName = tableName;
        this.idColumn=idColumn;
        this.nameColumn=nameColumn;
        this.maxLength = maxLength;
        this.indexForNullNames = indexForNullNames;
        this.lookupSql = lookupSql;
        lruCache = new LRUCache<>();
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdColumn(){
    	return idColumn;
    }

    public long getIndex(String name) throws SQLException {
        return (name != null) ? getCachedIndex(name) : indexForNullNames;
    }

    /**
     * Shorten the name if it's too long and see if it's already in the LRU map,
     * otherwise look it up in the database and map the index and the name.
     *
     * @param name
     * @return Database index
     * @throws SQLException
     */
    private long getCachedIndex(String name) throws SQLException {
        // Names are shortened to maxLength before both the cache lookup and the database lookup,
        // so cache keys match what is stored.
        name = trim(name);

        Long index = lruCache.get(name);
        if (index == null) {
            index = getAndCacheIndexFromLookupTable(name);
        }

        return index;
    }

    protected String trim(String name) {
        return StringUtils.shorten(name, maxLength);
    }

    /**
     * Requires createLookupSQLBuilder() to have been called, otherwise lsb is null.
     */
    private Long getAndCacheIndexFromLookupTable(String name) throws SQLException {
        lsb.setValue(name);
        Long index = lookup(zipiDB, lsb);
        // A -1 result means not found and is not cached, so the next call queries the database
        // again.
        if (index != -1L) {
            lruCache.put(name, index);
        }
        return index;
    }

    protected Long lookup(ZipiDatabase zipiDB, LookupSQLBuilder lsb) throws SQLException {
        return zipiDB.getIndexFromLookupTable(lsb);
    }

    /**
     * Flush any pending inserts of the lookup table and close its statement
     */
    public void close() {
        if (lsb != null) {
            lsb.close();
        }
    }

    public void createLookupSQLBuilder() throws SQLException {
    	lsb = new LookupSQLBuilder(tableName, idColumn, nameColumn, zipiDB, lookupSql);
	}

    public LookupBatchPreparedStatement getLookupBatchPreparedStatement() {
    	// Throws NullPointerException unless createLookupSQLBuilder() has been called.
    	return lsb.getLookupBatchPreparedStatement();
    }

}
