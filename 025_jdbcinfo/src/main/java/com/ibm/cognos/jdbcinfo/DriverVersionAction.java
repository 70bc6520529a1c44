/*
 * Prints version facts from two sources: the Driver object (major and minor version, JDBC
 * compliance), which needs no connection, and DatabaseMetaData (driver version string, JDBC
 * version), which opens the connection.
 */
package com.ibm.cognos.jdbcinfo;

public class DriverVersionAction extends Action {
    public void go(App app) throws Exception {
        System.out.printf("driver major version: %d%n",app.getDriver().getMajorVersion());
        System.out.printf("driver minor version: %d%n",app.getDriver().getMinorVersion());
        System.out.printf("driver is JDBC compliant: %s%n",app.getDriver().jdbcCompliant());
        System.out.printf("driver version: %s%n",app.getDatabaseMetadata().getDriverVersion());
        System.out.printf("JDBC major version: %d%n",app.getDatabaseMetadata().getJDBCMajorVersion());
        System.out.printf("JDBC minor version: %d%n",app.getDatabaseMetadata().getJDBCMinorVersion());
    }
}
