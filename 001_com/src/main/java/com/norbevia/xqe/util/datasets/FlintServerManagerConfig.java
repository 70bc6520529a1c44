package com.norbevia.xqe.util.datasets;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.misc.Configuration;
import com.norbevia.accman.jcam.crypto.misc.IConfiguration;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.crypto.Cipher;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * The configuration for the Flint server manager.
 * 
 */
public final class FlintServerManagerConfig implements IFlintServerManagerConfig {

  /****************** Constants ****************/
  private static final String COMMA_STR = ",";
  private static final String ASTERISK_STR = "*";
  private static final String FLINT_HOST_FORMATTER =
          "Flint Host is set to: %s";
  private static final String FLINT_PORT_FORMATTER =
          "Flint Port is set to: %s";
  private static final String PORT_NUMBER_NOT_CONFIGURED =
          "No port number configured. Flint Server will use dynamic port assignment.";
  private static final String INVALID_PORT_NUMBER_FORMATTER =
          "Invalid port number detected: %s. Flint Server will use dynamic port assignment instead.";
  private static final String FLINT_SERVER_POLICY_FORMATTER =
          "Flint Server Policy set to: %s";
  private static final String INVALID_FLINT_SERVER_POLICY_FORMATTER =
          "Invalid Flint Server Policy detected: %s. Falling back to default value: %s";
  private static final String FLINT_CONNECTIONS_POLICY_FORMATTER = 
          "Flint Connections Policy set to: %s";
  private static final String INVALID_FLINT_CONNECTIONS_POLICY_FORMATTER =
          "Invalid Flint Connections Policy detected: %s. Falling back to default value: %s";
  private static final String FLINT_CONNECTIONS_WAIT_TIME_FORMATTER =
          "Flint Connections Wait Time is set to: %s seconds.";
  private static final String INVALID_FLINT_CONNECTIONS_MAX_WAIT_TIME_FORMATTER =
          "Invalid Flint Connections Max Wait Time value detected: %s. Falling back to default value %s seconds.";
  private static final String FLINT_INIT_INTERVAL_FORMATTER =
          "Flint Initialization Interval is set to: %s seconds.";
  private static final String INVALID_FLINT_INIT_INTERVAL_FORMATTER =
          "Invalid Flint Initialization Interval value detected: %s. Falling back to default value %s seconds.";
  private static final String FLINT_RETRY_ATTEMPTS_FORMATTER =
          "Flint Retry Attempts is set to: %s.";
  private static final String INVALID_FLINT_RETRY_ATTEMPTS_FORMATTER =
          "Invalid Flint Retry Attempts value detected: %s. Falling back to default value %s.";
  private static final String FLINT_DOWN_INTERVAL_FORMATTER =
          "Flint Down Interval is set to: %s seconds.";
  private static final String INVALID_FLINT_DOWN_INTERVAL_FORMATTER =
          "Invalid Flint Down Interval value detected: %s. Falling back to default value %s seconds.";
  private static final String FLINT_INACTIVE_INTERVAL_FORMATTER =
          "Flint Inactive Interval is set to: %s hours.";
  private static final String INVALID_FLINT_INACTIVE_INTERVAL_FORMATTER =
          "Invalid Flint Inactive Interval value detected: %s. Falling back to default value %s hours.";
  private static final String FLINT_SCRATCH_DIR_FORMATTER =
          "Flint Server Scratch Dir set to: %s.";
  private static final String FLINT_RESULT_CACHE_DIR_FORMATTER =
          "Flint Server Result Cache Dir URI set to: %s.";
  private static final String FLINT_WAREHOUSE_DIR_FORMATTER =
          "Flint Server Warehouse Dir URI set to: %s.";
  private static final String FLINT_BUFFERS_DIR_FORMATTER =
          "Flint Server Buffers Dir URI set to: %s.";
  private static final String CAM_CONFIG_NOT_INIT_ERROR =
          "CAM Configuration cannot be initialized properly.";
  private static final String ENCRYPT_TEMP_FILES_FORMATTER =
          "Encrypting temporary files is set to: %s.";
  private static final String ENCRYPT_TEMP_FILES_KEYSIZELENGTH_FORMATTER =
          "The key size length is set to: %d";
  private static final String USE_SSL_MUTUAL_AUTHENTICATION_FORMATTER =
          "Using SSL Mutual Authentication is set to: %s.";
  private static final String INVALID_MIN_HEAP_FORMATTER =
          "Invalid Min Heap value detected: %s (MB). Falling back to default value: %s (MB).";
  private static final String INVALID_MAX_HEAP_FORMATTER =
          "Invalid Max Heap value detected: %s (MB). Falling back to default value: %s (MB).";
  private static final String INVALID_MAX_DIRECT_FORMATTER =
          "Invalid Max Direct value detected: %s (MB). Falling back to default value: %s (MB).";
  private static final String MIN_HEAP_BIGGER_THAN_MAX_HEAP_FORMATTER =
          "Min Heap value (%s MB) is bigger than Max Heap value (%s MB). Falling back to defaults...";
  private static final String FINAL_MEMORY_ASSIGNMENT_FORMATTER = 
          "(Min Heap, Max Heap, Max Direct) is set to: (%s, %s, %s) [MB].";
  private static final String INVALID_SPARK_THREADS_FORMATTER = 
          "Invalid Spark Threads value detected: %s. Falling back to default value: %s.";
  private static final String SPARK_THREADS_FORMATTER =
          "Spark Threads set to: %s.";
  private static final String INVALID_MIN_THRIFT_WORKERS_FORMATTER =
          "Invalid Mininum Thrift Workers value detected: %s. Falling back to default value: %s.";
  private static final String INVALID_MAX_THRIFT_WORKERS_FORMATTER =
          "Invalid Maximum Thrift Workers value detected: %s. Falling back to default value: %s.";
  private static final String MIN_THRIFT_WORKERS_BIGGER_THAN_MAX_THRIFT_WORKERS_FORMATTER =
          "Min Thrift Workers value (%s) is bigger than Max Thrift Workers value (%s)." +
                  " Falling back to defaults...";
  private static final String MIN_MAX_THRIFT_WORKERS_FORMATTER =
          "(Min Thrift Workers, Max Thrift Workers) is set to: (%s, %s).";
  private static final String INVALID_MANAGED_DATASETS_LIMIT_FORMATTER =
          "Invalid Managed Datasets Limit value detected: %s. Falling back to default value: %s.";
  private static final String MANAGED_DATASETS_LIMIT_FORMATTER =
          "Managed Datasets Limit set to: %s.";
  private static final String EXTRA_JAVA_OPTIONS_FORMATTER = "Extra Java Options detected: %s";
  private static final String EXTRA_FLINT_CONF_FORMATTER = "Extra Flint Configurations detected: %s";

  /**
   * The 2 options we provide for Flint Server Loading Policy: eagerly, lazily.
   *
   */
  public enum FlintServerLoadingPolicy {
    EAGER ("eager"),
    LAZY ("lazy");

    /* Member Variables */
    private String policy;

    FlintServerLoadingPolicy(String thePolicy) {
      policy = thePolicy;
    }

    @SuppressWarnings("checkstyle:FinalParameters")
    public String getPolicyValue() {
      return policy;
    }
  }

  /**
   * The 3 options we provide for behavior of Flint Connections when Flint is not running:
   * fallback, error, wait.
   *
   */
  public enum FlintConnectionsPolicy {
    FALLBACK ("fallback"),
    ERROR ("error"),
    WAIT ("wait");

