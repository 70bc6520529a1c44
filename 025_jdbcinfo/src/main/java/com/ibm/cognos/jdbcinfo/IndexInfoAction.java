/*
 * Calls getIndexInfo with catalog, schema and table plus two boolean flags, all taken from the
 * command line, and prints the rows through RowSet.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class IndexInfoAction extends Action {
    public IndexInfoAction() {
        numParameters = 5;
        usage = "<catalog> <schema> <table name> <unique> <approximate>, '-NULL-' indicates a java null. Unique and approximate are boolean.";
    }
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getIndexInfo(%s)%n",
                format(parameters[0], parameters[1], parameters[2], parameters[3], parameters[4]));
        // Boolean.valueOf yields true only for 'true' in any case; 'yes', '1' or a '-NULL-' mapped
        // to null all give false.
        ResultSet rs = app.getDatabaseMetadata().getIndexInfo(parameters[0], parameters[1], parameters[2], Boolean.valueOf(parameters[3]), Boolean.valueOf(parameters[4]));
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
