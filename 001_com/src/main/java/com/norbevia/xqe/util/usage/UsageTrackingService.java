package com.norbevia.xqe.util.usage;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.SessionContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.OncePerReportUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.SimpleUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Writer;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Usage tracking service.
 */
public final class UsageTrackingService implements Runnable {
    /**
     * Live indicators keyed by category, then by name; reads and writes go through indicatorLock.
     */
    private static TreeMap<UsageIndicatorCategory, TreeMap<String, IUsageIndicator>> indicators = 
            new TreeMap<UsageIndicatorCategory, TreeMap<String, IUsageIndicator>>();
    private static ReentrantReadWriteLock indicatorLock = new ReentrantReadWriteLock();
    
    private static final String USAGE = "usage"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String REPORT = "report"; //$NON-NLS-1$
    private static final String CATEGORY = "category"; //$NON-NLS-1$
    private static final String INDICATOR = "indicator"; //$NON-NLS-1$
    private static final String VALUE = "value"; //$NON-NLS-1$
    /**
     * Placeholder 1 is the property name, placeholder 2 the default in minutes.
     */
    private static final String CONFIG_ERROR = //$NON-NLS-1$
            "Usage Tracking configuration property '%1$s' is incorrect, reverting to default: %2$s"; 
    
    private static final int DEFAULT_DUMP_PERIOD = 60; // minutes
    private static final int DEFAULT_ROLL_OVER_PERIOD = 24 * 60; // minutes
    /**
     * 60000 ms; it is also the longest wait between checks of the service loop.
     */
    private static final int MS_IN_MINUTE = 60 * 1000;

    /**
     * Non-null only while the background thread runs; getIndicator and isOn test it to decide if
     * tracking is active.
     */
    private static volatile UsageTrackingService instance;
    
    // Global vars
    static String logFolder; 
    private static volatile Thread serviceThread; 
    
    // flag that indicates that usage tracking is enabled
    private static volatile boolean enabled = false;
    
    private static long dumpPeriod;
    private static long rollOverPeriod;
    private static boolean recordZeros;
    private static boolean recordPerReport;
    private volatile boolean keepRunning = true;
    private long startTime;
    private long lastRollOverTime;
    private long lastDumpTime; 
    static XQELogger mErrorLogger = XQELog.getLogger(
            ServiceEnumeration.XQE,
            "XQE", //$NON-NLS-1$
            "Exception", //$NON-NLS-1$
            LogLevel.ERROR);
    static XQELogger mInfoLogger = XQELog.getLogger(
            ServiceEnumeration.XQE,
            "XQE", //$NON-NLS-1$
            "UsageTracker", //$NON-NLS-1$
            LogLevel.INFO);    
    static XQELogger mInitTermLogger = XQELog.getLogger(
            ServiceEnumeration.XQE,
            "XQE", //$NON-NLS-1$
            "InitTerm", //$NON-NLS-1$
            LogLevel.ERROR);
        
    /**
     * XQE version, cached
     */
    private String version = null;

    private StringBuilder stringBuilder = new StringBuilder();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmssSSS"); //$NON-NLS-1$
    
    //Usage tracking for record per report mode
    // Categories-> indecators
    private static TreeMap<String, TreeMap<UsageIndicatorCategory, TreeMap<String,Long>>> perReportData = 
        new TreeMap<String, TreeMap<UsageIndicatorCategory, TreeMap<String,Long>>>();
    /**
     * Weak keys let finished sessions drop out without explicit unregistration.
     */
    private static WeakHashMap<SessionContext,String> sessionToReportNameMap = new WeakHashMap<SessionContext,String>();
    private static ReentrantReadWriteLock sessionToReportNameMapLock = 
            new ReentrantReadWriteLock();
    /**
     * Gives each "unknown" report a distinct name, so "unknown0", "unknown1" are grouped apart; it
     * is only changed under the write lock.
     */
    private static long unknownReportCounter = 0;
    
    private static boolean transformationUsageTrackingEnabled = true;
    