    /* Member Variables */
    private String policy;

    FlintConnectionsPolicy(String thePolicy) {
      policy = thePolicy;
    }

    @SuppressWarnings("checkstyle:FinalParameters")
    public String getPolicyValue() {
      return policy;
    }
  }

  /*************** Configuration ***************/
  // XQEConfiguration.
  public static final XQEConfiguration CONFIG =
          XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
  // CCL Configuration.
  private static final ICCLConfiguration ICCLCONFIG =
          XQECCLConfigurationFactory.getInstance();
  // Logger.
  private static final XQELogger LOGGER = XQELog.getLogger(
          ServiceEnumeration.XQE,
          "XQE",
          "FlintManager",
          LogLevel.INFO
  );

  /******************** Files *******************/
  // Directories.
  private static final String PARENT_DIR = "..";
  private static final String FLINT_DIR = "flint";
  private static final String LIBS_DIR = "libs";
  // Flint Server Fat Jar.
  public static final String FLINTJAR_FILEPATH = PARENT_DIR + File.separator
          + FLINT_DIR + File.separator + "flint-server-jar-with-dependencies.jar";
  // Flint related libraries under libs/
  public static final String FLINT_CLASSPATH_LIBS = PARENT_DIR + File.separator
          + FLINT_DIR + File.separator + LIBS_DIR + File.separator + "*";
  // AspectJWeaver
  public static final String ASPECTJWEAVER_PATH = PARENT_DIR + File.separator
          + FLINT_DIR + File.separator + LIBS_DIR + File.separator
          + "aspectjweaver-1.8.10.jar";
  // JMX Prometheus Java Agent.
  public static final String JMX_PROMETHEUS_JAVAAGENT_PATH = PARENT_DIR + File.separator
          + FLINT_DIR + File.separator + LIBS_DIR + File.separator
          + "jmx_prometheus_javaagent-0.2.0.jar";

  // Define some properties needed when launching java for the flint process.
  public static final String INSTALL_DIR_SYS_PROPERTY = "install.dir";
  public static final String SNAPPY_TEMPDIR_SYS_PROPERTY = "org.xerial.snappy.tempdir";

  /************* XPaths Constants **************/
  private static final String FLINT_SERVER_LOADING_POLICY_KEY =
          "queryExecution.flintServer.loadingPolicy[@value]";
  private static final String FLINT_CONNECTIONS_ON_FLINT_NOT_RUNNING_POLICY_KEY =
          "queryExecution.flintServer.flintConnectionsOnFlintNotRunningPolicy[@value]";
  private static final String FLINT_CONNECTIONS_MAX_WAIT_TIME_KEY = 
          "queryExecution.flintServer.flint.flintConnectionsMaxWaitTime[@value]";
  private static final String INIT_INTERVAL_KEY =
          "queryExecution.flintServer.initInterval[@value]";
  private static final String RETRY_ATTEMPTS_KEY =
          "queryExecution.flintServer.retryAttempts[@value]";
  private static final String DOWN_INTERVAL_KEY =
          "queryExecution.flintServer.downInterval[@value]";
  private static final String INACTIVE_INTERVAL_KEY =
          "queryExecution.flintServer.inactiveInterval[@value]";
  private static final String METRICS_ENABLED_KEY = 
          "queryExecution.flintServer.metrics[@enabled]";
  private static final String METRICS_JMX_PROMETHEUS_ENABLED_KEY =
          "queryExecution.flintServer.metrics.jmxPrometheus[@enabled]";
  private static final String METRICS_JMX_PROMETHEUS_PORT_KEY = 
          "queryExecution.flintServer.metrics.jmxPrometheus[@port]";

  /*************** Default values ***************/
  // Enabled.
  private static final String DEFAULT_FLINT_SERVER_ENABLED = "true";
  private static final String DEFAULT_FLINT_SERVER_RESTART_ON_CONF_CHANGE_ENABLED = "false";

  // Host.
  private static final String DEFAULT_HOST = "localhost";
  // Port.
  private static final int DEFAULT_PORT = 0;
  // Flint Server Loading Policy.
  private static final FlintServerLoadingPolicy DEFAULT_FLINT_SERVER_LOADING_POLICY =
          FlintServerLoadingPolicy.EAGER;
  // Flint Connections Policy.
  private static final FlintConnectionsPolicy DEFAULT_FLINT_CONNECTIONS_POLICY =
          FlintConnectionsPolicy.FALLBACK;
  // Flint Connections Max Wait Time.
  private static final int DEFAULT_FLINT_CONNECTIONS_MAX_WAIT_TIME_SECONDS = 11;
  // Init Interval.
  private static final int DEFAULT_INIT_INTERVAL_SECONDS = 30;
  // Retries.
  private static final int DEFAULT_MAX_NUMBER_OF_RETRIES = 3;
  // Down interval.
  private static final int DEFAULT_MAX_DOWN_INTERVAL_SECONDS = 4;
  // Inactive interval.
  private static final int DEFAULT_INACTIVE_INTERVAL_HOURS = 0;
  // Temporary files encryption.
  private static final boolean DEFAULT_ENCRYPT_TEMP_FILES = false;
  // SSL Mutual Authentication.
  private static final boolean DEFAULT_USE_SSL_MUTUAL_AUTHENTICATION = false;

  // Ephemeral file containing port.
  private static final String DEFAULT_EPHEMERAL_PORT_RELATIVE_FILE = "../flint/flint.port";
  // Default value for Flint keystore.
  private static final String DEFAULT_FLINT_KEYSTORE_RELATIVE_PATH = "../flint/keystore.jks";

  // Min Heap.
  private static final int DEFAULT_MIN_HEAP = 1024;
  // Max Heap.
  private static final int DEFAULT_MAX_HEAP = 8192; 
  // Max Direct.
  private static final int DEFAULT_MAX_DIRECT = 512; 

  // Max Spark Threads.
  private static final String DEFAULT_SPARK_THREADS = ASTERISK_STR;
  // Min Workers for Thrift server.
  private static final int DEFAULT_MIN_THRIFT_WORKERS = 5;
  // Max Workers for Thrift server.
  private static final int DEFAULT_MAX_THRIFT_WORKERS = 1500;

  // Managed datasets limit.
  private static final int DEFAULT_MANAGED_DATASETS_LIMIT = -1;

  // Extra Java Options.
  private static final String[] DEFAULT_EXTRA_JAVA_OPTIONS = {""};

  // Metrics enabled.
  private static final boolean DEFAULT_METRICS_ENABLED = false;
  // Prometheus JMX enabled.
  private static final boolean DEFAULT_JMX_PROMETHEUS_ENABLED = false;
  // Prometheus JMX default port.
  private static final int DEFAULT_JMX_PROMETHEUS_PORT = 8080;

  // Constants for encryption at rest.
  private static final int KEY_SIZE_FOR_ENCRYPTION_AT_REST = 256;
  public static final String CIPHER_FOR_ENCRYPTION_AT_REST = "AES/CTR/NoPadding";

  // upper bound for port numbers
  private static final int PORT_NUMBER_UPPER_BOUND = 65535;

  /***************** Private ********************/
  // Enabled / Disabled.
  private boolean isFlintServerEnabled;
  private boolean isRestartOnConfChangeEnabled;

