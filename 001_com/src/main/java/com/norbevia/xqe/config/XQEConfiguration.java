package com.norbevia.xqe.config;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.mib.CommonsConfigurationMBean;
import com.norbevia.xqe.mib.LockingCommonsConfigurationMBean;
import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.FileUtil;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapsApp;
import com.norbevia.xqe.util.ResourceLocator;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.configuration.interpol.ConfigurationInterpolator;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * This class provides methods to access configuration information
 * from the configuration file XQE.config.xml or from CCL configuration files.
 *
 */
public class XQEConfiguration
{
    /**
     *  Configuration key for turning on / off standalone mode.
     */
    public static final String STANDALONE_MODE = "general.standAloneMode[@enabled]";

    /**
     * Configuration key for turning on / off use of internal JCAM crypto.
     */
    private static final String JCAMCRYPTO_ENABLED = "general.jcamcrypto[@enabled]";

    private static final String STRING_STRING = "%s%s";

    private static final Logger LOG = Logger.getLogger(XQEConfiguration.class.getName());

    private static final String ENV = "env";
    
    static
    {
        // Registering the "env" lookup in a static block makes it available to every configuration
        // built afterwards. Files can then reference environment variables through the "env"
        // prefix in their "${...}" expressions.
        ConfigurationInterpolator.registerGlobalLookup(ENV, new EnvironmentVariableStrLookup(ENV));
    }

    public static final String XML_VALUE_TRUE = "true";
    public static final String XML_VALUE_FALSE = "false";
    public static final int MS_IN_SECOND = 1000;
    public static final int S_IN_MINUTE = 60;
    public static final int C_10 = 10;
    private static final String SLASH = "/";
    private static final String DATASETS = "datafiles";
    private static final String MOSER = "moser";

    // common xml attribute
    public static final String XML_ATTRIBUTE_NAME = "[@name]";
    public static final String XML_ATTRIBUTE_PRIORITY = "[@priority]";
    public static final String XML_ATTRIBUTE_VALUE = "[@value]";
    public static final String XML_ATTRIBUTE_ENABLED = "[@enabled]";

    // Some commonly used configuration items
    public static final String CACHE_QUERY_PLANS_KEY = "general.cacheQueryPlans";

    public static final String CACHE_MA_QUERY_RESULT_KEY = "general.cacheMAQueryResults";

    public static final String MEMORY_MONITOR = "general.memoryMonitor";
    public static final String MEMORY_MONITOR_NOTIFICATIONS = "general.memoryMonitor.notifications";
    public static final String MEMORY_MONITOR_STATISTICS = "general.memoryMonitor.statistics";

    // resouce monitoring configuration items
    public static final String RESOURCE_MONITOR = "resourceMonitor" ;
    public static final String RESOURCE_MONITOR_ENABLED = "resourceMonitor.enabled" ;
    public static final String RESOURCE_MONITOR_BALLAST_ENABLED = "resourceMonitor.ballastEnabled" ;
    public static final String RESOURCE_MONITOR_GC_ENABLED = "resourceMonitor.gcEnabled" ;
    public static final String RESOURCE_MONITOR_MEMORY_COUNTING_ENABLED = "resourceMonitor.memoryCountingEnabled" ;
    public static final String RESOURCE_MONITOR_OVERLOADED_PERCENT =   "resourceMonitor.overloadedPercent" ;
    public static final String RESOURCE_MONITOR_CACHE_CLEARING_ENABLED = "resourceMonitor.cacheClearingEnabled" ;
    public static final String RESOURCE_MONITOR_BALANCED_GC_ENABLED = "resourceMonitor.balancedGCEnabled";
    public static final String RESOURCE_MONITOR_ORACLE_JVM_ENABLED = "resourceMonitor.oracleJVMEnabled" ;
    public static final String RESOURCE_MONITOR_MAX_QUERIES = "resourceMonitor.maxQueries" ;
    public static final String RESOURCE_MONITOR_CANCEL_DELAY = "resourceMonitor.cancelDelay" ;
    public static final String RESOURCE_MONITOR_CANCEL_RAMPUP_PERCENTAGE = "resourceMonitor.cancelRampupPercentage" ;
    public static final String RESOURCE_MONITOR_BALLAST_PERCENTAGE = "resourceMonitor.ballastPercentage";
    public static final String RESOURCE_MONITOR_GC_RETRY_PERIOD = "resourceMonitor.gcRetryPeriod" ;
    public static final String RESOURCE_MONITOR_GC_ITERATIONS = "resourceMonitor.gcIterations" ;

    // health configuration items
    public static final String HEALTH_ENABLED = "health[@enabled]";
    public static final String HEALTH_MIN_SUCCESS_RATE = "health.minSuccessRate[@value]";
    public static final String HEALTH_MIN_OVERALL_REQUESTS = "health.minOverallRequests[@value]";
    public static final String HEALTH_MIN_SUCCESS_RATE_MINUTE = "health.minSuccessRateMinute[@value]";
    public static final String HEALTH_CONSECUTIVE_TIMES_MIN_SUCCESS_RATE_MINUTE_FAILURES = 
            "health.maxConsecutiveTimesSuccessRateMinuteFailures[@value]";

    public static final String DUMP_MODEL_KEY = "metadataService.dumpModel";
    
    public static final String DEFAULT_PROVIDER_IDLE_CONNECTION_KEY = "providers.defaultIdleConnectionTimeout";

    // keys in the config file for the jvm properties
    public static final String JVM_INITIAL_HEAP_SIZE = "jvm.qsInitialJVMHeapSize";
    public static final String JVM_HEAP_SIZE_LIMIT = "jvm.qsJVMHeapSizeLimit";
    public static final String JVM_ADDITIONAL_ARGUMENTS = "jvm.qsAdditionalJVMArguments";
    public static final String JVM_DISABLE_VERBOSE_GC_LOGGING = "jvm.qsDisableVerboseGCLogging";
    public static final String JVM_VERBOSE_GC_LOG_LIMIT = "jvm.qsVerboseGCLogLimit";
    public static final String JVM_GC_POLICY = "jvm.qsGCPolicy";
    public static final String JVM_INITIAL_NURSERY_SIZE = "jvm.qsInitialJVMNurserySize";
    public static final String JVM_NURSERY_SIZE_LIMIT = "jvm.qsJVMNurserySizeLimit";

    // Generate extra SQL comments for debug/troubleshooting.
    public static final String GENERATE_COMMENTS_IN_NATIVE_SQL_PORTAL = "queryPlanning.qsGenerateCommentsInNativeSQL";    
    /**
     * The newer key is derived from the portal key "qsGenerateCommentsInNativeSQL" by
     * determineGenerateCommentsInNativeSQLValue, so setting only the portal key is enough.
     */
    public static final String GENERATE_COMMENTS_IN_NATIVE_SQL = "queryPlanning.generateCommentsInNativeSQL" + XML_ATTRIBUTE_ENABLED;
    
    public static final String STRICT_DBFUNCTION_RETURN_TYPE = "queryPlanning.strictDBFunctionReturnType" + XML_ATTRIBUTE_ENABLED;
    public static final String SUBSTRING_RETURN_STRING = "queryPlanning.substringReturnsString" + XML_ATTRIBUTE_VALUE;
    
    public static final String SHORTEN_IDENTIFIER_NAME = "queryPlanning.shortenIdentifierName" + XML_ATTRIBUTE_ENABLED;
    
    public static final String PUSH_CALCULATIONS_TO_INNER_QUERY = "queryPlanning.qsPushCalculationsToInnerQuery" + XML_ATTRIBUTE_ENABLED;
    
    public static final String PUSH_FILTERS_TO_INNER_QUERY = "queryPlanning.qsPushFiltersToInnerQuery" + XML_ATTRIBUTE_ENABLED;

    // Keys to ROLAP configuration values
    public static final String ROLAP_MANUAL_CUBE_START = "rolap.qsManualCubeStart";
    public static final String ROLAP_MEMBER_CACHE_ALIAS_ROOT = "rolap.qsROLAPMemberCacheAliasRoot";
    public static final String ROLAP_MULTI_DIMENSIONAL_QUERY_SIZE_LIMIT = "rolap.qsMultiDimensionalQuerySizeLimit";
    public static final String ROLAP_RESULT_SET_CACHE_QUERY_TIME_THRESHOLD = "rolap.qsResultSetCacheQueryTimeThreshold";

    // Time to wait for ROLAP cube administration commands to complete.
    public static final String ROLAP_CUBE_ADMINISTRATION_COMMAND_TIMEOUT = "rolap.qsROLAPCubeAdministrationCommandTimeout";
   
    // This property contains a path to the ROLAP CUBE configuration file directory
    public static final String ROLAP_CUBE_CONFIGURATIONS = "rolap.cubeconfigurations";

    // This property holds an expiration time for records in the AdminMessage table.
    public static final String ROLAP_MESSAGE_CLEANUP_PERIOD = "rolap." + "adminMessageExpiry" + XML_ATTRIBUTE_VALUE;
    /**
     * Expressed in seconds: 86400 = 24 * 60 * 60.
     */
    public static final long ROLAP_MESSAGE_CLEANUP_PERIOD_DEFAULT = 86400;  // 1 day

    // Keys for priming report properties
    public static final String PRIMING_REPORT_NAME_PREFIX = "qsPrimingReportNamePrefix";
    public static final String MAX_CROSSJOIN_SIZE = "qsMaxCrossjoinOrderOfMagnitude";
    /**
     * An order of magnitude: 8 means about 10^8.
     */
    public static final int DEFAULT_MAX_CROSSJOIN_SIZE = 8;

