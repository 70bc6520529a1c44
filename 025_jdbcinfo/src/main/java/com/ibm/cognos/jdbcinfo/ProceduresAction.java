/*
 * Prints each row getProcedures returns for the catalog, schema pattern and procedure pattern.
 * mapNulls runs first, so the echoed call and the query see the same values.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class ProceduresAction extends Action {

    public ProceduresAction() {
        numParameters = 3;
        usage = "<catalog> <schema name pattern> <procedure name pattern>, '-NULL-' indicates a java null.";
    }

    @Override
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getProcedures(%s)%n", format(parameters[0], parameters[1], parameters[2]));
        ResultSet rs = app.getDatabaseMetadata().getProcedures(parameters[0], parameters[1], parameters[2]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
