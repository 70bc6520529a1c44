/*
 * Builds and caches the java command line that launches a separate server process, and, as a
 * connection factory, hands out connections that send requests through the inherited request
 * invoker. The dispatcher first calls getProcessArguments, which caches its child-process command
 * elements and init parameters. configure then calls constructCommandLine. That resolves the java
 * executable, merges heap, nursery, GC and extra JVM options from CM, xqe.config.xml and
 * xqe.rolap.dev.config.xml, and appends system properties, the library path and the dispatcher's
 * commands. All command-line and status state is static, so every instance shares one command
 * line, one simplified command line and one operational status. A failed build records a
 * V5ServerProcessException in lastError and empties the list, so later getCommandLine calls
 * rethrow it.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerConnection;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerConnectionFactory;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerRequestInvoker;
import com.norbevia.pogo.monitoring.ServiceStatus;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPConfiguration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.registration.AdminConsoleAutoRegistration;
import com.norbevia.xqebifw.management.cogadmin.AdminConsoleMetricsMBean;
import com.norbevia.xqebifw.metrics.XqeSystemMetricsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * Implements the connection factory for the Cubing Services Host 
 *
 */
public class CubingServicesConnectionFactory extends BIBusTKServerConnectionFactory{	

	private static final int SERVER_COMMAND_LCATION_START = 4;
	private static final String JAVA_VENDOR = "java.vendor";
	
	private static final String DATA_DIRECTORY = "data";
	private static final String DRIVERS_DIRECTORY = "drivers";
	
	private static final String PARENT_DIRECTORY = "..";
	private static final String ASTERISK = "*";
	private static final String SPACE = " ";
	private static final String XMS = "-Xms";
	private static final String XMX = "-Xmx";
	
	private static final String JVM_VENDOR_IBM = "IBM";
	
	// unit suffix for JVM memory sizes (megabytes)
	private static final String MB = "m";
	/**
	 * Default nursery sizing used by calculateJvmMaxNurseryHeapSize: half of the heap up to the
	 * threshold, plus one sixth of whatever exceeds it.
	 */
	private static final int DEFAULT_MAX_NURSERY_SMALL_HEAP_SIZE_DIVISOR = 2;
	private static final int DEFAULT_MAX_NURSERY_LARGE_HEAP_SIZE_DIVISOR = 6;
	/**
	 * Threshold in megabytes (10240) that separates the half-sized portion of the heap from the
	 * sixth-sized portion when a nursery size is derived.
	 */
	private static final int DEFAULT_MAX_NURSERY_LARGE_HEAP_THRESHOLD = 10 * 1024; // 10G;
	/**
	 * A CM nursery value equal to this (0) means the nursery size is derived from the heap size
	 * instead of being taken from CM.
	 */
	private static final int CM_SYSTEM_GENERATE_NURSERY_SIZE = 0;
	private static final int ONE_K = 1024;

	/**
	 * Keys for reading the jvm.vendor children of the XQE configuration. Each child has a name
	 * attribute, matched against java.vendor or "all", and an options attribute holding
	 * space-separated JVM flags.
	 */
	private static final String JVM_VENDOR_OPTIONS_KEY = "jvm.vendor";
	private static final String JVM_NAME_KEY = "[@name]";
	private static final String JVM_OPTIONS_KEY = "[@options]";
	
	/**
	 * Static, so it is shared by every factory instance; it starts as partially available, and its
	 * timestamp stays null until setOperationalStatus is first called.
	 */
	private static String operationalStatus = ServiceStatus.PARTIALLYAVAILABLE;
	private static Date operationalStatusLastUpdateTime = null;
	
	public static Date getOperationalStatusLastUpdateTime() {
		return operationalStatusLastUpdateTime;
	}

	public static String getOperationalStatus() {
		return operationalStatus;
	}

	/**
	 * Each call stamps the current time, even when the status is unchanged, so
	 * getOperationalStatusLastUpdateTime reports the last call rather than the last real change.
	 */
	public static void setOperationalStatus(String opStatus) {
		operationalStatus = opStatus;
		operationalStatusLastUpdateTime = new Date(java.lang.System.currentTimeMillis());
	}

	private static final String JVM_GC_LOGGING = "-verbose:gc";
	
	// Valid on both IBM and SUN JVMs
	private static final String XMNX = "-Xmnx";
	private static final String XMNS = "-Xmns";

	// IBM Specific GC setting.  Circular verbose GC log setting.
	private static final String IBM_JVM_GC_VERBOSE_LOG = "-Xverbosegclog:";
	
	// Filename will be similar to:
	// dq_verbosegc_20110124.105737.888.log
	// Where:
	// 		20110124 = yyyyMMdd = Jan 24th 2011
	// 		105737 = HHmmss = 10:57:37
	//		888 = Java process id
	private static final String IBM_JVM_GC_VERBOSE_LOG_FILENAME = "dq_verbosegc_%Y%m%d.%H%M%S." + "%pid" + ".log"; 

	private static final String COMMA = ",";
	
	// IBM Specific GC settings.
	public static final String IBM_BALANCED = "-Xgcpolicy:balanced";
	public static final String IBM_GENERATIONAL = "-Xgcpolicy:gencon";
	
	// Stamp will be similar to:
	// .xqe.2523
	// Where "2523" is the Java process id
	public static final String XQE_STAMP_FILENAME = ".xqe.";
	
	// When an OutOfMemoryError occurs, the JVM will execute one of these commands.
	// The JVM will substitute the pid (Java Process Id for %p/%pid below.
	// The "/c" is for Windows only.
	private static final String WINDOWS_EXEC = "cmd.exe /c del /f /s " + XQE_STAMP_FILENAME + " > nul";
	private static final String UNIX_EXEC = "rm -f " + XQE_STAMP_FILENAME + " > /dev/null";
	
	// IBM Specific Out Of Memory settings.
	private static final String IBM_JVM_OOM = "-Xdump:tool:events=systhrow,filter=java/lang/OutOfMemoryError,exec=";

	// SUN Specific Out Of Memory settings.
	private static final String JVM_OOM = "-XX:OnOutOfMemoryError=";
	
	// IBM Specific Java ProcessId
	private static final String JVM_IBM_PID = "%pid";
	// SUN Specific Java ProcessId
	private static final String JVM_PID = "%p";
	
	// IBM Specific Out Of Memory settings.
	private static final String IBM_WINDOWS_OUTOFMEMORY = IBM_JVM_OOM + WINDOWS_EXEC;
	private static final String IBM_UNIX_OUTOFMEMORY = IBM_JVM_OOM + UNIX_EXEC; 
	
	// SUN Specific Out Of Memory settings.
	private static final String WINDOWS_OUTOFMEMORY = JVM_OOM + WINDOWS_EXEC;
	private static final String UNIX_OUTOFMEMORY = JVM_OOM + UNIX_EXEC;
	 
	private static final String COG_ROOT = "COG_ROOT";

	/**
	 * Nursery flags used instead of -Xmnx/-Xmns when the running JVM's vendor does not start with
	 * the JVM_VENDOR_IBM prefix.
	 */
	private static final String XXMAXNEWSIZE = "-XX:MaxNewSize=";
	private static final String XXNEWSIZE = "-XX:NewSize=";
	
	private static final String JVM_GC_VEBOSE_LOG = "-Xloggc:";
	
	private static final String JVM_GC_VERBOSE_LOG_FILENAME = "dq_verbosegc.log";
	/**
	 * Collector flags added for JVMs whose vendor lacks the JVM_VENDOR_IBM prefix, unless the CM
	 * GC policy is the Custom value; with Custom, this class adds no collector flags at all.
	 */
	private static final String[] GENERATIONAL = {"-XX:+UseConcMarkSweepGC", "-XX:+UseParNewGC",
		  "-XX:SurvivorRatio=8", "-XX:TargetSurvivorRatio=90", "-XX:MaxTenuringThreshold=15"};
	/**
	 * Used as the number of log entries in the verbose GC option for JVM_VENDOR_IBM JVMs when CM
	 * has no jvm.qsVerboseGCLogLimit.
	 */
	private static final int DEFAULT_VERBOSE_GC_CYCLES_LOGGED = 1000;

