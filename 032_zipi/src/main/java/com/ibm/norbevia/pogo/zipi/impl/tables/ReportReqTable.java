/*
 * Report request table that adds gesture and type string columns to the ReqTable layout and binds
 * them as insert parameters 5 and 6. The column order in INSERT_SQL must match the parameter
 * indices used here and in ReqTable.setInsertValues.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.ibm.norbevia.pogo.zipi.impl.collector.LookupBatchPreparedStatement;
import com.ibm.norbevia.pogo.zipi.impl.collector.SecondaryKeys;

import java.sql.SQLException;

public class ReportReqTable extends ReqTable {
	public static String TABLE_NAME = AllTableNames.REPORT_REQ;
	public static final String COL_ID = "REPORT_ID";
	public static final String COL_NAME = "REPORT_NAME";
	public static final String COL_FULL_NAME = "REPORT_FULL_NAME";
	public static final String COL_GESTURE = "REPORT_GESTURE";
	public static final int COL_GESTURE_SIZE = 100;
	public static final String COL_TYPE = "REPORT_TYPE";
	public static final int COL_TYPE_SIZE = 150;

	/**
	 * Produces "INSERT INTO <table>
	 * (REPORT_ID,REPORT_NAME,REPORT_FULL_NAME,ZIPIID,REPORT_GESTURE,REPORT_TYPE) VALUES
	 * (?,?,?,?,?,?)"; TABLE_NAME is not final, so it must stay declared above this line or it
	 * would still be null here.
	 */
	public static final String INSERT_SQL = buildInsertSql(TABLE_NAME, COL_ID, COL_NAME, COL_FULL_NAME, COL_ZIPI_ID,
			COL_GESTURE, COL_TYPE);

	public ReportReqTable() {
		super(TABLE_NAME, COL_ID, COL_NAME, DEFAULT_COLUMN_SIZE, COL_FULL_NAME, COL_FULL_NAME_SIZE, NO_SELECT_SQL, INSERT_SQL);
		// Uses the same name as the id column passed to super, so getNextID(COL_ID) finds a
		// counter.
		addIdColumn(COL_ID);
	}

	@Override
	protected void addMoreTableColumns() {
		super.addMoreTableColumns();
		dbServer.addStringColumn(COL_GESTURE, COL_GESTURE_SIZE);
		dbServer.addStringColumn(COL_TYPE, COL_TYPE_SIZE);
	}

	@Override
	protected void setAdditionalInsertValues(LookupBatchPreparedStatement ps, SecondaryKeys secondaryKeys, String[] nameValues) throws SQLException {
		// The caller must supply at least five name values. Unlike the full name, these values are
		// not shortened to the column sizes.
		setString(ps, 5, nameValues[3]);
		setString(ps, 6, nameValues[4]);
	}

}
