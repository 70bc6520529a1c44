/*
 * Prints the database product name, its major and minor version numbers, and its product version
 * string, all from DatabaseMetaData.
 */
package com.ibm.cognos.jdbcinfo;

public class ServerVersionAction extends Action {

    @Override
    public void go(App app) throws Exception {
        System.out.printf("database product name: %s%n", app.getDatabaseMetadata().getDatabaseProductName());
        System.out.printf("database major version: %d%n", app.getDatabaseMetadata().getDatabaseMajorVersion());
        System.out.printf("database minor version: %d%n", app.getDatabaseMetadata().getDatabaseMinorVersion());
        System.out.printf("database product version: %s%n", app.getDatabaseMetadata().getDatabaseProductVersion());
    }

}
