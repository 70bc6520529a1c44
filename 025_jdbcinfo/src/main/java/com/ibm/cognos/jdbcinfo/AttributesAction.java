/*
 * Calls getAttributes with the four command-line parameters after mapNulls turns each '-NULL-'
 * into a Java null, echoes the call, prints the result through RowSet and closes the result set.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class AttributesAction extends Action {
    public AttributesAction() {
        numParameters = 4;
        usage = "<catalog> <schema name pattern> <type name pattern> <attribute name pattern>, '-NULL-' indicates a java null.";
    }
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getAttributes(%s)%n",
                format(parameters[0], parameters[1], parameters[2], parameters[3]));
        ResultSet rs = app.getDatabaseMetadata().getAttributes(parameters[0], parameters[1], parameters[2], parameters[3]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