  // Host.
  private String host;
  // Port.
  private int port;
  // FlintServerLoadingPolicy.
  private FlintServerLoadingPolicy flintServerLoadingPolicy;
  // Flint Connections Policy.
  private FlintConnectionsPolicy flintConnectionsPolicy;
  // Flint Connections Max Wait Time.
  private Duration flintConnectionsMaxWaitTime;
  // Initialization interval.
  private Duration initInterval;
  // Retry attempts.
  private int retryAttempts;
  // Down interval.
  private Duration downInterval;
  // Inactive interval.
  private Duration inactiveInterval;
  // Scratch dir.
  private String scratchDir;
  // Warehouse dir.
  private String warehouseDir;
  // Buffers dir as a plain path.
  private String buffersDirAsPlainPath;
  // Buffers dir as a Hadoop URI string.
  private String buffersDir;
  // Result Cache dir as a URI string.
  private String resultCacheDir;
  // Use Temp Encryption?
  private boolean useTempEncryption;
  // Use SSL Mutual Authentication?
  private boolean useSSLMutualAuthentication;
  // Key size length.
  private int keySizeLength;
  // Flint Memory and cpu.
  private int minHeapSize;
  private int maxHeapSize;
  private int maxDirectSize;
  // Max number of spark threads.
  private int maxSparkThreads = -1;
  // Min Thrift Workers.
  private int minWorkers;
  // Max Thrift Workers.
  private int maxWorkers;

  // Extra Java Options.
  private String extraJavaOptions = "";
  // Extra Flint Conf.
  private final Map<String, String> extraFlintConf = new HashMap<String, String>();

  // Metrics.
  private boolean isMetricsEnabled;
  // Prometheus JMX.
  private boolean isJmxPrometheusEnabled;
  private int jmxPrometheusPort;

  /**
   * Volatile so a reload on one thread is visible to callers of getLastLoadTime on another without
   * locking.
   */
  private volatile Instant lastLoadTime = Instant.now();

  /**
   * Default constructor.
   */
  private FlintServerManagerConfig() {
  }

  /**
   * @return
   *    A FlintServerManagerConfig object with loaded configuration values.
   */
  public static FlintServerManagerConfig load() {
    // Builds a new instance by running each setter once in this order; each setter reads its own
    // keys and falls back to defaults on bad input, so loading does not throw for malformed
    // numeric or policy values.
    return new FlintServerManagerConfig()
            .setFlintEnabled()
            .setRestartOnConfChangeEnabled()
            .setHost()
            .setPort()
            .setMemory()
            .setSparkThreads()
            .setThriftWorkers()
            .setFlintServerLoadingPolicy()
            .setFlintConnectionsPolicy()
            .setFlintConnectionsMaxWaitTime()
            .setInitInterval()
            .setRetryAttempts()
            .setDownInterval()
            .setInactiveInterval()
            .setEncryptTempFiles()
            .setUseSSLMutualAuth()
            .setScratchDir()
            .setWarehouseDir()
            .setBuffersDir()
            .setResultCacheDir()
            .setMetricsEnabled()
            .setJmxPrometheus()
            .setExtraJavaOptions()
            .setExtraFlintConf();
  }

  /**
   * Runs the same setter chain as load() on the existing instance; synchronized so two reloads do
   * not interleave, but readers of the plain fields may see a mix of old and new values while it
   * runs. lastLoadTime is updated only after every setter has finished.
   */
  public synchronized void reload() {
    this.setFlintEnabled()
    .setRestartOnConfChangeEnabled()
    .setHost()
    .setPort()
    .setMemory()
    .setSparkThreads()
    .setThriftWorkers()
    .setFlintServerLoadingPolicy()
    .setFlintConnectionsPolicy()
    .setFlintConnectionsMaxWaitTime()
    .setInitInterval()
    .setRetryAttempts()
    .setDownInterval()
    .setInactiveInterval()
    .setEncryptTempFiles()
    .setUseSSLMutualAuth()
    .setScratchDir()
    .setWarehouseDir()
    .setBuffersDir()
    .setResultCacheDir()
    .setMetricsEnabled()
    .setJmxPrometheus()
    .setExtraJavaOptions()
    .setExtraFlintConf();
    lastLoadTime = Instant.now();
  }

  public Instant getLastLoadTime() {
    return lastLoadTime;
  }

  /**
   * Returns true if the Flint Server is enabled.
   */
  public boolean isFlintEnabled() {
    return isFlintServerEnabled;
  }

  /**
   * Returns true if restart on configuration change is enabled.
   */
  public boolean isRestartOnConfChangeEnabled() {
    return isRestartOnConfChangeEnabled;
  }
  
  /**
   * Returns true if Spark metrics are enabled.
   */
  public boolean isMetricsEnabled() {
    return isMetricsEnabled;
  }

  /**
   * Returns true if Prometheus of JMX is enabled.
   */
  public boolean isJmxPrometheusEnabled() {
    return isJmxPrometheusEnabled;
  }

  /**
   * Returns JMX Prometheus port.
   */
  public int getJmxPrometheusPort() {
    return jmxPrometheusPort;
  }

  /**
   * @see IFlintServerManagerConfig::useEncryptionForTempFiles().
   */
  @Override
  public boolean useEncryptionForTempFiles() {
    return useTempEncryption;
  }

  /**
   * @see IFlintServerManagerConfig::useSSLMutualAuthentication().
   */
  @Override
  public boolean useSSLMutualAuthentication() {
    return useSSLMutualAuthentication;
  }

  /**
   * Get Flint Ephemeral Port File Path.
   */
  public String getFlintEphemeralPortFilePath() {
    return ICCLCONFIG.resolveEffectivePath(DEFAULT_EPHEMERAL_PORT_RELATIVE_FILE);
  }

  /**
   * Get Flint JKS keystore
   * @return
   *       Flint JKS keystore.
   */
  public String getFlintJKSKeystorePath() {
    return ICCLCONFIG.resolveEffectivePath(DEFAULT_FLINT_KEYSTORE_RELATIVE_PATH);
  }

  /**
   * Get Host.
   */
  public String getHost() {
    return host;
  }

  /**
   * Get Port.
   */
  public int getPort() {
    return port;
  }

  /**
   * Get the Flint Server Loading Policy.
   */
  public FlintServerLoadingPolicy getFlintServerLoadingPolicy() {
    return flintServerLoadingPolicy;
  }

  /**
   * @see IFlintServerManagerConfig::getFlintConnectionsPolicy().
   */
  @Override
  public FlintConnectionsPolicy getFlintConnectionsPolicy() {
    return flintConnectionsPolicy;
  }

  /**
   * Get the Flint Connections Max Wait Time.
   */
  public Duration getFlintConnectionsMaxWaitTime() {
    return flintConnectionsMaxWaitTime;
  }

  /**
   * Get the Init Interval.
   */
  public Duration getInitInterval() {
    return initInterval;
  }

  /**
   * Get the Retry Attempts.
   */
  public int getRetryAttempts() {
    return retryAttempts;
  }

  /**
   * Get the Down Interval.
   */
  public Duration getDownInterval() {
    return downInterval;
  }

  /**
   * Get the Inactive Interval.
   */
  public Duration getInactiveInterval() {
    return inactiveInterval;
  }

  /**
   * Get the Scratch Dir.
   */
  public String getScratchDir() {
    return scratchDir;
  }

  /**
   * Get the Warehouse Dir.
   */
  public String getWarehouseDir() {
    return warehouseDir;
  }

  /**
   * Get the Buffers Dir.
   */
  public String getBuffersDir() {
    return buffersDir;
  }

