/*
 * Populates a SecureCacheConfigurationManager from an XQESecureCacheConfiguration XML element read
 * with StAX. consume checks the root element and dispatches each child: reload attributes go
 * straight onto the manager, while each datasource element gets a fresh data-source config that
 * its children fill in. Cube-specific overrides repeat the same child handling on a cube config
 * created from the data-source config. Leaf readers pull attribute values and then advance the
 * reader one event. Unrecognised elements are skipped at every level.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.Properties;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class will read the secure cache mgr properties specified in the
 * configuration file and populate the SecureCacheConfigurationManager
 */
public class SecureCacheConfigHandler implements IStaxComponentHandler
{

	/**
	 * Local names of the elements and attributes matched in the configuration XML; X is the
	 * attribute that holds the cache clear interval.
	 */
	private static final String SECURE_CACHE_CONFIGURATION = "XQESecureCacheConfiguration";
	private static final String DATASOURCES = "datasources";
	private static final String DATASOURCE = "datasource";
	private static final String SECURITY_CONTEXT_MODE = "securityContextMode";
	private static final String CLEAR_CACHE_INTERVAL = "clearCacheEveryXminutes";
	private static final String METADATA_STORAGE_TYPE = "metadataStorageType";
	private static final String MAX_OBJECTS_MEMORY = "maxObjects";
	private static final String REPLACE_EXISTING_FILES = "replaceExistingFiles";
	private static final String CUBE_SPECIFIC_OVERRIDE = "cubeSpecificOverride";
	private static final String RELOAD = "reload";
	private static final String RELOAD_ENABLED = "enabled";
	private static final String RELOAD_REFRESH_INTERVAL = "refreshInterval";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String X = "X";
	private static final String DATASOURCE_NAME = "dataSourceName";
	private static final String CATALOG_NAME = "catalogName";
	private static final String CUBE_NAME = "cubeName";
	/**
	 * Numeric codes in the metadataStorageType value attribute; any code other than 2 or 3 falls
	 * back to static storage.
	 */
	private static final short CACHE_STORAGE_TYPE_STATIC = 1;

	private static final short CACHE_STORAGE_TYPE_DYNAMIC = 2;

	private static final short CACHE_STORAGE_TYPE_DISK = 3;
	/**
	 * Used both for an unparseable clear interval and for an unparseable reload refresh interval.
	 */
	private static final int DEFAULT_CACHE_REFRESH_INTERVAL = -1;

	/**
	 * The manager that receives every parsed setting; it also creates the data-source and cube
	 * config objects that get filled in.
	 */
	private SecureCacheConfigurationManager config;

	public SecureCacheConfigHandler (SecureCacheConfigurationManager cacheConfig)
	{
		config = cacheConfig;
	}

	public void consume (XMLStreamReader reader) throws XMLStreamException
    {
        StaxUtil.moveToElement(reader);
        // Throws XMLStreamException if the current event is not the XQESecureCacheConfiguration
        // start element.
        reader.require(XMLStreamConstants.START_ELEMENT,null,SECURE_CACHE_CONFIGURATION);

        ChildElementIterator childIter = new ChildElementIterator(reader);
        while (childIter.next())
        {
        	String name = reader.getLocalName();
        	if (name.equals(RELOAD)) {
        		readReloadParameters(reader);
        	}
        	else if (name.equals(DATASOURCES)) {
        		readDataSources(reader);
        	}
        }
	}

	private void readDataSources(XMLStreamReader reader)  throws XMLStreamException {
		ChildElementIterator childIter = new ChildElementIterator(reader);
		while (childIter.next())
		{
			String name = reader.getLocalName();

			if (name.equals(DATASOURCE)) {
				// Each datasource element asks the manager for a new config object, so repeated
				// datasource elements give separate configs.
				readDataSourceDetails(reader, config.createNewDataSourceConfig());
			}
		}
	}

	private void readDataSourceDetails (XMLStreamReader reader, SecureCacheConfigurationManager.DataSourceConfig dataSourceConfig)
		throws XMLStreamException {
		// getAttributeValue returns null when the type attribute is absent, and that null is
		// passed on unchanged.
		String dsType = reader.getAttributeValue(null, TYPE);
		dataSourceConfig.setDataSourceType(dsType);
		ChildElementIterator childIter = new ChildElementIterator(reader);

		while (childIter.next())
		{
			String name = reader.getLocalName();

			if (name.equals(SECURITY_CONTEXT_MODE)) {
				dataSourceConfig.setSecurityContextMode(readSecurityContextMode(reader));
			}
			else if (name.equals(CLEAR_CACHE_INTERVAL)) {
				dataSourceConfig.setClearCacheInterval(readCacheClearInterval(reader));
			}
			else if (name.equals(METADATA_STORAGE_TYPE)) {
				dataSourceConfig.setStorageProperties(readStorageParameters(reader));
			}
			else if (name.equals(CUBE_SPECIFIC_OVERRIDE)) {
				readCubeSpecificOverrides(reader, dataSourceConfig.createNewCubeConfigObject());
			}
		}
	}

