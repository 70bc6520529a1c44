package com.norbevia.xqe.trace;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.util.MemoryUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide singleton that appends one CSV row of native and Java memory figures per record()
 * call. It is active only when the recordStats property is true and the OS name starts with
 * "windows".
 */
public final class RunStatsRecorder
{
    private static final String STATS_FILE_EXT = ".csv";
    /**
     * Stats file
     */
    private static final String STATS_FILENAME = "/xqestats";
    /**
     * Indicates which field in the string written to the stats file is the virtual memory.
     */
    private static final int VIRT_MEM = 1;
    /**
     * Indicates which field in the string written to the stats file is the work set.
     */
    private static final int WORK_SET = 2;
    /**
     * Indicates which field in the string written to the stats file is the private bytes.
     */
    private static final int PRIV_BYTES = 3;
    /**
     * Indicates which field in the string written to the stats file is the peak private bytes.
     */
    private static final int PEAK_PRIV_BYTES = 4;
    /**
     * The number of bytes in a kbyte (1024).
     */
    private static final int KBYTE_SIZE = 1024;
    /**
     * Field separator used in the stats file.
     */
    private static final String COMMA = ",";
    /**
     * The singleton observer.
     */
    private static RunStatsRecorder instance = null;
    /**
     * Indicates stats will be recorded.
     */
    private boolean enabled = false;
    /**
     * Indicates if this instance is used for per report recording or overall run.
     */
    private boolean perReport = false;
    /**
     * Command to execute to get memory stats from the OS
     */
    private String command = null;
    /**
     * Pattern for filtering the valid information needed when parsing the OS memory stats
     */
    private Pattern pattern = Pattern.compile("^[^ ]+\\s+\\d+\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+).*$");
    /**
     * Used to record memory stats previously collected.
     */
    private PrintWriter memStatsFile;
    /**
     * A reference to the system's memory information.
     */
    private Runtime runtime = Runtime.getRuntime();
    /**
     * The private bytes.
     */
    private long privateBytes = 0L;
    /**
     * The peak private bytes.
     */
    private long peakPrivateBytes = 0L;
    /**
     * The work set.
     */
    private long workingSet = 0L;
    /**
     * The peak work set.
     */
    private long peakWorkingSet = 0L;
    /**
     * The virtual size.
     */
    private long virtualSize = 0L;
    /**
     * The peak virtual size.
     */
    private long peakVirtualSize = 0L;
    /**
     * Whether or not to disable console stats for this run.
     */
    private final boolean bDisableConsoleStats;
    
    /**
     * Used to see how much java memory has increased since the last heap dump.
     */
    private long previousJavaMemory = 0L;
    
    /**
     * Cached process id, filled lazily by getPID() and reused in the stats file name and the
     * external command.
     */
    private static String pid = null;
    
    /**
     * Recorder constructor, initializes stuff.
     * 
     * @param enable indicates if the recorder should record anything. true to enable recording.
     * @param includePIDInFileName indicates whether to include the pid in the stats record file name. true will include the pid. 
     * @param disableConsoleStats indicates whether to write to console. true means recorder will not write to console.
     * @param recordPerReport indicates whether the recorder should record per report or all main line memory stats. true for per report.
     */
    private RunStatsRecorder(boolean enable, boolean includePIDInFileName, boolean disableConsoleStats, boolean recordPerReport)
    {
        enabled = enable;
        bDisableConsoleStats = disableConsoleStats;
        
        // A disabled recorder opens no file and never resolves the pid. perReport keeps its
        // default false.
        if (!enabled) {
            return;
        }

        perReport = recordPerReport;
        
        getPID();
        
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        
        String statsFile = null;
        // For example, with pid 4312 the file becomes <logs dir>/xqestats4312.csv. Without the
        // pid, concurrent processes would write to the same xqestats.csv.
        if(includePIDInFileName)
            statsFile = config.getXqeLogsDirectory() + STATS_FILENAME + pid + STATS_FILE_EXT;
        else
            statsFile = config.getXqeLogsDirectory() + STATS_FILENAME + STATS_FILE_EXT;
            
        try {
            // Autoflush is on, so every println reaches the file at once. Rows already written
            // survive an abrupt end of the process.
            memStatsFile = new PrintWriter(new BufferedWriter(new FileWriter(statsFile)), true);
            // The column order here must match the append order in record(). Reordering either one
            // misaligns the CSV.
            memStatsFile.println("Group,Item,Virtual memory,Peak virtual memory,Working set,Peak working set,Private bytes,Peak private bytes," +
                                 "Java used memory,Java max memory size,Java current memory size,C++ memory(excluding JVM),Time");
            XQEDebugLog.err.println("Recording stats in " + statsFile);
        }
        catch (IOException e) {
            XQEDebugLog.err.println("Could not create stats file " + statsFile);
            XQEDebugLog.err.printStackTrace(e);
            enabled = false;
        }
    }

