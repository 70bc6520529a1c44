/*
 * Lists the primary key columns of one table through getPrimaryKeys, using the catalog, schema and
 * table parameters after mapNulls. It prints each row through RowSet, then closes the result set.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class PrimaryKeysAction extends Action {

    public PrimaryKeysAction() {
        numParameters = 3;
        usage = "<catalog> <schema> <table>, '-NULL-' indicates a java null.";
    }

    @Override
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getPrimaryKeys(%s)%n", format(parameters[0], parameters[1], parameters[2]));
        ResultSet rs = app.getDatabaseMetadata().getPrimaryKeys(parameters[0], parameters[1], parameters[2]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
