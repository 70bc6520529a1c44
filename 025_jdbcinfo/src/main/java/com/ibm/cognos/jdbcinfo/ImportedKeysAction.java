/*
 * Calls getImportedKeys for the table given by the catalog, schema and table parameters, turning
 * '-NULL-' into a Java null, and prints the returned rows through RowSet before closing them.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class ImportedKeysAction extends Action {
    public ImportedKeysAction() {
        numParameters = 3;
        usage = "<catalog> <schema> <table>, '-NULL-' indicates a java null.";
    }

    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getImportedKeys(%s)%n",
                format(parameters[0], parameters[1], parameters[2]));
        ResultSet rs = app.getDatabaseMetadata().getImportedKeys(parameters[0], parameters[1], parameters[2]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
