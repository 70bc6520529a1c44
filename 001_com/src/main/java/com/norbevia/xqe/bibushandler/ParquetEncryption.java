/*
 * Registers a ConfigFactory whose encryption check reads the boolean XQE property
 * dataset.parquet.encryption[@enabled] on each call, defaulting to true when the property is
 * absent.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.ibm.bi.org.apache.hadoop.io.ConfigFactory;

public final class ParquetEncryption {

    /**
     * Private so the class is used only through its static initialize.
     */
    private ParquetEncryption() {
    }

    public static void initialize() {
        ConfigFactory.initFactory(new ConfigFactory() {
            @Override
            public boolean isEncryptionEnabled() {
                XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
                // encryption is enabled unless configured otherwise
                return configuration.getBooleanProperty("dataset.parquet.encryption[@enabled]", true);
            }
        });
    }
}
