/*
 * Starts the query server process and keeps it running: main builds an instance and run calls
 * prepare, which reads the home directory, loads the enabled JDBC drivers listed in
 * cubeserver.xml, resolves the cache directories into system properties, creates a plain or SSL
 * request dispatcher, and writes a stamp file and a running indicator file into the data
 * directory. prepare then starts a daemon thread that calls shutdown when the stamp file
 * disappears or the parent process stops answering pings. run then blocks in the dispatcher. Every
 * exit goes through shutdown, which removes the marker files and calls System.exit with an
 * ExitCode. The static homeDir and the crash-recovery flag are shared by the static helpers.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.system.PingCommand;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DQServer {

	private static final String OS_NAME = "os.name";
	private static final String QUOTE = "'";
	/**
	 * The minimum service refresh level that operatingSystemSpecifics passes to
	 * isJVMAtLeastSRLevel.
	 */
	private static final int FIVE = 5;
	
	/**
	 * The code becomes the process exit status through System.exit, and the message is logged
	 * during shutdown.
	 */
	public enum ExitCode {
		NORMAL(0, "DQServer: shutdown"),
		CRITICAL(1, "DQServer: shutdown due to the critical error"),
		OUT_OF_MEMORY(2, "DQServer: shutdown due to the OutOfMemoryError"),
		PARENT_DEATH(3, "DQServer: shutdown due to the parent death");
		
		private int code;
		private String message;
		/**
		 * Enum constants are single shared instances, so a detail set here stays on that constant
		 * for every later getMessage call.
		 */
		private String detail;
		
		private ExitCode(int theCode, String theMessage) {
			code = theCode;
			message = theMessage;	
		}
		public int getCode() {
			return code;
		}
		
		/**
		 * The detail is appended with no separator, so ". Parent pid is 1234" yields "DQServer:
		 * shutdown due to the parent death. Parent pid is 1234".
		 */
		public String getMessage() {
			if (detail == null) {
				return message;
			}
			
			return message + detail;
		}
		
		public void setDetail(String theDetail) {
			this.detail = theDetail;
		}
	};
	
	/**
	 * Each cushion holds 32 KB until shutdown drops the reference, which makes that memory
	 * reclaimable before shutdown logs and exits.
	 */
	private static final int LOG_CUSHION = 32*1024;
	private static final int SHUTDOWN_CUSHION = 32*1024;

	private static final String PROP_MEMBER_CACHE_ROOT_DIR = "MemberCacheRootDir";
	private static final String PROP_DATA_CACHE_ROOT_DIR = "DataCacheRootDir";
	private static final String DEFAULT_MEMBER_CACHE_ROOT_DIR = "cache";
	
	private static final String SERVER_CONFIG_FILENAME = "cubeserver.xml";
	private static final String PROP_CUBESERVER_HOME = "cubingservices_home";
	private static final String PROP_CUBESERVER_DATA = "cubingservices_data";
	/**
	 * Stays null until initHomeDir stores the canonical path. loadJDBCDrivers and
	 * initServerProperties both read it, so initHomeDir must run first.
	 */
	private static String homeDir = null;
	private V5QueryHandler v5QueryHandler;
	/**
	 * Lets the monitor log only the first exception thrown while pinging the parent.
	 */
	private boolean pingErrorLogged = false;
	
	static private byte[] shutdownLogCushion = new byte[LOG_CUSHION];
	static private byte[] shutdownCushion = new byte[SHUTDOWN_CUSHION];
	private RequestDispatcher reqDispatcher;
	/**
	 * A value of -1 means no ParentProcessID property was given, and the monitor then skips parent
	 * pings.
	 */
	private int  parentProcessID = -1;
	/**
	 * The monitor loop runs while this is non-null. shutdown sets it to null, which ends the loop.
	 */
	private File xqeStampFile = null;
	private File xqeRunningIndicatorFile = null;
	private static boolean mIsRecoveringFromCrash = false;
    /**
     * The full file name is this prefix plus the local process id, for example
     * ".xqe_running.4321".
     */
    public final static String XQE_RUNNING_INDICATOR_FILENAME = ".xqe_running.";
	
	public static void main(String[] args) {
		DQServer ds = new DQServer();
		ds.run();
	}
	
	/**
	 * prepare calls this before it creates the request dispatcher, so the selector property is
	 * already set when dispatching starts.
	 */
	public static void operatingSystemSpecifics() {
		// On AIX with IBM Java 1.6 at service refresh 5 or later,
		// switch the NIO selector provider to PollSelectorProvider.
		if (System.getProperty(OS_NAME).toLowerCase().startsWith("aix") &&
			System.getProperty("java.vm.vendor").toLowerCase().indexOf("ibm") >= 0 &&
			System.getProperty("java.version").startsWith("1.6") &&
			isJVMAtLeastSRLevel(FIVE)) {
			final String selectorProviderProperty = "java.nio.channels.spi.SelectorProvider";
			final String selectorProviderValue = "sun.nio.ch.PollSelectorProvider";
			System.setProperty(selectorProviderProperty, selectorProviderValue);
		}
	}
	
	/**
	 * Checks whether the JVM runs with at least the given service refresh level.
	 * @param checkTargetSRLevel need JVM to be at least this service refresh level
	 * @return true if current JVM is running at least checkTargetSRLevel, false otherwise
	 */
	public static boolean isJVMAtLeastSRLevel(final int checkTargetSRLevel) {
		final String sr = "sr";
		String javaRuntimeVersion = System.getProperty("java.runtime.version").toLowerCase();
		// Only the first "sr" in the lowercased version string is examined. Digits are gathered
		// until the first non-digit.
		int beginSRIndex = javaRuntimeVersion.indexOf(sr);
		String srNumberString = "";
		if (beginSRIndex > -1) {
			for (int i = beginSRIndex + sr.length(); i < javaRuntimeVersion.length(); i++) {
				char character = javaRuntimeVersion.charAt(i);
				if (!Character.isDigit(character)) {
					break;
				}
				srNumberString += character;
			}
		}
		
		// Example: for "x-sr12fp3" the digits are "12", and 12 >= 5 returns true. A digit run too
		// long for an int throws NumberFormatException and falls through.
		if (srNumberString.length() > 0) {
			try {
				int srNumber = Integer.parseInt(srNumberString);
				return srNumber >= checkTargetSRLevel;
			} catch (NumberFormatException nfe) {
				// fall back to the substring check below
			}
		}		
		// With no digits after "sr", the check becomes a plain substring test. For level 5, the
		// result is true only if "sr5" appears.
		String srLevelString = sr + checkTargetSRLevel;
		return javaRuntimeVersion.contains(srLevelString);
	}
	
	/**
	 * After ServerStartException or Exception, control falls through to shutdown(NORMAL) and exit
	 * code 0. The error paths instead call shutdown(CRITICAL), which exits the JVM, so they never
	 * reach the last line.
	 */
	public void run() {
		try {
			prepare();
			reqDispatcher.run();
		} catch (ServerStartException e) {
			String errorMsg = "DQServer initialization failed";
			output(errorMsg, e);
			try {
				XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
				errorLogger.log(errorMsg, e);
			} catch (Exception ex) {
				//ignore
			}
		}  catch (Exception e) {
			String errorMsg = "Unexpected exception happened while DQ server is dispatching the requests. DQ server is shutting down ...";
			output(errorMsg, e);
			logException(e);
		} catch (VirtualMachineError vme) {
			logException(vme);
			
			//some really bad error, exit now
			shutdown(ExitCode.CRITICAL);
		} catch (Throwable t) {
			logException(t);
			
			shutdown(ExitCode.CRITICAL);
		}
		shutdown(ExitCode.NORMAL);
	}
	
	/**
	 * Any Exception in these steps, including an XQERuntimeException from a helper, is wrapped in
	 * ServerStartException. Errors pass through to run's handlers.
	 */
	private void prepare() throws ServerStartException {
		try {
			output("Starting DQServer...");

			v5QueryHandler = V5QueryHandler.getInstance();
			
			operatingSystemSpecifics();
			initHomeDir();
			loadJDBCDrivers();
			
			initServerProperties();
			
			if (XQEService.isSSLProtocol()){
				reqDispatcher = new SSLRequestDispatcher();
			}
			else {
				reqDispatcher = new RequestDispatcher();
			}
			if (!reqDispatcher.initialize(v5QueryHandler)) {
	            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
	            		"Unable to initialize Request Dispatcher");			}
			
			// A non-numeric ParentProcessID makes Integer.valueOf throw, which aborts startup.
			parentProcessID = getParentProcessID();	
			xqeStampFile = putServerStampFile();
		    xqeRunningIndicatorFile = initRunningIndicatorFile();
			// Each pass sleeps 15 s and adds 15000 to parentPing. The counter reaches 90000 after
			// six passes, so the seventh pass pings and resets it. After that a ping runs every
			// sixth pass, about every 90 s.
			Thread monitoringThread = new Thread("StartFileStampMonitor") {
				public void run() {
					final int sleepDelay = 15000;
					final int stampfileCheckPeriod = 15000; //how often stamp file is checked
					final int parentPingPeriod = 90000;     //ms between pings of the parent
					int parentPing = 0;                     //when this reaches parentPingPeriod, 
					                                        //we do the ping of parent

					while (xqeStampFile != null) {
						// A missing stamp file leads, after a 15 s delay, to shutdown with
						// OUT_OF_MEMORY, exit code 2.
						if (!xqeStampFile.exists()) {
							//sleep a little to let other more useful message to be logged
							try {
								sleep(sleepDelay);
							} 
							catch (InterruptedException e) {
								//ignore
							}
							catch (Throwable t) {
								//ignore...
							}

							shutdown(ExitCode.OUT_OF_MEMORY);
						}
						
						if (parentPing >= parentPingPeriod) {
							parentPing = 0;
							
							if (parentProcessID >= 0) {
								boolean alive = false;
								int maxAttempts = 5;
								int sleepAttempts = 3000;
								// There are up to five attempts, with a 3 s sleep after each
								// failed one, so the parent counts as dead only after about 15 s
								// of failed pings. An exception during a ping counts as alive and
								// ends the attempts.
								for (int attempt=0; !alive && attempt < maxAttempts; attempt++) {
									try {
										alive = PingCommand.ping(parentProcessID);
									} catch (Throwable ex) 
									{
										// Some exception occurred while attempting to ping.
										// In this case, assume the parent process is alive...
										alive = true;
										if (!pingErrorLogged) {
											logException(ex);
											pingErrorLogged = true;
										}
									}
									if (alive == false) 
									{
										//sleep for a little
										try {
											sleep(sleepAttempts);
										} 
										catch (InterruptedException e) {
											//ignore
										}
										catch (Throwable t) {
											//ignore...
										}
									}
								}
								
								if (alive == false) 
								{
									//parent process is gone, self-terminate
									ExitCode.PARENT_DEATH.setDetail(". Parent pid is " + 
											String.valueOf(parentProcessID));
									shutdown(ExitCode.PARENT_DEATH);
								} 
							}
						} 
						
						parentPing += stampfileCheckPeriod;
						
						try {
							sleep(stampfileCheckPeriod);
						} 
						catch (InterruptedException e) {
							//ignore
						}
						catch (Throwable t) {
							// InterruptedException only cuts the sleep short. Any other Throwable
							// from sleep ends the process with CRITICAL.
							logException(t);
							
							shutdown(ExitCode.CRITICAL);
						}
					}
				}
			};
			
			// As a daemon, the thread does not keep the JVM alive after the dispatcher returns.
			// The handler turns any escaping Throwable into a CRITICAL shutdown.
			monitoringThread.setDaemon(true);
			monitoringThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable t) {
					logException(t);
					shutdown(ExitCode.CRITICAL);	
				}
			});
			monitoringThread.start();
	
			output("DQServer started.");
		} catch (Exception e) {
			throw new ServerStartException(e);
		}


	}
	
	/**
	 * shutdown deletes the indicator only on a NORMAL exit. A leftover ".xqe_running.*" file
	 * therefore means an earlier run ended some other way, and finding one sets the crash-recovery
	 * flag.
	 */
	private File initRunningIndicatorFile() {
		String dataDir = System.getProperty(PROP_CUBESERVER_DATA);
		// If cubingservices_data is unset, new File(null) throws NullPointerException, which
		// prepare wraps in ServerStartException.
		File xqeRunningIndicatorDirectory = new File(dataDir);
		File[] xqeRunningIndicators = xqeRunningIndicatorDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return name.startsWith(DQServer.XQE_RUNNING_INDICATOR_FILENAME);
			}
		});
		// listFiles returns null when the path is not a directory or cannot be read.
		if (xqeRunningIndicators == null) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            		"Invalid or inaccessible directory: " + dataDir);
		}
		
		// if any .xqe_running.* file exists, we consider that AS is recovering from a crash
		for (File xqeRunningIndicator :xqeRunningIndicators) {
			DQServer.mIsRecoveringFromCrash = true;
			xqeRunningIndicator.delete();
		}
		String xqeRunningIndicatorFilename = dataDir + File.separator + XQE_RUNNING_INDICATOR_FILENAME +
		                                             String.valueOf(getLocalProcessId());
		File runningIndicatorFile = new File(xqeRunningIndicatorFilename);
		try {
			// createNewFile returns false, with no error, when the file already exists.
			runningIndicatorFile.createNewFile();
		} catch (IOException e1) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            		"Can not create xqe running indicator file: " + xqeRunningIndicatorFilename);
		}
		return runningIndicatorFile;
	}
	

	/**
	 * homeDir is cleared before canonicalizing, so if getCanonicalPath fails it is left null
	 * rather than holding the raw value.
	 */
	public static void initHomeDir() {
		homeDir = System.getProperty(PROP_CUBESERVER_HOME);
		if (homeDir == null){
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
				"Home folder 'cubingservices_home' must be defined"); 
		}

		File hd = new File(homeDir);
		homeDir = null;
		try {
			homeDir = hd.getCanonicalPath();
		}
		catch (IOException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e,
					"Unable to normalize home folder path '" + hd.getPath() + "'");
		}
	}
	
	private static void output(String message, Exception e) {
		output(message);
		
		if (e != null) {
			// The stack trace goes to standard output, next to the message.
			e.printStackTrace(System.out);
		}
	}
	
	private static void output(String message) { 
		System.out.println(message);
	}
	
	/**
	 * Example: with home "/opt/cs" and MemberCacheRootDir "mc", the result is "/opt/cs/mc". If the
	 * property is unset or empty, the result is the bare relative "cache", not joined to the home
	 * directory.
	 */
	public static String getMemberCacheRootDir(String dir){		
		String cacheDirName = getDirectoryPathProperty(dir, PROP_MEMBER_CACHE_ROOT_DIR);
		if (cacheDirName == null || cacheDirName.length() == 0) {
			cacheDirName = DEFAULT_MEMBER_CACHE_ROOT_DIR;
		}
		return cacheDirName;
	}
	
	/**
	 * get the data cache root dir, which defaults to the member cache root dir
	 * @param dir
	 * @return
	 */
	public static String getDataCacheRootDir(String dir){		
		// An unset or empty DataCacheRootDir falls back to the member cache directory as resolved
		// by getMemberCacheRootDir.
		String cacheDirName = getDirectoryPathProperty(dir,PROP_DATA_CACHE_ROOT_DIR);
		if (cacheDirName == null || cacheDirName.length() == 0) {
			cacheDirName = getMemberCacheRootDir(dir);
		}
		return cacheDirName;
	}
	/**
	 * get a path to a directory described by the specified property from the system and dir
	 * @param dir
	 * @param property
	 * @return
	 */
	public static String getDirectoryPathProperty(String dir, String property){
		String value=System.getProperty(property);
		String cacheDirName = value;

		// An absolute value is returned as is. A relative value is joined to dir only when dir is
		// non-null. A null or empty value is returned unchanged.
		if (value!=null && value.length()>0) {		

			File cacheDir = new File(value);
			if (cacheDir.isAbsolute()) {
				cacheDirName = value;
			}
			else {
				if (dir != null) {
					cacheDirName = dir + File.separator + value;
				}
				else {
					cacheDirName = value;
				}				
			}
		}	
		return cacheDirName;
	}
	
	
	/**
	 * The resolved paths are written back into the same properties. Since homeDir is canonical,
	 * relative values become absolute, and a second call leaves them unchanged.
	 */
	public static void initServerProperties() {
		System.setProperty(PROP_MEMBER_CACHE_ROOT_DIR, getMemberCacheRootDir(homeDir));
		System.setProperty(PROP_DATA_CACHE_ROOT_DIR, getDataCacheRootDir(homeDir));
	}
	

	/**
	 * If the config file is missing, dsConfigFile is passed as null, and no JDBC drivers are
	 * loaded from it.
	 */
	private void loadJDBCDrivers() {
	File dsConfigFile = null;
	String confFN = homeDir + File.separator + SERVER_CONFIG_FILENAME;
	File configFile = new File(confFN);

	try {
			// exists can throw SecurityException, which is reported as an access failure for the
			// file.
			if ( configFile.exists() ) {
				dsConfigFile = configFile;
			}
		}
		catch (SecurityException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					e,
					"Unable to access configuration file '" +
					confFN + "'");
		}
		
	    // A missing config file gives an empty list, so no driver is loaded.
	    ArrayList<String> driverList = getJDBCDrivers( dsConfigFile );
	    
	    Iterator<String> iter = driverList.iterator();
	    
	    while ( iter.hasNext() ) {
	    	String driverClassName = iter.next();
	    
	    	try {
				// Loading each class runs its static initializer, which is where JDBC drivers
				// conventionally register with DriverManager. One missing class aborts startup.
				Class.forName( driverClassName );
			}
			catch (ClassNotFoundException e) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						e,
						"Unable to find JDBC driver '" +
						driverClassName + "'");
			}
	    }
	}
	
	public ArrayList<String> getJDBCDrivers(File dsConfigFile) {
		Document document = null;
		DocumentBuilderFactory factory = null;
		factory = DocumentBuilderFactory.newInstance();
		ArrayList<String> driverList = new ArrayList<String>();
		if (dsConfigFile == null) {
			return driverList;
		}

		try {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(dsConfigFile);

		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					e,
					"Error parsing configuration file '" + dsConfigFile.getPath() + "'");
		}

		// Only direct children of the root element are scanned. Names match case-insensitively,
		// and a driver is listed only when ENABLED equals "true" in any case. For example,
		// <JDBCDriver enabled="TRUE" className="a.B"/> adds "a.B".
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeName().equalsIgnoreCase("JDBCDriver")) {
				Properties props = getNodeProperties(node);
				String enabled = props.getProperty("ENABLED");
				if ("true".equalsIgnoreCase(enabled))
					driverList.add(props.getProperty("CLASSNAME"));
			}
		}
		return driverList;
	}
	
	/**
	 * Attribute names are uppercased, so lookups such as ENABLED ignore case. If two attributes
	 * differ only in case, the one later in the map wins.
	 */
	public Properties getNodeProperties(Node node) {
		Properties props = new Properties();
		NamedNodeMap attrs = node.getAttributes();
		int len = attrs.getLength();
		for (int i = 0; i < len; i++) {
			Attr attr = (Attr) attrs.item(i);
			String nm = attr.getNodeName();
			String val = attr.getNodeValue();
			props.setProperty(nm.toUpperCase(), val);
		}
		return props;
	}
	
	/**
	 * Older stamp files in the data directory are removed before this process writes ".xqe." plus
	 * its own pid. The monitor thread then watches that file.
	 */
	private static File putServerStampFile() {
		String dataDir = System.getProperty(PROP_CUBESERVER_DATA);
		CubingServicesConnectionFactory.removeDQServerFilestamps(dataDir);
        String xqeStampFilename = dataDir + File.separator + ".xqe."+ String.valueOf(getLocalProcessId());
        File stampFile = new File(xqeStampFilename);
		try {
			stampFile.createNewFile();
			// deleteOnExit removes the file on a normal JVM exit. shutdown also deletes it
			// explicitly.
			stampFile.deleteOnExit();
		} catch (IOException e1) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            		"Can not create xqe timestamp file: " + xqeStampFilename);
		}
		return stampFile;
	}

    /**
     * This relies on the RuntimeMXBean name having the form "pid@host", so "4321@host" gives 4321.
     * A name without "@" makes substring throw.
     */
    public static int getLocalProcessId() {
		 // Get the name representing the running Java virtual machine.
		String beanName = ManagementFactory.getRuntimeMXBean().getName();
		 // Get the PID from the name
		return Integer.parseInt(beanName.substring(0, beanName.indexOf("@")));
	}
    
	private int getParentProcessID(){
		String parentProcessIDString=System.getProperty("ParentProcessID");
		int processID = -1;
		if (null != parentProcessIDString){
			processID = Integer.valueOf(parentProcessIDString);
		}

		return processID;
	}

	/**
	 * This can run on the main thread or the monitor thread. Setting xqeStampFile to null ends the
	 * monitor loop, and failures while cleaning up are logged but still end in System.exit.
	 */
	public void shutdown(ExitCode exitCode) {
		shutdownCushion = null;
		
		try {
			if (xqeStampFile != null) {
				xqeStampFile.delete();
			}
			xqeStampFile = null;
			
			// The running indicator is kept on any non-NORMAL exit, so the next start treats the
			// run as a crash.
			if (exitCode == ExitCode.NORMAL) {
				if (xqeRunningIndicatorFile != null) {
					xqeRunningIndicatorFile.delete();
				}
				xqeRunningIndicatorFile = null;
			}
			
			output("Terminating DQServer...");
			shutdownLogCushion = null;
			
			try {
				XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.ERROR).log(exitCode.getMessage());
			} catch (Throwable t) {
				//can't log, just force the exit
			}
			
			if (v5QueryHandler != null) {
				v5QueryHandler.release();
			}			
		} catch (Throwable t) {
			logException(t);
		}

		System.exit(exitCode.getCode());
	}
	
	/**
	 * Logging failures are swallowed so callers on error paths can still reach shutdown.
	 */
	private static void logException(Throwable t) {
		try {
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR).log(t);
		} catch (Throwable e) {
			//ignore
		}		
	}

	//the flag that is set to true after a crash or when the AS is not cleanly shutdown
	//indicates that the loading is required.
	public static void setRecoveringFromCrash(boolean v) {
		mIsRecoveringFromCrash = v;		
	}

	//the flag that is set to true after a crash or when the AS is not cleanly shutdown
	//indicates that the loading is required.
	public static boolean isRecoveringFromCrash() {
		return mIsRecoveringFromCrash;		
	}
}