	private static final String SIXTY_FOUR = "64"; 
	/**
	 * Compared with java.vm.version parsed as a double, so 2.7 qualifies for the balanced policy
	 * and 2.5 does not.
	 */
	private static final double MIN_VM_VERSION = 2.6;	
	private static final String SEMI_COLON = ";";
	private static final String BIN = "bin";
	private static final String LIB = "lib";
	
	/**
	 * 30000 ms, set as the request invoker's default timeout in configureRequestInvoker.
	 */
	private static final int DEFAULT_QUEUE_TIMEOUT_MS = 1000 * 30;
	
	public static final String PARENT_PROCESS_PORT_NAME = "-DParentProcessPort=";
	public static final String PARENT_PROCESS_ID = "-DParentProcessID=";
	public static final String MINUS_D = "-D";
	public static final String EQUAL = "=";

	/**
	 * Child-process command elements cached by getProcessArguments. Their trimmed text goes at the
	 * end of both command lines, so getProcessArguments must run before configure.
	 */
	private static List<Element> dispChildProcCmdList = null;

	/**
	 * Dispatcher init parameters cached by getProcessArguments; CS_HOME, exe_name and
	 * worker_request_path are read from this map.
	 */
	private static Map<String, String> dispInitParamMap = null;
	
	/**
	 * Attaches a request reporter to the inherited process manager, passing the two name strings
	 * as given.
	 */
	public void init() {
		processManager.setRequestReporter(new QueryServiceRequestReporter("QueryService", "queryService"));
	}

	/**
	 * The command line for creating a server process
	 */
	private static List<String> commandLine = new ArrayList<String>();
	/**
	 * Holds the java executable followed by the last four dispatcher command entries;
	 * constructSimpleCommandLine rebuilds it after each successful full build.
	 */
	private static List<String> simpleCommandLine = new ArrayList<String>();
	/**
	 * The configuration used for populating the command line
	 */
	private static Configuration currentConfiguration = null;
	/**
	 * The cubing services server home directory
	 */
	private static String v5DataServerHome = null;
	/**
	 * The servlet path suffix for connecting to the machine
	 */
	private static String servletPath = null;
	
	/**
	 * The process arguments handed back to the dispatcher
	 */
	private static final String[] ONE_EMPTY_STRING_ARRAY = new String[]{""};
	/**
	 * The file listing the database driver locations
	 */
	private static String databaseClasspathLocationFile;
	/**
	 * The last V5ServerProcessException thrown by this class
	 */	
	private static V5ServerProcessException lastError;
	/**
	 * Assigned in createJavaCommand, buildClassPath and getJavaLibraryPath. constructCommandLine
	 * and its helpers log through it, which works only because createJavaCommand runs first.
	 */
	private static XQELogger sLogger = null;
	
	/**
	 * Null until getProcessArguments has cached the worker_request_path init parameter.
	 */
	protected static String getServletPath() {
		return servletPath;
	}
	
	/**
	 * The real work is caching both arguments in static fields for constructCommandLine; the
	 * returned array holds a single empty string. A map without worker_request_path leaves
	 * servletPath null.
	 */
	public String[] getProcessArguments(List<Element> childProcCmdList, Map<String, String> initParamMap) {
		dispChildProcCmdList = childProcCmdList;
		dispInitParamMap = initParamMap;
		servletPath = dispInitParamMap.get("worker_request_path");
		return ONE_EMPTY_STRING_ARRAY;
	}
	
