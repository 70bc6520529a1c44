/*
 * Batches inserts of name and ID pairs into a lookup table, or of any given insert SQL, through
 * the shared batching base class.
 */
package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.SQLException;

/**
 * Batched insert into a lookup table, or any other given insert statement.
 */
public class LookupBatchPreparedStatement extends BatchPreparedStatement {
	
	/**
	 * Placeholder 1 takes the name value and placeholder 2 the id. For example, table T and column
	 * NAME give INSERT INTO T (NAME, ID) VALUES (?, ?).
	 */
	private static final String INSERT_SQL = "INSERT INTO %s (%s, ID) VALUES (?, ?)"; 

    public LookupBatchPreparedStatement(final String table, final String column, ZipiDatabase database) throws SQLException {
        this(database, String.format(INSERT_SQL, table, column));
    }

    public LookupBatchPreparedStatement(ZipiDatabase zipidb, String sql) throws SQLException {
        super(zipidb, sql);
    }

}
