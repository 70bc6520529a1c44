/*
 * Builds one layered configuration for the service from up to four XML files in a configuration
 * directory, then serves typed reads from it and sends setter writes to a single dominant file.
 * The constructor loads the dev, logging, custom and default files in that order into a
 * CompositeConfiguration, so each read is answered by the first of them that defines the key; the
 * default file must exist. Index 0 of the composite becomes the dominant configuration, which
 * receives system-property overrides, setter calls and update, and is the only file
 * saveConfiguration writes. A fair read-write lock shared by all accessors guards the composite,
 * and callers may also take it directly through the lock and release methods.
 */
package com.ibm.cognos.aurora.core.expert.config;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationEvent;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationListener;
import com.ibm.norbevia.aurora.core.expert.config.XQESubConfiguration;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * Reads the configuration parameters of the service.
 */
public class XQEConfiguration {

    public static final String XML_VALUE_TRUE = "true";
    public static final String XML_VALUE_FALSE = "false";

    /**
     * MS_IN_SECOND times S_IN_MINUTE gives 60000, the same number as
     * EXCESSIVE_COLLECTION_CHECK_PERIOD_DEFAULT.
     */
    public static final int MS_IN_SECOND = 1000;
    public static final int S_IN_MINUTE = 60;
    
    
    /**
     * Attribute selectors appended to element keys, so "general.lockWaitTimeInMs" +
     * XML_ATTRIBUTE_VALUE reads the value attribute of that element rather than its text.
     */
    public static final String XML_ATTRIBUTE_NAME = "[@name]";
    public static final String XML_ATTRIBUTE_PRIORITY = "[@priority]";
    public static final String XML_ATTRIBUTE_VALUE = "[@value]";
    public static final String XML_ATTRIBUTE_ENABLED = "[@enabled]";

    public static final String CACHE_QUERY_PLANS_KEY = "general.cacheQueryPlans";

    public static final String LOCK_WAIT_TIME = "general.lockWaitTimeInMs" + XML_ATTRIBUTE_VALUE;
    public static final long LOCK_WAIT_TIME_DEFAULT = 1000L;

    public static final String EXCESSIVE_COLLECTION_THRESHOLD = "general.gc.excessiveCollectionThreshold";
    public static final double EXCESSIVE_COLLECTION_THRESHOLD_DEFAULT = 0.6;

    public static final String EXCESSIVE_COLLECTION_CHECK_PERIOD = "general.gc.excessiveCollectionCheckPeriod";
    public static final long EXCESSIVE_COLLECTION_CHECK_PERIOD_DEFAULT = 60000;

    public static final String EXCESSIVE_COLLECTION_SYSTEM_DUMP_ENABLED = "general.gc.excessiveCollectionSystemDumpEnabled";
    public static final boolean EXCESSIVE_COLLECTION_SYSTEM_DUMP_ENABLED_DEFAULT = false;

    
    // logging constants
    private static final String DOT = ".";
    private static final String DIAGNOSTIC_PROPERTY = "diagnostics";
    private static final String ELEMENT_LEVEL = "[@level]";
    private static final String ELEMENT_LOGGER = "[@appender]";
    private static final String DEFAULT_LEVEL_PROPERTY = DIAGNOSTIC_PROPERTY + ELEMENT_LEVEL;
    private static final String DEFAULT_APPENDER_PROPERTY = DIAGNOSTIC_PROPERTY + ELEMENT_LOGGER;
    private static final String DIAG_ENABLED_PROPERTY = DIAGNOSTIC_PROPERTY + XML_ATTRIBUTE_ENABLED;
    private static final String APPENDER_ELEMENT = DOT + "appenders" + DOT + "appender";
    private static final String COMPONENT_ELEMENT = DOT + "components" + DOT + "component";
    
