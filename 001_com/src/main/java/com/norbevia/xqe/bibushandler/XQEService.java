/*
 * Reference-counted start-up and shut-down of the query engine's process-wide static state. The
 * first initialize builds the configuration, the loggers, a daemon worker pool, the service
 * manager and the injected integration classes. The terminate that brings the count back to zero
 * releases them in a fixed order. The methods that read or change the counter are synchronized on
 * the class, so nested initialize/terminate pairs from different callers share one setup. Each
 * initialize must be paired with a terminate: terminate without a prior initialize throws, and in
 * standalone mode a shutdown hook reports an unbalanced count at JVM exit. The on-disk tuple
 * storage tree is deleted both at start-up and at shut-down.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cclcorej.util.CCLUsageData;
import com.norbevia.i18n.NumericFormat;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.IContentManager;
import com.norbevia.xqe.cache.xindice.XindiceCacheManager;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.cache.OlapMetadataCacheService;
import com.norbevia.xqe.data.providers.secbridge.SecBridge;
import com.norbevia.xqe.data.values.ResultSetValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsManager;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CubeManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.TupleStorageLogger;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.remote.server.RemoteTraceServer;
import com.norbevia.xqe.util.ExceptionUtil;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.datasets.DatasetManager;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.pool.XQEIntegerPoolForNodeType;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.zipi.IZipiBridge;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
import com.ibm.bi.org.apache.hadoop.io.ICryptoProvider;
import com.ibm.norbevia.xqe.resultsdk.util.PostProcessingFilterLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;

public class XQEService {
    private static final String BAD_TERMINATION = "XQE terminated incorrectly. It is likely that not every XQEService.initialize() call had a corresponding XQEService.terminate() call.";
    private static final int DEFAULT_NUM_WORKER_THREADS = 2;
    private static final String WORKER_POOL = "WorkerPool";

    private static final String DEFAULT_LOCALE="en-us";
    private static final String CM_LIBRARIES="CM Libraries";
    private static final String ZIPI="Zipi";
    
    private static final String OFF="OFF";

    /**
     * Created and loaded only by the first initialize and unloaded by the last terminate; it is
     * null before the first initialize.
     */
    private static ServiceManager services = null;
    private static ScheduledExecutorService sWorkerPool = null;
    private static int sWorkerPoolSize = DEFAULT_NUM_WORKER_THREADS;
    private static boolean showJavaStackTrace = false;
    protected static XQELogger sLogger = null;
    protected static XQELogger ipfLogger = null;
    /**
     * Number of initialize calls not yet matched by terminate; every method that reads or changes
     * it is synchronized on the class.
     */
    private static volatile int sUseCounter = 0;
    /**
     * Lazy cache for isSSLProtocol: null means not yet computed, and nothing here resets it, not
     * even terminate.
     */
    private static Boolean isSSLProtocol = null;

    /**
     * Holds the java.util.logging loggers configured from dataset.parquet.logger entries; entries
     * are only ever added.
     */
    private static List<java.util.logging.Logger> parquetLoggers = new ArrayList<java.util.logging.Logger>();
    
    /**
     * Delegates with an empty Properties object; the properties only matter on the call that
     * actually performs setup.
     */
    public static synchronized  void initialize() {
        initialize(new Properties());
    }

    /**
     * Only the call that moves the counter from 0 to 1 does any work, and later calls just count.
     * If a step throws, the counter is restored so that a later call runs the setup again.
     */
    public static synchronized  void initialize(Properties props) {
        // Incremented before the check, so the first caller sees 1 while a nested caller sees 2 or
        // more and skips all setup.
        sUseCounter++;
        try {
        if (sUseCounter == 1) {
            //
            // get the configuration
            //
            XQEConfiguration config = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration(props);
            //
            // setup tracing
            //
            try{
                // Touches the debug log before any other step; a failure is printed to stderr,
                // because no logger exists yet, and aborts setup.
                XQEDebugLog.out.flush();
            }
            catch(Throwable ex){
                System.err.println("Error initializing Debug Trace Logging: " + ExceptionUtil.getStackTrace(ex));
                throw new XQERuntimeException(XQEMessageKeys.INI_ErrorDuringInitialization, ex, "XQEDebugLog");
            }
            //
            //Set up worker pool
            //
            try{
                // Example: with no configured size the pool gets 2 threads, named
                // XQEService-Worker1 and XQEService-Worker2 as they are created; with size -1 no
                // pool exists.
                sWorkerPoolSize = config.getIntegerProperty("general.workerPool[@size]",
                                                            DEFAULT_NUM_WORKER_THREADS);
                if(sWorkerPoolSize > -1){
                    sWorkerPool = Executors.newScheduledThreadPool(sWorkerPoolSize,
                                                                   new ThreadFactory(){
                        private final AtomicInteger mThreadCounter = new AtomicInteger();
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "XQEService-Worker" + mThreadCounter.incrementAndGet());
                            // Daemon threads keep idle workers from holding the JVM open if
                            // terminate is never called.
                            t.setDaemon(true);
                            return t;
                        }
                    });
                }
            }
            catch(Throwable ex){
                System.err.println("Error initializing Debug Trace Logging: " + ExceptionUtil.getStackTrace(ex));
                throw new XQERuntimeException(XQEMessageKeys.INI_ErrorDuringInitialization, ex, WORKER_POOL);
            }
            try{
                // Both loggers must exist before eraseSnappyTempFiles, ServiceManager and the
                // later steps, which all log through them; sLogger is created with ERROR and
                // ipfLogger with CRITICAL.
                sLogger = XQELog.getLogger(ServiceEnumeration.XQE,
                                           "XQE",
                                           "InitTerm",
                                           LogLevel.ERROR);
                ipfLogger = XQELog.getLogger(ServiceEnumeration.XQE,
                                             "XQE",
                                             "QueryService",
                                             LogLevel.CRITICAL);
            }
            catch(Throwable ex){
                System.err.println("Error initializing XQE Diagnostics:" + ExceptionUtil.getStackTrace(ex));
                throw new XQERuntimeException(XQEMessageKeys.INI_ErrorDuringInitialization, ex, "XQELog");
            }
            // Remove snappy temp files left over in the snappy temp directory
            eraseSnappyTempFiles();
            //
            // create services and bind them to this instance of the service
            //
            services = new ServiceManager(config, sLogger, ipfLogger);
            services.load();
            //
            // get other settings
            //
            if (config.inStandaloneMode()) {
                // Only in standalone mode; it logs through sLogger, so it must come after logger
                // creation.
                initZosUsageTracking();
            }

            try{
                // A failure to read this flag aborts setup, unlike the JDBC driver step below,
                // which only logs.
                showJavaStackTrace = config.getBooleanProperty("general.showJavaStackTrace[@enabled]", false);
            }
            catch(Throwable ex){
            	sLogger.log(LogLevel.ERROR, "Error getting showJavaStackTrace from XQE(development) configuration file: ", ex);
            	throw new XQERuntimeException(XQEMessageKeys.INI_ErrorDuringInitialization, ex, "showJavaStackTrace");
            }

            NumericFormat nf = new NumericFormat(LocaleConverter.strToLocale(DEFAULT_LOCALE));
            // Initialize integer pools
            XQEIntegerPool.getInteger(1);
            XQEIntegerPoolForNodeType.getInteger(101000);
            
            //
            // Load the JDBC drivers at startup
            // 
            try{
                // Calling getDrivers triggers DriverManager's static initialization, which loads
                // the available drivers now rather than on the first query; an exception is only
                // logged and setup continues.
                DriverManager.getDrivers();
           }catch(Exception e){
        	   sLogger.log(LogLevel.ERROR,"Exception caught loading relational drivers at startup.This is an expected exception if any jdbc drivers is not installed.");
           }
            
            PostProcessingFilterLoader.preloadClassesToImproveFirstRunPerformance(config, sLogger);
            
            // Deletes the tuple storage tree, its root included, so the engine starts without
            // files from a previous run.
            cleanTupleStorage();
            
            sLogger.log("XQE initialized");
            logManifestContent(sLogger);
            ipfLogger.log(ipfLogger.getDefaultLevel(), OperationEnum.STARTSERVICE_SUCCESS, XQEMessageKeys.ADT_XQEServiceStarted);

            // When crypto is enabled, the provider class name is required: if
            // DependencyInjection.CryptoProvider[@name] is absent, Class.forName receives null and
            // throws, and the wrapped exception aborts setup.
            if (config.isCryptoEnabled()) {
                ParquetEncryption.initialize();
            
            	try {
            		@SuppressWarnings({ "unchecked" })
					Class<ICryptoProvider> clazz = (Class<ICryptoProvider>) Class.forName(config.getStringProperty("DependencyInjection.CryptoProvider[@name]", null));
                    CryptoProvider.initialize(clazz.newInstance());
            	} catch (Exception e) {
            		throw new XQERuntimeException(e);
            	}
            }
            
            //Dependency injection of inetegration libraries
            //
            try{
                String className = config.getStringProperty("DependencyInjection.ContentManager[@name]",
                                                            null);
                
                // The content manager is optional: with no configured class name this step is
                // skipped. A class that cannot be loaded or instantiated is logged to both loggers
                // and then aborts setup.
                if (className != null){
                    @SuppressWarnings({ "unchecked" })
                    Class<IContentManager> clazz= (Class<IContentManager>)Class.forName(className);
                    ContentManager.initialize(clazz.newInstance());
                }
            }
            catch(Throwable e){
            	//if jar is wrong, class is not found here
                sLogger.log(LogLevel.ERROR, 
                            "Error pre-loading CM-releted libraries: ", 
                            e);		
                ipfLogger.log(ipfLogger.getDefaultLevel(), 
                              OperationEnum.STARTSERVICE_FAILURE, 
                              XQEMessageKeys.INI_ErrorDuringInitialization, CM_LIBRARIES);
            	throw new XQERuntimeException(XQEMessageKeys.INI_ErrorDuringInitialization,e,CM_LIBRARIES);
            }
            
            try{
                String className = config.getStringProperty("DependencyInjection.ZipiBridge[@name]",
                                                            null);
                
                // Also optional, but unlike the content manager step, a failure here is rethrown
                // without being logged.
                if (className != null){
                    @SuppressWarnings({ "unchecked" })
                    Class<IZipiBridge> clazz = (Class<IZipiBridge>)Class.forName(className);
                    ZipiBridge.initialize(clazz.newInstance());
                }
            }
            catch(Throwable e){
                throw new XQERuntimeException(XQEMessageKeys.INI_ErrorDuringInitialization,e,ZIPI);
            }
            
            if(config.inStandaloneMode()){
                // A new hook is registered each time the counter climbs from 0 to 1 in standalone
                // mode; at JVM exit it only reports an unbalanced count.
                Runtime.getRuntime().addShutdownHook(new Thread(){
                    public void run(){
                        XQEService.checkTerminated();
                    }
                });
            }
            
            //Config option to enable parquet logs
            XQESubConfiguration parquetLoggersConfig = config.getChildren("dataset.parquet.logger");
            while(parquetLoggersConfig.hasNext()){
                parquetLoggersConfig.next();
                String name = parquetLoggersConfig.getString("[@name]",null); 
                // Each child names a logger; when the level attribute is absent it defaults to
                // OFF.
                String level = parquetLoggersConfig.getString("[@level]", OFF);
                
                // Only OFF, SEVERE, WARNING and INFO are recognized, and they are matched
                // case-sensitively; any other value, such as FINE or info, leaves the logger at
                // OFF.
                Level logLevel = Level.OFF;
                if(level.equals(OFF)){
                    logLevel=Level.OFF;
                }else if(level.equals("SEVERE")){
                    logLevel=Level.SEVERE;
                }else if(level.equals("WARNING")){
                    logLevel=Level.WARNING;
                }else if(level.equals("INFO")){
                    logLevel=Level.INFO;
                }
                java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
                logger.setLevel(logLevel);
                parquetLoggers.add(logger); // Saving so they don't get garbage collected
            }
            
            // Standalone mode runs the warm-up; otherwise the dataset manager's server manager is
            // started instead.
            if (config.inStandaloneMode()) {
            	DQWarmup.doWarmup();
            }
            else{
            	DatasetManager.getInstance().initializeFlintServerManager();
            }
            
        }
        } catch (RuntimeException | Error e) {
            // The body throws no checked exceptions, so this catch sees every failure; with the
            // counter back at 0, the next initialize repeats the full setup.
            sUseCounter--;
            throw e;
        }
    }
    
    /**
     * Deletes leftover snappy- files directly inside the directory named by the
     * org.xerial.snappy.tempdir system property. It returns quietly when the property is unset or
     * the directory is missing. File.delete reports failure by returning false, which is ignored;
     * only a thrown error is logged at INFO.
     */
    private static void eraseSnappyTempFiles() {
    	// The snappy libraries in the temp folder are matched by the "snappy-" name prefix
    	String snappyDir = System.getProperty("org.xerial.snappy.tempdir");
    	
    	if (null == snappyDir) {
    		sLogger.log(LogLevel.INFO, "Snappy tempdir system property not found");
    		return;
    	}
    	
    	File snappyDirF = new File(snappyDir);
    	if (!snappyDirF.exists())   {
    		return;
    	}
    	
    	// Only top-level entries are matched; subdirectories are not searched.
    	for (File f : snappyDirF.listFiles(new FilenameFilter() {
    		public boolean accept (File dir, String name) {
    			return name.startsWith("snappy-");
    		}
    	})) {
    		try {
    			f.delete();
    		} catch (Throwable ex) {
                sLogger.log(LogLevel.INFO,
                        "Could not clean snappy libraries from temp directory.",
                        ex);
            }
    	}
    	
    }
    
    /**
     * Finds the jar holding the logger's runtime class and logs that jar's manifest text. Example:
     * the resource URL jar:file:/opt/x.jar!/pkg/L.class is cut after the ! to
     * jar:file:/opt/x.jar!, then becomes jar:file:/opt/x.jar!/META-INF/MANIFEST.MF.
     */
    static void logManifestContent(XQELogger logger) {
    	// get the dynamic type of the logger implementation since it may be overridden
    	Object obj = logger;
    	Class<?> clazz = obj.getClass();
    	String classSimpleName = clazz.getSimpleName();
    	
    	// locate the class file of the dynamic type to find the jar it was loaded from
        String classFileName = classSimpleName + ".class";
    	// getResource with a bare file name resolves relative to the class's own package, so the
    	// simple name plus .class finds the class file.
    	String classFilePath = clazz.getResource(classFileName).toString();
    	
    	// get the file portion of the url
    	int bangSeparatorIndex = classFilePath.indexOf("!");
    	// When the class is not loaded from a jar there is no !, so indexOf gives -1, the prefix
    	// is empty and the path becomes /META-INF/MANIFEST.MF. new URL rejects that path, and the
    	// placeholder text is logged instead.
    	String manifestFilePath = classFilePath.substring(0, bangSeparatorIndex + 1);
    	
    	// append the path to the manifest
    	manifestFilePath = manifestFilePath + "/META-INF/MANIFEST.MF";
    	
    	// try to load and read it if possible
    	String manifestStr = "[Unable to read manifest]";
    	// Every read failure is swallowed, so an unreadable manifest does not abort
    	// initialization.
    	try {
    		URL manifestFileURL = new URL(manifestFilePath);
    		manifestStr = IOUtils.toString(manifestFileURL.openStream());
    	}
    	catch (IOException e) {
    		// fall through to get the default status message
    	}
    	catch (Exception | Error e) {
    		// fall through to get the default status message
    	}
    	
    	logger.log("Manifest: " + manifestFilePath + " \n" + manifestStr);
    }

    /**
     * True from a successful first initialize until the terminate that brings the count back to 0;
     * a failed first initialize leaves it false.
     */
    public static synchronized boolean isInitialized() {
        return(sUseCounter > 0);
    }
    
    /**
     * Called from the standalone shutdown hook. A positive count means terminate ran fewer times
     * than initialize; this only reports the imbalance and releases nothing.
     */
    public static synchronized void checkTerminated() {
        if (sUseCounter > 0) {
            // in log file, it doesnt matter the number of times the process was initialized
            // if the number is greater than zero, the correct number of terminates wasnt called
            if (sLogger != null) {
                sLogger.log(BAD_TERMINATION);
            }

            System.err.println(BAD_TERMINATION);
        }
    }
    
    /**
     * Returns the raw nesting depth, for example 2 after two initialize calls and no terminate.
     */
    public static synchronized int getUseCounter(){
        return(sUseCounter);
    }

    /**
     * Reads internalDispatcher from the CCL configuration once and caches whether its scheme is
     * https, compared case-insensitively, so HTTPS also counts. A value that is not a valid URL
     * throws MalformedURLException and leaves the cache null, so the next call tries again.
     */
    public static boolean isSSLProtocol() throws MalformedURLException, CCLConfigurationException {
        if (isSSLProtocol == null) {
            XQECCLConfigurationFactory.getInstance().init();
            ICCLConfiguration cclConfig =XQECCLConfigurationFactory.getInstance();
            String dispAddr = cclConfig.getValue("internalDispatcher", false);
            URL dispURL = new URL(dispAddr);
            if (dispURL.getProtocol().equalsIgnoreCase("https")){
                isSSLProtocol = Boolean.TRUE;
            } else {
                isSSLProtocol = Boolean.FALSE;
            }
        }
        return isSSLProtocol;
    }

    /**
     * Each successful call decrements the counter, but only the call made while it is 1 tears
     * down. A call made at 0 logs and throws IllegalStateException without changing the counter.
     */
    public static synchronized void terminate() {
        if(sUseCounter == 0){
            IllegalStateException illegalStateException = new IllegalStateException("XQEService.terminate() called without matching XQEService.initialize().");

            if (null != sLogger){
                sLogger.log(illegalStateException);
            }

            throw illegalStateException;
        }
        //
        // only close stuff if the number of initialize() and
        // terminate() calls match
        //
        if(sUseCounter == 1){
            // inStandaloneMode on this configuration decides which extra singletons are released
            // below.
            XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            // Stops Metric collection from happening again
            MetricsManager.downOperationalStatus();
            // Report values that Weren't released/leaked
            ResultSetValue.reportAndCleanup(false);
            ReleasableResourceTracker.reportGlobalUnreleasedSummary();
            //
            // undo everything that was done in initialize
            //
            try{
                // Each release has its own try, so a failure is logged and the following releases
                // still run; the null checks let teardown go on even without a logger.
                CubeContextManager.releaseInstance();
            }
            catch(Throwable ex){
                if (null != sLogger){
                    sLogger.log(LogLevel.ERROR, "Failed to release CubeContextManager: ", ex);
                }
            }
            try{
                CubeManager.releaseInstance();
            }
            catch(Throwable ex){
                if (null != sLogger){
                    sLogger.log(LogLevel.ERROR, "Failed to release CubeManager: ", ex);
                }
            }
            try{
                TupleStorageLogger.releaseInstance();
            }
            catch(Throwable ex){
                if (null != sLogger){
                    sLogger.log(LogLevel.ERROR, "Failed to release TupleStorageLogger: ", ex);
                }
            }
            try{
                OlapMetadataCacheService.releaseInstance();
            }
            catch(Throwable ex){
                if (null != sLogger){
                    sLogger.log(LogLevel.ERROR, "Failed to release OLAPMetadataCacheService: ", ex);
                }
            }
            // MetadataService, SecBridge and XqeMBeanServer are released only in standalone mode,
            // matching the standalone-only steps of initialize.
            if(config.inStandaloneMode()){
                try{
                    MetadataService.releaseInstance();
                }
                catch(Throwable ex){
                    if (null != sLogger){
                        sLogger.log(LogLevel.ERROR, "Failed to release MetadataService: ", ex);
                    }
                }
            }

            services.unload();
            
            try{
                QueryEngine.releaseInstance();
            }
            catch(Throwable ex){
                if (null != sLogger){
                    sLogger.log(LogLevel.ERROR, "Failed to release QueryEngine: ", ex);
                }
            }
            try{
                ProviderManager.releaseInstance();
            }
            catch(Throwable ex){
                if (null != sLogger){
                    sLogger.log(LogLevel.ERROR, "Failed to release ProviderManager: ", ex);
                }
            }
            if(config.inStandaloneMode()){
                try{
                    SecBridge.releaseInstance();
                }
                catch(Throwable ex){
                    if (null != sLogger){
                        sLogger.log(LogLevel.ERROR, "Failed to release SecBridge: ", ex);
                    }
                }
            }
            try{
                XindiceCacheManager.releaseInstance();
            }
            catch(Throwable ex){
                if (null != sLogger){
                    sLogger.log(LogLevel.ERROR, "Failed to release XindiceCacheManager: ", ex);
                }
            }
            
            // Deletes the tuple storage tree again, so files written during the run do not outlive
            // shutdown.
            cleanTupleStorage();
            
            // shutdownNow interrupts running workers and drops queued tasks rather than waiting
            // for them; when the configured size was negative the pool is null and this step is
            // skipped.
            if (sWorkerPool != null){
                try{
                    sWorkerPool.shutdownNow();
                }
                catch(Throwable ex){
                    if (null != sLogger){
                        sLogger.log(LogLevel.ERROR, "Failed to shutdown WorkerPool: ", ex);
                    }
                }
            }
            try{
                RemoteTraceServer.releaseInstance();
            }
            catch(Throwable ex){
                if (null != sLogger){
                    sLogger.log(LogLevel.ERROR, "Failed to release RemoteTraceServer: ", ex);
                }
            }
            if(config.inStandaloneMode()){
                try{
                    XqeMBeanServer.releaseInstance();
                }
                catch(Throwable ex){
                    if (null != sLogger){
                        sLogger.log(LogLevel.ERROR, "Failed to release XqeMBeanServer: ", ex);
                    }
                }
            }
            // Each logger is nulled right after its final message, so later checkTerminated or
            // terminate calls skip logging instead of using a released logger.
            if (null != sLogger){
                sLogger.log(LogLevel.ERROR, "XQE terminated");
                sLogger = null;
            }
            if (null != ipfLogger){
                ipfLogger.log(ipfLogger.getDefaultLevel(), 
                              OperationEnum.STOPSERVICE_SUCCESS, 
                              XQEMessageKeys.ADT_XQEServiceStopped);
                ipfLogger = null;
            }
            XQELog.logConsole("XQE terminated.");
            // XQELog is released last because every earlier step may still log; a failure here can
            // only go to the printed stack trace.
            try{
                XQELog.release();
            }
            catch(Throwable ex){
                ex.printStackTrace();
            }
        }
        // Reached on every path that does not throw, whether or not teardown ran: for example,
        // counts 3, 2 and 1 become 2, 1 and 0, and only the last of these tears down.
        sUseCounter--;
    }

    /**
     * Null before the first initialize or when the configured size was negative. After the last
     * terminate it still returns the shut-down pool, which rejects new tasks.
     */
    public static ScheduledExecutorService getWorkerPool(){
        return(sWorkerPool);
    }   
    
    public static boolean getShowJavaStackTrace() {
        return showJavaStackTrace;
    }

    /**
     * Depth-first delete: children go first because File.delete cannot remove a non-empty
     * directory. When listFiles returns null, that directory's contents are skipped and its own
     * delete then fails, which goes unnoticed because every delete result is ignored.
     */
    private static void deleteFile(File file) {
        if ( !file.exists() ) {
            return;
        }
        if ( file.isDirectory() ) {
            File[] files = file.listFiles();
            if ( files != null ) {
                for( File f : files ) {
                    deleteFile(f);
                }
            }
            
        }
        file.delete();
    }

    private static void cleanTupleStorage() {
        // Cube.getStoragePath names the root, and the root itself is removed, not just emptied.
        File rootDirectory = new File(Cube.getStoragePath());
        deleteFile(rootDirectory);
    }
    
    private static void initZosUsageTracking(){
        CCLUsageData usageData = new CCLUsageData();
        // The return code is only logged at INFO; initialization continues whatever its value.
        int usageResult = usageData.registerUsageTracking();
        sLogger.log(LogLevel.INFO, "CCLUsageData.registerUsageTracking, return code = " + usageResult);
    }
}