	/**
	 * Appends the whole launch command to commandLine, which must be empty beforehand because
	 * nothing here clears it. Heap and nursery sizes are resolved by priority: the 1024 MB
	 * defaults, then CM, then xqe.config.xml for the max heap, then xqe.rolap.dev.config.xml for
	 * all four. They are validated and emitted first, followed by extra JVM args, GC logging,
	 * collector and out-of-memory options, system properties, the library path and the
	 * dispatcher's commands.
	 */
	private static void constructCommandLine(ICCLConfiguration cclConfig) {
		// Resolve the cubing services home directory
		String csHome = dispInitParamMap.get("CS_HOME");
		// CS_HOME must be present in the cached init parameters. The resolved path becomes
		// v5DataServerHome and is the directory where databaseDriverLocations.properties is looked
		// up.
		v5DataServerHome = cclConfig.resolveEffectivePath(csHome);
		
		// Also initialises sLogger, which every later logging call in this method depends on.
		StringBuilder strBldr = createJavaCommand();		
		String javaExecuteable = strBldr.toString();
		File java1 = new File(javaExecuteable);
		// The error is stored in lastError before being thrown, so getCommandLine can rethrow the
		// same error later.
		if (!java1.exists()) {
			lastError = new V5ServerProcessException(XQEMessageKeys.GEN_JVMLoadError, javaExecuteable);
			throw lastError;
		}
		databaseClasspathLocationFile = v5DataServerHome + File.separator + "databaseDriverLocations.properties";
		// Loaded before any argument is added. If the file is absent the properties are empty, and
		// no driver class path or JNI path is added.
		final Properties databaseLocationProperties = loadDatabaseDriverLocationProperties();

		// Now add the command line parameters
		commandLine.add(javaExecuteable);
		final String vendor = System.getProperty(JAVA_VENDOR);
		final String vmVersion = System.getProperty("java.vm.version"); // Format is 2.6, 2.7 etc.
		final String arch = System.getProperty("sun.arch.data.model"); // 32 or 64 bit		
	
		if (sLogger.isOn(LogLevel.TRACE)) {
			sLogger.log(LogLevel.TRACE, "Setting JVM parameters for " + vendor);	
		}
		
		// Nursery flag pair chosen from the running JVM's vendor: -Xmnx/-Xmns for JVM_VENDOR_IBM,
		// -XX:MaxNewSize=/-XX:NewSize= otherwise. The same pair is used to parse user args, to
		// emit the sizes and to filter duplicates.
		String jvmMaxNurserySizeFlag = XMNX;
		String jvmInitialNurserySizeFlag = XMNS; 
		if (!CubingServicesConnectionFactory.isIBMJava()) {
			jvmMaxNurserySizeFlag = XXMAXNEWSIZE;
			jvmInitialNurserySizeFlag = XXNEWSIZE;
		}
		
		// -1 marks a size that no source has supplied; every override below tests against it.
		int unspecifiedHeapSize = -1;
		int jvmInitialHeapSizeFromRolapConfig = unspecifiedHeapSize;
		int jvmMaxHeapSizeFromRolapConfig = unspecifiedHeapSize;
		int jvmMaxNurseryHeapSizeFromRolapConfig = unspecifiedHeapSize;
		int jvmInitialNurseryHeapSizeFromRolapConfig = unspecifiedHeapSize;
		String additionalJVMArgsFromRolapConfig = null;
		// Values from the local xqe.rolap.dev.config.xml count only when the parameter is
		// explicitly present in the file. Its nursery sizes come from flags inside its additional
		// args; if those are absent but a heap size is set, the nursery is derived from it. For
		// example, a max heap of 4096 gives a max nursery of 2048.
		final ROLAPConfiguration rolapConfiguration = ROLAPConfiguration.loadLocalConfig();
		if (rolapConfiguration != null) {
			if (rolapConfiguration.isParameterSpecifiedInLocalConfigFile(ROLAPConfiguration.JVM_INITIAL_HEAP_SIZE_QNAME.getLocalPart())) {
				jvmInitialHeapSizeFromRolapConfig = rolapConfiguration.getInitialJVMHeapSize();
			}
			if (rolapConfiguration.isParameterSpecifiedInLocalConfigFile(ROLAPConfiguration.JVM_MAX_HEAP_SIZE_QNAME.getLocalPart())) {
				jvmMaxHeapSizeFromRolapConfig = rolapConfiguration.getMaxJVMHeapSize();
			}			
			if (rolapConfiguration.isParameterSpecifiedInLocalConfigFile(ROLAPConfiguration.JVM_ADDITIONAL_ARGS_QNAME.getLocalPart())) {
				additionalJVMArgsFromRolapConfig = rolapConfiguration.getAdditionalJVMArgs();
				if (additionalJVMArgsFromRolapConfig != null && additionalJVMArgsFromRolapConfig.length() > 0) {
					jvmMaxNurseryHeapSizeFromRolapConfig = getMemorySize(new StringBuilder(additionalJVMArgsFromRolapConfig), jvmMaxNurserySizeFlag, unspecifiedHeapSize);
					jvmInitialNurseryHeapSizeFromRolapConfig = getMemorySize(new StringBuilder(additionalJVMArgsFromRolapConfig), jvmInitialNurserySizeFlag, unspecifiedHeapSize);							
				}
			}			
			if (jvmMaxNurseryHeapSizeFromRolapConfig == unspecifiedHeapSize && jvmMaxHeapSizeFromRolapConfig != unspecifiedHeapSize) {
				jvmMaxNurseryHeapSizeFromRolapConfig = calculateJvmMaxNurseryHeapSize(jvmMaxHeapSizeFromRolapConfig);
			}
			if (jvmInitialNurseryHeapSizeFromRolapConfig == unspecifiedHeapSize && jvmInitialHeapSizeFromRolapConfig != unspecifiedHeapSize) {
				jvmInitialNurseryHeapSizeFromRolapConfig = calculateJvmMaxNurseryHeapSize(jvmInitialHeapSizeFromRolapConfig);
			}
		}
		if (sLogger.isOn(LogLevel.TRACE)) {
			if (rolapConfiguration == null) {
				sLogger.log(LogLevel.TRACE, "xqe.rolap.dev.config.xml JVM settings do not exist.");
			} else {
				sLogger.log(LogLevel.TRACE, String.format("xqe.rolap.dev.config.xml JVM settings: %s=%s, %s=%s, %s=\"%s\" (%s%s%s) (%s%s%s)",
						ROLAPConfiguration.JVM_INITIAL_HEAP_SIZE_QNAME.getLocalPart(), jvmInitialHeapSizeFromRolapConfig, 
						ROLAPConfiguration.JVM_MAX_HEAP_SIZE_QNAME.getLocalPart(), jvmMaxHeapSizeFromRolapConfig,
						ROLAPConfiguration.JVM_ADDITIONAL_ARGS_QNAME.getLocalPart(), additionalJVMArgsFromRolapConfig, 
						jvmMaxNurserySizeFlag, jvmMaxNurseryHeapSizeFromRolapConfig, MB, 
						jvmInitialNurserySizeFlag, jvmInitialNurseryHeapSizeFromRolapConfig, MB));
			}
		}

		// Obtain JVM configuration from CM
		final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// All CM sizes are in megabytes. A missing heap property yields -1, which leaves the
		// default or another source in charge.
		final int jvmInitialHeapSizeFromCM = configuration.getIntProperty("jvm.qsInitialJVMHeapSize", unspecifiedHeapSize);
		final int jvmMaxHeapSizeFromCM = configuration.getIntProperty("jvm.qsJVMHeapSizeLimit", unspecifiedHeapSize);
		// Only the CM additional args go through escapeArgument here; the rolap additional args
		// are used as read.
		final String jvmAdditionalArgsFromCM = escapeArgument(configuration.getStringProperty("jvm.qsAdditionalJVMArguments", ""));
		final int jvmMaxNurserySizeFromCM = configuration.getIntProperty("jvm.qsJVMNurserySizeLimit", unspecifiedHeapSize);
		final int jvmInitialNurserySizeFromCM = configuration.getIntProperty("jvm.qsInitialJVMNurserySize", unspecifiedHeapSize);
		final boolean jvmDisableVerboseGCLogging = configuration.getBooleanProperty("jvm.qsDisableVerboseGCLogging", false);
		final int jvmVerboseGCLogLimit = configuration.getIntProperty("jvm.qsVerboseGCLogLimit", DEFAULT_VERBOSE_GC_CYCLES_LOGGED);
        // Without a CM policy the Generational value is used, which selects the generational
        // collector flags further down.
        final String jvmGCPolicy = configuration.getStringProperty("jvm.qsGCPolicy", "http://developer.norbevia.com/ceba/constants/gcPolicyEnum#Generational");
		if (sLogger.isOn(LogLevel.TRACE)) {
			sLogger.log(LogLevel.TRACE, String.format("CM JVM settings: %s=%s, %s=%s, %s=\"%s\", %s=%s, %s=%s, %s=%s, %s=%s, %s=%s)",
					"qsInitialJVMHeapSize", jvmInitialHeapSizeFromCM,
					"qsJVMHeapSizeLimit", jvmMaxHeapSizeFromCM,
					"qsAdditionalJVMArguments", jvmAdditionalArgsFromCM, 
					"qsJVMNurserySizeLimit", jvmMaxNurserySizeFromCM, 
					"qsInitialJVMNurserySize", jvmInitialNurserySizeFromCM,
					"qsDisableVerboseGCLogging", jvmDisableVerboseGCLogging,
					"qsVerboseGCLogLimit", jvmVerboseGCLogLimit,
	                "qsGCPolicy", jvmGCPolicy));
		}

		int jvmMaxHeapSizeFromXQE = unspecifiedHeapSize;
		// Collects options from every jvm.vendor child named "all" (added verbatim) or named
		// exactly as java.vendor (escaped, then added); other children are skipped. Each accepted
		// entry ends with a space, so getMemorySize can find the end of the last flag.
		final XQESubConfiguration jvmConfig = configuration.getChildren(JVM_VENDOR_OPTIONS_KEY);
		StringBuilder options = new StringBuilder();
		while (jvmConfig.hasNext()) {
			jvmConfig.next();
			String name = jvmConfig.getString(JVM_NAME_KEY, "");
			if ("all".equals(name)) {
				options.append(jvmConfig.getString(JVM_OPTIONS_KEY, ""));
				options.append(SPACE);
				// Only the first -Xmx found is kept, and the search returns the earliest
				// occurrence in the accumulated options, so later children cannot change it.
				if (jvmMaxHeapSizeFromXQE == -1) {
					jvmMaxHeapSizeFromXQE = getMemorySize(options, XMX, unspecifiedHeapSize);
				}
			} else if (vendor.equals(name)) {
				String opt = escapeArgument(jvmConfig.getString(JVM_OPTIONS_KEY, ""));
				options.append(opt);
				options.append(SPACE);
				if (jvmMaxHeapSizeFromXQE == -1) {
					jvmMaxHeapSizeFromXQE = getMemorySize(options, XMX, unspecifiedHeapSize);
				}
				if (arch.equals(SIXTY_FOUR)) {
					// Compressed refs are only added while the effective max heap stays within the configured max.
					int maxMemory = Integer.MAX_VALUE;
					// A child without a max attribute reads 0 and never qualifies. With no heap
					// size from any source, maxMemory stays Integer.MAX_VALUE, and the option is
					// skipped unless max is that large.
					int max = Integer.parseInt(jvmConfig.getString("[@max]", "0"));
					if (jvmMaxHeapSizeFromCM != unspecifiedHeapSize) {
						maxMemory = jvmMaxHeapSizeFromCM;
					}
					// Later assignments win, so rolap beats xqe.config.xml, which beats CM.
					// Example: CM 8192, this child's -Xmx12g (12288) and max 30720 give 12288 ≤
					// 30720, so compressed refs are added.
					if (jvmMaxHeapSizeFromXQE != unspecifiedHeapSize) {
						maxMemory = jvmMaxHeapSizeFromXQE;
					}
					if (jvmMaxHeapSizeFromRolapConfig != unspecifiedHeapSize) {
						maxMemory = jvmMaxHeapSizeFromRolapConfig;
					}
					if (maxMemory <= max) {
						options.append(jvmConfig.getString("[@compressedrefs]", ""));
						options.append(SPACE);
					} else {
						sLogger.log(LogLevel.INFO, "Not using compressed refs");
					}
				}
			}
		}
		// Fallback of 1024 MB for both heap sizes; nursery sizes stay unset until a source
		// supplies one or they are derived below.
		int jvmInitialHeapSize = 1 * ONE_K;
		int jvmMaxHeapSize = 1 * ONE_K;
		int jvmMaxNurseryHeapSize = unspecifiedHeapSize;
		int jvmInitialNurseryHeapSize = unspecifiedHeapSize;

		// CM settings override the default heap sizes
		if (jvmInitialHeapSizeFromCM != unspecifiedHeapSize) {
			jvmInitialHeapSize = jvmInitialHeapSizeFromCM;			
		}
		if (jvmMaxHeapSizeFromCM != unspecifiedHeapSize) {
			jvmMaxHeapSize = jvmMaxHeapSizeFromCM;			
		}		
		// Compared against 0, not -1: a CM value of 0 asks for a derived nursery, while a missing
		// property (-1) is copied and then caught by the unset check below.
		if (jvmMaxNurserySizeFromCM != CM_SYSTEM_GENERATE_NURSERY_SIZE) {
			jvmMaxNurseryHeapSize = jvmMaxNurserySizeFromCM;							
		}
		if (jvmInitialNurserySizeFromCM != CM_SYSTEM_GENERATE_NURSERY_SIZE) {
			jvmInitialNurseryHeapSize = jvmInitialNurserySizeFromCM;							
		}

		// xqe.config.xml settings override the CM max heap size
		if (jvmMaxHeapSizeFromXQE != unspecifiedHeapSize) {
			jvmMaxHeapSize = jvmMaxHeapSizeFromXQE;			
		}

		// xqe.rolap.dev.config.xml settings override all other heap size settings
		if (jvmInitialHeapSizeFromRolapConfig != unspecifiedHeapSize) {
			jvmInitialHeapSize = jvmInitialHeapSizeFromRolapConfig;
		}
		if (jvmMaxHeapSizeFromRolapConfig != unspecifiedHeapSize) {
			jvmMaxHeapSize = jvmMaxHeapSizeFromRolapConfig;
		}
		if (jvmMaxNurseryHeapSizeFromRolapConfig != unspecifiedHeapSize) {
			jvmMaxNurseryHeapSize = jvmMaxNurseryHeapSizeFromRolapConfig;			
		}
		if (jvmInitialNurseryHeapSizeFromRolapConfig != unspecifiedHeapSize) {
			jvmInitialNurseryHeapSize = jvmInitialNurseryHeapSizeFromRolapConfig;			
		}

		// Derivation uses the final heap sizes; for example, a 16384 MB max heap gives 10240/2 +
		// 6144/6 = 6144 MB.
		if (jvmMaxNurseryHeapSize == unspecifiedHeapSize) {
			jvmMaxNurseryHeapSize = calculateJvmMaxNurseryHeapSize(jvmMaxHeapSize);
		}
		if (jvmInitialNurseryHeapSize == unspecifiedHeapSize) {
			jvmInitialNurseryHeapSize = calculateJvmMaxNurseryHeapSize(jvmInitialHeapSize);
		}
		
		if (sLogger.isOn(LogLevel.TRACE)) {
			sLogger.log(LogLevel.TRACE, String.format("Validating JVM heap sizes: %s%s%s, %s%s%s, %s%s%s, %s%s%s", 
					XMS, jvmInitialHeapSize, MB,
					XMX, jvmMaxHeapSize, MB,
					jvmMaxNurserySizeFlag, jvmMaxNurseryHeapSize, MB, 
					jvmInitialNurserySizeFlag, jvmInitialNurseryHeapSize, MB));
		}
		// Corrections run in this order so each check sees the values already corrected: negative
		// sizes, then initial heap above max heap, then max nursery above max heap, then initial
		// nursery above max nursery. Example: initial 4096 with max 2048 becomes initial 2048.
		if (jvmInitialHeapSize < 0) {
			sLogger.log(String.format("Error: initial heap size (%s) < 0.  Will set initial heap size to %s.", jvmInitialHeapSize, 1 * ONE_K));
			jvmInitialHeapSize = 1 * ONE_K;
		}
		if (jvmMaxHeapSize < 0) {
			sLogger.log(String.format("Error: maximum heap size (%s) < 0.  Will set maximum heap size to %s.", jvmMaxHeapSize, 1 * ONE_K));
			jvmMaxHeapSize = 1 * ONE_K;
		}
		if (jvmMaxNurseryHeapSize < 0) {
			jvmMaxNurseryHeapSize = calculateJvmMaxNurseryHeapSize(jvmMaxHeapSize);
			sLogger.log(String.format("Error: maximum nursery heap size (%s) < 0.  Will set maximum nursery heap size to default value %s.", jvmMaxNurseryHeapSize, jvmMaxNurseryHeapSize));
		}
		if (jvmInitialNurseryHeapSize < 0) {
			sLogger.log(String.format("Error: Initial nursery heap size (%s) < 0.  Will set initial nursery heap size to maximum nursery heap size (%s).", jvmInitialNurseryHeapSize, jvmMaxNurseryHeapSize));
			jvmInitialNurseryHeapSize = jvmMaxNurseryHeapSize;
		}
		if (jvmInitialHeapSize > jvmMaxHeapSize) {
			sLogger.log(String.format("Error: initial heap size (%s) > maximum heap size (%s).  Will set initial heap size to maximum heap size.", jvmInitialHeapSize, jvmMaxHeapSize));
			jvmInitialHeapSize = jvmMaxHeapSize;
		}
		// A max nursery larger than the heap is replaced by the derived default, not clamped; for
		// example, nursery 3000 with heap 2048 becomes 1024.
		if (jvmMaxNurseryHeapSize > jvmMaxHeapSize) {
			jvmMaxNurseryHeapSize = calculateJvmMaxNurseryHeapSize(jvmMaxHeapSize);
			sLogger.log(String.format("Error: maximum nursery heap size (%s) > maximum heap size (%s).  Will set maximum nursery heap size to %s.", jvmMaxNurseryHeapSize, jvmMaxHeapSize, jvmMaxNurseryHeapSize));
		}
		if (jvmInitialNurseryHeapSize > jvmMaxNurseryHeapSize) { 
			sLogger.log(String.format("Error: Initial nursery heap size (%s) > maximum nursery heap size (%s).  Will set initial nursery heap size to maximum heap size.", jvmInitialNurseryHeapSize, jvmMaxNurseryHeapSize));
			jvmInitialNurseryHeapSize = jvmMaxNurseryHeapSize;
		}
		
		if (sLogger.isOn(LogLevel.TRACE)) {
			sLogger.log(LogLevel.TRACE, String.format("Using JVM heap sizes: %s%s%s, %s%s%s, %s%s%s, %s%s%s", 
					XMS, jvmInitialHeapSize, MB,
					XMX, jvmMaxHeapSize, MB,
					jvmMaxNurserySizeFlag, jvmMaxNurseryHeapSize, MB, 
					jvmInitialNurserySizeFlag, jvmInitialNurseryHeapSize, MB));
		}	
		
		// The four resolved sizes are emitted before all other options. The ignore lists below
		// drop the nursery flags from every source, and -Xmx from the xqe.config.xml options.
		commandLine.add(XMS+ jvmInitialHeapSize + MB);
		commandLine.add(XMX+ jvmMaxHeapSize + MB);
		commandLine.add(jvmMaxNurserySizeFlag + jvmMaxNurseryHeapSize + MB);
		commandLine.add(jvmInitialNurserySizeFlag + jvmInitialNurseryHeapSize + MB);
		// Now add other options. The nursery sizes were already added above.
		String[] ignoreOptions = new String[] {XMNX, XMNS, jvmMaxNurserySizeFlag, jvmInitialNurserySizeFlag};
		// Rolap additional args, when specified (even as an empty string), replace the CM
		// additional args entirely; the two are never combined.
		if (additionalJVMArgsFromRolapConfig != null) {
			addOptionsToCommandLine(additionalJVMArgsFromRolapConfig, "xqe.rolap.dev.config.xml", ignoreOptions);
		} else {
			addOptionsToCommandLine(jvmAdditionalArgsFromCM, "CM", ignoreOptions);
		}
		String[] ignoreOptionsXQE = new String[] {XMX, XMNX, XMNS, 
				jvmMaxNurserySizeFlag, jvmInitialNurserySizeFlag}; // the max heap and nursery sizes were already added above
		if (options != null) {
			addOptionsToCommandLine(options.toString(), "xqe.config.xml", ignoreOptionsXQE);
		}
		// Add verbose GC
		if (!jvmDisableVerboseGCLogging) {
			commandLine.add(JVM_GC_LOGGING);
			// Specify the GC log file. IBM and Sun are a little different.
			final StringBuilder verboseFileOption = new StringBuilder();
			if (vendor.startsWith(JVM_VENDOR_IBM)) {
				verboseFileOption.append(IBM_JVM_GC_VERBOSE_LOG);
				verboseFileOption.append(configuration.getXqeLogsDirectory());
				verboseFileOption.append(File.separator);
				verboseFileOption.append(IBM_JVM_GC_VERBOSE_LOG_FILENAME);
				verboseFileOption.append(COMMA);
				verboseFileOption.append(1); // IBM Specific setting. 1 = Number of files.
				verboseFileOption.append(COMMA);
				verboseFileOption.append(jvmVerboseGCLogLimit); // IBM Specific setting. jvmVerboseGCLogLimit = Number of log entries. 
			} else {
				verboseFileOption.append(JVM_GC_VEBOSE_LOG);
				verboseFileOption.append(configuration.getXqeLogsDirectory());
				verboseFileOption.append(File.separator);
				verboseFileOption.append(JVM_GC_VERBOSE_LOG_FILENAME);
			}
			commandLine.add(verboseFileOption.toString());
		}
		
		String dataDirectory = getDataDirectory();
		try { // Use the canonical form of the data directory path when available.
			dataDirectory = new File(dataDirectory).getCanonicalPath();
		} catch (IOException e) {
			// NoOp
		}
		
		// Path prefix of the per-process stamp file. The JVM's pid token is appended below, so
		// each server process gets its own stamp.
		final String xqeStampFilename = dataDirectory + File.separator + XQE_STAMP_FILENAME;

		// Balanced is used only when all three conditions hold; otherwise the generational policy
		// is added unless CM asks for Custom. Short-circuit evaluation means vmVersion is parsed
		// only on 64-bit JVMs.
		if (isIBMJava()) { // IBM JVM.
			if (arch.equals(SIXTY_FOUR) && Double.valueOf(vmVersion) >= MIN_VM_VERSION && jvmGCPolicy.equals("http://developer.norbevia.com/ceba/constants/gcPolicyEnum#Balanced")) {
				// Balanced GC is only used on 64-bit, version 2.6 of the JVM and later.
				commandLine.add(CubingServicesConnectionFactory.IBM_BALANCED);
				} else {
					// Use IBM_BALANCED or IBM_GENERATIONAL but not both.
					if (!jvmGCPolicy.equals("http://developer.norbevia.com/ceba/constants/gcPolicyEnum#Custom")) {
						commandLine.add(CubingServicesConnectionFactory.IBM_GENERATIONAL);
					}
				}
				
			// The stamp prefix inside the out-of-memory command is replaced by the full stamp path
			// plus the pid token, quoted if it contains spaces. An out-of-memory error then
			// deletes this process's stamp, e.g. exec=rm -f /data/.xqe.%pid > /dev/null.
			if (isWindows()) {
				commandLine.add(IBM_WINDOWS_OUTOFMEMORY
						.replace(XQE_STAMP_FILENAME, quoteSpacesInPath(xqeStampFilename + JVM_IBM_PID)));
			} else {
				commandLine.add(IBM_UNIX_OUTOFMEMORY
						.replace(XQE_STAMP_FILENAME, quoteSpacesInPath(xqeStampFilename + JVM_IBM_PID)));
			}						
		} else { // SUN JVM.
			if (!jvmGCPolicy.equals("http://developer.norbevia.com/ceba/constants/gcPolicyEnum#Custom")) {
				commandLine.addAll(Arrays.asList(GENERATIONAL));
			}
				
			if (isWindows()) {
				commandLine.add(WINDOWS_OUTOFMEMORY
						.replace(XQE_STAMP_FILENAME, quoteSpacesInPath(xqeStampFilename + JVM_PID)));
			} else {
				commandLine.add(UNIX_OUTOFMEMORY
						.replace(XQE_STAMP_FILENAME, quoteSpacesInPath(xqeStampFilename + JVM_PID)));
			}		
		}

		// Pass the location of the COG_ROOT folder to the server process.
		String cogRoot = CCLConfigurationUtils.resolveEffectivePath("..");
		// Omitted entirely when the parent path cannot be resolved.
		if (cogRoot != null)
			commandLine.add("-D" + COG_ROOT + "=" + cogRoot);

		commandLine.add( PARENT_PROCESS_ID + String.valueOf(DQServer.getLocalProcessId()));
		commandLine.add("-Dorg.xerial.snappy.tempdir=" + java.lang.System.getProperty("org.xerial.snappy.tempdir"));
		commandLine.add( "-Dcubingservices_home=" + v5DataServerHome);
		commandLine.add( "-Dcubingservices_data=" + dataDirectory);
		// added without a value; the process port is appended to this parameter later
		commandLine.add(PARENT_PROCESS_PORT_NAME);
				
		// Built from the bin directory, its sibling drivers directory and any databaseJNIPath;
		// this throws if that path contains a space.
		commandLine.add(getJavaLibraryPath(databaseLocationProperties, cclConfig));

		// Pass the Java property "java.rmi.server.hostname" on to the server process when it is set.
		String rmiHostnameKey = "java.rmi.server.hostname";
		String rmiHostnameValue = System.getProperty(rmiHostnameKey);
		if (rmiHostnameValue != null && ! rmiHostnameValue.isEmpty()) {
			commandLine.add(MINUS_D + rmiHostnameKey + EQUAL + rmiHostnameValue);
		}

		// Dispatcher commands go last; constructSimpleCommandLine copies the last four of them.
		addDispProcCmds(commandLine);
				
		if (sLogger.isOn(LogLevel.TRACE)) {	
			sLogger.log(LogLevel.TRACE, "Setting command line: " + commandLine.toString());
		}
	}