    /**
     * Keys looked up in the Properties passed to the constructor; each DEFAULT_* value is used
     * when its key is absent, and the relative defaults resolve against the process working
     * directory.
     */
    public static final String CONFIG_DIRECTORY_KEY = "aurora.xqe_config_dir";
    public static final String BIN_DIRECTORY_KEY = "aurora.xqe_bin_dir";
    public static final String TEMP_DIRECTORY_KEY = "aurora.temp_dir";
    public static final String DATA_DIRECTORY_KEY = "aurora.data_dir";
    public static final String LOGS_DIRECTORY_KEY = "aurora.logs_dir";
    public static final String DEFAULT_TEMP_DIRECTORY = "../temp";
    public static final String DEFAULT_CONFIGURATION_DIRECTORY = "../configuration";
    public static final String DEFAULT_DATA_DIRECTORY = "../data";
    public static final String DEFAULT_BIN_DIRECTORY = ".";
    public static final String DEFAULT_LOGS_DIRECTORY = "../logs";
    public static final String SERVICE_SUBFOLDER_NAME = "aurora";
    public static final String CUSTOM_CONFIG_FILE_SUFFIX = ".config.custom.xml";
    public static final String CONFIG_FILE_SUFFIX = ".config.xml";
    public static final String DEV_CONFIG_FILE_SUFFIX = ".config.dev.xml";
    private static final String LOG_CONFIG_FILE_NAME = "xqe.diagnosticlogging.xml";
        
    /**
     * The three final directories are fixed per instance at construction; temp and data already
     * include the service subfolder.
     */
    private final String  configDirectory;
    private final String  xqeTempDirectory;
    private final String  xqeDataDirectory;
    /**
     * Static, so it is computed once by the first instance and shared by every later instance,
     * whatever Properties those later instances receive.
     */
    private static String  xqeLogsDirectory;    
        
    /**
     * Layered view of all loaded files; every typed read goes through it.
     */
    private final CompositeConfiguration configuration;
    /**
     * The composite's member at index 0; it receives setter writes, system-property overrides and
     * update, and it is the file saveConfiguration writes and that registered listeners observe.
     */
    private final XMLConfiguration dominantConfiguration;
    /**
     * Fair lock shared by every accessor and exposed through lockRead and lockWrite; a thread
     * holding only the read lock must not call a setter, because a ReentrantReadWriteLock cannot
     * upgrade read to write and the call would block.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    
    /**
     * Parses one XML file under the write lock; the write lock is released in the finally block
     * whether the load succeeds or throws.
     */
    protected XMLConfiguration loadConfigFromFile(String fullFileName) {
    	try {
					rwLock.writeLock().lock();
					try {
						File cFile = new File(fullFileName);
						// want to distinguish between missing file and error loading it
						if (!cFile.exists()) {
								// Checked first so that a missing file reports CFG_FileExistError
								// while a parse failure reports CFG_FileLoadError; this exception
								// is unchecked and passes through the catch below.
								throw new ConfigFileException(CoreMessageKeys.CFG_FileExistError, null, fullFileName);							
						}
						return new XMLConfiguration(fullFileName);
					} finally {
					    	rwLock.writeLock().unlock();
					}
			} catch (ConfigurationException e) {
				// Library load errors are wrapped with the file path so the message names the file
				// that failed.
				throw new ConfigFileException(CoreMessageKeys.CFG_FileLoadError, e, fullFileName);	
			}
    }
   
