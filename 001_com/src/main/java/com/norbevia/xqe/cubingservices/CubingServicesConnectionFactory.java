/*
 * Builds, once per process, the command line used to launch a separate Java server process, and
 * tracks the service's operational status. The dispatcher first calls getProcessArguments, which
 * stores the child-process arguments and init parameters in static fields. Then configure calls
 * constructCommandLine, which reads those fields and assembles the command line in a fixed order:
 * the java executable, then the JVM options, the -D properties, the native library path, the
 * classpath, and last the dispatcher's own arguments. The command line, the configuration, the
 * last error and the status are all static, so every instance shares them. The lifecycle overrides
 * (start, stop, suspend, resume) move the status between Available and PartiallyAvailable.
 */
package com.norbevia.xqe.cubingservices;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerConnectionFactory;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.xqe.adminconsole.fragmentproducer.registration.AdminConsoleAutoRegistration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.mib.QueryServiceRequestReporter;
import com.norbevia.xqe.mib.XqeAgent;
import com.norbevia.xqe.mib.XqeSystemMetricsManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * Connection factory for the query service process. The command line, configuration and
 * operational status are held in static fields and shared by all instances.
 */
public class CubingServicesConnectionFactory extends BIBusTKServerConnectionFactory {
    private static final String SPACE = " ";
    private static final String XMX = "-Xmx";
    private static final int ONE_K = 1024;
    private static final String JVM_VENDOR_OPTIONS_KEY = "jvm.vendor";
	private static final String JVM_NAME_KEY = "[@name]";
	private static final String JVM_OPTIONS_KEY = "[@options]";
    
	/**
	 * Stays PartiallyAvailable until start or resume runs; every change goes through
	 * setOperationalStatus so the timestamp below stays in step with it.
	 */
	private static String operationalStatus = "PartiallyAvailable";		// Default operational status.
	// Time of the last change of the operational status
	private static Date operationalStatusLastUpdateTime = null;
	
	/**
	 * Returns null until setOperationalStatus has been called at least once.
	 */
	public static Date getOperationalStatusLastUpdateTime() {
		return operationalStatusLastUpdateTime;
	}
	public static String getOperationalStatus() {
		return operationalStatus;
	}
    private static final String SEMI_COLON = ";";
	/**
	 * Stores the new status and stamps it with the current wall-clock time, even when the status
	 * has not changed.
	 */
	public static void setOperationalStatus(String opStatus) {
		operationalStatus = opStatus;
        // Keep track of the last update to the operational status
        operationalStatusLastUpdateTime = new Date(System.currentTimeMillis());
	}
	/**
	 * Attaches a request reporter, labelled for the query service, to the inherited process
	 * manager.
	 */
	public void init() {
		processManager.setRequestReporter(new QueryServiceRequestReporter("QueryService", "queryService"));
	}
    private static final String BIN = "bin";
    private static final String LIB = "lib";
    private static final String DOT_DOT = "..";
    /**
     * Filled once by constructCommandLine and then reused by every later configure call. Any
     * non-empty content is treated as a finished command line, which is why a failed build must
     * clear it.
     */
    private static List<String> commandLine = new ArrayList<String>();
    private static Configuration currentConfiguration = null;
    private static String v5DataServerHome = null;
    private static String servletPath = null;
    private static final String [] ONE_EMPTY_STRING_ARRAY = new String [] {""};
    private static final int DEFAULT_QUEUE_TIMEOUT_MS = 30000;
    private static String databaseClasspathLocationFile;
    /**
     * Holds the exception from the most recent failed build step; getCommandLine rethrows it when
     * the command line is empty.
     */
    private static V5ServerProcessException lastError;
    /**
     * Fetched again in constructCommandLine, buildClassPath and getJavaLibraryPath.
     * addEssbaseClientJars does not fetch it and relies on buildClassPath having already set it.
     */
    private static XQELogger sLogger = null;
    
