/*
 * Bundles a JDBC result set with the statement that produced it and an affected-record count,
 * which stays 0 when the two-argument constructor is used.
 */
package com.ibm.jndisp;

import java.sql.ResultSet;
import java.sql.Statement;

public class SQLResultSet {
	protected ResultSet resultSet;
	protected Statement stmt = null;
	private int recordsEffectedCount = 0;
	
	public int getRecordsEffectedCount() {
		return recordsEffectedCount;
	}
    
	protected SQLResultSet(ResultSet rs, Statement statement) {
		resultSet = rs;
		stmt = statement;
	}

	protected SQLResultSet(ResultSet rs, Statement statement, int effectedCount) {
		resultSet = rs;
		stmt      = statement;
		recordsEffectedCount = effectedCount;
	}
}