    /**
     * Indicator handed out while usage tracking is off; it records nothing.
     */
    public static final IUsageIndicator DISABLED_INDICATOR = new IUsageIndicator() {
        @Override
        public void setValue(long val) {
        }
        
        @Override
        public void increment() {
        }
        
        @Override
        public void add(long val) {
        }

        @Override
        public long getValue() {
            return 0;
        }

        @Override
        public long pullValue() {
            return 0;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public UsageIndicatorCategory getCategory() {
            return null;
        }        
    };

    private UsageTrackingService() {
        startTime = System.currentTimeMillis();
        lastDumpTime = startTime;
        lastRollOverTime = startTime;
    }
    
    /**
     * Starts usage tracking service
     */
    public synchronized static void start() {
        if (instance != null) {
            // can be started only once
            return;
        }

        // read configuration, do not start the thread if not enabled
        configure();
        if (!enabled) {
            mInitTermLogger.log("Usage Tracking Service is disabled"); //$NON-NLS-1$
            return;
        }

        instance = new UsageTrackingService();
        serviceThread = new Thread(instance, "UsageTrackingService"); //$NON-NLS-1$
        serviceThread.setDaemon(true);
        serviceThread.start();

        mInitTermLogger.log("Usage Tracking Service started"); //$NON-NLS-1$
        // Environment indicators are recorded after instance is set, since getIndicator returns
        // the disabled indicator while instance is null.
        recordEnvIndicator("javaVendor", "java.vendor"); //$NON-NLS-1$ //$NON-NLS-2$
        recordEnvIndicator("javaVM", "java.vm.name"); //$NON-NLS-1$ //$NON-NLS-2$
        recordEnvIndicator("javaVersion", "java.runtime.version"); //$NON-NLS-1$ //$NON-NLS-2$
        recordEnvIndicator("osName", "os.name"); //$NON-NLS-1$ //$NON-NLS-2$
        recordEnvIndicator("osVersion", "os.version"); //$NON-NLS-1$ //$NON-NLS-2$
    }
        
    private static void recordEnvIndicator(String cat, String prop) {
        String val = System.getProperty(prop);
        if (val == null) {
            return;
        }
        
        IUsageIndicator ind = getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, 
                UsageIndicatorCategory.ENVIRONMENT, cat + "/" + val); //$NON-NLS-1$
        ind.increment();
    }
    
    /**
     * Stops usage tracking service
     */
    public static synchronized void stop() {
        if (instance == null) {
            return;
        }

        // instance is cleared before joining so new getIndicator calls get the disabled indicator
        // while the last save runs.
        instance.shutDown();
        instance = null;

        try {
            // Joining waits for run to finish its final saveData, so the maps are cleared only
            // after they were written out.
            serviceThread.join();
        } catch (InterruptedException e) {
            mErrorLogger.log(e);
        }
        serviceThread = null;

        indicatorLock.writeLock().lock();
        try {
            indicators.clear();
        } finally {
            indicatorLock.writeLock().unlock();
        }
        
        synchronized(perReportData) {
            perReportData.clear();
        }
        
        sessionToReportNameMapLock.writeLock().lock();
        try {
            sessionToReportNameMap.clear();
        } finally {
            sessionToReportNameMapLock.writeLock().unlock();
        }
        
        mInitTermLogger.log("Usage Tracking Service was shut down"); //$NON-NLS-1$
    }
    
    /**
     * notify wakes the one-minute wait so the loop sees keepRunning false at once instead of up to
     * a minute later.
     */
    private void shutDown() {
        keepRunning = false;
        
        synchronized(this) {
            notify();
        }
    }
    
