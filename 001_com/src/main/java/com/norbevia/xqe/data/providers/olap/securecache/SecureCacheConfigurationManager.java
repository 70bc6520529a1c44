/*
 * Holds the secure-cache settings for each data source type and turns them into a
 * MemberStorageConfig for a given data source, catalog and cube. One shared instance loads them
 * when it is built: from xqe.securecache.config.xml in the XQE configuration directory, or from
 * built-in defaults for five types when that file does not exist. Lookups hold the static read
 * lock. Reloads hold the write lock, discard the old entries, flush member storages and empty the
 * storage property map before rebuilding. A lookup picks the first entry matching the type, then
 * the first cube entry matching all three names.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.pool.XQEXMLInputFactoryPool;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * 
 * Singleton class that is used to read the configuration for the secure cache implementation.  This class
 * currently looks for the configuration in the [xqe-config-dir]/xqe.securecache.config.xml file.  
 * SecureCache configuration should be added in the global configuration scope for now.  The configuration
 * can be overriden at the data source level and at the cube level
 * 
 */
public final class SecureCacheConfigurationManager {
    /**
     * A cube entry whose data source, catalog or cube name equals this string matches any value
     * for that part in getCubeConfig.
     */
    private static final String                          WILD_CARD               = "*";

	private File configFile;
	/**
	 * Returned, with the unconfigured interval below, when no entry exists for the requested data
	 * source type.
	 */
	private static final short DEFAULT_CONTEXT_MODE = -1;
	private static final int DEFAULT_CACHE_REFRESH_INTERVAL_UNCONFIGURED = -1;
	private static final int DEFAULT_CACHE_REFRESH_INTERVAL = 24 * 60;
	/**
	 * Appended to the XQE configuration directory in initialize to form the file that
	 * readConfiguration parses.
	 */
	private static final String CONFIG_FILE_PATH = "/xqe.securecache.config.xml";
	
	/**
	 * Private, so instances come only from getInstance; building one loads the configuration at
	 * once.
	 */
	private SecureCacheConfigurationManager() {
		initialize();
	}
	
	private static SecureCacheConfigurationManager cacheConfig;
	private static ReadWriteLock configLock = new ReentrantReadWriteLock();
	/**
	 * Creates the single instance on first use; being synchronized means only one is built even
	 * when several threads call this first.
	 */
	public static synchronized SecureCacheConfigurationManager getInstance() {
		if (cacheConfig == null) {
			cacheConfig = new SecureCacheConfigurationManager();
		}
		return cacheConfig;
	}
	
	/**
	 * Retrieves the secure cache configuration that should apply for this dataSourceName/catalogName/cubeName tuple
	 */
	public MemberStorageConfig getMemberStorageConfiguration(String dataSourceType, String dataSourceName, String catalogName, String cubeName) {
		// Settings are resolved in three layers: built-in defaults (mode -1, interval -1,
		// cacheType static), then the entry for dataSourceType, then the first matching cube
		// entry. Mode and interval are taken from the cube entry as stored, while its storage
		// properties replace the data source's only when non-null. Example: type TM with no file
		// and no cube entry yields mode 2, interval 1440, cacheType static.
		try {
			configLock.readLock().lock();
			
	        DataSourceConfig dsConfig = getDataSourceConfig(dataSourceType);
	        short contextMode = DEFAULT_CONTEXT_MODE;
	        int cacheRefreshInterval = DEFAULT_CACHE_REFRESH_INTERVAL_UNCONFIGURED;
	        Properties storageProperties = getDefaultStorageProperties();
	        
	        if (dsConfig != null) {
	        	contextMode = dsConfig.getSecurityContextMode();
	        	cacheRefreshInterval = dsConfig.getClearCacheInterval();
	        	storageProperties = dsConfig.getStorageProperties();
	        	
	        	DataSourceConfig.CubeConfig cubeConfig = dsConfig.getCubeConfig(dataSourceName, catalogName, cubeName);
	        	// Override values with cube-specific values, if they are set
	        	if (cubeConfig != null) {
	        		contextMode = cubeConfig.getSecurityContextMode();
	        		cacheRefreshInterval = cubeConfig.getClearCacheInterval();
	        		Properties cubeStorageProperties = cubeConfig.getStorageProperties();
	        		if (cubeStorageProperties != null){
	        			storageProperties = cubeStorageProperties;
	        		}
	        	}
	        }
	        // Passes the matched entry's own Properties object; a fresh default set is built only
	        // for the no-entry case.
	        return new MemberStorageConfig(storageProperties, contextMode, cacheRefreshInterval);
		} finally {
			configLock.readLock().unlock();
		}
		
        
	} 
	
