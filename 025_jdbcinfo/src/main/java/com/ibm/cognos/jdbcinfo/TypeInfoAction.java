/*
 * Prints the data types the driver reports through getTypeInfo, taking no parameters, then closes
 * the result set.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

/**
 * Get data types.
 */
public class TypeInfoAction extends Action {

	public TypeInfoAction() {
	}

	public void go(App app) throws Exception {
		System.out.printf("calling getTypeInfo()%n");
		ResultSet rs = app.getDatabaseMetadata().getTypeInfo();
		System.out.println(new RowSet(rs));
		rs.close();
	}
}
