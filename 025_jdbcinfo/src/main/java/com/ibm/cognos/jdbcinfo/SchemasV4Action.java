/*
 * Calls the two-argument getSchemas(catalog, schemaPattern) added in JDBC 4, using both parameters
 * after mapNulls. It prints every returned row through RowSet.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class SchemasV4Action extends Action {

    public SchemasV4Action() {
        numParameters = 2;
        usage = "<catalog> <schema name pattern>, '-NULL-' indicates a java null.";
    }

    @Override
    public void go(App app) throws Exception {
        mapNulls();
        System.out.printf("calling getSchemas(%s)%n", format(parameters[0], parameters[1]));
        ResultSet rs = app.getDatabaseMetadata().getSchemas(parameters[0], parameters[1]);
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
