/*
 * Prints the rows getProcedureColumns returns for the catalog, schema, procedure and column
 * parameters. mapNulls runs before both the echoed call line and the query, so the two show the
 * same values.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class ProcedureColumnsAction extends Action {

    public ProcedureColumnsAction() {
        numParameters = 4;
        usage = "<catalog> <schema name pattern> <procedure name pattern> <column name pattern>, '-NULL-' indicates a java null.";
    }

    @Override
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getProcedureColumns(%s)%n", format(parameters[0], parameters[1], parameters[2], parameters[3]));
        ResultSet rs = app.getDatabaseMetadata().getProcedureColumns(parameters[0], parameters[1], parameters[2], parameters[3]);
        System.out.println(new RowSet(rs));
        rs.close();
    }

}
