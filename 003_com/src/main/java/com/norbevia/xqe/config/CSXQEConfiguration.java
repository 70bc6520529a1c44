/*
 * Loads the XQE XML configuration for the cube server, preferring the xqe.config.xml resource on
 * the classpath over the file name it is given. File-change reloading is enabled when the file
 * asks for it. Loading runs under the inherited write lock, and load failures surface as
 * ConfigFileException.
 */
package com.norbevia.xqe.config;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.ibm.cubeservices.mdx.comms.ComCommon;

import java.net.URL;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class CSXQEConfiguration extends XQEConfiguration {

	private static final int DEFAULT_RELOAD_TIME = 5000;

	public CSXQEConfiguration(ServiceEnumeration type, Properties properties) {
		super(type, properties);
	}
	
    protected AbstractXQEXMLConfiguration loadConfigFromFile(String fullFileName, boolean ignoreMissingFile) {
        // ignoreMissingFile is not used
        return loadConfigFromFile(fullFileName);
    }

	protected AbstractXQEXMLConfiguration loadConfigFromFile(String fullFileName) {
		try {
	        lockWrite();
	        // The inner try makes releaseWrite run even when a constructor throws. The outer catch
	        // then converts the error, so the lock is already released when ConfigFileException
	        // propagates.
	        try {
	            AbstractXQEXMLConfiguration xmlConfiguration;
	            // prefer the config file on the classpath, fall back to the given file
	            URL configFileURL = this.getClass().getResource("/com/norbevia/xqe/config/xqe.config.xml");
	            if (configFileURL != null) {
	            	xmlConfiguration = new XQEXMLConfiguration(configFileURL);
	            }
	            else {
	            	xmlConfiguration = new XQEXMLConfiguration(fullFileName);
	            }
	            // Reloading stays off unless the reload element's enabled attribute is true. The
	            // refresh delay comes from refreshInterval, defaulting to 5000 milliseconds when
	            // that attribute is absent.
	            if (xmlConfiguration.getBoolean("reload[@enabled]", false)) {
	            	FileChangedReloadingStrategy reloadStrategy = new FileChangedReloadingStrategy();
	            	reloadStrategy.setRefreshDelay(xmlConfiguration.getLong("reload[@refreshInterval]", DEFAULT_RELOAD_TIME));
	            	xmlConfiguration.setReloadingStrategy(reloadStrategy);
	            }
	            
	            return xmlConfiguration;
	        }
	        finally {
	            releaseWrite();
	        }
		} catch (ConfigurationException e) {
			// The message names fullFileName even when the classpath resource was the one being
			// loaded.
			throw new ConfigFileException(XQEMessageKeys.CFG_FileLoadError, e, fullFileName);
		}
	}

	public boolean isCryptoEnabled() {
		// Crypto follows the communication layer's mode flag rather than any setting in the loaded
		// XML.
		return ComCommon.isV5Mode();
	}

	public boolean isXQEAgentEnabled() {
		// Always false for this server, whatever the configuration file says.
		return false;
	}

}
