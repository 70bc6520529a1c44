/*
 * Reads the properties file named by the single parameter and copies its driverClass, URL, user
 * and password entries into the App. A key missing from the file passes null to its setter.
 */
package com.ibm.cognos.jdbcinfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class LoadOptionsAction extends Action {

    public LoadOptionsAction() {
        numParameters = 1;
        usage = "< file name>";
        priority = 10;
    }

    @Override
    public void go(App app) throws Exception {
        System.out.println("loading configuration from: " + parameters[0]);
        Properties config = new Properties();
        InputStream fin = new FileInputStream(parameters[0]);
        config.load(fin);
        fin.close();
        app.setDriverClass(config.getProperty("driverClass"));
        app.setURL(config.getProperty("URL"));
        app.setUser(config.getProperty("user"));
        app.setPassword(config.getProperty("password"));
    }

}