    public void run() {       
        cleanFolder();
        
        while (keepRunning) {
            // handles cases by delayed execution
            long missedChkpts = missedCheckpoints(lastRollOverTime, rollOverPeriod); 
            if (missedChkpts > 0) {
                // Advancing by whole periods keeps checkpoints on the original grid instead of
                // drifting to the wake-up time.
                lastRollOverTime += (missedChkpts * rollOverPeriod);
                cleanFolder();
            }
            
            missedChkpts = missedCheckpoints(lastDumpTime, dumpPeriod);
            if (missedChkpts > 0) {
                // Skip over all missed dump periods and save only once
                lastDumpTime += (missedChkpts * dumpPeriod);
                saveData();
            }
            
            try {
                synchronized(this) {
                    // Checks happen at most once a minute, so a dump or roll-over can fire up to a
                    // minute after its due time.
                    wait(MS_IN_MINUTE);
                }
            } catch (InterruptedException ignored) {
                // Woken up early; the loop re-checks the state
            }
        }
        
        // Always save the data before exit
        saveData();
    }    

    /**
     * Reads settings into the static fields; logFolder is set before the enabled check because
     * cleanFolder and saveData use it.
     */
    private static void configure() {
        XQEConfiguration configuration = 
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        
        // Required by other methods
        logFolder = configuration.getXqeLogsDirectory() + File.separator + USAGE;  

        readUsageTrackingFromConfig(configuration);  
        if (!enabled) {
            return;
        }

        // Converts minutes to milliseconds
        dumpPeriod = MS_IN_MINUTE * configuration.getIntProperty(
                "usageTracking.dumpPeriod[@value]",  //$NON-NLS-1$
                DEFAULT_DUMP_PERIOD); 
        // A zero or negative period would make missedCheckpoints divide by zero or never advance,
        // so it falls back to the default.
        if (dumpPeriod <= 0) {
            mErrorLogger.log(String.format(CONFIG_ERROR, //$NON-NLS-1$
                "dumpPeriod", Integer.toString(DEFAULT_DUMP_PERIOD))); //$NON-NLS-1$
            dumpPeriod = DEFAULT_DUMP_PERIOD * MS_IN_MINUTE; 
        }
        
        rollOverPeriod = MS_IN_MINUTE * configuration.getIntProperty(
                "usageTracking.rollOverPeriod[@value]",  //$NON-NLS-1$
                DEFAULT_ROLL_OVER_PERIOD); 
        if (rollOverPeriod <= 0) {
            mErrorLogger.log(String.format(CONFIG_ERROR, //$NON-NLS-1$
                "rollOverPeriod", Integer.toString(DEFAULT_ROLL_OVER_PERIOD))); //$NON-NLS-1$
            rollOverPeriod = DEFAULT_ROLL_OVER_PERIOD * MS_IN_MINUTE;          
        }
        
        recordZeros = configuration.getBooleanProperty(
                "usageTracking.recordZeros[@value]", false); //$NON-NLS-1$
                
        // Create logging folder if needed
        File usageFolder = new File(logFolder);
        // mkdirs returns false when the folder already exists, so success is judged by exists
        // instead.
        usageFolder.mkdirs();
        if (!usageFolder.exists()) {
            throw new IllegalStateException("Error creating folder for Usage Tracking Service data files: " + logFolder); //$NON-NLS-1$
        }
    }
        
    /**
     * Reads enabled, recordPerReport and transformationUsage attributes from the configuration
     * 
     * @param theConfig configuration
     */
    public static void readUsageTrackingFromConfig(XQEConfiguration theConfig) { 
        //Is usage tracking enabled in the configuration
        enabled = theConfig.getBooleanProperty(
            "usageTracking[@enabled]", false); //$NON-NLS-1$
        
        recordPerReport = theConfig.getBooleanProperty(
                "usageTracking.recordPerReport[@value]", false); //$NON-NLS-1$
                
        transformationUsageTrackingEnabled = theConfig.getBooleanProperty(
                "usageTracking.transformationUsage[@value]", true); //$NON-NLS-1$
    }