    public static final String INTERACTIVE_CROSSJOIN_SIZE = "qsMaxCrossjoinInteractiveOrderOfMagnitude";
    /**
     * An order of magnitude, so 5 means about 10^5 cells, against 10^8 for the non-interactive
     * limit above.
     */
    public static final int INTERACTIVE_MAX_CROSSJOIN_SIZE = 5;

    public static final String USE_NATIVE_TM1_ENGINE = "qsUseNativeTM1Engine";
    public static final Boolean DEFAULT_USE_NATIVE_TM1_ENGINE = Boolean.FALSE;
    
    public static final String USE_NATIVE_TM1_ENGINE_ENABLE = "queryExecution.useNativeTM1Engine" + XML_ATTRIBUTE_ENABLED;
    
    public static final String CHECK_SUPPRESS_QUERY_HINT_TMR = "qsCheckSuppressQueryHintForTMR";
    public static final String CHECK_SUPPRESS_QUERY_HINT_TMR_ENABLED = "queryExecution.checkSuppressQueryHintForTMR"
            + XML_ATTRIBUTE_ENABLED;
    public static final String LOG_TM1_REST_FORMATTED_VALUE_ENABLE = "queryExecution.logTM1RESTFormattedValue"
    		+ XML_ATTRIBUTE_ENABLED;
    public static final String VALIDATE_TM1_REST_SELF_SIGNED_CERTIFICATES = "queryExecution.validateTM1RESTSelfSignedCertificates"
    		+ XML_ATTRIBUTE_ENABLED;
    public static final String VALIDATE_TM1_REST_PA_SUBSETS = "queryExecution.validateTM1RESTPASubsets"
    		+ XML_ATTRIBUTE_ENABLED;
    public static final String PA_USE_FILLER_MEMBER = "queryExecution.paUseFillerMember" + XML_ATTRIBUTE_ENABLED;
    public static final String PA_USE_ROOT_MEMBERS_API = "queryExecution.paUseRootMembers" + XML_ATTRIBUTE_ENABLED;
    public static final String PA_ENABLE_HIERARCHY_LOCALIZATION = "queryExecution.paEnableHierarchyLocalization" + XML_ATTRIBUTE_ENABLED;
    public static final String GENERATE_MIN_ON_FACET_SORT_ITEM = "queryPlanning.generateMinOnFacetSortItem" + XML_ATTRIBUTE_ENABLED;

    // This parameter specifies the maximum number of concurrent HTTP connections (both total and per-destination) to
    // make to a TM1 REST endpoint.  Max is the total number and Peer is the per-destination (i.e., host:port) number.
    public static final int DEF_MAX_TM1_REST_HTTP_CONNECTIONS = 256;
    public static final String MAX_TM1_REST_HTTP_CONNECTIONS = "queryExecution.maxTM1RESTHttpConnections" + XML_ATTRIBUTE_VALUE;
    public static final String MAX_PER_ROUTE_TM1_REST_HTTP_CONNECTIONS = "queryExecution.maxPerRouteTM1RESTHttpConnections" + XML_ATTRIBUTE_VALUE;

    // Constants used when writing Datasets (Parquet files).
    public static final String DATASET_PARQUET_BLOCK_SIZE = "dataset.parquet.blockSize" + XML_ATTRIBUTE_VALUE;
    public static final String DATASET_PARQUET_PAGE_SIZE = "dataset.parquet.pageSize" + XML_ATTRIBUTE_VALUE;
    public static final String DATASET_PARQUET_COMPRESSION_CODEC = "dataset.parquet.compression" + "[@codec]";
    public static final String DATASET_PARQUET_PARQUET_VERSION = "dataset.parquet.parquetVersion" + XML_ATTRIBUTE_VALUE;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static final int DEFAULT_DATASET_PARQUET_BLOCK_SIZE = 10*1024*1024;  // 10MB.
    public static final int DEFAULT_DATASET_PARQUET_PAGE_SIZE = 1*1024*1024;    // 1MB.
    public static final String DEFAULT_DATASET_PARQUET_COMPRESSION_CODEC = "GZIP";
    public static final String DEFAULT_DATASET_PARQUET_PARQUET_VERSION = "VERSION_1";

    // Flint server properties.
    public static final String FLINT_SERVER_ENABLED = "queryExecution.flintServer" + XML_ATTRIBUTE_ENABLED;
    public static final String FLINT_SERVER_RESTART_ON_CONF_CHANGE_ENABLED = "queryExecution.flintServer.restartOnConfChange" + XML_ATTRIBUTE_ENABLED;
    public static final String FLINT_SERVER_HOSTNAME = "queryExecution.flintServer.host" + XML_ATTRIBUTE_VALUE;
    public static final String FLINT_SERVER_PORT = "queryExecution.flintServer.port" + XML_ATTRIBUTE_VALUE;
    public static final String FLINT_COMPUTESERVICE_PORT = "computeServicePort";
    public static final String FLINT_MIN_HEAP = "queryExecution.flintServer.memory" + "[@minHeap]";
    public static final String FLINT_MAX_HEAP = "queryExecution.flintServer.memory" + "[@maxHeap]";
    public static final String FLINT_MAX_DIRECT = "queryExecution.flintServer.memory" + "[@maxDirect]";
    public static final String FLINT_SPARK_THREADS = "queryExecution.flintServer.sparkThreads" + XML_ATTRIBUTE_VALUE;
    public static final String FLINT_MIN_THRIFT_WORKERS = "queryExecution.flintServer.thriftWorkers" + "[@min]";
    public static final String FLINT_MAX_THRIFT_WORKERS = "queryExecution.flintServer.thriftWorkers" + "[@max]";
    public static final String FLINT_EXTRA_JAVA_OPTIONS = "queryExecution.flintServer.extraJavaOptions" + XML_ATTRIBUTE_VALUE;
    public static final String FLINT_EXTRA_FLINT_CONF = "queryExecution.flintServer.extraFlintConf";
    public static final String FLINT_LAZY_CONVERSION = "queryExecution.flintServer.lazyConversion" + XML_ATTRIBUTE_ENABLED;
    public static final String FLINT_DS_NAME = "queryExecution.flintServer.logicalDataSourceName" + XML_ATTRIBUTE_VALUE;
    public static final String FLINT_QUERY_TIMEOUT_INTERVAL_CONF = "queryExecution.flintServer.queryTimeoutInterval" + XML_ATTRIBUTE_VALUE;
    public static final String FLINT_SQL_LEVEL_CACHING = "queryExecution.flintServer.cache" + "[@sqlEnabled]";
    public static final String FLINT_EXECUTE_TO_SERIALIZED_FILE = "queryExecution.flintServer.executeToSerializedFile"
            + XML_ATTRIBUTE_ENABLED;
    public static final String FLINT_DATASET_IDLE_SECONDS = "queryExecution.flintServer.datasetIdleSeconds"
            + XML_ATTRIBUTE_VALUE;
    public static final String FLINT_MANAGED_DATASETS_LIMIT = "queryExecution.flintServer.managedDatasetsLimit"
            + XML_ATTRIBUTE_VALUE;
    
    /**
     * TM1 10.1 compatibility mode parameter
     */
    public static final String ENABLE_TM1_101_COMPATIBILITY_MODE = "queryPlanning.enableTM1_101CompatibilityMode" + XML_ATTRIBUTE_VALUE;
    
    public static final String ALLOW_DATABASE_ONLY_PA = "qsAllowDatabaseOnlyForPA";
    public static final Boolean DEFAULT_ALLOW_DATABASE_ONLY_PA = Boolean.FALSE;
    
    // Default priming report name
    public static final String DEFAULT_PRIMING_REPORT_NAME_PREFIX = "";

    // For XQAService Configure/Reconfigure calls.
    public static final String LAST_CONFIGURE_REQUEST_TYPE = "lastConfigureRequestType";
    public static final String CONFIGURE_REQUEST_TYPE = "configure";
    public static final String RECONFIGURE_REQUEST_TYPE = "reconfigure";

    // Time in milliseconds that will be waited to lock read/write mutex
    public static final String LOCK_WAIT_TIME = "general.lockWaitTimeInMs" + XML_ATTRIBUTE_VALUE;
    /**
     * In milliseconds, one second.
     */
    public static final long LOCK_WAIT_TIME_DEFAULT = 1000;

    // CCLConfiguration constants
    public static final String CCL_CONFIG_AAA = "AAA";    
    public static final String CCL_CONFIG_INACTIVITY_TIMEOUT = "inactivityTimeout";
    
    // Excessive GC checking
    public static final String EXCESSIVE_COLLECTION_THRESHOLD = "general.gc.excessiveCollectionThreshold";
    /**
     * A fraction between 0 and 1. At 0.8, GC taking 48 s of a 60 s period counts as excessive.
     */
    public static final double EXCESSIVE_COLLECTION_THRESHOLD_DEFAULT = 0.8;    // fraction of time in GC elapsed time units.

    public static final String EXCESSIVE_COLLECTION_CHECK_PERIOD = "general.gc.excessiveCollectionCheckPeriod";
    /**
     * 1 * 1000 * 60 = 60000 ms, one minute between checks.
     */
    public static final long EXCESSIVE_COLLECTION_CHECK_PERIOD_DEFAULT = 1*MS_IN_SECOND * S_IN_MINUTE;     // In milliseconds.

    public static final String EXCESSIVE_COLLECTION_SYSTEM_DUMP_ENABLED = "general.gc.excessiveCollectionSystemDumpEnabled";
    public static final boolean EXCESSIVE_COLLECTION_SYSTEM_DUMP_ENABLED_DEFAULT = false;

    private static final String DOT = ".";

