/*
 * Calls getExportedKeys for one table named by three parameters (catalog, schema and table), with
 * '-NULL-' mapped to a Java null, and prints the rows through RowSet before closing them.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class ExportedKeysAction extends Action {
    public ExportedKeysAction() {
        numParameters = 3;
        usage = "<catalog> <schema> <table>, '-NULL-' indicates a java null.";
    }
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getExportedKeys(%s)%n",
                format(parameters[0], parameters[1], parameters[2]));
        ResultSet rs = app.getDatabaseMetadata().getExportedKeys(parameters[0], parameters[1], parameters[2]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