    /**
     * Gets the pid for the current process. 
     * @return The process id a string
     */
    public static String getPID() {
        if(pid == null) {
            String pidString = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name is taken as "pid@host" and everything before '@' is kept. For
            // example, "4312@box" gives "4312".
            pid = pidString.substring(0, pidString.indexOf('@'));
        }
        return pid;
    }
    
    /**
     * Synchronized so only one instance is built. The system properties are read only on this
     * first call, so later property changes have no effect.
     */
    public static synchronized RunStatsRecorder getInstance()
    {
        if (null == instance) {
            boolean enable = false;
            String value = System.getProperty("recordStats");
            
            // Boolean.valueOf is true only for "true" in any letter case. Any other value,
            // including an empty one, leaves recording off.
            if (null != value && Boolean.valueOf(value)) {
                // Native capture is only attempted on Windows. Elsewhere a message is logged and
                // recording stays disabled.
                if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                    XQEDebugLog.err.println("Currently we can only record memory stats on win32");
                } else {
                    enable = true;
                }
            }
            
            boolean recordPerReport = false;
            // Check if we should record the per report memory or the overall memory stats
            value = System.getProperty("recordStats.perReport");
            if (null != value && Boolean.valueOf(value))
            {
                recordPerReport = true;
            }
            
            boolean disableConsoleStats = false;
            value = System.getProperty("recordStats.disableConsoleStats");
            if (null != value && Boolean.valueOf(value))
            {
                disableConsoleStats = true;
            }
            
            boolean includePIDInFileName = true;
            value = System.getProperty("recordStats.noPIDInFileName");
            if (null != value && Boolean.valueOf(value))
            {
                includePIDInFileName = false;
            }
            
            instance = new RunStatsRecorder(enable, includePIDInFileName, disableConsoleStats, recordPerReport);
        }
        
