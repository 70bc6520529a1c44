/*
 * Takes no parameters: prints the catalogs returned by getCatalogs, then the driver's own word for
 * a catalog from getCatalogTerm.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.ResultSet;

public class CatalogsAction extends Action {
    public void go(App app) throws Exception {
        System.out.println("calling getCatalogs...");
        ResultSet rs;
        rs = app.getDatabaseMetadata().getCatalogs();
        System.out.println(new RowSet(rs));
        System.out.printf("database catalog name: %s%n",app.getDatabaseMetadata().getCatalogTerm());
        rs.close();
    }
}