    // burst fetch configuration.
    public static final String BURST_PREFETCH = "queryExecution" + DOT + "burstPrefetch";
    public static final String BURST_PREFECTH_MAX_RESULT_SETS = BURST_PREFETCH + DOT + "maxResultSetPrefetch" + XML_ATTRIBUTE_VALUE;
    public static final String BURST_PREFECTH_MIN_THREADS = BURST_PREFETCH + DOT + "minThreads" + XML_ATTRIBUTE_VALUE;
    public static final String BURST_PREFECTH_MAX_THREADS = BURST_PREFETCH + DOT + "maxThreads" + XML_ATTRIBUTE_VALUE;
    public static final String BURST_PREFECTH_MAX_MEMORY = BURST_PREFETCH + DOT + "maxMemoryPerResultSet" + XML_ATTRIBUTE_VALUE;

    // connection property set
    public static final String SET_CONNECTION_ATTRS = "queryExecution" + DOT + "setConnectionAttributes";

    // local processing limit
    public static final String MAXROWS_LOCALPROCESSING = "queryExecution" + DOT + "maxRowsLocalProcessing" + XML_ATTRIBUTE_VALUE;

    private static final String DIAGNOSTIC_PROPERTY = "diagnostics";
    private static final String ELEMENT_LEVEL = "[@level]";
    private static final String ELEMENT_LOGGER = "[@appender]";
    private static final String DEFAULT_LEVEL_PROPERTY = DIAGNOSTIC_PROPERTY + ELEMENT_LEVEL;
    private static final String DEFAULT_APPENDER_PROPERTY = DIAGNOSTIC_PROPERTY + ELEMENT_LOGGER;
    private static final String DIAG_ENABLED_PROPERTY = DIAGNOSTIC_PROPERTY + XML_ATTRIBUTE_ENABLED;
    
    private static final String APPENDER_ELEMENT = ".appenders.appender";
    private static final String COMPONENT_ELEMENT = ".components.component";

    public static final String TEMP_DIRECTORY_KEY = "tempDirectory";
    /**
     * Entries in the configuration files for this key take precedence over the "tempDirectory"
     * property, unless they contain "${".
     */
    public static final String TEMP_DIRECTORY_CONFIG_FILE_KEY = "general.tempDirectory" + XML_ATTRIBUTE_VALUE;
    public static final String CONFIG_DIRECTORY_KEY = "configDirectory";
    public static final String DATASETS_FILE_DIRECTORY_KEY = "datasetsFileDirectory";
    public static final String DEFAULT_DATASETS_FILE_DIRECTORY = "../data/datasets";
    /**
     * Taken from properties only. Unlike temp, data and logs, the configuration files cannot
     * override it.
     */
    private final String datasetsFileDirectory;
    public static final String BIN_DIRECTORY_KEY = "binDirectory";
    public static final String DATA_DIRECTORY_KEY = "dataDirectory";
    /**
     * Likewise overrides "dataDirectory" unless it contains "${".
     */
    public static final String DATA_DIRECTORY_CONFIG_FILE_KEY = "general.dataDirectory" + XML_ATTRIBUTE_VALUE;
    public static final String LOG_FILE_APPENDER_KEY = "xqeLogFileAppender";
    /**
     * Likewise overrides "xqeLogFileAppender" unless it contains "${".
     */
    public static final String LOG_FILE_APPENDER_KEY_CONFIG_FILE_KEY = "general.xqeLogFileAppender" + XML_ATTRIBUTE_VALUE;
    public static final String DEFAULT_LOG_FILE_APPENDER = "";
    /**
     * Read only from properties as the fallback. The "general.logsFolder" file key takes
     * precedence.
     */
    public static final String LOGS_DIRECTORY_KEY = "logsDirectory";
    public static final String EXTLIB_DIRECTORY_KEY = "extLibDirectory";

    public static final String DEFAULT_TEMP_DIRECTORY = "../temp";
    public static final String DEFAULT_CONFIGURATION_DIRECTORY = "../configuration";
    public static final String DEFAULT_DATA_DIRECTORY = "../data";
    public static final String DEFAULT_BIN_DIRECTORY = ".";
    public static final String DEFAULT_LOGS_DIRECTORY = "../logs";
    public static final String DEFAULT_EXTLIB_DIRECTORY = "../v5dataserver/lib/ext";
    public static final String SERVICE_SUBFOLDER_NAME = "XQE";

    public static final String ENHANCEDTM1FORMATPARSER = "qsUseEnhancedTM1FormatParser";
    /**
     * The older "qsUseEnhancedTM1FormatParser" key sits alongside this one, and they are separate
     * entries.
     */
    public static final String FORMATTING_ENHANCEDTM1FORMATPARSER = "formatting.useEnhancedTM1FormatParser" + XML_ATTRIBUTE_VALUE;

    public static final String CUSTOM_CONFIG_FILE_SUFFIX= ".config.custom.xml";
    public static final String CONFIG_FILE_SUFFIX_KEY = "configFileSuffix";
    public static final String LOG_CONFIG_FILE_NAME_KEY = "logConfigFilename";
    public static final String DEFAULT_CONFIG_FILE_SUFFIX = ".config.xml";
    public static final String DEV_CONFIG_FILE_SUFFIX = ".config.dev.xml";
    public static final String DSS_CONFIG_FILE_SUFFIX = ".config.dss.xml";
    public static final String CUSTOM_DSS_CONFIG_FILE_SUFFIX = ".config.dss.custom.xml";
    public static final String LOG_CONFIG_FILE_NAME = "xqe.diagnosticlogging.xml";
    public static final String COMPONENTS_CONFIG_FILE_SUFFIX = ".config.components.xml";

    public static final String LOAD_HIERARCHY_NAMED_SETS = "queryExecution.loadHierarchyNamedSets[@enabled]";
    
    public static final String APPROX_AGGREGATES_LGK_KEY= "queryExecution.approxAggregates.lgK[@value]";
    /**
     * lgK is a base-2 logarithm, so 12 means 2^12 = 4096.
     */
    public static final int  DEFAULT_APPROX_AGGREGATES_LGK = 12;
    
    public static final String QS_REST_TIMEOUT_ENABLED = "queryExecution.RESTTimeout[@enabled]";
    public static final String QS_REST_DEFAULT_TIMEOUT = "queryExecution.RESTDefaultTimeout[@value]";
    public static final String QS_REST_DEFAULT_PREDICT_TIMEOUT = "queryExecution.RESTDefaultPredictTimeout[@value]";
    public static final String QS_REST_MAX_TIMEOUT = "queryExecution.RESTMaxTimeout[@value]";
    
    public static final String QS_REST_WORKLOAD_MANAGEMENT_ENABLED = "queryExecution.RESTWorkloadManagement[@enabled]";
    public static final String QS_REST_WORKLOAD_MANAGEMENT_SUPERVISE_INTERVAL_MS = "queryExecution.RESTWorkloadManagement.superviseIntervalMs[@value]";
    public static final String QS_REST_WORKLOAD_MANAGEMENT_MAX_REQUEST_LOAD = "queryExecution.RESTWorkloadManagement.maxRequestLoad[@value]";
    public static final String QS_REST_WORKLOAD_MANAGEMENT_DEFAULT_POOL = "queryExecution.RESTWorkloadManagement.defaultPool[@value]";
    public static final String QS_REST_WORKLOAD_MANAGEMENT_MAX_PERMITS = "queryExecution.RESTWorkloadManagement.maxPermits[@value]";
    
    public static enum ConfigEnum {
        XQE_DIAGNOSTIC_LOGGING_CONFIG
    };
    /**
     * Indexed by ConfigEnum ordinal. A slot stays null when its file was not found, and every user
     * checks for that.
     */
    private final AbstractXQEXMLConfiguration individualConfigurations[] = new AbstractXQEXMLConfiguration[ConfigEnum.values().length];

    // The location of the XQE configuration directory will be obtained by method getConfigDirectory()
    private final String configDirectory;
    // The location of the XQE binaries (executables)
    private final String binDirectory;
    // The location of the XQE data
    private final String dataDirectory;

    private File xqeTempDirectory;
    private File xqeDataDirectory;
    private File xqeLogsDirectory;
    private String xqeLogsFileAppender;
    private final String xqeExtLibDirectory;
    private final CompositeConfiguration configuration;
    private final XMLConfiguration dominantConfiguration;
    private final ServiceEnumeration serviceType;

    /**
     * A fair lock, so a waiting writer such as a reload or update is not starved by a steady
     * stream of readers.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

    /**
     * Converts a file path to a URL before delegating. A path that cannot form a valid URL is
     * reported as ConfigFileException with the original file name.
     */
    protected AbstractXQEXMLConfiguration loadConfigFromFile(String fullFileName, boolean allowReload)
    {
        try
        {
            File cFile = new File(fullFileName);

            URL url = cFile.toURI().toURL();
            return loadConfiguration(url, allowReload);
        } catch (MalformedURLException e)
        {
            throw new ConfigFileException(XQEMessageKeys.CFG_FileLoadError, e, fullFileName);
        } 
    }