	/**
	 * Builds a new Properties on each call holding only cacheType=static, so no two entries share
	 * one default instance.
	 */
	private Properties getDefaultStorageProperties() {
		Properties storageProperties = new Properties();
		storageProperties.put("cacheType", "static");
		return storageProperties;
	}
    
    /**
     * Linear search that returns the first entry whose type equals the argument, or null; a null
     * argument matches nothing. Callers hold the config lock because reloads clear this list.
     */
    private DataSourceConfig getDataSourceConfig(String dataSourceType) {
        for (DataSourceConfig config : dataSourceConfigList) {
            if (config.getDataSourceType().equals(dataSourceType)) {
                return config;
            }
        }

        return null;
    }
	
	
    /**
     * 
     * Contains global secure cache configuration, as well as any data-source specific configuration
     */
	List<DataSourceConfig> dataSourceConfigList = new ArrayList<DataSourceConfig>();
	
	/**
	 * Bundles data source specific configuration properties for the secure cache feature.
	 * 
	 *
	 */
	public final class DataSourceConfig {
		private String dataSourceType;
		private short securityContextMode;
		private int clearCacheInterval;
		private List<CubeConfig> cubeSpecificConfig = new ArrayList<CubeConfig>();
		private Properties storageProperties;
		
		public void setDataSourceType(String dsType) {
			dataSourceType = dsType;
		}
		
		public void setSecurityContextMode(short contextMode) {
			securityContextMode = contextMode;
		}
		
		public void setClearCacheInterval(int clearCacheInter) {
			clearCacheInterval = clearCacheInter;
		}
		
		public void setStorageProperties(Properties storageProp) {
			storageProperties = storageProp;
		}
		
		public Properties getStorageProperties() {
			return storageProperties;
		}
		
		public String getDataSourceType() {
			return dataSourceType;
		}
		
		public short getSecurityContextMode() {
			return securityContextMode;
		}
		
		public int getClearCacheInterval() {
			return clearCacheInterval;
		}
		
		private DataSourceConfig() {}
		
        /**
         * Creates an empty cube override and appends it to this entry's list before returning it,
         * so the caller fills in an entry that is already registered.
         */
        protected CubeConfig createNewCubeConfigObject() {
            CubeConfig config = new CubeConfig();
            cubeSpecificConfig.add(config);
            return config;
        }

        /**
         * Returns the first cube entry whose three names each equal the argument or the wildcard,
         * else null, so list order decides between overlapping entries. Example: with (*,*,Sales)
         * added before (DS1,*,*), a lookup of DS1/C/Sales returns the first. A null argument can
         * match only a wildcard.
         */
        private CubeConfig getCubeConfig(String dataSourceName, String catalogName, String cubeName) {
            for (CubeConfig config : cubeSpecificConfig) {
                if ((config.getDataSourceName().equals(dataSourceName) || (config.getDataSourceName().equals(WILD_CARD)))
                 && (config.getCatalogName().equals(catalogName) || (config.getCatalogName().equals(WILD_CARD)))
                 && (config.getCubeName().equals(cubeName) || (config.getCubeName().equals(WILD_CARD)))  ) {
                	return config;
                }
            }

            return null;
        }
		
		/**
		 * Bundles cube-specific configuration properties (data source name, catalog name, cube name) for the secure cache feature.
		 *
		 */
		public final class CubeConfig {
			private String dataSourceName;
			private String catalogName;
			private String cubeName;
			private short securityContextMode;
			private int clearCacheInterval;
			private Properties storageProperties;
			