    private void cleanFolder() {
        File[] files = new File(logFolder).listFiles();
        int fileCount = 0;
        long currTime = System.currentTimeMillis();

        // listFiles returns null if the folder cannot be read, which would throw here.
        for (File file : files) {
            // A file counts as stale once it is at least one roll-over period old, judged by its
            // last-modified time.
            if ((currTime - file.lastModified()) >= rollOverPeriod) {
                if (!file.delete()) {
                    mErrorLogger.log("Error deleting file " + file.getAbsolutePath()); //$NON-NLS-1$
                } else {
                    fileCount++;
                }
            }
        }
        
        mInfoLogger.log("Removed " + Integer.toString(fileCount) + " stale usage tracking data file(s)");  //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    
    /**
     * Writes current set of usage data to a file
     */
    private void saveData() {
        // stringBuilder and dateFormat are instance fields used only by the service thread and by
        // the final save after the loop ends.
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append("usage-"); //$NON-NLS-1$
        long currentTime = System.currentTimeMillis();
        // Millisecond precision in the name keeps two saves in the same second from sharing a
        // file.
        stringBuilder.append(dateFormat.format(new Date(currentTime)));
        stringBuilder.append(".xml.gz"); //$NON-NLS-1$
        
        File file = new File(logFolder, stringBuilder.toString());
        try {
            BufferedOutputStream logFile = new BufferedOutputStream(
                    new GZIPOutputStream(new FileOutputStream(file)));
            XMLStreamWriter writer = StaxUtil.createXMLStreamWriter(logFile);
            
            writer.writeStartDocument();
            writer.writeStartElement(USAGE);
            writer.writeAttribute("component", "XQE"); //$NON-NLS-1$
            writer.writeAttribute("version", getVersion());             //$NON-NLS-1$
            writer.writeAttribute("timestamp", new Timestamp(currentTime).toString()); //$NON-NLS-1$
            
            if (!recordPerReport) {
                indicatorLock.readLock().lock();
                try {    
                    for (Map.Entry<UsageIndicatorCategory,TreeMap<String, IUsageIndicator>> catData : 
                            indicators.entrySet())
                    {
                        // Output for certain category is delayed until at least one indicator value
                        // is found
                        boolean indicatorsFound = false;
                        
                        for (IUsageIndicator indicator: catData.getValue().values()) {
                            // pullValue is used rather than getValue, so each dump writes the
                            // value gathered since the previous dump.
                            long value = indicator.pullValue();

                            // Only save positive values
                            if (value <= 0 && !recordZeros) {
                                continue;
                            }
                            
                            // Start new indicator category
                            if (!indicatorsFound) {
                                writer.writeStartElement(CATEGORY);
                                writer.writeAttribute(NAME, catData.getKey().getName());
                                indicatorsFound = true;
                            }                    

                            // Dump the indicator
                            writer.writeStartElement(INDICATOR);
                            writer.writeAttribute(NAME, indicator.getName());
                            writer.writeAttribute(VALUE, Long.toString(value));
                            writer.writeEndElement();
                        }

                        if (indicatorsFound) {
                            writer.writeEndElement();
                        }
                    }
                } finally {
                    indicatorLock.readLock().unlock();
                }  
            } else {
                synchronized(perReportData) {
                    for (Map.Entry<String, TreeMap<UsageIndicatorCategory, TreeMap<String, Long>>> 
                            reportData : perReportData.entrySet()) 
                    {
                        writeReportData(writer, reportData.getKey(),
                                reportData.getValue());
                    }
                    
                    //Clear collected data
                    perReportData.clear();
                }
            }
                    
            writer.writeEndElement();
            writer.writeEndDocument();
                        
            // The stream stays open if an exception is thrown before this line, and that file is
            // left incomplete.
            logFile.close();
        } catch (Exception e) {
            mErrorLogger.log(e);
        }  
        
        // Logged even when the save failed, since the catch does not return.
        mInfoLogger.log("Saved usage tracking data to " + stringBuilder.toString()); //$NON-NLS-1$
    }
    /**
     * Writes one report element; category and indicator elements follow the same zero filter as
     * the global dump, and an empty report still gets an empty element.
     */
    public static void writeReportData(XMLStreamWriter writer, String reportName, 
            TreeMap<UsageIndicatorCategory, TreeMap<String, Long>> treeMap) throws XMLStreamException 
    {
        writer.writeStartElement(REPORT);
        writer.writeAttribute(NAME, reportName);
        
        for (Map.Entry<UsageIndicatorCategory, TreeMap<String, Long>> catData : 
                treeMap.entrySet())
        {
            boolean indicatorsFound = false;
            for (Map.Entry<String, Long> indicator : catData.getValue().entrySet()) {
                long value = indicator.getValue();                

                // Only save positive values
                if (value <= 0 && !recordZeros) {
                    continue;
                }
                
                if (!indicatorsFound) {
                    writer.writeStartElement(CATEGORY);
                    writer.writeAttribute(NAME, catData.getKey().getName());
                    indicatorsFound = true;
                }
                
                writer.writeStartElement(INDICATOR);
                writer.writeAttribute(NAME, indicator.getKey());
                writer.writeAttribute(VALUE, Long.toString(value));
                writer.writeEndElement();
            }
            
            if (indicatorsFound) {
                writer.writeEndElement();
            }
        }
        
        
        writer.writeEndElement();
    }
    
    /**
     * Obtains read only snapshot of all recorded indicator data values.
     * @return linked list containing all indicator data records
     */
    public static LinkedList<IndicatorSnapshot> getSnapshot() {
        LinkedList<IndicatorSnapshot> list = new LinkedList<IndicatorSnapshot>();
                
        indicatorLock.readLock().lock();
        try {    
            for (Map.Entry<UsageIndicatorCategory, TreeMap<String, IUsageIndicator>> catData : 
                indicators.entrySet())
            {                    
                for (IUsageIndicator indicator: catData.getValue().values()) {                    
                    UsageIndicatorCategory category = indicator.getCategory();
                    // The category is taken from the indicator, not the map key.
                    list.add(new IndicatorSnapshot(category.getName(), 
                            indicator.getName(), indicator.getValue()));
                }                
            }
        } finally {
            indicatorLock.readLock().unlock(); 
        }
        
        return list;
    }

    /**
     * Integer division gives whole elapsed periods; interval must be positive.
     */
    private long missedCheckpoints(long lastTime, long interval) {
        return (System.currentTimeMillis() - lastTime) / interval;
    }
    
    /**
     * Obtains indicator instance. 
     * @param type - indicator type 
     * @param cat - indicator category 
     * @param indicatorName indicator name 
     * @return Usage indicator instance
     */
    public static IUsageIndicator getIndicator(
            UsageIndicatorType type, UsageIndicatorCategory cat, String indicatorName)
    {
        // A caller that got an indicator before stop keeps a live object, which is no longer in
        // the map after stop.
        if (instance == null) {
            // Usage tracking is disabled
            return DISABLED_INDICATOR;
        }
        
        IUsageIndicator indicator = null;        

        // Check if indicator already exists
        indicatorLock.readLock().lock();
        try {
            TreeMap<String, IUsageIndicator> indMap = indicators.get(cat);
            if (indMap != null) {
                indicator = indMap.get(indicatorName);
                if (indicator != null) {
                    return indicator;
                }
            }
        } finally {
            indicatorLock.readLock().unlock();
        }
              
        //Lock for write
        indicatorLock.writeLock().lock();
        try {
            TreeMap<String, IUsageIndicator> indMap = indicators.get(cat);
            if (indMap == null) {
                indMap = new TreeMap<String, IUsageIndicator>();
                indicators.put(cat, indMap);
            } else {
                // May have been created while lock is upgrading
                indicator = indMap.get(indicatorName);    
            }
            
            if (indicator == null) {            
                switch (type) {            
                case SIMPLE_INDICATOR:            
                    // The recordPerReport value at creation is passed to the indicator; later
                    // changes to the flag do not reach indicators that already exist.
                    indicator = new SimpleUsageIndicator(cat, indicatorName, recordPerReport);
                    break;
                case ONCE_PER_REPORT_INDICATOR:
                    indicator = new OncePerReportUsageIndicator(cat, indicatorName, recordPerReport);
                    break;
                default:
                    throw new IllegalStateException("Invalid indicator type: " + type.toString());              //$NON-NLS-1$
                }          
                indMap.put(indicatorName, indicator);
            }
            
            return indicator;
        } finally {
            indicatorLock.writeLock().unlock();
        }        
    }
    
    /**
     * Obtains currently installed version of XQE
     * @return XQE version
     */
    private String getVersion() {
        if (version != null) {
            return version;
        }
        
        try {
            Class<?> clazz = Provider.class;
            String classSimpleName = clazz.getSimpleName();
            String classFileName = classSimpleName + ".class"; //$NON-NLS-1$
            String classFilePath = clazz.getResource(classFileName).toString();
            // Expects a jar URL such as "jar:file:/x.jar!/com/..."; the part up to and including
            // "!" plus "/META-INF/MANIFEST.MF" names the manifest of that jar.
            int bangSeparatorIndex = classFilePath.indexOf("!"); //$NON-NLS-1$
            String manifestFilePath = classFilePath.substring(0, bangSeparatorIndex + 1); 
            manifestFilePath += "/META-INF/MANIFEST.MF"; //$NON-NLS-1$
            URL manifestFileURL = new URL(manifestFilePath);
            Manifest xqeManifest = new Manifest(manifestFileURL.openStream());
            // A missing section gives null attributes, and the exception path then stores the
            // empty string.
            Attributes attributes = xqeManifest.getAttributes("com/norbevia/xqe");  //$NON-NLS-1$
            version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);            
        } catch (Exception e) {
            version = ""; //$NON-NLS-1$
            mErrorLogger.log(e);            
        }
                
        return version;
    }
    