	/**
	 * The three name attributes are copied as-is, so any that are missing are stored as null.
	 */
	private void readCubeSpecificOverrides(XMLStreamReader reader, SecureCacheConfigurationManager.DataSourceConfig.CubeConfig cubeConfig) throws XMLStreamException {
		cubeConfig.setDataSourceName(reader.getAttributeValue(null, DATASOURCE_NAME));
		cubeConfig.setCatalogName(reader.getAttributeValue(null, CATALOG_NAME));
		cubeConfig.setCubeName(reader.getAttributeValue(null, CUBE_NAME));
		ChildElementIterator childIter = new ChildElementIterator(reader);

		while (childIter.next())
		{
			String name = reader.getLocalName();

			if (name.equals(SECURITY_CONTEXT_MODE)) {
				cubeConfig.setSecurityContextMode(readSecurityContextMode(reader));
			}
			else if (name.equals(CLEAR_CACHE_INTERVAL)) {
				cubeConfig.setClearCacheInterval(readCacheClearInterval(reader));
			}
			else if (name.equals(METADATA_STORAGE_TYPE)) {
				cubeConfig.setStorageProperties(readStorageParameters(reader));
			}
		}
	}

	private int readCacheClearInterval(XMLStreamReader reader) throws XMLStreamException {
		String refreshInterval = reader.getAttributeValue(null, X);
		reader.next();
		try {
			// Integer.parseInt throws NumberFormatException on a null value too, so a missing X
			// attribute also yields -1.
			return Integer.parseInt(refreshInterval);
		} catch (NumberFormatException nfe) {
			return DEFAULT_CACHE_REFRESH_INTERVAL;
		}
	}

	private short readSecurityContextMode(XMLStreamReader reader) throws XMLStreamException {
		String contextMode = reader.getAttributeValue(null, VALUE);
		reader.next();
		// There is no fallback here: a missing or non-numeric value attribute throws
		// NumberFormatException out of consume.
		return Short.parseShort(contextMode);
	}

	/**
	 * Example: value="2" maxObjects="500" gives cacheType dynamic, maxMembers 500, and
	 * replaceExistingFiles false, since Boolean.parseBoolean(null) is false. A value of 2 without
	 * maxObjects throws NumberFormatException. The flag and the count are stored as Boolean and
	 * Integer objects, so Properties.getProperty returns null for them and get must be used.
	 */
	private Properties readStorageParameters(XMLStreamReader reader) throws XMLStreamException {
		Properties storageProperties = new Properties();
		String storageType = reader.getAttributeValue(null, VALUE);

		if (storageType != null) {
			// A non-numeric value attribute throws NumberFormatException; only a missing attribute
			// reaches the static default below.
			short type = Short.parseShort(storageType);
			String maxMembers = reader.getAttributeValue(null, MAX_OBJECTS_MEMORY);
			String replaceExistingFiles = reader.getAttributeValue(null, REPLACE_EXISTING_FILES);

			if (type == CACHE_STORAGE_TYPE_DISK) {
				storageProperties.put("cacheType", "disk");
				storageProperties.put("replaceExistingFiles", Boolean.parseBoolean(replaceExistingFiles));
			} else if (type == CACHE_STORAGE_TYPE_DYNAMIC) {
				storageProperties.put("cacheType", "dynamic");
				storageProperties.put("replaceExistingFiles", Boolean.parseBoolean(replaceExistingFiles));
				storageProperties.put("maxMembers", Integer.parseInt(maxMembers));
			} else {
				storageProperties.put("cacheType", "static");
			}
		} else {
			storageProperties.put("cacheType", "static");
		}
		reader.next();
		return storageProperties;
	}

	private void readReloadParameters(XMLStreamReader reader) throws XMLStreamException {
		String reloadFlag = reader.getAttributeValue(null, RELOAD_ENABLED);
		String refreshInterval = reader.getAttributeValue(null, RELOAD_REFRESH_INTERVAL);
		// Only the exact text "true", ignoring case, enables reload; a missing attribute disables
		// it.
		config.setReloadEnabled(Boolean.parseBoolean(reloadFlag));
		try {
			// Example: enabled="true" refreshInterval="abc" ends with reload disabled and an
			// interval of -1, because the catch overrides the flag set just above.
			long longRefreshInterval = Long.parseLong(refreshInterval);
			config.setRefreshInterval(longRefreshInterval);
		} catch (NumberFormatException ne) {
			config.setReloadEnabled(false);
			config.setRefreshInterval(DEFAULT_CACHE_REFRESH_INTERVAL);
		}
		reader.next();
	}
}
