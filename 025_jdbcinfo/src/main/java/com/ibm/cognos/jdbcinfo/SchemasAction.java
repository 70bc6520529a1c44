/*
 * Prints every row of getSchemas(), the form without a catalog or pattern argument, then closes
 * the result set.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class SchemasAction extends Action {

    @Override
    public void go(App app) throws Exception {
        System.out.println("calling getSchemas...");
        ResultSet rs = app.getDatabaseMetadata().getSchemas();
        System.out.println(new RowSet(rs));
        rs.close();
    }
}