			public void setDataSourceName(String dsName) {
				dataSourceName = dsName;
			}
			
			public void setCatalogName(String catName) {
				catalogName = catName;
			}
			
			public void setCubeName(String cName) {
				cubeName = cName;
			}
			
			public void setSecurityContextMode(short contextMode) {
				securityContextMode = contextMode;
			}
			
			public void setClearCacheInterval(int cacheRefreshInter) {
				clearCacheInterval = cacheRefreshInter;
			}
			
			public void setStorageProperties(Properties storageProp) {
				storageProperties = storageProp;
			}
			
			public Properties getStorageProperties() {
				return storageProperties;
			}
			
			public String getDataSourceName() {
				return dataSourceName;
			}
			
			public String getCatalogName() {
				return catalogName;
			}
			
			public String getCubeName() {
				return cubeName;
			}
			
			public short getSecurityContextMode() {
				return securityContextMode;
			}
			
			public int getClearCacheInterval() {
				return clearCacheInterval;
			}
			
			private CubeConfig() {}
		}
	}
	
	
	/**
	 * Re-reads the current configFile, or rebuilds defaults if it is gone, while holding the write
	 * lock, so lookups wait until it finishes.
	 */
	public void forceReloadConfiguration()
	{
		try {
			configLock.writeLock().lock();
			reloadConfiguration();
		} finally {
			configLock.writeLock().unlock();
		}
	}
	
	/**
	 * Reload settings read from the configuration file: whether the file is to be reloaded, and
	 * how often.
	 */
	private boolean reloadEnabled;
	private long refreshInterval;

	public void setReloadEnabled(boolean enabled)
	{
		this.reloadEnabled = enabled;
	}

	public void setRefreshInterval(long interval)
	{
		this.refreshInterval = interval;
	}

