/*
 * Adapts ZipiDatabaseCMConfiguration to the ZipiDatabaseConfiguration interface, delegating
 * credentials, driver and URL to it and guarding driver and URL behind hasConnection. reconfigure
 * does nothing, so settings change only through the CM configuration's own methods.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.Configuration;
import com.ibm.norbevia.pogo.zipi.ZipiDatabaseConfiguration;

import java.util.Properties;

/**
 * This class is responsible for querying ZIPI's database configuration from Content Manager.
 * 
 */
public class ZipiDatabaseConfigurationImpl implements ZipiDatabaseConfiguration {

   private ZipiDatabaseCMConfiguration cmConfig;

   /**
    * Constructor.
    */
   public ZipiDatabaseConfigurationImpl() {
      this(new ZipiDatabaseCMConfiguration());
   }

   /**
    * Constructor.
    */
   ZipiDatabaseConfigurationImpl(ZipiDatabaseCMConfiguration cmConfig) {
      this.cmConfig = cmConfig;
   }

   @Override
   public Properties getCredentials() {
      return cmConfig.getCredentials();
   }

   @Override
   public String getDriver() {
      // hasConnection builds the connection string and getDriver builds it again, so the IPADATA
      // query runs twice per call; the guard makes a missing connection yield null.
      return cmConfig.hasConnection() ? cmConfig.getDriver() : null;
   }

   @Override
   public String getUrl() {
      return cmConfig.hasConnection() ? cmConfig.getUrl() : null;
   }

   /** {@inheritDoc} */
   @Override
   public void reconfigure(Configuration configuration) {
   }

   /**
    * @return the ZIPI database CM config
    */
   public ZipiDatabaseCMConfiguration getCMConfig() {
      return cmConfig;
   }

}