    /**
     * Update performance indicator value for current report.
     * SessionToReportMapping must be populated in order for this call to work
     * used in the record per report mode 
     * 
     * @param context SessionContext
     * @param cat category
     * @param indicatorName name of performance indicator
     * @param value value to add
     */
    public static void updatePerReportValue(SessionContext context, 
            UsageIndicatorCategory cat, String indicatorName, long value)
    {
        // Does nothing unless per-report mode is on; once it is on, an unregistered context
        // throws.
        if (!recordPerReport) {
            return;
        }
        
        sessionToReportNameMapLock.readLock().lock();
        String reportName;
        try {
            reportName = sessionToReportNameMap.get(context);
            if (reportName == null) {
                throw new IllegalStateException("Report name must be registered");                 //$NON-NLS-1$
            }
            
        } finally {
            sessionToReportNameMapLock.readLock().unlock();
        }
                
        updatePerReportValue(reportName, cat, indicatorName, value);
    }


    /**
     * checks if record per report mode is enabled
     * @return boolean value
     */
    public static boolean recordPerReportEnabled() {
        return recordPerReport;
    }
    
    /**
     * Update performance indicator value for current report.
     * Used in record per report mode
     * @param reportName
     * @param cat
     * @param indicatorName
     * @param value
     */
    public static void updatePerReportValue(String reportName, UsageIndicatorCategory cat, String indicatorName, long value) {
        // Values accumulate; for example adding 3 and then 4 to one indicator stores 7 until the
        // next dump or writePerfDataForReport.
        synchronized(perReportData) {
            TreeMap<UsageIndicatorCategory, TreeMap<String,Long>> reportData = 
                perReportData.get(reportName);
            
            if (reportData == null) {
                reportData = new TreeMap<UsageIndicatorCategory, TreeMap<String,Long>>();
                perReportData.put(reportName, reportData);
            }
            
            TreeMap<String,Long> categoryData = reportData.get(cat);
            if (categoryData == null) {
                categoryData = new TreeMap<String,Long>();
                reportData.put(cat, categoryData);
            }
            
            Long prevValue = categoryData.get(indicatorName);            
            if (prevValue == null) {
                categoryData.put(indicatorName,value);
            } else {
                categoryData.put(indicatorName,value + prevValue);  
            }            
        }
    }

