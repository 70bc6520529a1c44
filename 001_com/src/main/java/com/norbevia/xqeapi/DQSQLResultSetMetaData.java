/*
 * Answers column count, names and data types from the tabular rowset info of a SQL result.
 */
package com.norbevia.xqeapi;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;

public class DQSQLResultSetMetaData extends DQResultSetMetaData {

	private IRowsetInfo rowsetInfo;
	
	DQSQLResultSetMetaData(IRowsetInfo theRowsetInfo) {
		rowsetInfo = theRowsetInfo;
	}
	
	@Override
	public int getColumnCount() {
		return rowsetInfo.getNumColumns();
	}

	/**
	 * Column indexes go straight to the rowset info, so their base and range follow its rules.
	 */
	@Override
	public String getColumnName(int columnIndex) {
		return rowsetInfo.getColumnInfo(columnIndex).getName();
	}

	@Override
	public IDataType getColumnType(int columnIndex) {
		return rowsetInfo.getColumnInfo(columnIndex).getDataType();
	}

}
