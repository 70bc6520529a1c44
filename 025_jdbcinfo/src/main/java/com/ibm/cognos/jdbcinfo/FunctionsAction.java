/*
 * Calls getFunctions with three parameters (catalog, schema pattern and function name pattern),
 * each '-NULL-' becoming a Java null, and prints the call and its rows through RowSet.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class FunctionsAction extends Action {
    public FunctionsAction() {
        numParameters = 3;
        usage = "<catalog> <schema name pattern> <function name pattern>, '-NULL-' indicates a java null.";
    }
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getFunctions(%s)%n",
                format(parameters[0], parameters[1], parameters[2]));
        ResultSet rs = app.getDatabaseMetadata().getFunctions(parameters[0], parameters[1], parameters[2]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
