/*
 * Pairs a select that finds a lookup row by its name value with a batched insert of new name and
 * ID pairs into the same table. setValue must come before a lookup or addBatch, because both use
 * the stored value. close flushes pending inserts and then closes the select statement, even when
 * the flush fails.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.collector.impl.SQLSelectBuilderImpl;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

/**
 * Looks up a single value in a lookup table and batches inserts of new values.
 */
public class LookupSQLBuilder {
	public static final String DEFAULT_LOOKUP_SQL = "SELECT (%s) FROM %s WHERE %s=?";
	
    private static final PogoLogger log = PogoLogger.getLogger();

    private String table;
    private String value;
    private SQLSelectBuilderImpl sb;

    private LookupBatchPreparedStatement lbps;

    /**
     * Leaves every field null; it is meant for subclasses that build their own select and insert
     * statements and override the methods that use them.
     */
    protected LookupSQLBuilder() {
		super();
    }

    public LookupSQLBuilder(final String table, final String nameColumn, final ZipiDatabase database) throws SQLException {
    	// The id column defaults to ID.
    	this(table, 
       		 "ID", 
       		 nameColumn, database);
    }

    public LookupSQLBuilder(final String table, final String idColumn, final String nameColumn, final ZipiDatabase database) throws SQLException {
    	this(table, 
         	   idColumn, 
         	   nameColumn, 
         	   database, 
         	   DEFAULT_LOOKUP_SQL);
    }

    public LookupSQLBuilder(final String table, final String idColumn, final String nameColumn, final ZipiDatabase database, String lookupSql) throws SQLException {
        this.table = table;
        this.sb = new SQLSelectBuilderImpl(table,idColumn , nameColumn, database, lookupSql);
        this.lbps = new LookupBatchPreparedStatement(table, nameColumn, database);
    }

    public SQLSelectBuilder getSQLSelectBuilder() {
        return sb;
    }

    /**
     * Binds the last value given to setValue and this id into the two INSERT_SQL placeholders,
     * then queues the row.
     */
    public void addBatch(long lastID) throws SQLException {
        lbps.setString(1, value);
        lbps.setLong(2, lastID);
        lbps.addBatch();
    }

    public void flushBatch() throws SQLException {
        lbps.flushBatch();
    }

    public void setValue(String value) throws SQLException {
        this.value = value;
        sb.setValue(value);
    }

    public String getTable() {
        return table;
    }

    public String getValue() {
        return value;
    }

    public void closeStatement() {
        sb.closeStatement();
    }

    public void close() {
        try {
            flushBatch();
        } catch (SQLException ex) {
            // The exception is logged and swallowed, so the select is still closed and callers
            // closing other lookup tables carry on.
            log.info("Catching flushBatch exception so that the other lookup table gets closed");
        } finally {
            closeStatement();
        }
    }

    public LookupBatchPreparedStatement getLookupBatchPreparedStatement() {
    	return lbps;
    }

    public boolean isValid() {
        // Both null and the empty string count as not valid.
        return StringUtils.isNotEmpty(value);
    }

}