        return instance;
    }

    /**
     * Records all the stats into the log file. The format of the stats are
     * as follows:
     * Group,Item,Virtual memory,Peak virtual memory,Working set,Peak working set,Private bytes,Peak private bytes,Java used memory,Java max memory size,Java current memory size,C++ memory(excluding JVM),Time
     * 
     * @param group The group to record against.
     * @param item The item to record per report memory consumption.
     * @param recordingForReport true if this is a per report recording.
     * @param startTime The start time used to compute the elapsed time.
     */
    public synchronized void record(String group, String item, boolean recordingForReport, long startTime)
    {
        if (!enabled) {
            return;
        }

        // Each recorder keeps either per-report rows or overall rows, never both. Calls of the
        // other kind are ignored.
        if (recordingForReport != perReport) {
            return;
        }
        
        String recordGroup = group;
        
        if (recordingForReport) {
            
            if (null == recordGroup) {
                return;
            }
            
            // In per-report mode, releaseDataset rows are reported under the execute group. A null
            // group produces no row at all.
            if (recordGroup.equals("releaseDataset")) {
                recordGroup = "execute";
            }
        }
        
        long elapsedTime = System.currentTimeMillis() - startTime;
        
        // A single capture failure turns recording off for the rest of the process. Every later
        // call returns at the enabled check.
        if (!captureNativeStats()) {
            XQEDebugLog.err.println(getNativeError());
            XQEDebugLog.err.println("Failed to capture native stats. Recording dummy memory stats instead.");
            enabled = false;
            return;
        }
        
        // Java figures are in kilobytes. For example, a 512 MB max heap is written as 524288.
        long javaMaxMem = runtime.maxMemory() / KBYTE_SIZE;
        long javaTotalMem = runtime.totalMemory() / KBYTE_SIZE;
        long javaUsedMem = javaTotalMem - (runtime.freeMemory() / KBYTE_SIZE);
        
        StringBuilder output = new StringBuilder();
        output.append(recordGroup).append(COMMA).append(item).append(COMMA);
        output.append(virtualSize).append(COMMA).append(peakVirtualSize).append(COMMA);
        output.append(workingSet).append(COMMA).append(peakWorkingSet).append(COMMA);
        output.append(privateBytes).append(COMMA).append(peakPrivateBytes).append(COMMA);
        output.append(javaUsedMem).append(COMMA).append(javaMaxMem).append(COMMA);
        // The C++ column is the native private bytes minus the JVM's current heap size.
        output.append(javaTotalMem).append(COMMA).append(privateBytes - javaTotalMem).append(COMMA);
        output.append(elapsedTime);
        
        if (!bDisableConsoleStats) {
            XQEDebugLog.err.println(output);
        }
        
        memStatsFile.println(output);
        
        // previousJavaMemory advances by one interval per dump, not to the current size. For
        // example, with an interval of 100000 and a total of 250000, successive calls dump at
        // baselines 0 and 100000, then stop once the baseline reaches 200000.
        if (javaTotalMem - previousJavaMemory > MemoryUtil.getDumpInterval()) {
            MemoryUtil.heapDump();  // Dumps the heap to disk
            previousJavaMemory += MemoryUtil.getDumpInterval();
        }
    }
    
    /**
     * Load memory stats from windows and store them in virtualSize, workingSet, privateBytes and peakPrivateBytes.
     * 
     * @return boolean True if the information was recorded, false otherwise.
     */
    private synchronized native boolean captureNativeStats();
    
    /**
     * Gets the last windows error that has occurred
     * @return A string with the last windows error
     */
    private synchronized native String getNativeError();
    
    /**
     * Load memory stats from external pslist.exe application and store them in virtualSize, workingSet, privateBytes and peakPrivateBytes.
     * 
     * @return boolean True if the information was recorded, false otherwise.
     */
    private synchronized boolean captureExternalAppStats()
    {
        // Reads the output of the external pslist tool and parses only its first line matching the
        // pattern. Peak virtual size and peak working set are tracked here as running maxima. Peak
        // private bytes is taken as reported by the tool.
        boolean status = false;
        
        try {
            if (null == command) {
                // The command is built once, with a path relative to the working directory and the
                // cached pid.
                command = "..\\..\\src\\xqe\\dev\\Tools\\stats\\pslist -m " + pid;
            }
            
            Process process = Runtime.getRuntime().exec(command);
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            BufferedReader in = new BufferedReader(reader);
            
            /*
             * The first matching line holds the process name and pid, followed by
             * virtual memory, working set, private bytes and peak private bytes.
             */
            String line = null;
            while ((line = in.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    virtualSize = Long.parseLong(matcher.group(VIRT_MEM));
                    if (peakVirtualSize < virtualSize){
                        peakVirtualSize = virtualSize;
                    }
                    workingSet = Long.parseLong(matcher.group(WORK_SET));
                    if (peakWorkingSet < workingSet){
                        peakWorkingSet = workingSet;
                    }
                    privateBytes = Long.parseLong(matcher.group(PRIV_BYTES));
                    peakPrivateBytes = Long.parseLong(matcher.group(PEAK_PRIV_BYTES));
                    status = true;
                    break;
                }
            }
            
            // The reader is closed only after a successful read. If an IOException is thrown, it
            // is printed and false is returned.
            in.close();
        } catch (IOException e) {
            XQEDebugLog.err.printStackTrace(e);
        }
        
        return status;
    }
}