    /**
     * Register mapping between sesion context and report name.
     * Must be retained until the next call of updatePerReportValue
     * @param context SessionContext
     * @param reportName report name
     */
    public static void registerReport(SessionContext context, String reportName)
    {
        // Already registered call is a fairly common case
        sessionToReportNameMapLock.readLock().lock();
        try {
            if (sessionToReportNameMap.get(context) != null) {
                return;
            }            
        } finally {
            sessionToReportNameMapLock.readLock().unlock();
        }
                        
        // Lock for write
        sessionToReportNameMapLock.writeLock().lock();
        try {
            // Checked again because another thread may have registered between releasing the read
            // lock and taking the write lock.
            if (sessionToReportNameMap.get(context) == null) {
                // Register only if not already registered (for this case came from upgradable lock)
                
                // For untyped reports name is not known until later so put in the distinct ID not
                // to screw up the grouping
                if (reportName.equals("unknown")) //$NON-NLS-1$
                {
                    sessionToReportNameMap.put(context, reportName + Long.toString(unknownReportCounter));
                    ++unknownReportCounter;
                } else {
                    sessionToReportNameMap.put(context, reportName);                
                }
            }
        } finally {
            sessionToReportNameMapLock.writeLock().unlock();
        }
    }
    
    /**
     * Obtain report name mapped to the session context
     * @param context SessionContext
     * @return report name
     */
    public static String getReportName(SessionContext context) {
        sessionToReportNameMapLock.readLock().lock();
        try {
            return sessionToReportNameMap.get(context);
        } finally {
            sessionToReportNameMapLock.readLock().unlock();
        }
    }
    