    /**
     * Constructor.
     */
    public XQEConfiguration(Properties properties) {
        // Fixed to AURORA, so the file names built below all start with "aurora".
        ServiceEnumeration serviceType = ServiceEnumeration.AURORA;
        
        configDirectory = properties.getProperty(CONFIG_DIRECTORY_KEY, DEFAULT_CONFIGURATION_DIRECTORY);
        String tempDirectory = properties.getProperty(TEMP_DIRECTORY_KEY, DEFAULT_TEMP_DIRECTORY);
        String dataDirectory = properties.getProperty(DATA_DIRECTORY_KEY, DEFAULT_DATA_DIRECTORY);
        
        // initialize directories
        xqeTempDirectory = tempDirectory + File.separator + SERVICE_SUBFOLDER_NAME;
        // Creates the temp directory and any missing parents up front; e.g. the default "../temp"
        // yields "../temp/aurora" where the separator is "/".
        File f = new File(xqeTempDirectory);
        f.mkdirs();
        xqeDataDirectory = dataDirectory + File.separator + SERVICE_SUBFOLDER_NAME;
        f = new File(xqeDataDirectory);
        f.mkdirs();
                    	
        configuration = new CompositeConfiguration();
        String typeName = serviceType.name().toLowerCase();
        // With the default directory the candidate files are ../configuration/aurora.config.xml,
        // aurora.config.custom.xml and aurora.config.dev.xml, plus xqe.diagnosticlogging.xml.
        StringBuffer defaultConfig = new StringBuffer(configDirectory).append(File.separator).append(typeName).append(".config.xml");
        File defaultConfigFile = new File(defaultConfig.toString());
        StringBuffer customizedConfig = new StringBuffer(configDirectory);
        customizedConfig.append(File.separator).append(serviceType.name().toLowerCase()).append(".config.custom.xml");
        File customizedConfigFile = new File(customizedConfig.toString());
        // check first if we are running on dev box
					StringBuffer devConfig = new StringBuffer(configDirectory);
					devConfig.append(File.separator).append(typeName).append(".config.dev.xml");
					File devConfigFile = new File(devConfig.toString());

            // check for log settings
            StringBuffer logSettings = new StringBuffer(configDirectory);
            logSettings.append(File.separator);
            logSettings.append(LOG_CONFIG_FILE_NAME);
            File logConfigFile = new File (logSettings.toString());            
            
            // only if file exist we will load it
            if (devConfigFile.exists()) {
						    XMLConfiguration devConfiguration = this.loadConfigFromFile(devConfig.toString());
								configuration.addConfiguration(devConfiguration);
            } 
            if (logConfigFile.exists()) {
            	XMLConfiguration loggingConfiguration = this.loadConfigFromFile(logSettings.toString());
            	configuration.addConfiguration(loggingConfiguration);
            } 
            if (customizedConfigFile.exists()) {
                XMLConfiguration custConfiguration = this.loadConfigFromFile(customizedConfig.toString());
								configuration.addConfiguration(custConfiguration);
            }
            // The default file is mandatory; without it construction fails with CFG_FileExistError
            // even if other files loaded.
            if (defaultConfigFile.exists()) {
                XMLConfiguration defaultConfiguration = this.loadConfigFromFile(defaultConfig.toString());
								configuration.addConfiguration(defaultConfiguration);
                
                // the configuration at index 0 takes the writes;
                // add a dummy one if fewer than two configurations are present
                if (configuration.getNumberOfConfigurations()< 2) {
                	XMLConfiguration dummyConfiguration = new XMLConfiguration();
                	configuration.addConfiguration(dummyConfiguration);
                }
                // Index 0 is the first file added: e.g. with no dev file but a logging file
                // present, writes and saves go to xqe.diagnosticlogging.xml, not to the default
                // file.
                dominantConfiguration = (XMLConfiguration)configuration.getConfiguration(0);                
            }
            else { 
                throw new ConfigFileException(CoreMessageKeys.CFG_FileExistError, null, defaultConfig.toString());
            }
                     
        // apply system properties prefixed with "XQEConfiguration." as well
            String xqeConfiguration = "XQEConfiguration.";
            // Example: -DXQEConfiguration.general.lockWaitTimeInMs[@value]=500 sets
            // "general.lockWaitTimeInMs[@value]" to "500" on the dominant file, which shadows
            // lower files and is written out if saveConfiguration is later called.
            Properties systemProperties = System.getProperties();
            for (Object property : systemProperties.keySet()) {
                String key = (String) property;
                if (key.startsWith(xqeConfiguration)) {
                    String xqeConfigurationKey = key.substring(xqeConfiguration.length());
                    dominantConfiguration.setProperty(xqeConfigurationKey, System.getProperty (key));
                }
            }
            
            // Class-level lock so concurrent constructors compute the shared logs directory once;
            // precedence is general.logsFolder[@value] from the XML files, then aurora.logs_dir,
            // then ../logs, each followed by the aurora subfolder.
            synchronized (this.getClass()) {
                if (xqeLogsDirectory == null) {
                    // the logs folder from the xml configuration takes precedence over the one in the properties
                    String logsDirectory = properties.getProperty(LOGS_DIRECTORY_KEY, DEFAULT_LOGS_DIRECTORY);
                    logsDirectory = configuration.getString("general.logsFolder" + XQEConfiguration.XML_ATTRIBUTE_VALUE, logsDirectory);
                    xqeLogsDirectory = logsDirectory + File.separator + SERVICE_SUBFOLDER_NAME;
                    f = new File(xqeLogsDirectory);
                    f.mkdirs();
                }
            }
    }
    
 
		/**
		 * Returns the child nodes under key from a single member file, wrapped for the AURORA
		 * service, holding the read lock throughout.
		 */
		public XQESubConfiguration getChildren(String key) {
        XQESubConfiguration subConfiguration = null;
        rwLock.readLock().lock();
        try {
	        	List<?> children = null;
	        	// Members are scanned in precedence order and the first with any matching children
	        	// wins outright; lists are not merged, so two components in the dev file hide
	        	// three in the default file.
	        	for (int i = 0; i <configuration.getNumberOfConfigurations(); i ++) {
	        		Configuration cfg = configuration.getConfiguration(i);
	        		if (cfg instanceof XMLConfiguration) {
	        			XMLConfiguration xmlcfg = (XMLConfiguration) cfg;
	        			children = xmlcfg.configurationsAt(key);
		        		if (children != null && !children.isEmpty()) {
		        			subConfiguration = new XQESubConfiguration(ServiceEnumeration.AURORA, children);
		        			return subConfiguration;
		        		}
	        		}
	        	}
	        	// Reached only when no member matched: null if no member was an XMLConfiguration,
	        	// otherwise a sub-configuration built from the result of the last XML member
	        	// scanned.
	        	if(children == null) {
	        		return null;
	        	}
	        	else {
	        		subConfiguration = new XQESubConfiguration(ServiceEnumeration.AURORA, children);			
	        	}
        } finally {
        	rwLock.readLock().unlock();
        }
        return subConfiguration;
    }
    