    /**
     * Loading is done under the write lock so that a configuration object is never created while
     * readers iterate the composite. An interruption while waiting surfaces as
     * ConfigMutexLockException, and a parse or read failure surfaces as ConfigFileException
     * carrying the URL.
     */
    protected AbstractXQEXMLConfiguration loadConfiguration(URL url, boolean allowReload)
    {
        AbstractXQEXMLConfiguration xmlConfiguration = null;
        Lock lock = rwLock.writeLock();
        try {
            lock.lockInterruptibly();
            try {
                // Only reloadable configurations are periodically re-read. The constructor uses
                // this only for the logging file, which is why that file is also kept in
                // individualConfigurations for timer tasks and listeners.
                if (allowReload) {
                    xmlConfiguration = new XQEPeriodicallyReloadableXMLConfigurationWithLogs(url);
                } else {
                    xmlConfiguration = new XQEXMLConfiguration(url);
                }

            } finally {
                // The lock covers only object creation. The logging below runs unlocked.
                lock.unlock();
            }
        }
        catch (ConfigurationException e)
        {
            // The external form of the URL is reported, so the message shows the exact location
            // that failed.
            throw new ConfigFileException(XQEMessageKeys.CFG_FileLoadError, e, url.toExternalForm());
        } catch (InterruptedException ie) {
        	// Interruption is converted to an unchecked exception without restoring the interrupt
        	// flag.
        	throw new ConfigMutexLockException(XQEMessageKeys.CFG_MutexLockFailure_INTERNAL, ie);
        }
        if(LOG.isLoggable(Level.CONFIG))
        {
            // Logged only after a successful load, with the URL and reload flag.
            LOG.config(String.format("loadConfiguration(%s, %s)", url, allowReload));
        }
        return xmlConfiguration;
    }

    /**
     * Reads and parses configuration data from auto-generated configuration
     * file.
     * 
     */
    @Deprecated
    public XQEConfiguration(ServiceEnumeration type, Properties properties)
    {
        serviceType = type;

        // Look for special directory locations in the properties NOT in the config file.
        configDirectory = properties.getProperty(CONFIG_DIRECTORY_KEY, DEFAULT_CONFIGURATION_DIRECTORY);
        datasetsFileDirectory = properties.getProperty(DATASETS_FILE_DIRECTORY_KEY, DEFAULT_DATASETS_FILE_DIRECTORY);
        binDirectory = properties.getProperty(BIN_DIRECTORY_KEY, DEFAULT_BIN_DIRECTORY);
        xqeExtLibDirectory = properties.getProperty(EXTLIB_DIRECTORY_KEY, DEFAULT_EXTLIB_DIRECTORY);

        configuration = new CompositeConfiguration();
        URL defaultConfigUrl = getDefaultConfigResourceURL(type, properties);
        // All seven locations are resolved before any file is loaded. Each is null when its
        // resource is absent, and then its block below is skipped.
        URL customizedConfigUrl = getCustomizedConfigResourceURL(type, properties);
        URL devConfigUrl = getDevelopmentConfigResourceURL(type, properties);
        URL customizedDSSConfigUrl = getCustomizedDSSConfigResourceURL(type, properties);
        URL dssConfigUrl = getDSSConfigResourceURL(type, properties);
        URL logConfigUrl = getLoggingConfigResourceURL(type, properties);

        // For a type named XQE this looks for "xqe.config.components.xml". It is added after the
        // default file, so it only supplies keys that no earlier file defines.
        final StringBuilder componentsConfig = new StringBuilder(type.name().toLowerCase());
        componentsConfig.append(COMPONENTS_CONFIG_FILE_SUFFIX);
        URL componentsConfigUrl = locateConfigurationResource(properties, componentsConfig.toString());

        final boolean allowReload = true;
        // The order of these additions sets precedence. A composite configuration answers a lookup
        // from the first configuration that holds the key. So the development file outranks
        // logging, then customized DSS, DSS, customized, default and components. Reordering these
        // blocks changes which file wins.
        if(devConfigUrl != null)
        {
            // The development file is loaded as non-reloadable, so edits to it take effect only on
            // restart.
            final XMLConfiguration devConfiguration = loadConfiguration(devConfigUrl, false);
            configuration.addConfiguration(devConfiguration);
        }

        if(logConfigUrl != null)
        {
            // The logging file is the only reloadable one. Timer tasks re-read it, and listeners
            // registered for XQE_DIAGNOSTIC_LOGGING_CONFIG see its changes.
            final AbstractXQEXMLConfiguration loggingConfiguration = loadConfiguration(logConfigUrl, true);
            configuration.addConfiguration(loggingConfiguration);
            individualConfigurations[ConfigEnum.XQE_DIAGNOSTIC_LOGGING_CONFIG.ordinal()] = loggingConfiguration;
        }

        // The customized DSS file comes before the plain DSS file, so its settings win over it.
        if(customizedDSSConfigUrl != null)
        {
            final XMLConfiguration custConfiguration = loadConfiguration(customizedDSSConfigUrl, false);
            configuration.addConfiguration(custConfiguration);
        }

        if(dssConfigUrl != null)
        {
            final XMLConfiguration custConfiguration = loadConfiguration(dssConfigUrl, false);
            configuration.addConfiguration(custConfiguration);
        }

        // The customized file comes before the default file, so any key it defines overrides the
        // shipped default.
        if(customizedConfigUrl != null)
        {
            final XMLConfiguration custConfiguration = loadConfiguration(customizedConfigUrl, false);
            configuration.addConfiguration(custConfiguration);
        }
        if(defaultConfigUrl != null)
        {
            final XMLConfiguration defaultConfiguration = loadConfiguration(defaultConfigUrl, false);
            configuration.addConfiguration(defaultConfiguration);
        }
        else
        {
            // Throw an exception only if it is an XQE configuration.
            if(type == ServiceEnumeration.XQE)
            {
                throw new ConfigFileException(XQEMessageKeys.CFG_FileExistError, null, "xqe.config.xml");
            }
        }
        if(componentsConfigUrl != null)
        {
            final XMLConfiguration custConfiguration = loadConfiguration(componentsConfigUrl, false);
            configuration.addConfiguration(custConfiguration);
        }
        
        // ensure that there are at least two configurations in the composite list.
        if(configuration.getNumberOfConfigurations() < 2)
        {
            XMLConfiguration dummyConfiguration = new XMLConfiguration();
            configuration.addConfiguration(dummyConfiguration);
        }

        // The first configuration added to the composite becomes the dominant one. All
        // programmatic writes, property overrides and listeners attach to it. The cast assumes
        // that entry is an XMLConfiguration, which holds because every entry added above is one.
        dominantConfiguration = (XMLConfiguration)configuration.getConfiguration(0);

        // when a development config file is used, its values are not
        // overridden by the given properties.
        if(devConfigUrl != null)
        {
            update(properties, false);
        }
        else
        {
            update(properties, true);
        }

        // System properties named "XQEConfiguration.<key>" are applied last and directly to the
        // dominant configuration. They therefore override both the files and the passed
        // properties. For example, -DXQEConfiguration.general.lockWaitTimeInMs[@value]=500 sets
        // that key to "500".
        final String xqeConfiguration = "XQEConfiguration.";
        Properties systemProperties = System.getProperties();
        for(Object property : systemProperties.keySet())
        {
            String key = (String)property;
            if(key.startsWith(xqeConfiguration))
            {
                String xqeConfigurationKey = key.substring(xqeConfiguration.length());
                dominantConfiguration.setProperty(xqeConfigurationKey, System.getProperty(key));
            }
        }
        // The temp directory is resolved in three steps. The passed property comes first, falling
        // back to "../temp". A value in the configuration files replaces it unless that value
        // still holds an unresolved "${". The result is then normalized, and the "XQE" subfolder
        // is appended.
        String tempDirectory = properties.getProperty(TEMP_DIRECTORY_KEY, DEFAULT_TEMP_DIRECTORY);
        tempDirectory = interpretProperty(TEMP_DIRECTORY_CONFIG_FILE_KEY, configuration, tempDirectory);

        // For example, "../temp" becomes the normalized form of "../temp" with "XQE" appended,
        // such as "../temp/XQE" on a system using "/" separators.
        tempDirectory = FilenameUtils.concat(FileUtil.normalizePath(tempDirectory), SERVICE_SUBFOLDER_NAME);

        // xqeTempDirectory is null at this point during construction, so this branch always
        // assigns it.
        if(xqeTempDirectory == null) {
            xqeTempDirectory = new File(tempDirectory);
        }

        String dataDir = properties.getProperty(DATA_DIRECTORY_KEY, DEFAULT_DATA_DIRECTORY);
        dataDir = interpretProperty(DATA_DIRECTORY_CONFIG_FILE_KEY, configuration, dataDir);
        // Stored normalized, without the "XQE" subfolder, which is added only for
        // xqeDataDirectory.
        dataDirectory = FileUtil.normalizePath(dataDir);

        // get the XQE log file append
        String fileAppender = properties.getProperty(LOG_FILE_APPENDER_KEY, DEFAULT_LOG_FILE_APPENDER);
        // The appender name defaults to the empty string when neither source provides one.
        xqeLogsFileAppender = interpretProperty(LOG_FILE_APPENDER_KEY_CONFIG_FILE_KEY, configuration, fileAppender);

        // The resolved temp and data directories are written back into the dominant configuration.
        // Code that reads them by key then sees the final paths rather than the raw inputs.
        dominantConfiguration.setProperty(TEMP_DIRECTORY_KEY, tempDirectory);
        dominantConfiguration.setProperty(DATA_DIRECTORY_KEY, dataDirectory);

        // Like the temp and logs directories, the data directory handed to Environment is the
        // configured data root plus the "XQE" subfolder. getDataDirectory still returns the root
        // without it.
        xqeDataDirectory = new File(new File(dataDirectory), SERVICE_SUBFOLDER_NAME);
        
        // Set Environment static variables
        Environment.setNorbeviaTempPath(xqeTempDirectory.getAbsolutePath());
        Environment.setNorbeviaDataPath(xqeDataDirectory.getAbsolutePath());

        // Only in standalone mode, create the folders if they are not already present
        if (inStandaloneMode())
        {
            xqeDataDirectory.mkdirs();
            xqeTempDirectory.mkdirs();
        }

        // be sure the logs directory is available
        synchronized (this.getClass())
        {
            if (xqeLogsDirectory == null)
            {
                String logsDirectory = properties.getProperty(LOGS_DIRECTORY_KEY, DEFAULT_LOGS_DIRECTORY);
                // The logs directory follows the same rule as temp and data. The configured
                // "general.logsFolder[@value]" wins unless it contains "${", and "XQE" is
                // appended. Unlike temp, this path is not normalized.
                logsDirectory = interpretProperty("general.logsFolder" + XML_ATTRIBUTE_VALUE, configuration, logsDirectory);

                xqeLogsDirectory = new File(new File(logsDirectory), SERVICE_SUBFOLDER_NAME);
                xqeLogsDirectory.mkdirs();
            }
        }
    }

