/*
 * Prints the connection's current catalog, opening the shared connection on first use.
 */
package com.ibm.cognos.jdbcinfo;

public class ConnectionCatalogAction extends Action {
    public void go(App app) throws Exception {
        System.out.printf("current (default) catalog: %s%n", app.getConnection().getCatalog());
    }
}