  /**
   * Get the Buffers Dir as a plain path.
   */
  public String getBuffersDirAsPlainPath() {
    return buffersDirAsPlainPath;
  }

  
  /**
   * Get the Result Cache Dir.
   */
  public String getResultCacheDir() {
    return resultCacheDir;
  }

  /**
   * Get the key size length for temp files encryption.
   */
  public int getKeySizeLengthForTempFilesEncryption() {
    return keySizeLength;
  }

  /**
   * Get the SSL protocol.
   */
  public String getSSLProtocol() throws CAMCryptoException {
    // Reads the CAM configuration on each call rather than caching it.
    IConfiguration camConfiguration = Configuration.getInstanceWithDefaultConfig(false);
    return camConfiguration.getJSSEProtocolName();
  }

  /**
   * Returns all ciphers separated by COMMA separator.
   */
  public String getSupportedCiphers() {
    // Lists the suites supported by the JCAM SSL context, joined with ',' with no spaces.
    String[] cipherSuites = JCAMCrypto.getSupportedCipherSuites(JCAMCrypto.getSSLContext());

    StringJoiner sj = new StringJoiner(COMMA_STR); 
    for (String cipher : cipherSuites) {
      sj.add(cipher);
    }
    return sj.toString();
  }

  /**
   * Return the Min Heap.
   */
  public int getMinHeapSize() {
    return minHeapSize;
  }

  /**
   * Return the Max Heap.
   */
  public int getMaxHeapSize() {
    return maxHeapSize;
  }

  /**
   * Return the Max Direct.
   */
  public int getMaxDirectSize() {
    return maxDirectSize;
  }

  /**
   * Return the Spark Threads.
   */
  public int getSparkThreads() {
    return maxSparkThreads;
  }

  /**
   * Return the Min Thrift Workers.
   */
  public int getMinThriftWorkers() {
    return minWorkers;
  }

  /**
   * Return the Max Thrift Workers.
   */
  public int getMaxThriftWorkers() {
    return maxWorkers;
  }

  /**
   * Return the Extra Java Options.
   */
  public String getExtraJavaOptions() {
    return extraJavaOptions;
  }

  /**
   * Return the Extra Flint configuration.
   */
  public Map<String, String> getExtraFlintConf() {
    // Read-only view of the live map, so later reloads are visible through a previously returned
    // map.
    return Collections.unmodifiableMap(extraFlintConf);
  }

