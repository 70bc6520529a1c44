/*
 * Writes the App's driver class, URL, user and password under the keys LoadOptionsAction reads, so
 * the saved file can be loaded back. Properties.setProperty throws on a null value, so all four
 * settings must be set.
 */
package com.ibm.cognos.jdbcinfo;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SaveOptionsAction extends Action {

    public SaveOptionsAction() {
        numParameters = 1;
        usage = "< file name>";
        priority = 9;
    }

    @Override
    public void go(App app) throws Exception {
        System.out.println("saving configuration to: " + parameters[0]);
        Properties config = new Properties();
        config.setProperty("driverClass", app.getDriverClass());
        config.setProperty("URL", app.getURL());
        config.setProperty("user", app.getUser());
        config.setProperty("password", app.getPassword());
        OutputStream fout = new FileOutputStream(parameters[0]);
        config.store(fout, "automatically generated file");
        fout.close();
    }

}
