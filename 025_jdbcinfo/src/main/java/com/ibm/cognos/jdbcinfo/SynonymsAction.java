/*
 * Lists synonyms by passing the four command parameters to getSynonyms and printing the rows as a
 * RowSet. That method exists only on the adaptor metadata interface, so for any other metadata the
 * action prints a message and makes no call.
 */
package com.ibm.cognos.jdbcinfo;

import com.ibm.cognos.jdbc.adaptor.IAdaptorDBMetadata;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * Get synonyms.
 */
public class SynonymsAction extends Action {

	public SynonymsAction() {
		numParameters = 4;
		usage = "<catalog> <schema> <synonym> <types>, '-NULL-' indicates a java null. Use ',' " +
				"to separate synonym types.";
	}

	public void go(App app) throws Exception {
		mapNulls();
		String[] types;
		if (parameters[3] != null) {
			types = parameters[3].split(",");
		} else {
			types = null;
		}
		System.out.printf("calling getSynonyms(%s)%n", format(parameters[0], parameters[1], parameters[2], types));
		DatabaseMetaData dmd = app.getDatabaseMetadata();
		// The instanceof check guards the cast, since a plain driver's metadata would otherwise
		// throw ClassCastException.
		if (dmd instanceof IAdaptorDBMetadata) {
			ResultSet rs = ((IAdaptorDBMetadata)dmd).getSynonyms(parameters[0], parameters[1],
				parameters[2], types);
				System.out.println(new RowSet(rs));
			rs.close();
		} else {
			System.out.println("getSynonyms is only supported for JDBCAdaptor wrapped drivers.");
		}
	}
}
