/*
 * Base for request tables that hold an integer id, a name, a shortened full name and a string
 * zipi-id primary key. setInsertValues binds parameters 1–4 from the first secondary key and
 * nameValues, lets subclasses bind more through setAdditionalInsertValues, and then adds the row
 * to the batch. createPrimaryKeyCache builds a cache that maps the id column to the name column
 * for this table.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.norbevia.pogo.util.StringUtils;
import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.collector.LookupBatchPreparedStatement;
import com.ibm.norbevia.pogo.zipi.impl.collector.SecondaryKeys;
import com.ibm.norbevia.pogo.zipi.impl.collector.ZipiIdPrimaryKeyCache;

import java.sql.SQLException;

public abstract class ReqTable extends MultiColumnKeyTable {
	public static final int COL_NAME_SIZE = 100;
	public static final int COL_FULL_NAME_SIZE = 500;

	/**
	 * Subclasses such as ReportReqTable pass this as selectSql when they have no select statement.
	 */
	protected static final String NO_SELECT_SQL = "";

	private final String fullnameColumn;
	private final int fullnameColumnSize;

	public ReqTable(String tableName, String idColumn, String nameColumn, int nameColumnSize, String fullnameColumn, int fullnameColumnSize, String selectSql, String insertSql) {
		super(tableName, idColumn, nameColumn, nameColumnSize, selectSql, insertSql);
		this.fullnameColumn = fullnameColumn;
		this.fullnameColumnSize = fullnameColumnSize;
	}

	@Override
	protected void addTableIdColumn(String idColumn) {
		dbServer.addIntColumn(idColumn, NOT_NULL);
	}

	@Override
	protected void addMoreTableColumns() {
		dbServer.addStringColumn(fullnameColumn, fullnameColumnSize);
		// The zipi id is the primary key here, stored as a string, not the integer id column.
		dbServer.addStringPrimaryKey(COL_ZIPI_ID, DEFAULT_COLUMN_SIZE);
	}

	public ZipiIdPrimaryKeyCache createPrimaryKeyCache(ZipiDatabase zipiDB) {
		ZipiIdPrimaryKeyCache keys = new ZipiIdPrimaryKeyCache(zipiDB, getTableName());
		keys.addSecondaryKey(getIdColumn(), getNameColumn(), getNameColumnSize());
		return keys;
	}

	@Override
	public void setInsertValues(LookupBatchPreparedStatement ps, long primaryKey, SecondaryKeys secondaryKeys, String... nameValues)
			throws SQLException {
		// super only logs the insert SQL.
		super.setInsertValues(ps, primaryKey, secondaryKeys, nameValues);
		// The id and name come from secondary key 0; nameValues[0] is never read here.
		setLong(ps, 1, secondaryKeys.get(0).getID()); // ID
		setString(ps, 2, secondaryKeys.get(0).getName()); // NAME
		// The full name is cut to the fixed 500, not to the fullnameColumnSize field.
		setString(ps, 3, StringUtils.shorten(nameValues[1], COL_FULL_NAME_SIZE)); // FULLNAME
		setString(ps, 4, nameValues[2]); // PRIMARY KEY
		setAdditionalInsertValues(ps, secondaryKeys, nameValues);
		// Must stay after every parameter is set, including the subclass ones, or the batched row
		// would be incomplete.
		ps.addBatch();
	}

	/**
	 * No-op for request tables that have no columns beyond the base four.
	 */
	protected void setAdditionalInsertValues(LookupBatchPreparedStatement ps, SecondaryKeys secondaryKeys, String[] nameValues) throws SQLException {

	}
}
