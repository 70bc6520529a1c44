/*
 * Prints the factory name that ConnectionFactory derives from the driver and URL, then its last
 * segment as a property file base name.
 */
package com.ibm.cognos.jdbcinfo;

import com.ibm.cognos.jdbc.adaptor.ConnectionFactory;

import java.sql.Driver;

public class FactoryNamesAction extends Action {
    public void go(App app) throws Exception {
        Driver d = app.getDriver();
        try {
            String text = ConnectionFactory.makeFactoryName(d,app.getURL());
            System.out.printf("Factory name '%s'%n",text);
            // Keeps the text after the last dot, so 'x.y.Name' gives 'Name'; with no dot
            // lastIndexOf is -1 and the whole name is kept.
            text = text.substring(text.lastIndexOf('.')+1);
            System.out.printf("Base name of property file '%s'%n",text);
        } catch (Exception | NoClassDefFoundError e) {
            // if the CLASSPATH is missing JDBCAdaptorSDK package then
            // these methods will not be accessible.
            System.out.println("Cannot access ConnectionFactory methods. Is JDBCAdaptorSDK.jar on the classpath?");
        }
    }
}
