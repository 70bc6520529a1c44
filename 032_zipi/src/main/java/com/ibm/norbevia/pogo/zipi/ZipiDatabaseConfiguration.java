package com.ibm.norbevia.pogo.zipi;

import com.norbevia.pogo.pdk.Configuration;

import java.util.Properties;

/**
 * Interface contract for something that knows how to persist pogo performance
 * data.
 */
public interface ZipiDatabaseConfiguration {

    /**
     * Get credentials to connect to the database
     * 
     * @return a Java properties file, containing at least the user and password
     *         keys
     */
    public Properties getCredentials();


    /**
     * Get the SQL driver
     * 
     * @return DB Driver
     */
    public String getDriver();


    /**
     * Get Database JDBC URL
     * 
     * @return Database URL
     */
    public String getUrl();


    /**
     * Update the database config.
     * 
     * @param config the norbeviaConfiguration
     */
    public void reconfigure(Configuration config);

}
