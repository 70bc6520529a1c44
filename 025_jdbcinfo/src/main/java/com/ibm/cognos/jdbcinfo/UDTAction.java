/*
 * Runs getUDTs with the four command parameters and prints the rows. Unlike the other listing
 * actions, its fourth parameter holds integer type codes rather than names.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

/**
 * Get user defined data types.
 */
public class UDTAction extends Action {

	public UDTAction() {
		numParameters = 4;
		usage = "<catalog> <schema name pattern> <type name pattern> <types>, '-NULL-' indicates" +
				" a java null. Use ',' to separate data types.";
	}

	public void go(App app) throws Exception {
		mapNulls();
		int[] types;
		if (parameters[3] != null) {
			String[] typesAsStrings = parameters[3].split(",");
			types = new int[typesAsStrings.length];
			for (int i = 0; i < types.length; i++) {
				// Each comma-separated part must parse as an int, so "2002,2003" gives {2002,
				// 2003}, but a name or a leading space throws NumberFormatException.
				types[i] = Integer.valueOf(typesAsStrings[i]);
			}
		} else {
			types = null;
		}
		System.out.printf("calling getUDTs(%s)%n", format(parameters[0], parameters[1], parameters[2], types));
		ResultSet rs = app.getDatabaseMetadata().getUDTs(parameters[0], parameters[1], parameters[2], types);
		System.out.println(new RowSet(rs));
		rs.close();
	}
}
