package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;

/**
 * Caches primary keys of records that are looked up by multiple columns.
 */
public class MultiColumnPrimaryKeyCache extends PrimaryKeyCache {
    /**
     * The key is the whole SecondaryKeys object, so lookups depend on its equals and hashCode.
     */
    private LRUCache<SecondaryKeys, Long> lruCache;

    /**
     * Create the cache with the table name
     *
     * @param zipiDB
     * @param tableName
     */
    public MultiColumnPrimaryKeyCache(ZipiDatabase zipiDB, String tableName) {
        super(zipiDB, tableName);
        lruCache = new LRUCache<SecondaryKeys, Long>();
    }

    /**
     * Save the record for the name values.
     *
     * @param nameValues
     * @return primary key or -1L
     * @throws SQLException
     */
    public long saveRecord(String... nameValues) throws SQLException {
        SecondaryKeys secondaryKeys = buildSecondaryKeys(nameValues);
        // Returns -1 when the record is not found. A -1 result is not cached, so the database is
        // queried again next time.
        return saveRecord(secondaryKeys, nameValues);
    }

    /**
     * Check if we already have this mapping saved. If not, then look it up in the table
     *
     * @param secondaryKeys
     * @param nameValue
     * @return primary key or -1L
     * @throws SQLException
     */
    private long saveRecord(SecondaryKeys secondaryKeys, String... nameValue) throws SQLException {
        Long index = lruCache.get(secondaryKeys);
        if (index == null) {
            index = lookupTable(secondaryKeys, nameValue);
        }
        return index;
    }

    /**
     * Look the record up in the table and cache its primary key if found.
     *
     * @param secondaryKeys
     * @param nameValues
     * @return primary key or -1L
     * @throws SQLException
     */
    @Override
    protected Long lookupTable(SecondaryKeys secondaryKeys, String... nameValues) throws SQLException {
        Long index = super.lookupTable(secondaryKeys, nameValues);
        if (wasFound(index)) {
            lruCache.put(secondaryKeys, index);
        }
        return index;
    }

    protected boolean wasFound(Long index) {
        // Unboxes the value, so a null from the lookup would throw NullPointerException.
        return index.longValue() != -1L;
    }
}