    /**
     * Returns the configured value unless it is missing or still contains an unresolved "${" variable.
     *
     * @param key the configuration key
     * @param defaultValue the default value for the key
     */
    private static String interpretProperty(String key, Configuration configuration, String defaultValue)
    {
        String value = configuration.getString(key);
        if(value != null && !value.contains("${"))
            return value;
        return defaultValue;
    }

    /**
     * Each resource is looked up first on the class path under "/META-INF/xqe/configuration/" and
     * then in the configured directory. The directory comes from the "configDirectory" property,
     * defaulting to "../configuration". The method returns null when neither location has the
     * name.
     */
    private URL locateConfigurationResource(Properties properties, String resourceName)
    {
        String dirName = properties.getProperty(CONFIG_DIRECTORY_KEY, DEFAULT_CONFIGURATION_DIRECTORY);
        File dir = new File(dirName);
        ResourceLocator.IResourceMatcher[] paths = {
                new ResourceLocator.ClassResourceMatcher(this.getClass(), "/META-INF/xqe/configuration/"),
                new ResourceLocator.DirectoryResourceMatcher(dir)
        };
        return ResourceLocator.findURL(resourceName, paths);
    }

    /**
     * The default file name is the lower-cased service type followed by the suffix. The suffix can
     * be overridden by the "configFileSuffix" property. For a type named XQE with no override this
     * is "xqe.config.xml".
     */
    private URL getDefaultConfigResourceURL(ServiceEnumeration type, Properties properties)
    {
        String suffix = properties.getProperty(CONFIG_FILE_SUFFIX_KEY, DEFAULT_CONFIG_FILE_SUFFIX);
        String base = String.format(STRING_STRING, type.name().toLowerCase(), suffix);
        return locateConfigurationResource(properties, base);
    }

    private URL getCustomizedConfigResourceURL(ServiceEnumeration type, Properties properties)
    {
        String base = String.format(STRING_STRING, type.name().toLowerCase(), CUSTOM_CONFIG_FILE_SUFFIX);
        return locateConfigurationResource(properties, base);
    }

    private URL getDevelopmentConfigResourceURL(ServiceEnumeration type, Properties properties)
    {
        String base = String.format(STRING_STRING, type.name().toLowerCase(), DEV_CONFIG_FILE_SUFFIX);
        return locateConfigurationResource(properties, base);
    }

    private URL getCustomizedDSSConfigResourceURL(ServiceEnumeration type, Properties properties)
    {
        String base = String.format(STRING_STRING, type.name().toLowerCase(), CUSTOM_DSS_CONFIG_FILE_SUFFIX);
        return locateConfigurationResource(properties, base);
    }

    private URL getDSSConfigResourceURL(ServiceEnumeration type, Properties properties)
    {
        String base = String.format(STRING_STRING, type.name().toLowerCase(), DSS_CONFIG_FILE_SUFFIX);
        return locateConfigurationResource(properties, base);
    }

    /**
     * The logging file name does not depend on the service type. It defaults to
     * "xqe.diagnosticlogging.xml" unless "logConfigFilename" is given.
     */
    private URL getLoggingConfigResourceURL(ServiceEnumeration type, Properties properties)
    {
        String base = properties.getProperty(LOG_CONFIG_FILE_NAME_KEY, LOG_CONFIG_FILE_NAME);
        return locateConfigurationResource(properties, base);
    }

    /**
     * This method returns configuration as sub-configuration at the passed in key 
     * If the configuration item appears in multiple configuration, use the one in the 
     * first configuration in the list.
     * 
     * @param key The configuration root. 
     *        For example, "metadataService" is the configuration root for which elements with property name "metadataService.propName"
     *        will be copied from the first configuration item that has elements/properties for that configuration root
     * @return  The sub-configuration at the given key or
     *          NULL if no sub-configuration is found
     */
    public XQESubConfiguration getChildren(String key)
    {
        // Configurations are scanned in precedence order, and the first XMLConfiguration holding
        // non-empty children at the key wins. Children from later files are not merged in. If no
        // file has any, the last (possibly empty) list is still wrapped. So the null return only
        // happens when the composite has no XML configurations at all.
        XQESubConfiguration subConfiguration = null;

        try {
            // The read lock is taken interruptibly here, unlike the typed getters. An interrupted
            // caller gets ConfigMutexLockException instead of waiting.
            rwLock.readLock().lockInterruptibly();
        } catch(InterruptedException ie) {
            // No lock is held on this path, so the finally block below is never reached.
            throw new ConfigMutexLockException(XQEMessageKeys.CFG_MutexLockFailure_INTERNAL, ie);
        }
        try {
            List<?> children = null;
            // Go through all configuration items to find if there are XML configurations with
            // "key" that has sub-configuration. Return the first one found
            for(int i = 0; i < configuration.getNumberOfConfigurations(); i++) {
                Configuration cfg = configuration.getConfiguration(i);
                if(cfg instanceof XMLConfiguration) {
                    XMLConfiguration xmlcfg = (XMLConfiguration)cfg;
                    children = xmlcfg.configurationsAt(key);
                    if(children != null && !children.isEmpty()) {
                        // Stops at the first non-empty result, which keeps file precedence.
                        break;
                    }
                }
            }

            // Null only when no XML configuration was scanned.
            if(children == null) {
                return null;
            }

            // The sub-configuration carries the service type together with the children list.
            subConfiguration = new XQESubConfiguration(serviceType, children);

        } finally {
            rwLock.readLock().unlock();
        }

        return subConfiguration;
    }
    
    /**
     * This method is for adding an XMLConfiguration into the composite configuration.
     * @param config - XMLConfiguration object for a configuration xml file.
     *
     */
    public void addConfiguration(XMLConfiguration config)
    {
        configuration.addConfiguration(config);
    }

    /**
     * This method returns configuration information for the given XQEODP component from the default 
     * configuration.
     * 
     * @param providerName The name of the provider.
     * @return  The sub-configuration of the component or
     *          NULL if no sub-configuration is found
     */
    public XQESubConfiguration getConfigForXQEODPComponent(String providerName)
    {
        // components are located in components parent property
        XQESubConfiguration config = getChildren("components.component");
        while(config.hasNext())
        {
            // Advances to the next component before its name is read.
            config.next();
            String name = config.getString(XML_ATTRIBUTE_NAME, "");
            if(name.equals(providerName))
            {
                // "." selects the current component's own subtree.
                XQESubConfiguration subConfig = config.getChildren(".");
                return subConfig;
            }
        }
        return null; // null if provider not found
    }