	/**
	 * The given file may be null or missing, in which case the built-in defaults are loaded
	 * instead.
	 */
	public void loadNewConfiguration(File configurationFile) 
	{
		try {
			configLock.writeLock().lock();
			this.configFile = configurationFile;
			reloadConfiguration();
		} finally {
			configLock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Goes back to the file in the XQE configuration directory, replacing any file set by
	 * loadNewConfiguration.
	 */
	public void loadDefaultConfiguration() 
	{
		initialize();
	}
	
	/**
	 * Emptied on every reload while holding storagePropLock rather than configLock.
	 */
	MultiKeyMap storagePropMap = new MultiKeyMap();
	Lock storagePropLock = new ReentrantLock();
	
	// Assumes the writelock is held
	private void reloadConfiguration() {
		// The old entries, member storages and cached storage properties are discarded before the
		// new configuration is built, so nothing from the previous load survives in the list or
		// the map.
		dataSourceConfigList.clear();
		MemberStorage.flushAllStorages();
		try {
			// The lock is taken before the inner try, so the finally only unlocks a lock this
			// thread holds.
			storagePropLock.lockInterruptibly();
		} catch (InterruptedException ie) {
			// An interrupt ends the reload after the type list has already been emptied and
			// storages flushed.
			throw new XQERuntimeException(ie);
		}
		try {
			storagePropMap.clear();
		} finally {
			storagePropLock.unlock();
		}
			
		// A null or absent file falls back to defaults; a file that exists but fails to parse
		// throws from readConfiguration instead.
		if (configFile != null && configFile.exists()) {
			readConfiguration();
		} else {
			createDefaultConfiguration();
		}
		
	}
	
	/**
	 * Registers five type entries with no cube overrides: BW, EB and DMR get security mode 1,
	 * while TM and TMR get mode 2. Each gets interval 1440 and its own cacheType=static
	 * properties.
	 */
	private void createDefaultConfiguration() {
		DataSourceConfig dsConfig = createNewDataSourceConfig();
		dsConfig.setDataSourceType("BW");
		dsConfig.setSecurityContextMode((short) 1);
		dsConfig.setClearCacheInterval(DEFAULT_CACHE_REFRESH_INTERVAL);
		dsConfig.setStorageProperties(getDefaultStorageProperties());
		
		dsConfig = createNewDataSourceConfig();
		dsConfig.setDataSourceType("EB");
		dsConfig.setSecurityContextMode((short) 1);
		dsConfig.setClearCacheInterval(DEFAULT_CACHE_REFRESH_INTERVAL);
		dsConfig.setStorageProperties(getDefaultStorageProperties());
		
		dsConfig = createNewDataSourceConfig();
		dsConfig.setDataSourceType("DMR");
		dsConfig.setSecurityContextMode((short) 1);
		dsConfig.setClearCacheInterval(DEFAULT_CACHE_REFRESH_INTERVAL);
		dsConfig.setStorageProperties(getDefaultStorageProperties());
		
		dsConfig = createNewDataSourceConfig();
		dsConfig.setDataSourceType("TM");
		dsConfig.setSecurityContextMode((short) 2);
		dsConfig.setClearCacheInterval(DEFAULT_CACHE_REFRESH_INTERVAL);
		dsConfig.setStorageProperties(getDefaultStorageProperties());
		
		dsConfig = createNewDataSourceConfig();
		dsConfig.setDataSourceType("TMR");
		dsConfig.setSecurityContextMode((short) 2);
		dsConfig.setClearCacheInterval(DEFAULT_CACHE_REFRESH_INTERVAL);
		dsConfig.setStorageProperties(getDefaultStorageProperties());
		
	}
	
	/**
	 * Reads the configuration file and loads the secure cache configuration
	 */
	private void readConfiguration() {
		SecureCacheConfigHandler handler = new SecureCacheConfigHandler(this);
		
		Reader fileReader = null;
		XMLInputFactory inputFactory = null;
		RuntimeException exception = null;
		
		try {
			// Only the underlying reader is kept for closing; closing it ends the stream that the
			// buffered and XML readers read from.
			fileReader = new InputStreamReader(new FileInputStream(configFile));
			Reader bufReader = new BufferedReader(fileReader);
			
			// The factory is borrowed from a shared pool, and both the inner block and the cleanup
			// below give it back.
			inputFactory = XQEXMLInputFactoryPool.getInstance().borrowXMLInputFactory();
			
			StaxUtil.configureInputFactory(inputFactory, false, true, true);
			
			XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(bufReader);
			
			try {
				// Given back right after the stream reader is created, before parsing; clearing
				// the variable keeps the cleanup from returning it again.
				XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(inputFactory);
				inputFactory = null;
			} catch (Exception ex) {
				throw XQERuntimeException.wrap(ex);
			}
			handler.consume(xmlReader);
			
		} catch (Exception t) {
			// Failures are recorded rather than thrown so the reader and factory are still
			// released below; the first recorded exception is kept over later cleanup errors.
			exception = XQERuntimeException.wrap(t);
		}
		
		if (null != fileReader) {
			try {
				fileReader.close();
				fileReader = null;
			} catch (Exception ex) {
				if (exception == null) {
					exception = XQERuntimeException.wrap(ex);
				}
			}
		}

		if (null != inputFactory) {
			try {
				XQEXMLInputFactoryPool.getInstance().returnXMLInputFactory(inputFactory);
				inputFactory = null;
			} catch (Exception ex) {
				if (exception == null) {
					exception = XQERuntimeException.wrap(ex);
				}
			}
		}

		if (null != exception) {
			throw exception;
		}
		
	}
	
	/**
	 * Appends a blank entry and returns it. List order is lookup order, so getDataSourceConfig
	 * finds the first entry added for a type.
	 */
	protected DataSourceConfig createNewDataSourceConfig() {
		DataSourceConfig newConfig = new DataSourceConfig();
		dataSourceConfigList.add(newConfig);
		return newConfig;
	}

	/**
	 * Reads the XQE service configuration for its directory, then loads under the write lock
	 * through loadNewConfiguration.
	 */
	private void initialize() {
		XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		configFile = new File(xqeConfig.getConfigDirectory()+CONFIG_FILE_PATH);
		loadNewConfiguration(configFile);
	}
	
	
	
}