    /**
     * Returns the worker request path passed in by the dispatcher.
     */
    protected static String getServletPath() {
        return servletPath;
    }
    // Dispatcher-supplied arguments, kept for constructCommandLine.
    public static final String PARENT_PROCESS_PORT_NAME = "-DParentProcessPort=";
    private static List<Element> dispChildProcCmdList = null;
    private static Map<String, String> dispInitParamMap = null;
    /**
     * Must run before configure, because constructCommandLine reads both stored collections and
     * calls dispInitParamMap.get without a null check. The returned array holds a single empty
     * string, not the arguments themselves.
     */
    public String [] getProcessArguments(List childProcCmdList, Map initParamMap) {
    	dispChildProcCmdList = childProcCmdList;
    	dispInitParamMap = initParamMap;
    	// Exposed through getServletPath. It is null when the dispatcher's map has no
    	// worker_request_path entry.
    	servletPath = dispInitParamMap.get("worker_request_path");
    	return ONE_EMPTY_STRING_ARRAY;
    }
    /**
     * Reads CS_HOME, exe_name, JAR_DIRS and CLASSES_DIRS from the stored init parameters. It
     * throws V5ServerProcessException, also stored in lastError, when the java executable or the
     * driver-location file cannot be used.
     */
    @SuppressWarnings("unchecked")
    private void constructCommandLine(ICCLConfiguration cclConfig) {

        // The resolved CS_HOME becomes the server home. That home is the base for the
        // driver-location file and for -Dcubingservices_home.
        String csHome = dispInitParamMap.get("CS_HOME");
        v5DataServerHome = cclConfig.resolveEffectivePath(csHome);
        
        String javaHome = System.getProperty("java.home");
        String exeName = dispInitParamMap.get("exe_name");
		
        // Points at the running JVM's own bin directory. For example, java.home /opt/jre with
        // exe_name java gives /opt/jre/bin/java on Unix.
        StringBuilder strBldr = new StringBuilder(javaHome);
        strBldr.append(File.separator);
        strBldr.append(BIN);
        strBldr.append(File.separator);
        strBldr.append(exeName);
        
        // Must be assigned before the trace checks below and before the helper calls that log
        // through this shared field.
        sLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.ERROR);
    	