  /**
   * Initializes the Flint Enabled property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setFlintEnabled() {
    isFlintServerEnabled =
            Boolean.parseBoolean(
                    CONFIG.getStringProperty(
                            "queryExecution.flintServer[@enabled]",
                            DEFAULT_FLINT_SERVER_ENABLED
                    )
            );

    // Log message with value.
    LOGGER.log(String.format("Flint Server Enabled is set to: %s", isFlintServerEnabled));

    return this;
  }

  /**
   * Initializes the Restart on Configuration Change property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setRestartOnConfChangeEnabled() {
    isRestartOnConfChangeEnabled =
            Boolean.parseBoolean(
                    CONFIG.getStringProperty(
                            "queryExecution.flintServer.restartOnConfChange[@enabled]",
                            DEFAULT_FLINT_SERVER_RESTART_ON_CONF_CHANGE_ENABLED
                    )
            );

    // Log message with value.
    LOGGER.log(String.format("Restart on Configuration Change is set to: %s", isRestartOnConfChangeEnabled));

    return this;
  }

  /**
   * Initializes the Host property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setHost() {
    host =
            CONFIG.getStringProperty(
                    "queryExecution.flintServer.host[@value]",
                    DEFAULT_HOST
            );

    // Log message with value.
    LOGGER.log(String.format(FLINT_HOST_FORMATTER, host));

    return this;
  }

   /**
   * Initializes the Port property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setPort() {
    
    // default is to not set a port, use ephemeral port
    String portInput = Integer.toString(DEFAULT_PORT);

    try {
      // The "computeServicePort" CCL value is only the fallback when the XQE port key is absent;
      // an empty result is treated as 0.
      portInput = CONFIG.getStringProperty(
                            "queryExecution.flintServer.port[@value]",
                            ICCLCONFIG.getValue("computeServicePort", false));
      // if no port is configured (null or empty string), use ephemeral port
      if (portInput == null || portInput.length() == 0) {
        portInput = Integer.toString(DEFAULT_PORT);
      }

    } catch (CCLConfigurationException e) {
      // A CCL lookup failure also means port 0.
      portInput = Integer.toString(DEFAULT_PORT);
      LOGGER.log(LogLevel.WARN, PORT_NUMBER_NOT_CONFIGURED);
    }

    // convert to integer from string
    try {
      port = Integer.parseInt(portInput);
      // check bounds of port number
      if (port < DEFAULT_PORT || port > PORT_NUMBER_UPPER_BOUND) {
        port = DEFAULT_PORT;
        LOGGER.log(LogLevel.WARN,
            String.format(INVALID_PORT_NUMBER_FORMATTER, portInput));
      }
    } catch (NumberFormatException nfe) {
      // Non-numeric input such as "80a" falls back to port 0 as well.
      port = DEFAULT_PORT;
      LOGGER.log(LogLevel.WARN,
              String.format(INVALID_PORT_NUMBER_FORMATTER, portInput), nfe);
    }

    // Log message with value.
    LOGGER.log(String.format(FLINT_PORT_FORMATTER, port));

    return this;
  }

  /**
   * Initializes the Flint Server Loading Policy property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setFlintServerLoadingPolicy() {
    String flintServerLoadingPolicyInput =
            CONFIG.getStringProperty(
                    FLINT_SERVER_LOADING_POLICY_KEY,
                    DEFAULT_FLINT_SERVER_LOADING_POLICY.getPolicyValue()
            );

    // Verify.
    // EAGER.
    if (FlintServerLoadingPolicy.EAGER.getPolicyValue().compareTo(flintServerLoadingPolicyInput)
            == 0) {
      flintServerLoadingPolicy = FlintServerLoadingPolicy.EAGER;
    } else if (FlintServerLoadingPolicy.LAZY.getPolicyValue().compareTo(flintServerLoadingPolicyInput)
            == 0) {
      flintServerLoadingPolicy = FlintServerLoadingPolicy.LAZY;
    } else {
      flintServerLoadingPolicy = DEFAULT_FLINT_SERVER_LOADING_POLICY;
      LOGGER.log(LogLevel.WARN, String
              .format(
                      INVALID_FLINT_SERVER_POLICY_FORMATTER,
                      flintServerLoadingPolicyInput,
                      DEFAULT_FLINT_SERVER_LOADING_POLICY.getPolicyValue()
              )
      );
    }

    // Log message with value.
    LOGGER.log(String.format(FLINT_SERVER_POLICY_FORMATTER, flintServerLoadingPolicy.getPolicyValue()));

    return this;
  }

  /**
   * Initializes the Flint Connections Policy property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setFlintConnectionsPolicy() {
    String flintConnectionsPolicyInput =
            CONFIG.getStringProperty(
                    FLINT_CONNECTIONS_ON_FLINT_NOT_RUNNING_POLICY_KEY,
                    DEFAULT_FLINT_CONNECTIONS_POLICY.getPolicyValue()
            );

    // Verify.
    if (FlintConnectionsPolicy.FALLBACK.getPolicyValue().compareTo(flintConnectionsPolicyInput)
            == 0) {
      flintConnectionsPolicy = FlintConnectionsPolicy.FALLBACK;
    } else if (FlintConnectionsPolicy.ERROR.getPolicyValue().compareTo(flintConnectionsPolicyInput)
            == 0) {
      flintConnectionsPolicy = FlintConnectionsPolicy.ERROR;
    } else if (FlintConnectionsPolicy.WAIT.getPolicyValue().compareTo(flintConnectionsPolicyInput)
        == 0) {
      flintConnectionsPolicy = FlintConnectionsPolicy.WAIT;
    } else {
      flintConnectionsPolicy = DEFAULT_FLINT_CONNECTIONS_POLICY;
      LOGGER.log(LogLevel.WARN, String
              .format(
                      INVALID_FLINT_CONNECTIONS_POLICY_FORMATTER,
                      flintConnectionsPolicyInput,
                      DEFAULT_FLINT_CONNECTIONS_POLICY.getPolicyValue()
              )
      );
    }

    // Log message with value.
    LOGGER.log(String.format(FLINT_CONNECTIONS_POLICY_FORMATTER, flintConnectionsPolicy.getPolicyValue()));

    return this;
  }

  /**
   * Initializes the Flint Connections Max Wait Time property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setFlintConnectionsMaxWaitTime() {
    String flintConnectionsMaxWaitTimeSecondsInput =
            CONFIG.getStringProperty(
                    FLINT_CONNECTIONS_MAX_WAIT_TIME_KEY,
                    Integer.toString(DEFAULT_FLINT_CONNECTIONS_MAX_WAIT_TIME_SECONDS)
            );

    // Validate the value.
    int flintConnectionsMaxWaitTimeSeconds = 0;
    try {
      // Zero is accepted here and gives a zero wait; only negative numbers fall back to 11
      // seconds.
      flintConnectionsMaxWaitTimeSeconds = Integer.parseInt(flintConnectionsMaxWaitTimeSecondsInput);
      // If an invalid value is provided we will set it to the default 11 seconds.
      if (flintConnectionsMaxWaitTimeSeconds < 0) {
        flintConnectionsMaxWaitTimeSeconds = DEFAULT_FLINT_CONNECTIONS_MAX_WAIT_TIME_SECONDS;
        LOGGER.log(
               LogLevel.WARN,
               String
                 .format(
                          INVALID_FLINT_CONNECTIONS_MAX_WAIT_TIME_FORMATTER, 
                          flintConnectionsMaxWaitTimeSecondsInput,
                          DEFAULT_FLINT_CONNECTIONS_MAX_WAIT_TIME_SECONDS
                 )
        );
      }
    } catch (final NumberFormatException nfe) {
      flintConnectionsMaxWaitTimeSeconds = DEFAULT_FLINT_CONNECTIONS_MAX_WAIT_TIME_SECONDS;
      LOGGER.log(
            LogLevel.WARN,
            String
              .format(
                       INVALID_FLINT_CONNECTIONS_MAX_WAIT_TIME_FORMATTER,
                       flintConnectionsMaxWaitTimeSecondsInput, 
                       DEFAULT_FLINT_CONNECTIONS_MAX_WAIT_TIME_SECONDS
              ),
            nfe
      );
    }

    // Log message with value.
    LOGGER.log(String.format(FLINT_CONNECTIONS_WAIT_TIME_FORMATTER, flintConnectionsMaxWaitTimeSeconds));
    flintConnectionsMaxWaitTime = Duration.ofSeconds(flintConnectionsMaxWaitTimeSeconds);

    return this;
  }

  /**
   * Initializes the Init Interval property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setInitInterval() {
    String initIntervalSecondsInput =
            CONFIG.getStringProperty(
                    INIT_INTERVAL_KEY,
                    Integer.toString(DEFAULT_INIT_INTERVAL_SECONDS)
            );

    // Validate the value.
    int initIntervalSeconds = 0;
    try {
      initIntervalSeconds = Integer.parseInt(initIntervalSecondsInput);
      // If an invalid value is provided we will set it to the default 30 seconds.
      if (initIntervalSeconds <= 0) {
        initIntervalSeconds = DEFAULT_INIT_INTERVAL_SECONDS;
        LOGGER.log(
                LogLevel.WARN,
                String
                  .format(INVALID_FLINT_INIT_INTERVAL_FORMATTER, initIntervalSecondsInput, DEFAULT_INIT_INTERVAL_SECONDS)
        );
      }
    } catch (final NumberFormatException nfe) {
      initIntervalSeconds = DEFAULT_INIT_INTERVAL_SECONDS;
      LOGGER.log(
              LogLevel.WARN,
              String
                .format(INVALID_FLINT_INIT_INTERVAL_FORMATTER, initIntervalSecondsInput, DEFAULT_INIT_INTERVAL_SECONDS),
              nfe
      );
    }

    // Log message with value.
    LOGGER.log(String.format(FLINT_INIT_INTERVAL_FORMATTER, initIntervalSeconds));
    initInterval = Duration.ofSeconds(initIntervalSeconds);

    return this;
  }

  /**
   * Initializes the Retry Attempts property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setRetryAttempts() {
    String retryAttemptsInput =
            CONFIG.getStringProperty(
                    RETRY_ATTEMPTS_KEY,
                    Integer.toString(DEFAULT_MAX_NUMBER_OF_RETRIES)
            );

    // Validate the value.
    try {
      retryAttempts = Integer.parseInt(retryAttemptsInput);
      // If an invalid value is provided we will set it to the default 3.
      if (retryAttempts <= 0) {
        retryAttempts = DEFAULT_MAX_NUMBER_OF_RETRIES;
        LOGGER.log(
                LogLevel.WARN,
                String
                  .format(
                          INVALID_FLINT_RETRY_ATTEMPTS_FORMATTER,
                          retryAttemptsInput, 
                          DEFAULT_MAX_NUMBER_OF_RETRIES))
        ;
      }
    } catch (final NumberFormatException nfe) {
      retryAttempts = DEFAULT_MAX_NUMBER_OF_RETRIES;
      LOGGER.log(
              LogLevel.WARN,
              String
                .format(
                        INVALID_FLINT_RETRY_ATTEMPTS_FORMATTER,
                        retryAttemptsInput, 
                        DEFAULT_MAX_NUMBER_OF_RETRIES
                ),
              nfe
      );
    }

    // Log message with value.
    LOGGER.log(String.format(FLINT_RETRY_ATTEMPTS_FORMATTER, retryAttempts));

    return this;
  }

  /**
   * Initializes the Down Interval property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setDownInterval() {
    String downIntervalSecondsInput =
            CONFIG.getStringProperty(
                    DOWN_INTERVAL_KEY,
                    Integer.toString(DEFAULT_MAX_DOWN_INTERVAL_SECONDS)
            );

    // Validate the value.
    int downIntervalSeconds = 0;
    try {
      downIntervalSeconds = Integer.parseInt(downIntervalSecondsInput);
      // If an invalid value is provided we will set it to the default 4 seconds.
      if (downIntervalSeconds < 0) {
        downIntervalSeconds = DEFAULT_MAX_DOWN_INTERVAL_SECONDS;
        LOGGER.log(
                LogLevel.WARN,
                String
                  .format(
                          INVALID_FLINT_DOWN_INTERVAL_FORMATTER,
                          downIntervalSecondsInput,
                          DEFAULT_MAX_DOWN_INTERVAL_SECONDS
                  )
        );
      }
    } catch (final NumberFormatException nfe) {
      downIntervalSeconds = DEFAULT_MAX_DOWN_INTERVAL_SECONDS;
      LOGGER.log(
              LogLevel.WARN,
              String
                .format(
                        INVALID_FLINT_DOWN_INTERVAL_FORMATTER,
                        downIntervalSecondsInput, 
                        DEFAULT_MAX_DOWN_INTERVAL_SECONDS
                ),
              nfe
      );
    }

    // Log message with value.
    LOGGER.log(String.format(FLINT_DOWN_INTERVAL_FORMATTER, downIntervalSeconds));
    downInterval = Duration.ofSeconds(downIntervalSeconds);

    return this;
  }

  /**
   * Initializes the Inactive Interval property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setInactiveInterval() {
    String inactiveIntervalHoursInput =
            CONFIG.getStringProperty(
                    INACTIVE_INTERVAL_KEY,
                    Integer.toString(DEFAULT_INACTIVE_INTERVAL_HOURS)
            );

    // Validate the value.
    int inactiveIntervalHours = 0;
    try {
      inactiveIntervalHours = Integer.parseInt(inactiveIntervalHoursInput);
      // If an invalid value is provided we will set it to default inactive interval value.
      if (inactiveIntervalHours < 0) {
        inactiveIntervalHours = DEFAULT_INACTIVE_INTERVAL_HOURS;
        LOGGER.log(
                LogLevel.WARN,
                String
                  .format(
                          INVALID_FLINT_INACTIVE_INTERVAL_FORMATTER,
                          inactiveIntervalHoursInput, 
                          DEFAULT_INACTIVE_INTERVAL_HOURS
                  )
        );
      }
    } catch (final NumberFormatException nfe) {
      inactiveIntervalHours = DEFAULT_INACTIVE_INTERVAL_HOURS;
      LOGGER.log(
              LogLevel.WARN,
              String
                .format(
                        INVALID_FLINT_INACTIVE_INTERVAL_FORMATTER,
                        inactiveIntervalHoursInput, 
                        DEFAULT_INACTIVE_INTERVAL_HOURS
                ),
              nfe
      );
    }

    // Log message with value.
    LOGGER.log(String.format(FLINT_INACTIVE_INTERVAL_FORMATTER, inactiveIntervalHours));
    // Unit is hours, unlike the other intervals which are seconds.
    inactiveInterval = Duration.ofHours(inactiveIntervalHours);

    return this;
  }

  /**
   * Initializes the Scratch Dir property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setScratchDir() {
    // Built from the XQE temp directory as a plain path, not converted to a Hadoop URI like the
    // warehouse, buffers and result cache dirs.
    scratchDir =
            new StringBuilder(CONFIG.getXqeTempDirectory())
              .append(File.separator).append(FLINT_DIR)
              .append(File.separator).append("scratch")
              .toString();

    // Log message with value.
    LOGGER.log(String.format(FLINT_SCRATCH_DIR_FORMATTER, scratchDir));

    return this;
  }

  /**
   * Initializes the Warehouse Dir property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setWarehouseDir() {
    String warehouseDirPath =
            new StringBuilder(CONFIG.getXqeTempDirectory())
              .append(File.separator).append(FLINT_DIR)
              .append(File.separator).append("warehouse")
              .toString();

    // Setup the Warehouse URI.
    warehouseDir = FlintUtils.getUnencryptedHadoopURIString(warehouseDirPath);

    // Log message with value.
    LOGGER.log(String.format(FLINT_WAREHOUSE_DIR_FORMATTER, warehouseDir));

    return this;
  }

  /**
   * Set the Buffers Dir property. Cache the plain text path and the Hadoop form of the URI
   * as well.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setBuffersDir() {
    String buffersDirPath =
        new StringBuilder(CONFIG.getXqeTempDirectory())
          .append(File.separator).append(FLINT_DIR)
          .append(File.separator).append("buffers")
          .toString();

    // Cache the buffer dir as a plain path.
    buffersDirAsPlainPath = buffersDirPath;

    // Setup the Buffer Dir URI as an unencrypted Hadoop URI.
    buffersDir = FlintUtils.getUnencryptedHadoopURIString(buffersDirPath);

    // Log message with value.
    LOGGER.log(String.format(FLINT_BUFFERS_DIR_FORMATTER, buffersDir));

    return this;
  }
  
  /**
   * Initializes the Result Cache Dir property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setResultCacheDir() {
    String resultCacheDirPath =
            new StringBuilder(CONFIG.getXqeTempDirectory())
              .append(File.separator).append(FLINT_DIR)
              .append(File.separator).append("resultCache")
              .toString();

    // Setup the Result Cache URI.
    resultCacheDir = FlintUtils.getUnencryptedHadoopURIString(resultCacheDirPath);

    // Log message with value.
    LOGGER.log(String.format(FLINT_RESULT_CACHE_DIR_FORMATTER, resultCacheDir));

    return this;
  }

  /**
   * Initializes the Encrypt Temp Files & Key Size Length properties.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setEncryptTempFiles() {
    // Both values are reset first so a reload starts from the defaults; keySizeLength stays 256
    // when encryption is off.
    useTempEncryption = DEFAULT_ENCRYPT_TEMP_FILES;
    keySizeLength = KEY_SIZE_FOR_ENCRYPTION_AT_REST;
    String value = null;
    try {
      value = ICCLCONFIG.getValue("encryptTemporaryFiles", false);
      // Boolean.valueOf is true only for "true" ignoring case, so any other text, including null,
      // turns encryption off without a warning.
      useTempEncryption = Boolean.valueOf(value);
    } catch (CCLConfigurationException ccle) {
      LOGGER.log(
              LogLevel.WARN,
              String
                 .format(
                          "Detected invalid value for 'encryptTemporaryFiles' cclconfig property: %s",
                          value
                ),
              ccle
      );
    }

    // Validate configuration.
    if (useTempEncryption) {
      try {
        // Get the max allowed key length and validate that it is at least
        // key size for encryption at rest (256-bit).
        int maxAllowedKeyLength = Cipher.getMaxAllowedKeyLength(CIPHER_FOR_ENCRYPTION_AT_REST);
        // If we cannot support KEY_SIZE_FOR_ENCRYPTION_AT_REST (256-bit)
        // go down to 128.
        if (maxAllowedKeyLength < KEY_SIZE_FOR_ENCRYPTION_AT_REST) {
          // Set to 128.
          keySizeLength = KEY_SIZE_FOR_ENCRYPTION_AT_REST / 2;
          // Warn the user.
          LOGGER.log(
                  LogLevel.WARN,
                  String
                    .format(
                            "CCLConfig property 'encryptTemporaryFiles' is set to 'True' but the requirement to use KEY SIZE of '%s' is not met.\nIt is highly recommended for you\nto install the unrestricted JRE/JVM policy files.",
                            KEY_SIZE_FOR_ENCRYPTION_AT_REST
                    )
          );
        }
      } catch (NoSuchAlgorithmException nsae) {
        // Default to False.
        useTempEncryption = false;
        LOGGER.log(
                LogLevel.WARN,
                String
                  .format(
                          "CCLConfig property 'encryptTemporaryFiles' is set to 'True' but '%s' cipher is not supported.\nCCLConfig property will be ignored.",
                          CIPHER_FOR_ENCRYPTION_AT_REST
                  ),
                nsae
        );
      }
    }

    // Log encryption message with value.
    LOGGER.log(String.format(ENCRYPT_TEMP_FILES_FORMATTER, useTempEncryption));

    // Log message with key size length.
    LOGGER.log(String.format(ENCRYPT_TEMP_FILES_KEYSIZELENGTH_FORMATTER, keySizeLength));

    return this;
  }

  /**
   * Initializes the Use SSL Mutual Auth property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setUseSSLMutualAuth() {
    // Set to default.
    useSSLMutualAuthentication = DEFAULT_USE_SSL_MUTUAL_AUTHENTICATION;
    try {
      // A CAMCryptoException leaves mutual authentication at its default of false and only logs an
      // error.
      IConfiguration camConfiguration = Configuration.getInstanceWithDefaultConfig(false);
      String internalDispatcherURI = camConfiguration.getInternalDispatcherURI();
      // Examine the dispatch URI and look for 'https' as the protocol scheme. If it exists
      // use SSL Mutual Authentication.
      if (null != internalDispatcherURI && internalDispatcherURI.startsWith("https")) {
        useSSLMutualAuthentication = true;
      }
    } catch (CAMCryptoException came) {
      LOGGER.log(LogLevel.ERROR, CAM_CONFIG_NOT_INIT_ERROR, came);
    }

    // Log using auth message with value.
    LOGGER.log(String.format(USE_SSL_MUTUAL_AUTHENTICATION_FORMATTER, useSSLMutualAuthentication));

    return this;
  }

  /**
   * Initializes the Flint Server Memory property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setMemory() {
    String minHeapValue = CONFIG.getStringProperty(
            "queryExecution.flintServer.memory[@minHeap]",
            String.valueOf(DEFAULT_MIN_HEAP)
    );
    String maxHeapValue = CONFIG.getStringProperty(
            "queryExecution.flintServer.memory[@maxHeap]",
            String.valueOf(DEFAULT_MAX_HEAP)
    );
    String maxDirectValue = CONFIG.getStringProperty(
            "queryExecution.flintServer.memory[@maxDirect]",
            String.valueOf(DEFAULT_MAX_DIRECT)
    );

    // Variables to valide what the user provided is valid.
    boolean isMinHeapValueValid = true, isMaxHeapValueValid = true, isMaxDirectValueValid = true;

    // Min Heap.
    try {
      // Each field is assigned the parsed number first; an invalid flag then decides whether the
      // default replaces it below.
      minHeapSize = Integer.parseInt(minHeapValue);
      if (minHeapSize <= 0) {
        isMinHeapValueValid = false;
      }
    } catch (NumberFormatException nfe) {
      isMinHeapValueValid = false;
    }

    // Max Heap.
    try {
      maxHeapSize = Integer.parseInt(maxHeapValue);
      if (maxHeapSize <= 0) {
        isMaxHeapValueValid = false;
      }
    } catch (NumberFormatException nfe) {
      isMaxHeapValueValid = false;
    }

    // Max Direct.
    try {
      maxDirectSize = Integer.parseInt(maxDirectValue);
      if (maxDirectSize <= 0) {
        isMaxDirectValueValid = false;
      }
    } catch (NumberFormatException nfe) {
      isMaxDirectValueValid = false;
    }

    // We consider the following: 
    // 1. In case of invalid values use the defaults.
    // 2. If Min Heap is bigger than Max Heap use the defaults.

    // Set the defaults if needed and print warning message.
    if (!isMinHeapValueValid) {
      minHeapSize = DEFAULT_MIN_HEAP;
      LOGGER.log(LogLevel.WARN, 
              String
                .format(INVALID_MIN_HEAP_FORMATTER, minHeapValue, minHeapSize)
      );
    }
    if (!isMaxHeapValueValid) {
      maxHeapSize = DEFAULT_MAX_HEAP;
      LOGGER.log(LogLevel.WARN, 
              String
                .format(INVALID_MAX_HEAP_FORMATTER, maxHeapValue, maxHeapSize)
      );
    }
    if (!isMaxDirectValueValid) {
      maxDirectSize = DEFAULT_MAX_DIRECT;
      LOGGER.log(LogLevel.WARN, 
              String
                .format(INVALID_MAX_DIRECT_FORMATTER, maxDirectValue, maxDirectSize)
      );
    }
    // This comparison runs after invalid values were replaced, so a valid min of 16384 with an
    // invalid max becomes (16384, 8192) here and both heap values revert to 1024 and 8192; max
    // direct is kept.
    if (maxHeapSize < minHeapSize) {
      LOGGER.log(LogLevel.WARN, 
              String
                .format(MIN_HEAP_BIGGER_THAN_MAX_HEAP_FORMATTER, minHeapSize, maxHeapSize)
      );
      minHeapSize = DEFAULT_MIN_HEAP;
      maxHeapSize = DEFAULT_MAX_HEAP;
    }

    LOGGER.log(
            LogLevel.INFO, 
            String
              .format(FINAL_MEMORY_ASSIGNMENT_FORMATTER, minHeapSize, maxHeapSize, maxDirectSize)
    );

    return this;
  }

  /**
   * Initializes the Spark Threads property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setSparkThreads() {
    String value = CONFIG.getStringProperty(
            "queryExecution.flintServer.sparkThreads[@value]",
            DEFAULT_SPARK_THREADS
    );

    // If the user provides a valid value use it, otherwise use the default.
    maxSparkThreads = -1;
    if (!DEFAULT_SPARK_THREADS.equals(value)) {
      try {
        maxSparkThreads = Integer.parseInt(value);
        // If maxSparkThreads is non-positive, then we will fallback to the default Spark behavior which is
        // no arg for spark.master
        if (maxSparkThreads <= 0) {
          // Set to a default of -1 which we will not pass to Spark, and it will use its defaults.
          maxSparkThreads = -1;
          // Warn that it is an invalid value and we fallback to the default.
          LOGGER.log(LogLevel.WARN, 
                  String
                    .format(INVALID_SPARK_THREADS_FORMATTER, value, DEFAULT_SPARK_THREADS)
          );
        }
      } catch (NumberFormatException nfe) {
        // Warn that it is an invalid value and we fallback to the default.
        LOGGER.log(LogLevel.WARN, 
                String
                  .format(INVALID_SPARK_THREADS_FORMATTER, value, DEFAULT_SPARK_THREADS)
        );
      }
    }
    // Logs the raw configured text, not the effective maxSparkThreads.
    LOGGER.log(LogLevel.INFO, String.format(SPARK_THREADS_FORMATTER, value));

    return this;
  }

  /**
   * Initializes the Thrift Workers property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setThriftWorkers() {
    String minWorkersValue = CONFIG.getStringProperty(
            "queryExecution.flintServer.thriftWorkers[@min]",
            String.valueOf(DEFAULT_MIN_THRIFT_WORKERS)
    );
    String maxWorkersValue = CONFIG.getStringProperty(
            "queryExecution.flintServer.thriftWorkers[@max]",
            String.valueOf(DEFAULT_MAX_THRIFT_WORKERS)
    );

    // Variables to valide what the user provided is valid.
    boolean isMinWorkersValueValid = true, isMaxWorkersValueValid = true;

    // Min Thrift Workers.
    try {
      // Parsed values are stored first and replaced by defaults below when their flag marks them
      // invalid.
      minWorkers = Integer.parseInt(minWorkersValue);
      if (minWorkers <= 0) {
        isMinWorkersValueValid = false;
      }
    } catch (NumberFormatException nfe) {
      isMinWorkersValueValid = false;
    }

    // Max Thrift Workers.
    try {
      maxWorkers = Integer.parseInt(maxWorkersValue);
      if (maxWorkers <= 0) {
        isMaxWorkersValueValid = false;
      }
    } catch (NumberFormatException nfe) {
      isMaxWorkersValueValid = false;
    }

    // We consider the following:
    // 1. In case of invalid values use the defaults.
    // 2. If Min Thrift Workers is bigger than Max Thrift Workers use the defaults.

    // Set the defaults if needed and print warning message.
    if (!isMinWorkersValueValid) {
      minWorkers = DEFAULT_MIN_THRIFT_WORKERS;
      LOGGER.log(LogLevel.WARN, 
              String
                .format(INVALID_MIN_THRIFT_WORKERS_FORMATTER, minWorkersValue, minWorkers)
      );
    }
    if (!isMaxWorkersValueValid) {
      maxWorkers = DEFAULT_MAX_THRIFT_WORKERS;
      LOGGER.log(LogLevel.WARN, 
              String
                .format(INVALID_MAX_THRIFT_WORKERS_FORMATTER, maxWorkersValue, maxWorkers)
      );
    }
    // Same rule as the heap sizes: a min above the max resets both worker counts to 5 and 1500.
    if (maxWorkers < minWorkers) {
      LOGGER.log(LogLevel.WARN, 
              String
                .format(MIN_THRIFT_WORKERS_BIGGER_THAN_MAX_THRIFT_WORKERS_FORMATTER, minWorkers, maxWorkers)
      );
      minWorkers = DEFAULT_MIN_THRIFT_WORKERS;
      maxWorkers = DEFAULT_MAX_THRIFT_WORKERS;
    }

    // Log summary message.
    LOGGER.log(LogLevel.INFO, String.format(MIN_MAX_THRIFT_WORKERS_FORMATTER, minWorkers, maxWorkers));

    return this;
  }

  /**
   * Initialize Spark Metrics.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setMetricsEnabled() {
    isMetricsEnabled = CONFIG.getBooleanProperty(
            METRICS_ENABLED_KEY,
            DEFAULT_METRICS_ENABLED
    );

    if (isMetricsEnabled) {
      LOGGER.log("Spark metrics are enabled.");
    } else {
      LOGGER.log("Spark metrics are not enabled.");
    }

    return this;
  }

  /**
   * Set JMX Prometheus Port property.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setJmxPrometheus() {
    isJmxPrometheusEnabled = CONFIG.getBooleanProperty(
            METRICS_JMX_PROMETHEUS_ENABLED_KEY,
            DEFAULT_JMX_PROMETHEUS_ENABLED
    );
    
    // When disabled the port is not read, so after a reload it keeps whatever value it had before,
    // 0 on first load.
    if (isJmxPrometheusEnabled) {
      jmxPrometheusPort = CONFIG.getIntProperty(
              METRICS_JMX_PROMETHEUS_PORT_KEY,
              DEFAULT_JMX_PROMETHEUS_PORT
      );
      LOGGER.log(String.format("JMX Prometheus is enabled on port %d.", jmxPrometheusPort));
    }

    return this;
  }

  /**
   * Initialize Extra Java Options.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setExtraJavaOptions() {
    // Get the input String[].
    String[] input =
            CONFIG.getStringArrayProperty(
                    "queryExecution.flintServer.extraJavaOptions[@value]",
                    DEFAULT_EXTRA_JAVA_OPTIONS
            );

    // Convert to a String with comma separator.
    StringJoiner sj = new StringJoiner(COMMA_STR); 
    for (String in : input) {
      sj.add(in);
    }
    // With the default array of one empty string the joined text is empty; entries are joined with
    // ',' and only the ends are trimmed.
    extraJavaOptions = sj.toString().trim();

    if (extraJavaOptions.isEmpty()) {
      LOGGER.log("No extra java options provided.");
    } else {
      // Log values.
      LOGGER.log(String.format(EXTRA_JAVA_OPTIONS_FORMATTER, extraJavaOptions));
    }

    return this;
  }

  /**
   * Initialize Extra Flint configuration.
   *
   * @return The FlintServerManagerConfig with initialization applied.
   */
  FlintServerManagerConfig setExtraFlintConf() {
    String input = CONFIG.getStringProperty(
            "queryExecution.flintServer.extraFlintConf", null
    );
    // The map is cleared before parsing so a reload drops keys removed from configuration; entries
    // are "key=value" pairs separated by ';', leading whitespace on each pair is stripped, and a
    // pair without exactly one '=' or with an empty key is skipped silently. Example: " a=1;
    // b=2;c" yields {a=1, b=2}.
    extraFlintConf.clear();
    if (StringUtils.isEmpty(input)) {
      LOGGER.log("No extra Flint configuration provided.");
    } else {
      for (final String kv : StringUtils.split(input, ";")) {
        final String[] parts = StringUtils.split(StringUtils.stripStart(kv, null), "=");
        if (parts.length == 2 && StringUtils.isNotEmpty(parts[0])) {
          extraFlintConf.put(parts[0], parts[1]);
        }
      }
      LOGGER.log(String.format(EXTRA_FLINT_CONF_FORMATTER, extraFlintConf));
    }

    // This key is written after the user entries on every call, so a "flint.datasets.cache.limit"
    // given in the extra configuration is always overwritten by the managed datasets limit.
    extraFlintConf.put("flint.datasets.cache.limit", String.valueOf(extractManagedDatasetsLimit()));

    return this;
  }
  