    /**
     * This method returns configuration information for a boolean configuration item.
     * If the configuration item appears in multiple configuration, use the one in the 
     * first configuration in the list.
     * 
     * @param key         The configuration root. 
     *                    For example, "metadataService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return Configuration value, or the default value if configuration doesn't exist
     */
    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
        // The wait here is uninterruptible, unlike in getChildren.
        rwLock.readLock().lock();
        try
        {
            // Values the library cannot read as boolean cause it to throw.
            return configuration.getBoolean(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    public Boolean getBooleanProperty(String key, Boolean defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            // The boxed variant can return null when the default is null.
            return configuration.getBoolean(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * This method returns configuration information for a byte configuration item.
     * If the configuration item appears in multiple configuration, uses the one in the 
     * first configuration in the list.
     *
     * @param key         The configuration root.
     *                    For example, "metadataService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return Configuration value, or the default value if configuration doesn't exist
     */
    public byte getByteProperty(String key, byte defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            // A value out of byte range or not numeric causes the library to throw rather than
            // return the default.
            return configuration.getByte(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    public Byte getByteProperty(String key, Byte defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            return configuration.getByte(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * This method returns configuration information for a short configuration item.
     * If the configuration item appears in multiple configuration, uses the one in the 
     * first configuration in the list.
     *
     * @param key         The configuration root.
     *                    For example, "metadataService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return Configuration value, or the default value if configuration doesn't exist
     */
    public short getShortProperty(String key, short defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            return configuration.getShort(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    public Short getShortProperty(String key, Short defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            return configuration.getShort(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * This method returns configuration information for an integer configuration item.
     * If the configuration item appears in multiple configuration, uses the one in the 
     * first configuration in the list.
     * 
     * @param key         The configuration root. 
     *                    For example, "metadataService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return Configuration value, or the default value if configuration doesn't exist
     */
    public int getIntProperty(String key, int defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            // A non-numeric value causes the library to throw rather than return the default.
            return configuration.getInt(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    public Integer getIntegerProperty(String key, Integer defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            // The boxed variant accepts a null default and can return null.
            return configuration.getInteger(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * This method returns configuration information for a long configuration item.
     * If the configuration item appears in multiple configuration, uses the one in the 
     * first configuration in the list.
     * 
     * @param key         The configuration root. 
     *                    For example, "metadataService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return Configuration value, or the default value if configuration doesn't exist
     */
    public long getLongProperty(String key, long defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            // Follows the same rule as the int getter.
            return configuration.getLong(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    public Long getLongProperty(String key, Long defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            return configuration.getLong(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * This method returns configuration information for a float configuration item.
     * If the configuration item appears in multiple configuration, uses the one in the 
     * first configuration in the list.
     * 
     * @param key         The configuration root. 
     *                    For example, "metadataService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return Configuration value, or the default value if configuration doesn't exist
     */
    public float getFloatProperty(String key, float defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            return configuration.getFloat(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    public Float getFloatProperty(String key, Float defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            return configuration.getFloat(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * This method returns configuration information for a double configuration item.
     * If the configuration item appears in multiple configuration, uses the one in the 
     * first configuration in the list.
     * 
     * @param key         The configuration root. 
     *                    For example, "metadataService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return Configuration value, or the default value if configuration doesn't exist
     */
    public double getDoubleProperty(String key, double defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            // Follows the same rule as the int getter.
            return configuration.getDouble(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    public Double getDoubleProperty(String key, Double defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            return configuration.getDouble(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }
    
    /**
     * This method returns configuration information for a string configuration item.
     * If the configuration item appears in multiple configuration, uses the one in the 
     * first configuration in the list.
     * 
     * @param key         The configuration root. 
     *                    For example, "metadatService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return Configuration value, or the default value if configuration doesn't exist
     */
    public String getStringProperty(String key, String defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            // The default applies when no configuration defines the key.
            return configuration.getString(key, defaultValue);
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * This method returns an array of strings for a list configuration item.
     * If the configuration item appears in multiple configurations, uses the one in the
     * first configuration in the list.
     * 
     * @param key         The configuration root. 
     *                    For example, "metadatService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param defaultValue - default value for the query property
     * @return An array of strings for the configuration item. The default value is returned (pointer copy, no deep copy) if
     *         configuration doesn't exist
     */
    public String[] getStringArrayProperty(String key, String[] defaultValue)
    {
        // The default is returned when the composite yields null or an empty array, which is what
        // it gives for an absent key.
        rwLock.readLock().lock();
        try
        {
            String[] value = configuration.getStringArray(key);
            if (null != value && value.length > 0)
            {
                return value;
            }
            else
            {
                // Returned without copying.
                return defaultValue;
            }

        } finally
        {
            rwLock.readLock().unlock();
        }       
    }

    /**
     * Returns the raw stored object, which may be a String, a boxed number or a list, depending on
     * how it was set. The default applies only when no configuration holds the key.
     */
    public Object getPropertyValue(String key, Object defaultValue)
    {
        rwLock.readLock().lock();
        try
        {
            Object value = configuration.getProperty(key);
            // A stored value of any type, including an empty list, counts as present.
            if (null != value)
            {
                return value;
            }
            else
            {
                return defaultValue;
            }
        } finally
        {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Writes touch only the dominant configuration. Because it is searched first, the new value
     * shadows every lower file for that key. Clearing goes through the composite instead.
     */
    private void setPropertyValue(String key, Object value)
    {
        try {
            // The write lock keeps the change atomic with respect to readers of the composite.
            rwLock.writeLock().lockInterruptibly();
            try
            {
                // only set the value in the first configuration item (current model)
                dominantConfiguration.setProperty(key, value);
            } finally
            {
                rwLock.writeLock().unlock();
            }
        } catch(InterruptedException ie) {
            // The write is skipped entirely when the wait is interrupted.
            throw new ConfigMutexLockException(XQEMessageKeys.CFG_MutexLockFailure_INTERNAL, ie);
        }
    }

    /**
     * This method sets the value of a configuration property. The change is saved in the first
     * configuration item, the current model configuration
     * 
     * @param key         The configuration root. 
     *                    For example, "metadatService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param value - value for the configuration property
     */
    public void setProperty(String key, int value)
    {
        // Integers are taken from the shared pool rather than boxed afresh. Repeated settings of
        // the same small values can then reuse one object.
        setPropertyValue(key, XQEIntegerPool.getInteger(value) );
    }

    /**
     * This method sets the value of a configuration property. The change is saved in the first
     * configuration item, the current model configuration
     * 
     * @param key         The configuration root. 
     *                    For example, "metadatService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param value - value for the configuration property
     */
    public void setProperty(String key, double value)
    {
        // Doubles, longs and booleans are boxed anew on each call, unlike the pooled integers.
        setPropertyValue(key, new Double(value));
    }

    /**
     * This method sets the value of a configuration property. The change is saved in the first
     * configuration item, the current model configuration
     * 
     * @param key         The configuration root. 
     *                    For example, "metadatService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param value - value for the configuration property
     */
    public void setProperty(String key, long value)
    {
        setPropertyValue(key, new Long(value));
    }

    /**
     * This method sets the value of a configuration property. The change is saved in the first
     * configuration item, the current model configuration
     * 
     * @param key         The configuration root. 
     *                    For example, "metadatService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param value - value for the configuration property
     */
    public void setProperty(String key, boolean value)
    {
        // Stored as a Boolean object. Reading it back through the composite uses the library's
        // conversion.
        setPropertyValue(key, new Boolean(value));
    }
    
    /**
     * This method sets the value of a configuration property. The change is saved in the first
     * configuration item, the current model configuration
     * 
     * @param key         The configuration root. 
     *                    For example, "metadatService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
     * @param value - value for the configuration property
     */
    public void setProperty(String key, String value)
    {
        // A null value is passed to the dominant configuration's setProperty, whose handling
        // follows the library.
        setPropertyValue(key, value);
    }
  
    /**
     * @return The XQE data directory.
     */
    public String getXqeDataDirectory()
    {
        // The path already includes the "XQE" subfolder appended in the constructor.
        return xqeDataDirectory.getAbsolutePath();
    }

    /**
     * @return The XQE Directory for temporary swap space, etc.
     */
    public String getXqeTempDirectory()
    {
        // Always non-null after construction, because the constructor assigns it.
        return xqeTempDirectory.getAbsolutePath();
    }

    /**
     * @return The XQE Directory for log files, etc.
     */
    public String getXqeLogsDirectory()
    {
        // Always non-null after construction, because the constructor assigns it.
        return xqeLogsDirectory.getAbsolutePath();
    }

    /**
     * @return The XQE Appender for log files, etc.
     */
    public String getXqeLogsFileAppender()
    {
        // May be the empty string when no appender is configured.
        return xqeLogsFileAppender;
    }
     
	/**
     * @return The XQE Directory for binaries; e.g. for queryProcessor.exe
     */
    public String getBinDirectory() {
        // Taken from properties only, defaulting to ".".
        return binDirectory;
    }
    /**
     * @return The XQE data directory; root including datafiles, etc.
     */
    public String getDataDirectory()
    {
        // The normalized root, resolved from the files first and then the passed properties,
        // without the "XQE" subfolder.
        return dataDirectory;
    }
    /**
     * @return The XQE extlib directory; files can be configured but filenames are hard-coded
     */
    public String getExtLibDirectory()
    {
        // Taken from properties only, defaulting to "../v5dataserver/lib/ext".
        return xqeExtLibDirectory;
    }
    /**
     * @return The XQE datafiles directory
     */
    public String getDatasetDirectory()
    {
        // Built by plain concatenation with "/", so a trailing separator on the data directory
        // gives a doubled slash.
        return new StringBuilder().append(dataDirectory).append(SLASH).append(DATASETS).toString();
    }
    /**
     * @return The moser data directory for Monitoring 
     */
    public String getMoserDirectory()
    {
        // Built the same way as the datafiles path, with "moser" as the subfolder.
        return new StringBuilder().append(dataDirectory).append(SLASH).append(MOSER).toString();
    }
    /**
     * @return The XQE configuration directory; specified in the installation configuration
     */
    public String getConfigDirectory()
    {
        // The raw property value, defaulting to "../configuration". The files cannot override it.
        return configDirectory;
    }
    /**
     * @return The XQE directory prefix to be prefixed to file name in datasets when the datasets config parameter has a relative path.
     */
    public String getDatasetsFileDirectory()
    {
        // Taken from properties only, defaulting to "../data/datasets".
        return datasetsFileDirectory;
    }

    /**
     * Only the dominant configuration is written back, to its own file name. Values that come from
     * lower-precedence files, or that were cleared from them, are not saved.
     */
    public void saveConfiguration() throws ConfigFileException
    { 
        try {
            dominantConfiguration.save();
        } catch (ConfigurationException e)
        {
            // A failed save is reported with the dominant configuration's file name, so the
            // message points at the file that was being written.
            throw new ConfigFileException(XQEMessageKeys.CFG_FileSaveError, e, dominantConfiguration.getFileName());
        }
    }

    /**
     * Adapts the library's configuration events into XQE events for a single XQE listener. Keep
     * the returned adapter, because it is the object needed to unregister.
     */
    public class ConfigurationChangeListener implements
            ConfigurationListener
    {
        /**
         * Set once in the constructor. A null argument makes every later event fail with
         * NullPointerException.
         */
        XQEConfigurationListener listener = null;

        public ConfigurationChangeListener(XQEConfigurationListener l)
        {
            listener = l;
        }

        public void  configurationChanged(ConfigurationEvent event)
        {
            // Each library event is wrapped in a new XQE event before it is passed on.
            XQEConfigurationEvent e = new XQEConfigurationEvent(event);
            // The listener is called synchronously on the thread that changed the configuration.
            listener.configurationChanged(e);
        }
    }

    /**
     * This method registers a listener for  the first configuration item on the list (the dominant one).
     * It returns the XQEConfigurationChange listener object to support the operation of unregister.
     * 
     * @param l  The C dataserver specific registered XQE configuration listener
     * @return The XQEConfigurationChange listener object registered as the configuration listener.
     */
    public ConfigurationChangeListener
        registerConfigurationListener(XQEConfigurationListener l)
    {
        // configuration is assigned in the constructor and never null afterwards, so registration
        // always proceeds. The listener only sees changes made to the dominant configuration, not
        // to the other files.
        if (configuration == null) return null;
        ConfigurationChangeListener listener = new ConfigurationChangeListener(l);
        // Only the dominant configuration is observed. Changes applied to other files do not
        // notify this listener.
        dominantConfiguration.addConfigurationListener(listener);
        return listener;    	
    }

    public void unregisterConfigurationListener(ConfigurationChangeListener l)
    {
        // A null listener is ignored.
        if (l != null)
            dominantConfiguration.removeConfigurationListener(l);
    }

    /**
     * This method registers a listener for the given configuration. It returns
     * the XQEConfigurationChange listener object to support the operation of
     * unregister.
     *
     * @param xqeConfigurationListener
     *            The C dataserver specific registered XQE configuration
     *            listener
     * @return The XQEConfigurationChange listener object registered as the
     *         configuration listener.
     */
    public ConfigurationChangeListener registerXQEConfigurationListener(XQEConfigurationListener xqeConfigurationListener, ConfigEnum configEnum)
    {
        // A listener can only attach to an individual configuration that was loaded. Today that is
        // only the diagnostic logging file, when it was found. Otherwise null is returned and
        // nothing is registered.
        ConfigurationChangeListener configurationChangeListener = null;
        XMLConfiguration individualConfiguration = individualConfigurations[configEnum.ordinal()];
        if (null == individualConfiguration)
        {
            configurationChangeListener = null;
        } else
        {
            configurationChangeListener = new ConfigurationChangeListener(xqeConfigurationListener);
            individualConfiguration.addConfigurationListener(configurationChangeListener);
        }
        return configurationChangeListener;
    }

    /**
     * This method unregisters a configuration listener for the passed in configuration item
     *
     * @param configurationChangeListener
     *            The XQEConfigurationChange listener object to be unregistered
     *
     * @param configEnum
     *            Enumeration representing the individual XMLConfiguration over
     *            whose configuration changes the listener needs to be
     *            registered.
     *
     * @return true if the registered listener was found and removed. false if
     *         failed to find the registered listener.
     */
    public boolean unregisterConfigurationListener(ConfigurationChangeListener configurationChangeListener, ConfigEnum configEnum)
    {
        // Returns false when the individual configuration was never loaded, as well as when the
        // listener was not registered on it.
        boolean unregistered = false;
        XMLConfiguration individualConfiguration = individualConfigurations[configEnum.ordinal()];
        if (null != individualConfiguration)
        {
            // The result is false when this exact adapter was not registered on that
            // configuration.
            unregistered  = individualConfiguration.removeConfigurationListener(configurationChangeListener);
        } else
        {
            // Returning false here means the file was never loaded.
            unregistered = false;
        }
        return unregistered;
    }

    /**
     * Acquires the configuration write lock
     */
    protected void lockWrite() {
    	try {
    		rwLock.writeLock().lockInterruptibly();
    	} catch(InterruptedException ie) {
    		// Same conversion as in the other locking methods.
    		throw new ConfigMutexLockException(XQEMessageKeys.CFG_MutexLockFailure_INTERNAL, ie);
    	}
    }
    /**
     * Releases the lock
     */
    protected void releaseWrite() {
    	// Releases one hold of the write lock.
    	rwLock.writeLock().unlock();
    }
    
    /**
     * Acquires the configuration read lock
     */
    protected void lockRead() {
    	try {
    		rwLock.readLock().lockInterruptibly();
    	} catch(InterruptedException ie) {
    		// Same conversion, for the read lock.
    		throw new ConfigMutexLockException(XQEMessageKeys.CFG_MutexLockFailure_INTERNAL, ie);
    	}
    }
    /**
     * Releases the lock
     */
    protected void releaseRead() {
    	// Likewise, valid only after a successful lockRead by the same thread.
    	rwLock.readLock().unlock();
    }
    /**
     * This method removes a property from all configuration items.
     * @param key         The configuration root. 
     *                    For example, "metadatService" is the configuration root for which elements with property name "metadataService.propName"
     *                    will be copied from the first configuration item that has elements/properties for that configuration root
    */
    public void clearPropertyValue(String key)
    {
    	try {
    		// The write lock keeps readers from seeing a key cleared in only some of the
    		// configurations.
    		rwLock.writeLock().lockInterruptibly();
	
	        try
			{
			    // remove the property entry for a key from ALL of the configuration items in the list
			    configuration.clearProperty(key);
			} finally
			{
			    rwLock.writeLock().unlock();
			}
    	} catch(InterruptedException ie) {
    		// The clear is skipped entirely when the wait is interrupted.
    		throw new ConfigMutexLockException(XQEMessageKeys.CFG_MutexLockFailure_INTERNAL, ie);
    	}
    }

	/**
	 * This method writes out all XML configurations to XQEDebugLog.out 
	 * 
	 */
	public void debugPrint()
	{
		try
		{
			for (int i = 0; i < configuration.getNumberOfConfigurations(); i++)
			{
				if (configuration.getConfiguration(i) instanceof XMLConfiguration)
				{
					XMLConfiguration c = (XMLConfiguration) configuration.getConfiguration(i);
					// Each configuration is written in full to the debug output stream.
					c.save(XQEDebugLog.out);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged to the debug error log rather than thrown, so debugPrint never
			// fails its caller.
			XQEDebugLog.err.printStackTrace(e);
		}
	}

	/**
     * Creates the management bean that reads and sets the settings of this configuration over JMX,
     * under the configuration's read/write lock.
     */
    public CommonsConfigurationMBean createMBean()
    {
        return new LockingCommonsConfigurationMBean(configuration, rwLock);
    }

	/**
     * Returns configuration object for testing only;
     * test utilities will use this object to get system configuration information 
     * 
     * TODO: return a more limited configuration for test use only
     */
    public AbstractConfiguration getConfigForTesting()
    {
        // Exposes the live composite without any lock, so changes through it bypass the read/write
        // locking.
        return configuration;
    }

    /**
     * Determines if jcamcrypto is enabled.
     *
     */
    public boolean isCryptoEnabled()
    {
        // Crypto counts as on when the key is absent.
        return getBooleanProperty(JCAMCRYPTO_ENABLED, true);
    }
    
    /**
     * Determines if function pool is enabled.
     */
    public boolean isFunctionPoolEnabled()
    {
        // Always true, independent of configuration.
        return true;
    }

    /**
     * Determines if this is the xqe mbean server context.
     *
     */
    public boolean isXQEMBeanServer()
    {
        // True only in standalone mode when "XQEMBeanServer" is absent or exactly "true". The
        // comparison is case-sensitive, so "TRUE" gives false.
        return inStandaloneMode() && getStringProperty("XQEMBeanServer", "true").equals("true");
    }

    /**
     * Determines if it is running in BigSQL environment.
     */
    public boolean isBigSQL()
    {
        // Always false, independent of configuration.
        return false;
    }

    /*
     * Method to update configuration that is not created from property files or the internal 
     * xqe.config.xml file
     */
    public void update(ICCLConfiguration cclConfig)
    {
        // The CCL settings are converted to properties and applied with override, so they replace
        // values from the dominant file.
        Properties properties = CommonClassesFactory.createPropertiesForXQEConfiguration(cclConfig);
        update(properties);
    }
    
    /**
     * Public updates always override existing keys. Afterwards the generate-comments flag is
     * re-derived, so the older portal key still feeds the newer one.
     */
    public void update(Properties properties) {
    	// By default, override properties whose keys are already in the map
        update(properties, true);
        // Runs after the write lock is released, so its own reads and writes take the lock afresh.
        determineGenerateCommentsInNativeSQLValue();
    }
    
	/**
	 * If qsGenerateCommentsInNativeSQL has been set to true, or GENERATE_COMMENTS_IN_NATIVE_SQL is not set,
	 * GENERATE_COMMENTS_IN_NATIVE_SQL takes the value of qsGenerateCommentsInNativeSQL.
	 */	
	private void determineGenerateCommentsInNativeSQLValue() {			
		// Reads through the composite, so the portal key can come from properties or from any
		// file.
		if(getBooleanProperty(GENERATE_COMMENTS_IN_NATIVE_SQL_PORTAL, false)) {
            hasGenerateCommentsInNativeSQLFlippedPortal = true;
            }
        // getPropertyValue with a null default tells "unset" apart from "false".
        if (hasGenerateCommentsInNativeSQLFlippedPortal || null == getPropertyValue(GENERATE_COMMENTS_IN_NATIVE_SQL, null) ) {					
			setProperty(GENERATE_COMMENTS_IN_NATIVE_SQL, 
						getBooleanProperty(GENERATE_COMMENTS_IN_NATIVE_SQL_PORTAL, false));		    
        }			    
	}
    
    /**
     * Volatile so that the latch set by one updating thread is seen by the next.
     */
    private volatile boolean hasGenerateCommentsInNativeSQLFlippedPortal = false;
        
	/**
	 * @param properties
	 * @param override if true, values for properties whose keys are already in the configuration will be overridden
	 */
	private void update(Properties properties, boolean override)	{
        // Only String keys and values are taken as such. A non-String value is written as null,
        // and a non-String key is passed on as a null key. All entries are applied under one
        // write-lock hold, so readers see either none or all of them.
        String key = null;
        String value = null;
    	try {
    		rwLock.writeLock().lockInterruptibly();
    	    try
    		{
    			// Properties are applied in the iteration order of the Properties object, which is
    			// not defined. Duplicates cannot occur because keys are unique.
    			for (Map.Entry<Object, Object> property : properties.entrySet())
    			{
    				key = null;
    				value = null;

    				if (property.getKey() instanceof String)
    				{
    					// The key stays null for non-String keys.
    					key = (String) property.getKey();
    				}
    				if (property.getValue() instanceof String)
    				{
    					value = (String) property.getValue();
    				}
    				// When override is false, a key already present in the dominant configuration
    				// keeps its value. Keys present only in lower files are still written, and
    				// then shadow those files.
    				if (override || !dominantConfiguration.containsKey(key))
    				{
    					// The value may be null when the source value was not a String.
    					dominantConfiguration.setProperty(key, value);
    				}
    			}
    		} finally
    		{
    		    rwLock.writeLock().unlock();
    		}
    	} catch(InterruptedException ie) {
    		// No property is applied when the wait is interrupted.
    		throw new ConfigMutexLockException(XQEMessageKeys.CFG_MutexLockFailure_INTERNAL, ie);
    	}
    }

    /**
     * Gets the parameter value from the CCL file's configuration instance section. If it doesn't exist, offer the 
     * default value.
     * @param nestingParameterName
     * @param nestedParameterName
     * @param defaultValue
     * @return the parameter value, or the default value
     */
    static public String getParameterValueFromCCLConfig(String nestingParameterName, String nestedParameterName, String defaultValue)
    {
        // The nested parameter is selected by XPath under the named element. The element's
        // namespace prefix is applied to each step, so prefixed CCL documents still match. The
        // default is used when the element is missing, when there is no match or more than one, or
        // when the CCL configuration throws. A single match returns its text, even if empty.
        String parameterValue = null;
        // iterate through the nested parameters
        try
        {
            // Initialization is repeated on every call.
            XQECCLConfigurationFactory.getInstance().init();
            // The second argument is passed as false, matching the non-nested lookup.
            Element element = XQECCLConfigurationFactory.getInstance().getValueElement(nestingParameterName, false);
            // null should be treated as a valid empty parameters set with no nested elements.
            if (null != element)
            {
                Namespace ns = element.getNamespace();
                // A null or empty prefix means the XPath steps are left unprefixed.
                String nsPrefix = ns.getPrefix();
                // Stays empty when the element has no namespace prefix.
                String actualPrefix = "";
                if (null != nsPrefix && nsPrefix.length() > 0)
                {
                    // Produces, for example, "ns:" for the prefix "ns".
                    actualPrefix = nsPrefix + ':';
                }
                // nestedParameterName is placed inside double quotes in the XPath, so a name
                // containing a double quote changes the expression.
                XPath xpath = DocumentHelper.createXPath(actualPrefix + "parameter[@name=\"" + nestedParameterName + "\"]/" + actualPrefix + "value");
                // selectNodes returns a raw list, which is cast to Node here.
                List<Node> nodeList = CollectionCast.uncheckedCast(xpath.selectNodes(element));
                // Zero matches or more than one both count as not found.
                if (nodeList.size() == 1)
                {
                    // The text of the single matched value node is returned as it stands.
                    parameterValue = nodeList.get(0).getText();
                } else {
                    parameterValue = defaultValue;
                }
            } else {
                parameterValue = defaultValue;
            }
        } catch (CCLConfigurationException e)
        {
            // Any CCL configuration failure yields the default instead of propagating.
            parameterValue = defaultValue;
        }
        return parameterValue;
    }

    /**
     * Gets the parameter value from the CCL file's configuration instance section. If it doesn't exist or is empty,
     * offer the default value.
     * @param parameterName
     * @param defaultValue
     * @return the parameter value, or the default value
     */
    static public String getParameterValueFromCCLConfig(String parameterName, String defaultValue)
    {
        // Unlike the nested variant, an empty value also falls back to the default here.
        String parameterValue = null;
        try
        {
            // Initialization is repeated here as well.
            XQECCLConfigurationFactory.getInstance().init();
            // init is called on every lookup before the value is read. An init failure is handled
            // like a missing value.
            parameterValue = XQECCLConfigurationFactory.getInstance().getValue(parameterName, false);
            // A null or empty value from CCL both fall back to the default.
            if (null == parameterValue || parameterValue.isEmpty())
            {
                parameterValue = defaultValue;
            } 
        } catch (CCLConfigurationException e)
        {
            // Same fallback when CCL access fails.
            parameterValue = defaultValue;
        }
        return parameterValue;
    }
    
    /**
     * Stays null until the first load, and is not reset afterwards.
     */
    private ParameterAccessCoordinator pac = null;
    
    /**
     * The coordinator is built only on the first call, and later calls keep the first result. Maps
     * without a name are skipped. A named map must carry a priority parsable as an int, or
     * parseInt throws NumberFormatException.
     */
    public void loadParameterAccessCoordinator()
    {
        if(pac != null)
            return;
        
        pac = new ParameterAccessCoordinator();
        
        // get all the parameter maps out of the configuration
        XQESubConfiguration config = getChildren("ParameterMaps.map");
        // Guards against a null sub-configuration, which getChildren can return.
        while(config != null && config.hasNext())
        {
            config.next();
            String mapName = config.getString(XML_ATTRIBUTE_NAME, "");
            // Maps without a name attribute are ignored.
            if(!mapName.equals("")) // the Map must have a name
            {
                String mapPriority = config.getString(XML_ATTRIBUTE_PRIORITY, "");
                // An empty or non-numeric priority fails here and aborts loading the remaining
                // maps, with pac already assigned.
                int mapPri = Integer.parseInt(mapPriority);
                ParameterMapsApp map = new ParameterMapsApp(mapName, mapPri);
                
                // get all the entries out of the map
                for(XQESubConfiguration entries = config.getChildren("entry"); entries.hasNext();)
                {
                    // next advances the cursor, and the following getString calls read the current
                    // entry.
                    entries.next();
                    // A missing name becomes "".
                    String entryName = entries.getString(XML_ATTRIBUTE_NAME, "");
                    // A missing value becomes "".
                    String entryValue = entries.getString(XML_ATTRIBUTE_VALUE,"");
                    
                    // add the parameter to the map
                    map.set(mapName, entryName, entryValue);
                }
                
                // add the map to the coordinator
                pac.addParameterMap(map);
            }
        }
        
    }
    
    public ParameterAccessCoordinator getParameterAccessCoordinator()
    {
        return pac;
    }

    public boolean isParallelismEnabled() {
        // Parallelism is off unless the key is set to true.
        return getBooleanProperty("queryExecution.parallelism" + XML_ATTRIBUTE_ENABLED, false);
    }

    /**
     * A maxDop of 0 means one per available processor, for example 8 on an eight-core host. The
     * default is 1, and negative values are returned unchanged.
     */
    public int getMaxDop() {
        // The default of 1 means no parallelism unless the key is configured.
        int dop = getIntProperty("queryExecution.parallelism.maxDop" + XML_ATTRIBUTE_VALUE, 1);
        // Only exactly 0 is replaced, and the processor count is read on each call.
        if(dop == 0) {
            dop = Runtime.getRuntime().availableProcessors();
        }
        return dop;
    }
    
    /**
     * @return true if burst prefetch is enabled
     */
    public boolean isBurstPrefetchEnabled()
    {
        // Prefetch is off unless the key is set to true.
        return getBooleanProperty(BURST_PREFETCH + XML_ATTRIBUTE_ENABLED, false);
    }

    /*
     * Method to read all diagnostic appenders.
     */
    public XQESubConfiguration getLoggingAppenders()
    {
        // The key embeds the service type's string form, for example
        // "diagnostics.XQE.appenders.appender" for a type named XQE.
        String key = DIAGNOSTIC_PROPERTY + DOT + serviceType + APPENDER_ELEMENT;
        return getChildren(key);
    }
    
    /*
     * Method to get the default debug logging level
     */
    public String getDefaultLoggingLevel()
    {
        // Falls back to "error" when no configuration sets the level.
        return getStringProperty(DEFAULT_LEVEL_PROPERTY, "error");
    }

    /*
     * Method to get the default debug logging appender
     */
    public String getDefaultLoggingAppender()
    {
        // Falls back to "file" when no configuration sets the appender.
        return getStringProperty(DEFAULT_APPENDER_PROPERTY, "file");
    }

    /*
     * Method to read diagnostics configurations and components.
     */
    
    public boolean getLoggingEnabled()
    {
        // Diagnostics count as enabled when the key is absent.
        return getBooleanProperty(DIAG_ENABLED_PROPERTY, true);
    }
    
    public XQESubConfiguration getLoggingComponents()
    {
        // Built the same way as the appender key, ending in ".components.component".
        String key = DIAGNOSTIC_PROPERTY + DOT + serviceType + COMPONENT_ELEMENT;
        return getChildren(key);      
    }
    
    /**
     * Schedules the periodic reload of each loaded individual configuration on the given timer,
     * which the caller owns.
     */
    public void registerTimerTasks(Timer timer)
    {
        // Only loaded individual configurations get timer tasks, which currently means the
        // diagnostic logging file.
        for ( AbstractXQEXMLConfiguration config : individualConfigurations)
        {
            if ( null != config)
            {
                // Each loaded configuration registers its own task on the shared timer.
                config.registerTimerTask(timer);
            }
        }
    }

    public void unregisterTimerTasks()
    {
        for ( AbstractXQEXMLConfiguration config : individualConfigurations)
        {
            if ( null != config)
            {
                // Each loaded configuration cancels its own task.
                config.unregisterTimerTask();
            }
        }
    }
    
    
    public boolean connectionAttributesEnabled()
    {
        // Setting connection attributes is off unless the key is set to true.
        return getBooleanProperty(SET_CONNECTION_ATTRS + XML_ATTRIBUTE_ENABLED, false);
    }
    
    public boolean inStandaloneMode()
    {
        // Standalone mode is the default when the key is absent.
        return getBooleanProperty(STANDALONE_MODE, true);
    }
}
