/*
 * Runs getTables with the catalog, schema pattern, table name pattern and types from the four
 * command parameters, and prints the rows.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

/**
 * Get tables.
 */
public class TablesAction extends Action {

	public TablesAction() {
		numParameters = 4;
		usage = "<catalog> <schema name pattern> <table name pattern> <types>, '-NULL-' indicates" +
				" a java null. Use ',' to separate table types.";
	}

	public void go(App app) throws Exception {
		mapNulls();
		String[] types;
		if (parameters[3] != null) {
			// A comma list such as "TABLE,VIEW" becomes {"TABLE", "VIEW"}, while a null parameter
			// passes null types to the driver.
			types = parameters[3].split(",");
		} else {
			types = null;
		}
		System.out.printf("calling getTables(%s)%n", format(parameters[0], parameters[1], parameters[2], types));
		ResultSet rs = app.getDatabaseMetadata().getTables(parameters[0], parameters[1],
			parameters[2], types);
		System.out.println(new RowSet(rs));
		rs.close();
	}
}