    /**
     * Check if usage tracking service is enabled.
     * @return true if enabled. False otherwise. This flag does not indicate that usage tracking 
     *         thread was started.
     */
    public static boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Check if transofmration usage tracking is enabled 
     * @return boolean flag indicating that transformation usage is enabled
     */
    public static boolean transformationUsageTrackingEnabled() {
        return enabled && transformationUsageTrackingEnabled;
    }
    
    /**
     * Set flag indicating that usage  there should be a record per report.
     * @param b
     */
    public static void setRecordPerReport(boolean b) {
        if (instance == null) { 
            start();
        }

        // Report usage tracking overrides enables usage tracking and
        // enables transformation usage tracking
        enabled = true;
        transformationUsageTrackingEnabled = true;

        recordPerReport = b;        
    }
    
    /**
     * Writes performance data for particular report to the logger and clears its contents
     * @param logger logger
     * @param reportName name of the report
     */
    public static void writePerfDataForReport(Writer logger, String reportName)
    {
        // This read and the remove below happen under the perReportData monitor, like every
        // other access to the map.
        synchronized(perReportData) {
            TreeMap<UsageIndicatorCategory, TreeMap<String, Long>> reportData = perReportData
                    .get(reportName);
            
            if (reportData == null) {
                // No perf data for given report
                return;
            }
                           
            try {
                XMLStreamWriter writer = StaxUtil.createXMLStreamWriter(logger);
                
                writer.writeStartDocument();
                writer.writeStartElement(USAGE);
                writer.writeAttribute("component", "XQE"); //$NON-NLS-1$
                long currentTime = System.currentTimeMillis();
                writer.writeAttribute("timestamp", new Timestamp(currentTime).toString());             //$NON-NLS-1$                    
                        
                writeReportData(writer, reportName, reportData);                    
                        
                writer.writeEndElement();
                writer.writeEndDocument();
                
                //Clear data for this report
                perReportData.remove(reportName);
            } catch (XMLStreamException e) {
                // Suppress exception
            }                  
        }
    }
 
    /**
     * Usage tracking logic is slightly different if service is on
     * @return boolean value to indicate whether service is on.
     */
    public static boolean isOn() {
        return instance != null;
    }
}