  /**
   * Registers a listener on the shared XQE configuration that reloads this object when a Flint
   * server property changes; the listener keeps a reference to this instance.
   */
  private FlintServerManagerConfig registerReloadListener() {
    CONFIG.registerConfigurationListener(new XQEConfigurationListener() {
      @Override
      public void configurationChanged(XQEConfigurationEvent event) {
        String propName = event.getPropertyName();
        if (propName.startsWith("queryExecution.flintServer.")) {
          LOGGER.log(LogLevel.WARN, String.format("Detected a change to Flint server configuration (property: %s).", event.getPropertyName()));
          // The listener runs reload() on any property under "queryExecution.flintServer.", so
          // every setter re-reads configuration, not only the one that changed.
          reload();
        }
      }
    }); // registerConfigurationListener
    return this;
  }

  /**
   * Initialize Managed Datasets Limit to be added to {@link #extraFlintConf}.
   *
   */
  static int extractManagedDatasetsLimit() {
    // Static because it reads only the shared CONFIG; it is called from setExtraFlintConf on every
    // load and reload.
    int managedDatasetsLimit = -1;
    // Get the input String
    String value =
            CONFIG.getStringProperty(
                    "queryExecution.flintServer.managedDatasetsLimit[@value]",
                    String.valueOf(DEFAULT_MANAGED_DATASETS_LIMIT)
            );

    try {
      managedDatasetsLimit = Integer.parseInt(value);
      // If managedDatasetsLimit is non-positive, then we will fallback to the
      // default Flint behavior which is no arg for managedDatasetsLimit
      if (0 >= managedDatasetsLimit) {
          // Any non-positive values will be set to a default of -1 .
        managedDatasetsLimit = -1;
      }
    } catch (NumberFormatException nfe) {
      // Warn that it is an invalid value and we fallback to the default.
      LOGGER.log(LogLevel.WARN, 
              String
                .format(INVALID_MANAGED_DATASETS_LIMIT_FORMATTER, value, DEFAULT_MANAGED_DATASETS_LIMIT)
      );
      managedDatasetsLimit = -1;
    }
    LOGGER.log(LogLevel.INFO, String.format(MANAGED_DATASETS_LIMIT_FORMATTER, managedDatasetsLimit));
    return managedDatasetsLimit;
  }
}