        if (sLogger.isOn(LogLevel.TRACE)) {
    		sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (java.home):" 
    				+ javaHome);
    		sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (constructCommandLine>>strBldr):" 
    				+ strBldr.toString());
    	}
        
        String javaExecuteable = strBldr.toString();
        File javaFile = new File(javaExecuteable);
        // Fails before anything is added to commandLine, so a missing executable leaves the list
        // empty and later configure calls try again.
        if(!javaFile.exists()) {
            lastError = new V5ServerProcessException(XQEMessageKeys.GEN_JVMLoadError, javaExecuteable);
            throw lastError;
        }
        
        databaseClasspathLocationFile = v5DataServerHome + File.separator + "databaseDriverLocations.properties";
        
        // Returns empty Properties when the file is absent. In that case both the driver classpath
        // and the JNI path additions are skipped.
        Properties databaseLocationProperties = loadDatabaseDriverLocationProperties();
        
        commandLine.add(javaExecuteable);
        String vendor = System.getProperty("java.vendor");
        String version = System.getProperty("java.version");
        String arch = System.getProperty("sun.arch.data.model");
        
        if (sLogger.isOn(LogLevel.TRACE)) {
        	sLogger.log(LogLevel.TRACE, "Setting JVM parameters for " + vendor);
        }
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// Walks every jvm.vendor child entry. Entries named all contribute their options whatever
		// the vendor, and an entry whose name equals java.vendor also adds the Java 6 and
		// compressed-refs extras. Each fragment is followed by a space so that fragments never run
		// together.
		XQESubConfiguration jvmConfig = configuration.getChildren(JVM_VENDOR_OPTIONS_KEY);
        StringBuilder options = new StringBuilder();
        while(jvmConfig.hasNext()) {
            jvmConfig.next();
            String name = jvmConfig.getString(JVM_NAME_KEY, "");
            if ("all".equals(name)) {
                options.append(jvmConfig.getString(JVM_OPTIONS_KEY, ""));
                options.append(SPACE);
            } else if (vendor.equals(name)) {
                options.append(jvmConfig.getString(JVM_OPTIONS_KEY, ""));
                options.append(SPACE);
                if (version.startsWith("1.6")) { // JVM 6 specific options
                	options.append(jvmConfig.getString("[@java6]", ""));
                	options.append(SPACE);
                    if (arch.equals("64")) {
                    	// Searches all the options gathered so far, not just this entry's, so the
                    	// first -Xmx seen from any earlier entry is the one measured.
                    	int start = options.indexOf(XMX);
                    	int maxMemory = Integer.MAX_VALUE; // prevent accidental use of compressed pointers
                    	if (start == -1) {
                    		sLogger.log("Error parsing options for " + XMX + ", not using compressed refs");
                    	} else {
                    		int end = options.indexOf(SPACE, start);
                    		if (end == -1) {
                    			end = options.length()-1;
                    		}
                    		// This drops the unit letter. For example, with options "-Xmx2g "
                    		// start is 0 and end is 6, so the substring is "2" and charAt(5) is
                    		// 'g', which gives 2 * 1024 = 2048 MB.
                    		String maxMemoryString = options.substring(start+XMX.length(), end-1);
                    		if(maxMemoryString != null){
                    			maxMemory = Integer.parseInt(maxMemoryString);
                    		}
                    		try {                   		
                       			switch (options.charAt(end-1)) { // unit of measure
                       			case 'm': break; // already in MB
                       			case 'g': maxMemory *= ONE_K; break; // max is in MB
                       			default:
                       				sLogger.log(LogLevel.TRACE,"Unknown size, ignoring compressed refs option");
                       			}
                        	} catch(IndexOutOfBoundsException ex) {
                        		sLogger.log("Error parsing memory size unit of measure for " + XMX + ", not using compressed refs");
                        		maxMemory = Integer.MAX_VALUE;
                        	}
                    	}
                    	// The heap limit in MB allowed for compressed refs. When the [@max]
                    	// attribute is absent the limit is 0, so the option is skipped for any
                    	// positive heap size.
                    	int max = Integer.parseInt(jvmConfig.getString("[@max]","0"));
                    	if (maxMemory <= max) {
                        	options.append(jvmConfig.getString("[@compressedrefs]", ""));
                       		options.append(SPACE);
                    	}
                    }
                }
            }
        }
        if (options != null) {
        	// Splits on whitespace, so each option becomes its own command-line argument. A single
        	// option value that contains spaces would be split into several.
        	StringTokenizer tokenizer = new StringTokenizer(options.toString());
        	while(tokenizer.hasMoreElements()) {
        		commandLine.add(tokenizer.nextToken());
        	}
        }
        commandLine.add("-Dcubingservices_home=" + v5DataServerHome);
        commandLine.add( "-DParentProcessPort=" );
        commandLine.add("-DCOG_ROOT=" + cclConfig.resolveEffectivePath(DOT_DOT));
        // Produces the full -Djava.library.path=... argument as a single list entry.
        commandLine.add(getJavaLibraryPath(databaseLocationProperties, cclConfig));
        commandLine.add("-classpath");
        // The classpath goes in as one argument directly after -classpath, so it must contain no
        // unintended separators.
        commandLine.add(buildClassPath(dispInitParamMap, cclConfig, databaseLocationProperties));

        // The dispatcher-supplied child-process arguments come last, each taken as the trimmed
        // text of its XML element.
        Iterator<Element> iterator = dispChildProcCmdList.iterator();
        while(iterator.hasNext())
        {
        	commandLine.add(iterator.next().getTextTrim());

        }
        if (sLogger.isOn(LogLevel.TRACE)) {
        	sLogger.log(LogLevel.TRACE, "Setting command line: " + commandLine.toString());
        }
    }

    /**
     * Builds the classpath in this order: CLASSES_DIRS entries, then .jar and .zip files from each
     * JAR_DIRS directory, then the database driver classpath, then the Essbase client jars. Each
     * directory or jar entry is followed by File.pathSeparator, and both init parameters must be
     * present.
     */
    private String buildClassPath(Map initParamMap, ICCLConfiguration cclConfig, Properties properties) {
        String jarDirs = (String)initParamMap.get("JAR_DIRS");
        sLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.ERROR);
        sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (buildClassPath>>>jarDirs(Before)):" 
				+ jarDirs);
		// Lets the parameters use semicolons on every platform. On Unix, "lib;ext" becomes
		// "lib:ext" before it is tokenized.
		jarDirs = jarDirs.replaceAll(SEMI_COLON, File.pathSeparator);
		sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (buildClassPath>>>jarDirs(After)):" 
				+ jarDirs);
        StringTokenizer tokenizer = new StringTokenizer(jarDirs, File.pathSeparator);
		sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (File.pathSeparator):" 
				+ File.pathSeparator);
        // countTokens is read before any token is consumed, so the array size matches the loop
        // below exactly.
        String [] directories = new String[tokenizer.countTokens()];
        int i = 0;
        while(tokenizer.hasMoreTokens()) {
            directories[i] = tokenizer.nextToken();
            directories[i] = cclConfig.resolveEffectivePath(directories[i]);
            i++;
        }
        StringBuilder strBldr = new StringBuilder();
        
        // Class directories are resolved and placed first, so their classes are found ahead of
        // those in any jar.
        String classesDirs = (String)initParamMap.get("CLASSES_DIRS");
		classesDirs = classesDirs.replaceAll(SEMI_COLON, File.pathSeparator);
		tokenizer = new StringTokenizer(classesDirs, File.pathSeparator);
        i = 0;
        while(tokenizer.hasMoreTokens()) {
        	strBldr.append(cclConfig.resolveEffectivePath(tokenizer.nextToken()));
            strBldr.append(File.pathSeparator);
        	i++;
        }
        
        // The extension match ignores case, so a file such as DRIVER.JAR is accepted.
        FileFilter jarFileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
            	String lowerCasePath = pathname.getName().toLowerCase();
                return (lowerCasePath.endsWith(".jar") || lowerCasePath.endsWith(".zip"));
            }
        };
        
        for(i = 0; i < directories.length; i++) {
            File aFile = new File(directories[i]);
            // Entries that are not existing directories are silently skipped. Files within a
            // directory follow File.listFiles order, which is not guaranteed.
            if (aFile.isDirectory()) {
                File [] jarFiles = aFile.listFiles(jarFileFilter);
                for (int j = 0; j < jarFiles.length; j++) {
                    strBldr.append(jarFiles[j].getAbsolutePath());
                    strBldr.append(File.pathSeparator);
                }
            }
        }
        addDatabaseDrivers(strBldr, properties);
        
        // Add the Essbase Java client JARs found under ARBORPATH to the classpath,
        // and the Oracle ODL jar from its non-standard location under EPM_ORACLE_HOME.
        addEssbaseClientJars(strBldr, jarFileFilter);
        
        sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (buildClassPath>>>ClassPath string): " 
				+ strBldr.toString());
        return strBldr.toString();
    }
    
	/**
	 * Reads the file in the standard key=value properties format. Only the databaseClasspath and
	 * databaseJNIPath keys are used later.
	 */
	private Properties loadDatabaseDriverLocationProperties() {
        Properties properties = new Properties();
        
        File propertiesXMLFile = new File(databaseClasspathLocationFile);
        if(propertiesXMLFile.exists()) {
            try {
                InputStream inStream = new BufferedInputStream(new FileInputStream(propertiesXMLFile));
                properties.load(inStream);
            }
            catch (Exception e) {
                // Any read or parse failure becomes a V5ServerProcessException, which is recorded
                // in lastError and then thrown.
                lastError = new V5ServerProcessException(XQEMessageKeys.GEN_UnableToLoadDatabaseLocationFiles, e, databaseClasspathLocationFile);
                throw lastError;
            }
        }
        return properties;
    }
	
	/**
	 * Adds databaseClasspath verbatim when it is present and non-empty. No separator is added
	 * after it.
	 */
	private void addDatabaseDrivers(StringBuilder strBldr, Properties properties) {
        String databaseClasspath = properties.getProperty("databaseClasspath");
        if(databaseClasspath != null && !"".equals(databaseClasspath)) {
            // Any space character in the value aborts the whole build, because the setting must
            // contain no spaces.
            if(databaseClasspath.indexOf(SPACE.charAt(0)) != -1) {
               lastError =  new V5ServerProcessException(XQEMessageKeys.GEN_SpacesInClasspathNotAllowed, databaseClasspathLocationFile);
               throw lastError;
            }
            strBldr.append(databaseClasspath); 
        }
    }
	
	/**
	 * Adds jars from ARBORPATH/JavaAPI/lib, or from ARBORPATH/lib when the first is missing. It
	 * returns early, logging at INFO, when ARBORPATH is unset, unreadable or has neither
	 * directory; that early return also skips the EPM_ORACLE_HOME step.
	 */
	private void addEssbaseClientJars(StringBuilder strBldr, FileFilter jarFileFilter) {
    	
    	String arborpath = null;
    	try {
        	arborpath = System.getenv("ARBORPATH");
    	} catch (SecurityException e) {
    		sLogger.log(LogLevel.INFO, 
    				"System.getenv() call is not permitted by security policy.");
    		sLogger.log(LogLevel.INFO, 
					"To permit it add a RuntimePermission \"getenv.*\" to ~/.java.policy file.");
			return;
    	}
    	if (arborpath == null) {
			sLogger.log(LogLevel.INFO, 
					"Environment variable ARBORPATH for Oracle/Essbase is not set.");
			return;
    	}
		String essClientDir = buildPath(arborpath, "JavaAPI", LIB);
		File essbaseDir = new File(essClientDir);
		// For example, with ARBORPATH=/opt/ess the code tries /opt/ess/JavaAPI/lib first and
		// /opt/ess/lib second.
		if (!essbaseDir.exists()) {
			essClientDir = buildPath(arborpath, LIB);
			essbaseDir = new File(essClientDir);
			if (!essbaseDir.exists()) {
				sLogger.log(LogLevel.INFO, 
						"Cannot find the directory with Essbase client JAR files.");
				return;
			}
		}
		File[] jarFiles = essbaseDir.listFiles(jarFileFilter);
		
		if (jarFiles != null) {
			for (File jarFile : jarFiles) {
				strBldr.append(jarFile.getAbsolutePath());
				strBldr.append(File.pathSeparator);
			}
		}

		// The ojdl.jar path is built from EPM_ORACLE_HOME and appended without checking that the
		// file exists.
		String epmOracleHome = System.getenv("EPM_ORACLE_HOME");
		if (epmOracleHome != null) {
			// We will be appending Oracle ODL jar file.
			String essbaseJar = buildPath(epmOracleHome, "common", "loggers", "ODL", "1.0.0", LIB, "ojdl.jar");
			strBldr.append(essbaseJar);
			strBldr.append(File.pathSeparator);
		}
	}
	
	/**
	 * Joins the parts with File.separator. For example, ("a", "lib") gives "a/lib" on Unix, and
	 * calling it with no arguments gives the empty string.
	 */
	String buildPath(final String ...strings) {
		if (strings.length > 0) {
			StringBuilder sb = new StringBuilder(strings[0]);
			for (int i=1; i < strings.length; i++) {
				sb.append(File.separator);
				sb.append(strings[i]);
			}
			return sb.toString();
		} else {
			return "";
		}
	}
    
    /**
     * Builds the argument as the configured bin directory, then a path separator, then
     * databaseJNIPath when that value is non-empty and free of spaces.
     */
    private String getJavaLibraryPath(Properties properties, ICCLConfiguration cclConfig) {
    	StringBuilder strBldr = new StringBuilder("-Djava.library.path=");
    	XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    	if(config == null) {
    		XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, 
    				XQECCLConfigurationAdapter.createDefaultConfiguration());
    	}
    	
    	sLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.ERROR);
        sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (XQEConfiguration->BinDirectory):" 
				+ config.getBinDirectory());
	
    	strBldr.append(config.getBinDirectory());
        strBldr.append(File.pathSeparator);
        sLogger.log(LogLevel.TRACE, "CubingServicesConnectionFactory Information (getJavaLibraryPath-strBldr):" 
				+ strBldr.toString());
    	String databaseJNIPath = properties.getProperty("databaseJNIPath");
        if(databaseJNIPath != null && !"".equals(databaseJNIPath)) {
            if(databaseJNIPath.indexOf(SPACE.charAt(0)) != -1) {
               lastError =  new V5ServerProcessException(XQEMessageKeys.GEN_SpacesInClasspathNotAllowed, databaseClasspathLocationFile);
               throw lastError;
            }
            strBldr.append(databaseJNIPath);
        }
        
        return strBldr.toString();
    }
	/**
	 * Runs super.configure, records the configuration for new processes, and builds the command
	 * line only while the shared list is empty. It then registers the admin-console and metrics
	 * MBeans on every call.
	 */
	@Override
    public void configure(Configuration configuration){
        super.configure(configuration);

        currentConfiguration = configuration;
        if (commandLine.isEmpty()) {
           try {
              constructCommandLine(configuration.getICCLConfiguration());
           } catch (RuntimeException e) {
              // Clearing the list lets the next configure call rebuild it from scratch. Without
              // this, a partly built list would count as complete.
              commandLine.clear();
              throw e;
           }
        }
        
		AdminConsoleAutoRegistration.addXqeJMXMBean();
		XqeAgent.createAdminConsoleMetricsMBean();
		XqeSystemMetricsManager.createProxyMBean();
	}
    /**
     * Overrides the request invoker configure method and provides a default timeout value
     */
    @Override
    protected void configureRequestInvoker(Configuration configuration) {
    	// The 30000 ms default is set after the base request-invoker configuration has run.
    	super.configureRequestInvoker(configuration);
        getRequestInvoker().setDefaultTimeout(DEFAULT_QUEUE_TIMEOUT_MS);
    }
    /**
     * Returns the command line for starting a server process; throws the last
     * construction error if it could not be built.
     */
    protected static List<String> getCommandLine() {
        // Throws the recorded build error rather than returning an empty command line.
        if (commandLine.isEmpty()) {
            throw lastError;
        }
        return commandLine;
    }
    
    /**
     * Each new process will need access to the current configuration
     */
    protected static Configuration getCurrentConfiguration() {
        return currentConfiguration;
    }
    
    /**
     * Package-private, so code in this package can replace the configuration that new processes
     * receive.
     */
    static void setCurrentConfiguration(Configuration config) {
    	currentConfiguration = config;
    }
    
    protected static String getV5DataServerHome() {
        return v5DataServerHome;
    }
    
    @Override
    public void start() {
    	super.start();
    	// The status becomes Available only after the base start returns without throwing.
    	setOperationalStatus("Available");
    }
    
    @Override
    public void stop() {
    	super.stop();
    	// After a stop the status goes back to PartiallyAvailable, the same value as the initial
    	// default.
    	setOperationalStatus("PartiallyAvailable");
    }
    
    @Override
    public void suspend(boolean force) {
    	super.suspend(force);
    	// Suspending lowers the status regardless of whether the suspend is forced.
    	setOperationalStatus("PartiallyAvailable");
    }
    
    @Override
    public void resume() {
    	super.resume();
    	// Asks the process manager for one more process before the status is reported as Available
    	// again.
    	getProcessManager().createAnotherProcess();
    	setOperationalStatus("Available");
    }

}
