/*
 * Defines the record-details schema: a string zipi-id primary key, references to the users, times
 * and dates lookup tables, a non-null start timestamp and an integer threshold.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

public class RecordDetailsTable extends ZipiTable {
	public static String TABLE_NAME = AllTableNames.RECORDETAILS;
	public static final String COL_USER_ID = "USERID";
	public static final String COL_START_DATE = "STARTDATE";
	public static final String COL_END_DATE = "ENDDATE";
	public static final String COL_START_DATE_TIME = "STARTDATETIME";
	public static final String COL_THRESHOLD = "THRESHOLD";

	public RecordDetailsTable() {
		super(TABLE_NAME);
	}

	@Override
	public String[] getCreateTableSql() {
		// setDbServer must have been called first; the start and end time columns use names
		// inherited from ZipiTable.
		dbServer.startCreateTableCommand(TABLE_NAME);
		dbServer.addPrimaryKey(COL_ZIPI_ID, DEFAULT_COLUMN_SIZE);

		dbServer.addReferenceColumn(COL_USER_ID, UsersTable.TABLE_NAME, COL_ID);
		dbServer.addReferenceColumn(COL_START_TIME, CogTimesTable.TABLE_NAME, COL_ID);
		dbServer.addReferenceColumn(COL_END_TIME, CogTimesTable.TABLE_NAME, COL_ID);
		dbServer.addReferenceColumn(COL_START_DATE, CogDatesTable.TABLE_NAME, COL_ID);
		dbServer.addReferenceColumn(COL_END_DATE, CogDatesTable.TABLE_NAME, COL_ID);
		dbServer.addTimestampColumn(COL_START_DATE_TIME, NOT_NULL);
		dbServer.addIntColumn(COL_THRESHOLD);

		return dbServer.getSqlForCreatingTable();
	}
}
