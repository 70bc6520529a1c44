/*
 * Calls getFunctionColumns with the four command-line parameters in usage order, each '-NULL-'
 * becoming a Java null, prints the call and the returned rows, then closes the result set.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class FunctionColumnsAction extends Action {
    public FunctionColumnsAction() {
        numParameters = 4;
        usage = "<catalog> <schema name pattern> <procedure name pattern> <column name pattern>, '-NULL-' indicates a java null.";
    }
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getFunctionColumns(%s)%n",
                format(parameters[0], parameters[1], parameters[2], parameters[3]));
        ResultSet rs = app.getDatabaseMetadata().getFunctionColumns(parameters[0], parameters[1], parameters[2], parameters[3]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