    public XQESubConfiguration getConfigForXQEODPComponent(String providerName) {
        XQESubConfiguration config = this.getChildren("components" + ".component");
        while (config.hasNext()) {     
            config.next();
            String name = config.getString(XML_ATTRIBUTE_NAME, "");
            if (name.equals(providerName)) {
                XQESubConfiguration subConfig = config.getChildren(".");
                return subConfig;
            }
        }
        return null;
    }

    // implementation of the accessors
    public boolean getBooleanProperty(String key, boolean defaultValue) {
    		// Each typed getter follows this pattern: read lock, then the composite lookup, which
    		// takes the value from the first member holding the key and returns defaultValue when
    		// none does.
    		rwLock.readLock().lock();
    		try {
    			return configuration.getBoolean(key, defaultValue);
    		} finally {
    			rwLock.readLock().unlock();
    		}
    }
    
    /**
     * Boxed overloads let a caller pass null as the default, so an absent key yields null instead
     * of a primitive.
     */
    public Boolean getBooleanProperty(String key, Boolean defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getBoolean(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
    
    public byte getByteProperty(String key, byte defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getByte(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
    
    public Byte getByteProperty(String key, Byte defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getByte(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
    
    public short getShortProperty(String key, short defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getShort(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
    
    public Short getShortProperty(String key, Short defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getShort(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
    
    
    public int getIntProperty(String key, int defaultValue) {
    		rwLock.readLock().lock();
    		try {
    			return configuration.getInt(key, defaultValue);
    		} finally {
    			rwLock.readLock().unlock();
    		}
    }   
    
    public Integer getIntegerProperty(String key, Integer defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getInteger(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }   
    
    public long getLongProperty(String key, long defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getLong(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }

    public Long getLongProperty(String key, Long defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getLong(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }

    public float getFloatProperty(String key, float defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getFloat(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
    
    public Float getFloatProperty(String key, Float defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getFloat(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }

    public double getDoubleProperty(String key, double defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getDouble(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
    
    public Double getDoubleProperty(String key, Double defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getDouble(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
    
    public String getStringProperty(String key, String defaultValue) {
    	rwLock.readLock().lock();
    	try {
    		return configuration.getString(key, defaultValue);
    	} finally {
    		rwLock.readLock().unlock();
    	}
    }
   
    /**
     * Returns the stored object without type conversion; defaultValue is used only when the lookup
     * gives null.
     */
    public Object getPropertyValue(String key, Object defaultValue) {
        rwLock.readLock().lock();   
        try {
            Object value = configuration.getProperty(key);
            if (null != value) {
                return value;
            } else {
                return defaultValue;
            }
        } finally {
            rwLock.readLock().unlock(); 
        }
    }
    
    /**
     * Set property loading values from property list into XML based configuration. While doing so, it keeps
     * format of the file and only overwrites/sets new values. 
     * 
     * @param properties read properties
     */
    public void load(Properties properties) {
        // iterate through properties and set their values
        Set<Map.Entry<Object,Object>> entries = properties.entrySet();
        // Non-String keys are skipped, and each entry takes the write lock separately through
        // setProperty, whereas update holds it for the whole set.
        for (Map.Entry<Object,Object> entry: entries) {
            Object key = entry.getKey();
            if (key instanceof String) {
                // The value is cast to String, so each entry is stored as text.
                setProperty((String)key, (String)entry.getValue());
            }
        }
    }
    
    // accessors 
    private void setPropertyValue(String key, Object value) {
        // Writes only to the dominant member; being index 0 it is read first, so the value hides
        // that key in every other file.
        rwLock.writeLock().lock();
        try {
            dominantConfiguration.setProperty(key, value);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Setter for integer value
     * 
     * @param key property which needs to be set
     * @param value value to be set
     */
    public void setProperty(String key, int value) {
        setPropertyValue(key, XQEIntegerPool.getInteger(value));
    }
    
    /**
     * Setter for double value
     * 
     * @param key property which needs to be set
     * @param value value to be set
     */
    public void setProperty(String key, double value) {
        setPropertyValue(key, new Double(value));
    }
    
    /**
     * Setter for string value
     * 
     * @param key property which needs to be set
     * @param value value to be set
     */
     public void setProperty(String key, String value) {
         setPropertyValue(key, value);
     }    

    /**
     * Returns path to XQE data directory.
     * 
     * @return XQE data folder
     */
    public String getXqeDataDirectory() {
        return xqeDataDirectory;
    }
    
    /**
     * Returns path to XQE temp directory.
     * 
     * @return XQE temp folder
     */
    public String getXqeTempDirectory() {
        return xqeTempDirectory;
    }
    
    /**
     * Returns path to XQE logs directory
     * 
     * @return XQE log folder
     */
    public String getXqeLogsDirectory() {
        return xqeLogsDirectory;
    }

    /**
     * Returns path to configuration directory.
     * 
     * @return Configuration folder
     */
    public String getConfigDirectory() {
        return configDirectory;
    }

    /**
     * Saves only the dominant file, including any system-property overrides and setter values held
     * in it; a save failure is rethrown as CFG_FileSaveError with that file's name.
     */
    public void saveConfiguration() throws ConfigFileException {
        try {
						dominantConfiguration.save();
		} catch (ConfigurationException e) {
		throw new ConfigFileException(CoreMessageKeys.CFG_FileSaveError, e, dominantConfiguration.getFileName());
		}
    }
    
    /* Class for handling configuration consumer's listeners */
    private class ConfigurationChangeListener implements ConfigurationListener {
        XQEConfigurationListener listener = null;    
        
        public ConfigurationChangeListener(XQEConfigurationListener l) {
            listener = l;
        }
        
        /**
         * Wraps the library event and forwards it, so consumers only deal with
         * XQEConfigurationEvent.
         */
        public void configurationChanged(ConfigurationEvent event) {
            XQEConfigurationEvent e = new XQEConfigurationEvent(event);
            listener.configurationChanged(e);
        }
    }
     
    /**
     * Listeners attach to the dominant member only, so they hear writes made through the setters,
     * load and update but not changes to other files.
     */
    public void registerConfigurationListener(XQEConfigurationListener l) {
        if (configuration == null) {
            return;
        }
        ConfigurationChangeListener listener = new ConfigurationChangeListener(l);
        dominantConfiguration.addConfigurationListener(listener);
    }
    
    /**
     * Exposes the shared lock so a caller can group several reads or writes; each lock call must
     * be paired with its release on the same thread, typically in a finally block.
     */
    public void lockWrite () {
    	rwLock.writeLock().lock();
    }
    
    public void releaseWrite () {
    	rwLock.writeLock().unlock();
    }    

    public void lockRead () {
    	rwLock.readLock().lock();
    }
    
    public void releaseRead () {
    	rwLock.readLock().unlock();
    }
  
	/**
	 * Clear property value
	 *
	 * @param key property key to be deleted
	 */
	public void clearPropertyValue(String key) {
	    rwLock.writeLock().lock();
        try {
        		// Clears through the composite, so the key is removed from every member, not only
        		// from the dominant file.
        		this.configuration.clearProperty(key);
        } finally {
	        rwLock.writeLock().unlock();
        }
	}

	/**
	 * Returns the live composite; reads and writes made through it bypass rwLock.
	 */
	public AbstractConfiguration getConfigForTesting() {
		return configuration;
	}

	public boolean isCryptoEnabled() {
		return true;	// we always enable the local crypto service for the Aurora service
	}

	public boolean isFunctionPoolEnabled() {
    return true;  // we always enable the local Function Pool for the Aurora service
	}

  public boolean isXQEAgentEnabled() {
    return true;  // we always enable the local XQE Agent for the Aurora service
  }

	public void update(Properties properties) {
		// Overriding update: each entry replaces whatever the dominant file holds for that key.
		update(properties, true);
	}

	private void update(Properties properties, boolean override) {
        // One write lock for the whole set, so readers see either none or all of the entries
        // applied.
        rwLock.writeLock().lock();
        try {
        	final Set<Map.Entry<Object,Object>> propertySet = properties.entrySet();
        	
        	for (final Map.Entry<Object,Object> property : propertySet) {
        		
        		String key = null;
        		String value = null;
        		
        		// A non-String key or value is left as null.
        		if (property.getKey() instanceof String) {
        			key = (String)property.getKey();
        		}
        		
        		if (property.getValue() instanceof String) {
        			value = (String)property.getValue();
        		}
      		   // With override false a key is skipped only if the dominant file already has it; a
      		   // key defined only in the default file is still set, and then shadows it.
      		   if (override || !this.dominantConfiguration.containsKey(key)) {
            		this.dominantConfiguration.setProperty(key, value);
      		   }
        	}
        } finally {
            rwLock.writeLock().unlock();
        }
	}

	public boolean isParallelismEnabled() {

		// Off unless the parallelism element carries enabled="true".
		return this.getBooleanProperty("queryExecution.parallelism" + XML_ATTRIBUTE_ENABLED, false);
	}

	public int getMaxDop() {
	    // Defaults to 1; 0 maps to the processor count, e.g. 8 on an eight-core host, and any
	    // other value, negative included, is returned unchanged.
	    int dop = getIntProperty("queryExecution.parallelism.maxDop" + XQEConfiguration.XML_ATTRIBUTE_VALUE, 1);
	    if (dop == 0) {
	        // if dop defined as 0 -  set it as number of processors available
	        dop = Runtime.getRuntime().availableProcessors();
	    }
	    return dop;
	}
	
	public XQESubConfiguration getLoggingAppenders() {
		// The enum's name is upper-case, so the key is "diagnostics.AURORA.appenders.appender",
		// unlike the lower-case file names built in the constructor.
		String key = DIAGNOSTIC_PROPERTY + DOT + ServiceEnumeration.AURORA + APPENDER_ELEMENT;
		return this.getChildren(key);
	}
	
	public String getDefaultLoggingLevel() {
		// Fallbacks when the diagnostics element lacks the attribute: level "error", appender
		// "file", and logging enabled.
		return getStringProperty(DEFAULT_LEVEL_PROPERTY, "error");
	}

	public String getDefaultLoggingAppender() {
		return getStringProperty(DEFAULT_APPENDER_PROPERTY, "file");
	}

	public boolean getLoggingEnabled() {
		return getBooleanProperty(DIAG_ENABLED_PROPERTY, true);
	}
	
	public XQESubConfiguration getLoggingComponents() {
		// Same lookup as the appenders, with the key "diagnostics.AURORA.components.component";
		// only the first file defining components contributes.
		String key = DIAGNOSTIC_PROPERTY + DOT + ServiceEnumeration.AURORA + COMPONENT_ELEMENT;
		return this.getChildren(key);
	}
    
}
