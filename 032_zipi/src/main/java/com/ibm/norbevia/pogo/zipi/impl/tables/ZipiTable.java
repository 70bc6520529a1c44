/*
 * Holds a table name and a DbServer that builds the DDL; subclasses supply the create SQL. The
 * base also builds parameterised insert statements and provides no-op hooks for ids, population
 * and reset that subclasses override. setDbServer must be called before getCreateTableSql or
 * getDropTableSql.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;
import com.ibm.norbevia.pogo.zipi.impl.dbservers.DbServer;

import java.sql.SQLException;

/**
 * Base class for the zipi tables; generates their sql.
 */
public abstract class ZipiTable {
	public static final String COL_ID = "ID";
	public static final String COL_ZIPI_ID = "ZIPIID";

	public static final String COL_START_TIME = "STARTTIME";
	public static final String COL_ELAPSED_TIME = "ELAPSEDTIME";
	public static final String COL_SELF_TIME = "SELFTIME";
	public static final String COL_END_TIME = "ENDTIME";

	public static final String NOT_NULL = " NOT NULL";
	public static final int DEFAULT_COLUMN_SIZE = 100;
	/**
	 * Default result of getNextID and the starting value of the MultiColumnKeyTable counters.
	 */
	public static final int NO_ID = 0;

	protected String tableName;
	protected DbServer dbServer;

	public abstract String[] getCreateTableSql();

	public ZipiTable(String tableName) {
		this.tableName = tableName;
	}

	public void setDbServer(DbServer dbServer) {
		this.dbServer = dbServer;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * buildInsertSql("T", "A", "B") yields "INSERT INTO T (A,B) VALUES (?,?)"; with no columns it
	 * yields "INSERT INTO T () VALUES ()".
	 */
	protected static String buildInsertSql(String tableName, String... columns) {
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(tableName).append(" (");
		addColumns(sb, columns);
		addValues(sb, columns);
		sb.append(")");
		return sb.toString();
	}

	private static void addColumns(StringBuilder sb, String... columns) {
		for (int i = 0; i < columns.length; i++) {
			if (i == 0) {
				sb.append(columns[i]);
			} else {
				sb.append(",").append(columns[i]);
			}
		}
	}

	private static void addValues(StringBuilder sb, String... columns) {
		// Closes the column list before VALUES; buildInsertSql appends the final parenthesis.
		sb.append(") VALUES (");
		for (int i = 0; i < columns.length; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
	}

	protected String getInsertPreamble() {
		// There is no column list, so the appended values must follow the table's column order.
		return "INSERT INTO " + tableName + " VALUES ";
	}

	public String[] getDropTableSql() {
		return dbServer.getSqlForDroppingTable(tableName);
	}

	public void populate(ZipiDatabase zipiDatabase, int numRecords) throws SQLException {
	};

	public long getNextID(String idColumn) {
		return NO_ID;
	}

	/**
	 * Looks up the generic ID column; tables that register other id column names need the
	 * one-argument form.
	 */
	public long getNextID() {
		return getNextID(ZipiTable.COL_ID);
	}

	public void readNextID(ZipiDatabase zipiDatabase) throws SQLException {
	}

	public void reset() {
	}
}