	/**
	 * Appends the trimmed text of each cached dispatcher element in order. dispChildProcCmdList
	 * must have been set by getProcessArguments.
	 */
	private static void addDispProcCmds(List<String> commandList) {
		Iterator<Element> iterator = dispChildProcCmdList.iterator();
		while (iterator.hasNext()) {
			commandList.add(iterator.next().getTextTrim());
		}

	}

	/**
	 * Builds <java.home>/bin/<exe_name> from the running JVM's home, so the server process runs on
	 * the same Java installation; for example, /opt/jre with java gives /opt/jre/bin/java. It also
	 * recreates sLogger, which is why it must run before the other methods here that log.
	 */
	private static StringBuilder createJavaCommand() {
		final String javaHome = java.lang.System.getProperty("java.home");
		final String exeName = dispInitParamMap.get("exe_name");
		StringBuilder strBldr = new StringBuilder(javaHome);
		strBldr.append(File.separator);
		strBldr.append(BIN);
		strBldr.append(File.separator);
		strBldr.append(exeName);
		sLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.ERROR);
		if (sLogger.isOn(LogLevel.TRACE)) {
			sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (java.home):" + javaHome);
			sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (constructCommandLine>>strBldr):" + strBldr.toString());
		}
		return strBldr;
	}

	/**
	 * Escape the parameters: every "^" in the argument is replaced with a ",".
	 * 
	 */
	private static String escapeArgument(String argument) {
		// Applied to the CM additional args and to vendor-specific options; for example,
		// -Dlist=a^b becomes -Dlist=a,b.
		return argument.replace('^', ',');
	}
	
	/**
	 * True when os.name starts with "Windows"; this chooses the cmd.exe form of the out-of-memory
	 * command.
	 */
	private static boolean isWindows() {
		boolean bWindows = false;
		final String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			bWindows = true;
		}
		return bWindows;
	}
	
	/**
	 * This single vendor test decides the nursery flag syntax, the GC policy options and the
	 * out-of-memory option syntax.
	 */
	public static boolean isIBMJava() {
		final String vendor = System.getProperty("java.vendor"); 
		return vendor.startsWith(JVM_VENDOR_IBM);
	}
		
	/**
	 * Wraps a path containing a space in backslash-escaped double quotes, so /my data/.xqe.%p
	 * becomes \"/my data/.xqe.%p\" and stays one word inside the out-of-memory command string.
	 * Paths without spaces come back unchanged.
	 */
	private static String quoteSpacesInPath(String path) {
		if (path.contains(SPACE)) {final String quote = "\\\"";
			return quote + path + quote;
		}
		return path;
	}

	/**
	 * Integer megabyte arithmetic: half of the heap up to 10240, plus one sixth of the rest. 4096
	 * gives 2048, and 16384 gives 5120 + 1024 = 6144. It is also used to derive initial nursery
	 * sizes from initial heap sizes.
	 */
	private static int calculateJvmMaxNurseryHeapSize(final int jvmMaxHeapSize) {
		final int jvmSmallHeapPortion = Math.min(jvmMaxHeapSize, DEFAULT_MAX_NURSERY_LARGE_HEAP_THRESHOLD);
		int jvmMaxNurseryHeapSize = jvmSmallHeapPortion / DEFAULT_MAX_NURSERY_SMALL_HEAP_SIZE_DIVISOR;
		if (jvmMaxHeapSize > DEFAULT_MAX_NURSERY_LARGE_HEAP_THRESHOLD) {
			jvmMaxNurseryHeapSize = jvmMaxNurseryHeapSize + ((jvmMaxHeapSize - jvmSmallHeapPortion) / DEFAULT_MAX_NURSERY_LARGE_HEAP_SIZE_DIVISOR);
		}
		return jvmMaxNurseryHeapSize;
	}
	
	/**
	 * Splits options on whitespace and appends each token to commandLine unless it starts with one
	 * of the ignore prefixes; null or empty options add nothing. Matching is by prefix, so -Xmx
	 * also catches -Xmx2g.
	 */
	private static void addOptionsToCommandLine(String options, String source, String[] ignoreOptions) {
		if (options != null && options.length() > 0) {
			if (sLogger.isOn(LogLevel.TRACE)) {
				sLogger.log(LogLevel.TRACE, String.format("Appending additional JVM args from %s to the command line: %s", source, options));
			}
			StringTokenizer tokenizer = new StringTokenizer(options);
			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				boolean addToken = true;
				for (String option : ignoreOptions) {
					if (token.startsWith(option)) {
						if (sLogger.isOn(LogLevel.TRACE)) {
							sLogger.log(LogLevel.TRACE, String.format("Ignoring additional JVM arg: %s", token));
						}
						addToken = false;
						break;
					}
				}
				if (addToken) {
					commandLine.add(token);
				}
			}
		}
	}

	/*
	 * Method which takes the options data and extracts the appropriate memory
	 * size for the memory type flag passed in. returns defaultVal if not found
	 * in the JVM options passed in.
	 */
	private static int getMemorySize(StringBuilder options, String memType, int defaultVal) {
		// Parses the options from the "memType" flag to the next blank space;
		// the last character is the unit (g, m or k, in either case), or a digit for bytes.
		// eg: -Xmx1024m, -Xmx2g, -Xms1024m
		int memStart = options.indexOf(memType);
		// Returns the value of the first occurrence of memType in megabytes, or defaultVal when
		// the flag is absent. Examples: -Xmx2g gives 2048, -Xmx512m gives 512, -Xmx524288k gives
		// 512, and a bare byte count -Xmx1073741824 gives 1024.
		int memValue = defaultVal;
		if (memStart != -1) {
			// The value ends at the next space or at the end of the buffer; the trailing space
			// that callers append after each option group relies on this.
			int memEnd = options.indexOf(SPACE, memStart);
			if (memEnd == -1)
				memEnd = options.length();
			// Get the substring from the location of -X plus length of flag
			// index. Don't include the last character when it is a unit letter.
			char unit = Character.toLowerCase(options.charAt(memEnd - 1));
			// A digit as the last character means a byte count, so the whole run is parsed;
			// otherwise the unit letter is dropped before parsing.
			String memStrWithoutLetter = options.substring(memStart + memType.length(), Character.isDigit(unit) ? memEnd : memEnd - 1);
			
			if (memStrWithoutLetter != null) {
				long memNumber = Long.parseLong(memStrWithoutLetter);
				// Byte counts are converted to megabytes here (divided by 1024*1024) and then fall
				// into the switch's default branch, which only logs. Letter units are scaled in
				// the switch: g multiplies by 1024, k divides by 1024.
				memValue = (int) (Character.isDigit(unit) ? memNumber / (ONE_K * ONE_K) : memNumber);
			}
			
			try {
				switch (unit) {
				case 'g':
					memValue *= ONE_K;
					break;
				case 'm':
					break;
				case 'k':
					memValue /= ONE_K;
					break;
				default:
					sLogger.log(LogLevel.TRACE, "Unknown size for " + memType);
					break;
				}
			} catch (IndexOutOfBoundsException e) {
				sLogger.log("Error parsing memory size unit of measure for " + memType);
				memValue = defaultVal;
			}
		}
		return memValue;
	}

	/**
	 * Concatenates the various jar directories, individual jars and class directories
	 * into a class path.
	 * 
	 * @param initParamMap
	 * @param cclConfig
	 * @param properties 
	 */
	private static String buildClassPath(Map<String, String> initParamMap,
			ICCLConfiguration cclConfig, Properties properties) {

		// need to handle multiple directories as well as individual jar files
		String jarDirs = initParamMap.get("JAR_DIRS");
		// Recreates the logger, so this method does not depend on createJavaCommand having run.
		sLogger= XQELog.getLogger(ServiceEnumeration.XQE,"XQE", "InitTerm", LogLevel.ERROR);
		sLogger.log(LogLevel.TRACE,"CubingServicesConnectionFactory Information (buildClassPath>>>jarDirs(Before)):" + jarDirs);
		
		// Where the path separator is ";" this changes nothing; elsewhere semicolons become the
		// platform separator, so either form splits the same way. JAR_DIRS must be present, since
		// replaceAll is called on it directly.
		jarDirs = jarDirs.replaceAll(SEMI_COLON, File.pathSeparator); // need to replace our separator with Java's so that StringTokenizer works
		sLogger.log(LogLevel.TRACE,"CubingServicesConnectionFactory Information (buildClassPath>>>jarDirs(After)):" + jarDirs);
		
		StringTokenizer tokenizer = new StringTokenizer(jarDirs, File.pathSeparator);
		sLogger.log(LogLevel.TRACE,"CubingServicesConnectionFactory Information (File.pathSeparator):" + File.pathSeparator);

		String[] directories = new String[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			directories[i] = tokenizer.nextToken();
			directories[i] = cclConfig.resolveEffectivePath(directories[i]);
			i++;
		}
	
		// Individual jars and class directories come first; each jar directory
		// is then added with "/*" appended to scoop up every jar in it.
		StringBuilder strBldr = new StringBuilder();
		// JARS is optional, while CLASSES_DIRS below is read without a null check and must be
		// present.
		String jars = initParamMap.get("JARS");
		if (jars != null) {
			jars = jars.replaceAll(SEMI_COLON, File.pathSeparator);
			tokenizer = new StringTokenizer(jars, File.pathSeparator);
			while (tokenizer.hasMoreTokens()) {
				strBldr.append(cclConfig.resolveEffectivePath(tokenizer.nextToken()));
				strBldr.append(File.pathSeparator);
			}
		}
		String classesDirs = initParamMap.get("CLASSES_DIRS");
		classesDirs = classesDirs.replaceAll(SEMI_COLON, File.pathSeparator);
		tokenizer = new StringTokenizer(classesDirs, File.pathSeparator);
		while (tokenizer.hasMoreTokens()) {
			strBldr.append(cclConfig.resolveEffectivePath(tokenizer.nextToken()));
			strBldr.append(File.pathSeparator);
		}
		
		// Accepts names ending in .jar or .zip in any letter case.
		FileFilter jarFileFilter = new FileFilter(){
			@Override
			public boolean accept(File pathname)
		    {
		        return pathname.getName().toLowerCase().endsWith(".jar") 
		        		|| pathname.getName().toLowerCase().endsWith(".zip");
		    }
		};
				
		for (int dirIndex=0; dirIndex<directories.length; dirIndex++) {
			File aFile = new File(directories[dirIndex]);
			if (aFile.isDirectory()) {
				strBldr.append(aFile.getAbsolutePath());
				strBldr.append(File.separator);
				strBldr.append(ASTERISK);
				strBldr.append(File.pathSeparator);
			}
		}
		
		// Database driver and ARBORPATH entries come last, so the JVM finds a class in earlier
		// entries first if it appears twice.
		addDatabaseDrivers(strBldr, properties);
		addEssbaseClientJars(strBldr, jarFileFilter);
		
		sLogger.log(LogLevel.TRACE,"CubingServicesConnectionFactory Information (buildClassPath>>>ClassPath string): " + strBldr.toString());

		return strBldr.toString();
	}
	
	/**
	 * Reads key=value pairs from the file at databaseClasspathLocationFile, which
	 * constructCommandLine must set first. A missing file yields empty properties, while a read
	 * failure is recorded in lastError and thrown.
	 */
	private static Properties loadDatabaseDriverLocationProperties() {
		
		final Properties properties = new Properties();

		final File propertiesXMLFile = new File(databaseClasspathLocationFile);
		if (propertiesXMLFile.exists()) {
			try {
			    final InputStream inStream = new BufferedInputStream( new FileInputStream(propertiesXMLFile) );
			    properties.load(inStream);
			} catch (Exception e) {
				lastError = new V5ServerProcessException(XQEMessageKeys.GEN_UnableToLoadDatabaseLocationFiles, e, databaseClasspathLocationFile);   
				throw lastError;
			}
		}
		return properties;
	}

	

	/**
	 * Adds the database driver jars.
	 * 
	 * @param strBldr the command line
	 * @param properties the properties to load the environment settings from
	 */
	private static void addDatabaseDrivers(StringBuilder strBldr, Properties properties) {   

		// The value is appended as given, with no trailing separator.
		final String databaseClasspath = properties.getProperty("databaseClasspath");
		if (databaseClasspath == null || "".equals(databaseClasspath)) {
			return;
		} else {
			// Classpaths with spaces in them are rejected.
			if (databaseClasspath.indexOf(' ') != -1) { 
				lastError = new V5ServerProcessException(XQEMessageKeys.GEN_SpacesInClasspathNotAllowed, databaseClasspathLocationFile);
				throw lastError;
			} else {
				strBldr.append(databaseClasspath);
			}
		}
	}

	/** 
	 * Adds the Essbase client jars from ARBORPATH.
	 * 
	 * @param strBldr the command line
	 * @param jarFileFilter the filter for jar and zip files
	 */
	private static void addEssbaseClientJars(StringBuilder strBldr, FileFilter jarFileFilter) {
		// Returns without adding anything when the environment cannot be read or ARBORPATH is
		// unset; both cases are logged at INFO, not raised.
		String arborpath = null;
		try {
			arborpath = java.lang.System.getenv("ARBORPATH");
		} catch (SecurityException e) {
			sLogger.log(LogLevel.INFO, "System.getenv() call is not permitted by security policy." );
			sLogger.log(LogLevel.INFO, "To permit it add a RuntimePermission \"getenv.*\" to ~/.java.policy file.");
			return; // exit
		}
		if (arborpath == null) {
			sLogger.log(LogLevel.INFO, "Environment variable ARBORPATH for Oracle/Essbase is not set.");
			return;
		}
		String essClientDir = buildPath(arborpath, "JavaAPI", "lib");
		File essbaseDir = new File(essClientDir);
		if (!essbaseDir.exists()) {
			essClientDir = buildPath(arborpath, "lib");
			essbaseDir = new File(essClientDir);
			if (!essbaseDir.exists()) {
				sLogger.log(LogLevel.INFO, "Cannot find the directory with Essbase client JAR files.");
				return; // exit
			}
		}
		strBldr.append(essbaseDir.getAbsolutePath());
		strBldr.append(File.separator);
		strBldr.append(ASTERISK);
		strBldr.append(File.pathSeparator);

		// When this second environment variable is set, one fixed jar path below it is added
		// without checking that the file exists.
		String epmOracleHome = java.lang.System.getenv("EPM_ORACLE_HOME");
		if (epmOracleHome != null) {
			String essbaseJar = buildPath(epmOracleHome, "common", "loggers", "ODL", "1.0.0", "lib", "ojdl.jar");
			strBldr.append(essbaseJar);
			strBldr.append(File.pathSeparator);
		}
	}
	
	/**
	 * Builds the file path using the passed in sub-path strings. 
	 * 
	 */
	private static String buildPath(final String... strings) {		
		// Joins the parts with File.separator, so ("/opt/a", "lib") gives /opt/a/lib; with no
		// parts it returns an empty string.
		if (strings.length > 0) {
			StringBuilder sb = new StringBuilder(strings[0]);
			for (int i=1; i<strings.length; i++) {
				sb.append(File.separator);
				sb.append(strings[i]);
			}
			return sb.toString();
		} else { 
			return "";
		}
	}
	
	/**
	 * Retrieves the bin directory
	 * 
	 * @return the bin directory
	 */
	private static String getBinDirectory() {
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		if (config == null) {
			XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, XQECCLConfigurationAdapter.createDefaultConfiguration());
		}
		final String binDir = config.getBinDirectory();
		return binDir; 
	}

	/**
	 * Retrieves the server application data directory
	 * 
	 * @return the datadirectory
	 */
	private static String getDataDirectory() {
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		if (config == null) {
			XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, XQECCLConfigurationAdapter.createDefaultConfiguration());
		}
		final String dataDir = config.getDataDirectory();
		return dataDir; 
	}

	/**
	 * Get the java.library.path setting for the server process.
	 * @param properties the properties to load the environment settings from
	 */
	private static String getJavaLibraryPath(Properties properties, ICCLConfiguration cclConfig) {
		// On a system using ":" and bin /x/bin the result is
		// -Djava.library.path=/x/bin:/x/bin/../drivers:, followed by databaseJNIPath when one is
		// set.
		final StringBuilder strBldr = new StringBuilder("-Djava.library.path=");
		sLogger= XQELog.getLogger(ServiceEnumeration.XQE,"XQE", "InitTerm", LogLevel.ERROR);
		sLogger.log(LogLevel.TRACE,"CubingServicesConnectionFactory Information (XQEConfiguration->BinDirectory):" + getBinDirectory());
		strBldr.append(getBinDirectory());
		strBldr.append(File.pathSeparator);
		strBldr.append(getDriversDirectory());
		strBldr.append(File.pathSeparator);
		
		//JNI paths of the database drivers are added here too.
		sLogger.log(LogLevel.TRACE,"CubingServicesConnectionFactory Information (getJavaLibraryPath-strBldr):" + strBldr.toString());

		// A databaseJNIPath containing a space is rejected with the same message key as the
		// classpath check, and the exception is kept in lastError.
		final String databaseJNIPath = properties.getProperty("databaseJNIPath");
		if (databaseJNIPath == null || "".equals(databaseJNIPath)) {
			return strBldr.toString();
		} else {
			// Paths with spaces in them are rejected.
			if (databaseJNIPath.indexOf(' ') != -1) { 
				lastError = new V5ServerProcessException(XQEMessageKeys.GEN_SpacesInClasspathNotAllowed, databaseClasspathLocationFile);
				throw lastError;
			} else {
				strBldr.append(databaseJNIPath);
			}
		}
		return strBldr.toString();
	}

	/**
	 * Retrieves the server library drivers directory
	 * 
	 * @return the drivers directory
	 */
	private static String getDriversDirectory() {
		// The bin directory's sibling, written with .. rather than normalised.
		final String driversDir = getBinDirectory() + File.separator + PARENT_DIRECTORY + File.separator + DRIVERS_DIRECTORY;
		return driversDir; 
	}
	
	/**
	 * Refreshes the shared XQE configuration from the new CCL configuration, creating a default
	 * one if none exists. It then builds both command lines only if commandLine is empty, so
	 * repeated configure calls keep the first command line until reconstructCommandLine clears it.
	 */
	private static void constructCommandLine(Configuration configuration) {
		ICCLConfiguration cclConfig = configuration.getICCLConfiguration();
		XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		
		if (xqeConfig == null) {
			XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, XQECCLConfigurationAdapter.createDefaultConfiguration(cclConfig));
		} else {
			xqeConfig.update(cclConfig);
		}
		
		if (commandLine.isEmpty()) {
			try {
				constructCommandLine(cclConfig);
			} catch (RuntimeException e) {
				commandLine.clear();
				throw e;
			}
			constructSimpleCommandLine(cclConfig);
		}
	}
	
	/**
	 * Forms a simplified command line for starting the CS server
	 */
	private static void constructSimpleCommandLine(ICCLConfiguration cclConfig) {
		// Cleared first, unlike commandLine, so it holds only the latest build's entries.
		simpleCommandLine.clear();	
		StringBuilder javaCmd = createJavaCommand();
		simpleCommandLine.add(javaCmd.toString());
		ArrayList<String> listFromFile = new ArrayList<String>();
		// Needs at least four dispatcher command entries; with fewer, subList gets a negative
		// start index and throws IndexOutOfBoundsException.
		addDispProcCmds(listFromFile);
		// Get last 4 entries that were passed into list
		simpleCommandLine.addAll(listFromFile.subList(listFromFile.size() - 4, listFromFile.size()));			
	}

	/**
	 * Forms a new command line based on the new configuration
	 * @param configuration the configuration to use to create the new command line
	 */
	protected static void reconstructCommandLine(Configuration configuration) {
		// Clearing first defeats the empty check in constructCommandLine and forces a full rebuild
		// with the new configuration.
		commandLine.clear();
		constructCommandLine(configuration);
	}
	
	/**
	 * Configures this connection factory based on the configuration passed in. 
	 * @param configuration the configuration to configure this connection factory
	 */
	@Override
	public void configure(Configuration configuration) {
		// currentConfiguration is stored before the command line is built, so it is set even when
		// building throws; the MBean registrations below run only after a successful build.
		super.configure(configuration);
		currentConfiguration = configuration;
		constructCommandLine(configuration);
		AdminConsoleAutoRegistration.addXqeJMXMBean();
		AdminConsoleMetricsMBean.createMBean(PogoMBeanServer.getInstance().getServer());
		XqeSystemMetricsManager.createProxyMBean();
	}
	
    /**
     * Delete the XQE specific filestamps if they exist from the XQE Stamp directory.
     * 
     * @param xqeConfig the xqeConfiguration
     */
    public static void removeDQServerFilestamps(XQEConfiguration xqeConfig) {
    	// Stamp files live in the configured data directory, the same directory used for
    	// xqeStampFilename in constructCommandLine.
    	final String xqeStampDirectoryName = xqeConfig.getDataDirectory();
    	removeDQServerFilestamps(xqeStampDirectoryName);    	
    }
    
    public static void removeDQServerFilestamps(String xqeStampDirectoryName) {
        File xqeStampDirectory = new File(xqeStampDirectoryName);
        // Matches every file whose name starts with .xqe., so the stamps of all server processes
        // are removed, not just one.
        File[] xqeFilestamps = xqeStampDirectory.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File file, String name) {
            return name.startsWith(XQE_STAMP_FILENAME); // XQE "filestamp" specific to the process spawned.
            } 
        });
        
        // listFiles returns null when the path is not a readable directory; that case is raised as
        // an XQERuntimeException.
        if (xqeFilestamps == null) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Invalid or inaccessible directory: " + xqeStampDirectoryName);                        
        }

        for (File xqeFilestamp : xqeFilestamps) {
        	// The boolean result of delete is not checked.
        	xqeFilestamp.delete();
        }
    }

	/**
	 * Configures the request invoker for this connection factory.
	 * @param configuration the configuration to use for this connection factory
	 */
	@Override
	protected void configureRequestInvoker(Configuration configuration) {
		super.configureRequestInvoker(configuration);
		// Applied after the superclass setup, so this 30 second value replaces any default set
		// there.
		getRequestInvoker().setDefaultTimeout(DEFAULT_QUEUE_TIMEOUT_MS);
	}	
	/**
	 * Returns the command line created from the current configuration
	 * @return the command line created from the current configuration
	 */
	protected static List<String> getCommandLine() {
		// An empty list means the last build failed, since the list is cleared on failure, so the
		// recorded error is rethrown. Callers receive the shared list itself.
		if (commandLine.isEmpty()) {
			throw lastError;
		}
		return commandLine;
	}
	
	/**
	 * Returns the configuration that created the command line 
	 * @return the configuration that created the command line
	 */
	protected static Configuration getCurrentConfiguration() {
		return currentConfiguration;
	}
	
	/**
	 * @param config the currentConfiguration to set
	 */
	protected static void setCurrentConfiguration(Configuration config) {
		CubingServicesConnectionFactory.currentConfiguration = config;
	}

	/**
	 * Returns the data server home directory.
	 * @return the data server home directory.
	 */
	protected static String getV5DataServerHome() {
		return v5DataServerHome;
	}

	@Override
	public void start() {
		super.start();
		// The status changes only after the superclass call returns; if that call throws, the
		// status keeps its previous value.
		setOperationalStatus(ServiceStatus.AVAILABLE);
	}

	@Override
	public void stop() {
		super.stop();
		setOperationalStatus(ServiceStatus.UNAVAILABLE);
	}

	@Override
	public void suspend(boolean force) {
		super.suspend(force);
		setOperationalStatus(ServiceStatus.PARTIALLYAVAILABLE);
	}

	@Override
	public void resume() {
		super.resume();
		// Besides resuming, asks the process manager to start one more server process before
		// reporting availability.
		getProcessManager().createAnotherProcess();
		setOperationalStatus(ServiceStatus.AVAILABLE);
	}
	
	/**
	 * Each call wraps the shared request invoker in a new connection; synchronized on this factory
	 * instance.
	 */
	public synchronized IConnection getConnection() {
		return new CubingServicesConnection(getRequestInvoker());
	}

	/**
	 * Connection type handed out by getConnection; apart from its constructor, it only overrides
	 * waitReceivedForRequest.
	 */
	private static class CubingServicesConnection extends BIBusTKServerConnection {
		
		CubingServicesConnection(BIBusTKServerRequestInvoker requestInvoker) {
			super(requestInvoker);
		}

		/**
		 * Always false, whatever the message or async context.
		 */
		public boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac) {
			return false;
		}
	}

	/**
	 * Returns the shared static list, which stays empty until a full command line has been built
	 * successfully.
	 */
	public static List<String> getSimpleCommandLine() {
		return simpleCommandLine;		
	}
	
}
