package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.Configuration;
import com.ibm.norbevia.pogo.zipi.ZipiDatabaseConfiguration;

import java.util.Properties;

/**
 * A configuration object used when database logging is disabled, for use in
 * constructing ZipiDatabaseTables objects.
 * 
 */
public class NullZipiDatabaseConfiguration implements ZipiDatabaseConfiguration {

    public Properties getCredentials() {
        // nothing to do
        return null;
    }

    public String getDriver() {
        // nothing to do
        return null;
    }

    public String getUrl() {
        // nothing to do
        return null;
    }

    public void reconfigure(Configuration configuration) {
        // nothing to do
    }
}
