package com.norbevia.xqe.config;

import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;

/**
 * Encapsulation of the system configuration service.
 */
public final class ConfigService
{
	private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
        "ConfigurationService", LogLevel.INFO);

    private static final String SLASH = "/";
    
    // Keys
    private static final String DATASET_SERVICE_PQ_VERSION = "DatasetService.parquetVersion";
        
    private static final String DATASET_SERVICE_ENABLE_ENCRYPTION = "DatasetService.enableEncryption";
    private static final boolean DEFAULT_DATASET_SERVICE_ENABLE_ENCRYPTION = true;
    
    private static final String DATASET_CLEANUP_FREQUENCY = "DatasetService.cleanupFrequency";
    private static final String DATASET_MAXIMUM_AGE = "DatasetService.maxAge";
    /**
     * Seconds: 3600 is one hour.
     */
    private static final long   DEFAULT_DATASET_CLEANUP_FREQUENCY = 3600;
    /**
     * Seconds: 604800 is 7 days (7 * 24 * 3600).
     */
    private static final long   DEFAULT_DATASET_MAXIMUM_AGE = 604800;
    
    private static final String DATASET_MAX_REFRESH_WAITTIME = "ModelingService.dataset2MaxRefreshWaitTime";
    private static final String DATASET_MODIFICATION_THRESHOLD = "ModelingService.dataset2ModificationThreshold";
    /**
     * Milliseconds: 60000 is one minute.
     */
    private static final long   DEFAULT_DATASET_MAX_REFRESH_WAITTIME = 1000*60;
    /**
     * Milliseconds: 300000 is five minutes.
     */
    private static final long   DEFAULT_DATASET_MODIFICATION_THRESHOLD = 1000*60*5;

    private static final String  DATASET_MAX_UPLOAD_SIZE = "DatasetService.maxUploadSizeMBytes";
    private static final int DEFAULT_DATASET_MAX_UPLOAD_SIZE = 100;
    private static final String DATASET_MAX_STORAGE = "DatasetService.maxStorageMBytes";
    private static final int DEFAULT_DATASET_MAX_STORAGE = 10000;
    
    /**
     * Created eagerly and replaceable through setInstance, so callers must not cache the instance
     * if it can be swapped.
     */
    private static ConfigService configService = new ConfigService();

    /**
     * Private constructor for singleton pattern
     */
    private ConfigService()
    {
    }
    
    /**
     * @return instance of this service.
     */
    public static ConfigService getInstance()
    {
        return ConfigService.configService;
    }

    /**
     * Sets the instance of config service.
     * @param conf Instance of config service.
     */
    public static void setInstance(ConfigService conf)
    {
        // Replaces the shared instance for all later getInstance callers; no synchronization is
        // applied.
        ConfigService.configService = conf;
    }
    
    /**
     * For the given config key, it will return the value of the property
     * or the given default.
     * @param id Name of config key.
     * @param defaultValue default value for the key
     * @return long
     */
    private static long getLong(String id, long defaultValue)
    {
        try
        {
            // Any failure, including a missing factory, falls back to the default below instead of
            // propagating.
            return ConfigurationPropertyFactory.getInstance().getLongProperty(id, defaultValue).get();
        }
        catch (Exception e)
        {
            // The message says integer although the value is read as a long.
            TRACE_LOGGER.log(LogLevel.WARN, "Failed to get integer value for config key: " + id, e);
            return defaultValue;
        }
    }
    
    /**
     * For the given config key, it will return the value of the property
     * or the given default.
     * @param id Name of config key.
     * @param defaultValue default value for the key
     * @return String
     */
    private static String getString(String id, String defaultValue)
    {
        try
        {
            return ConfigurationPropertyFactory.getInstance().getStringProperty(id, defaultValue).get();
        }
        catch (Exception e)
        {
            TRACE_LOGGER.log(LogLevel.WARN, "Failed to get String value for config key: " + id, e);
            return defaultValue;
        }
    }

    /**
     * For the given config key, it will return the value of the property
     * or the given default.
     * @param id Name of config key.
     * @param defaultValue default value for the key
     * @return boolean
     */
    private static boolean getBoolean(String id, boolean defaultValue)
    {
        try
        {
            return ConfigurationPropertyFactory.getInstance().getBooleanProperty(id, defaultValue).get();
        }
        catch (Exception e)
        {
            TRACE_LOGGER.log(LogLevel.WARN, "Failed to get boolean value for config key: " + id, e);
            return defaultValue;
        }
    }
    
    /**
     * Flag for enabling dataset encryption.
     * @return dataset service encryption flag
     */
    public boolean getDatasetServiceEnableEncryption()
    {
        return getBoolean(DATASET_SERVICE_ENABLE_ENCRYPTION, DEFAULT_DATASET_SERVICE_ENABLE_ENCRYPTION);
    }
    
    /**
     * Returns the base directory to be used for all dataset related files.
     * @return base dataset directory
     */
    public String getDatasetServiceDirectory()
    {
    	// Throws NullPointerException if no XQE configuration has been registered with the manager
    	// yet.
    	String result = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).getDatasetDirectory();
    	// Normalize separators, trailing separators and fix leading separators
    	return sanitizeDataServiceDirectory(result);
    }

    /**
     * Returns the parquet version.
     * @return parquet version
     */
    public String getDatasetServicePQVersion()
    {
        return getString(DATASET_SERVICE_PQ_VERSION, ParquetVersionEnum.VERSION_1.getValue());
    }

    /**
     * Returns the cache directory location.
     * @return cache directory
     */
    public String getDatasetCacheDirectory()
    {
        // Relies on the service directory always ending with a slash, e.g. "/data/" gives
        // "/data/datasetCache/".
        return getDatasetServiceDirectory()+"datasetCache"+SLASH;
    }
    
    /**
     * Returns the frequency, in seconds, to run the background task for datasets.
     * @return Returns the frequency, in seconds, to run the background task
     */
    public long getDatasetCleanupFrequency()
    {
    	return ConfigService.getLong(ConfigService.DATASET_CLEANUP_FREQUENCY, ConfigService.DEFAULT_DATASET_CLEANUP_FREQUENCY);
    }

    /**
     * Returns the maximum age, in seconds, for dataset files to be kept on the file system.
     * @return Returns the maximum age, in seconds, for dataset files
     */
    public long getDatasetCleanupMaxAge()
    {
    	return ConfigService.getLong(ConfigService.DATASET_MAXIMUM_AGE, ConfigService.DEFAULT_DATASET_MAXIMUM_AGE);
    }
    
    /**
     * Normalizes the given dataset service directory path.
     * @param directory Directory path to be adjusted
     * @return The adjusted directory path, ending with a separator
     */
    private String sanitizeDataServiceDirectory(String directory)
    {
    	// Backslashes become forward slashes first, so the checks below only need to test for '/'.
    	String path = directory.replace('\\', '/');
    	// Make sure it ends with a '/'
    	if (!path.endsWith(SLASH))
    	{
    		path = path + SLASH;
    	}
    	
    	// Relative paths going up a level are resolved against the bin directory, e.g. bin
    	// "C:\x\bin" and "../data/" give "C:/x/bin/../data/".
    	if (path.startsWith("../"))
    	{
    		String dataDir = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).getBinDirectory();
    		dataDir = dataDir.replace('\\', '/');
    		return dataDir + "/" + path;
    	}
    	
    	if (path.startsWith(SLASH))
    	{
    		return path;
    	}
    	
    	// Look for file name heading like "c:/"
    	if (path.matches("(?is)[A-Z]:.*"))
    	{
    		return path;
    	}
    	// Any other relative path is made root-relative, e.g. "data" becomes "/data/".
    	return SLASH + path;
    }
    
    /**
     * Returns the maximum time, in ms, to be waited for a dataset2 to finish refreshing.
     * @return maximum time to wait
     */
    public long getMaxWaitTimeDataset2Refresh() 
    {
    	return getLong(ConfigService.DATASET_MAX_REFRESH_WAITTIME, 
    			ConfigService.DEFAULT_DATASET_MAX_REFRESH_WAITTIME);
    }

    /**
     * Return the threshold in ms for modification of a dataset equal or greater that is considered to block refreshes.
     * @return The threshold in ms for modification of a dataset equal or greater that is considered to block refreshes.
     */
    public long getDatasetLastModifiedThreshold()
    {
        return getLong(ConfigService.DATASET_MODIFICATION_THRESHOLD, 
                ConfigService.DEFAULT_DATASET_MODIFICATION_THRESHOLD);
    }

    /**
     * Returns the upper limit of the upload file size in MB.
     * @return the max upload size in MBytes
     */
    public long getMaxUploadSizeMBytes()
    {
        // The int default is widened to long for the lookup.
        return getLong(ConfigService.DATASET_MAX_UPLOAD_SIZE, ConfigService.DEFAULT_DATASET_MAX_UPLOAD_SIZE);
    }
    
    /**
     * Returns the upper limit of the dataset storage size in MB.
     * @return the max storage size in MBytes
     */
    public long getMaxStorageMBytes()
    {
        return getLong(ConfigService.DATASET_MAX_STORAGE, ConfigService.DEFAULT_DATASET_MAX_STORAGE);
    }
}
