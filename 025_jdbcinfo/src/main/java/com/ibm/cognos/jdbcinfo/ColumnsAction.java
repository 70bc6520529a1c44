/*
 * Calls getColumns with the four command-line parameters, each '-NULL-' mapped to a Java null
 * first so an argument can be passed as null rather than as an empty string, and prints the rows
 * through RowSet.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class ColumnsAction extends Action {
    public ColumnsAction() {
        numParameters = 4;
        usage = "<catalog> <schema name pattern> <table name pattern> <column name pattern>, '-NULL-' indicates a java null.";
    }
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getColumns(%s)%n",
                format(parameters[0], parameters[1], parameters[2], parameters[3]));
        ResultSet rs = app.getDatabaseMetadata().getColumns(parameters[0], parameters[1], parameters[2], parameters[3]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
