/*
 * Prints the table types the connected driver reports, taking no parameters, and closes the result
 * set once printed.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

/**
 * Get table types.
 */
public class TableTypesAction extends Action {

	public TableTypesAction() {
	}

	public void go(App app) throws Exception {
		System.out.println("calling getTableTypes...");
		ResultSet rs = app.getDatabaseMetadata().getTableTypes();
		System.out.println(new RowSet(rs));
		rs.close();
	}
}
