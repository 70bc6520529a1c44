package com.norbevia.xqe.util;

import com.norbevia.xqe.trace.RunStatsRecorder;

/**
 * Utilities for memory managements.
 * Currently, it only provides heapDump capability, which can be enabled at runtime
 *
 *        <ol>
 *        <li>set IBM_HEAPDUMP environment variable to true.</li>
 *        <li>set the heapdump.interval system property to the heapdump interval.</li>
 *        <li>triggered by process memory growth.</li>
 *        <li>heapdump is optional.</li>
 *        </ol>
 */
public class MemoryUtil
{    
    private static final String SYS_PROP_DUMP_INTERVAL = "heapdump.interval";
    private static final String ENV_VAR = "IBM_HEAPDUMP";
    private static final String WIN_CMD = "../../src/xqe/dev/Tools/heapdump/sendSignal.exe ";
    private static final String UNIX_CMD = "kill -3 ";
    private static final int DEFAULT_DUMP_INTERVAL = 100*1024;//100MB
        
    private static boolean enabled;
    private static String cmd;
    private static int dumpInterval;
    static
    {
        init();
    }
    
    private MemoryUtil()
    {
    }
    
    /**
     * Initialize the heapDump setup
     */
    private static void init()
    {
        String value = System.getenv(ENV_VAR);
        // Dumping is active only when the environment variable is "true" in any case; it is
        // decided once at class load.
        if (value != null && value.toLowerCase().equals("true"))
        {
            enabled = true;
            
            String pid = RunStatsRecorder.getPID();
            // Windows uses a helper executable given by a relative path, so it resolves against
            // the working directory.
            if (System.getProperty("os.name").indexOf("Windows") >= 0)
            {
                cmd = WIN_CMD + pid;
            }
            else
            {
                cmd = UNIX_CMD + pid;
            }
            
            String interval = System.getProperty(SYS_PROP_DUMP_INTERVAL);
            try
            {
                // The property is read in MB and stored in KB, e.g. 50 becomes 51200; a missing or
                // bad value falls back to 100 MB.
                dumpInterval = Integer.valueOf(interval).intValue() * 1024;
            }
            catch (Exception e)
            {
                dumpInterval = DEFAULT_DUMP_INTERVAL;
            }
        }
        else
        {
            enabled = false;
            dumpInterval = DEFAULT_DUMP_INTERVAL;
        }
    }
    
    /**
     * Signal the generation of a heapDump file
     */
    public static void heapDump()
    {
        if (enabled)
        {
            try
            {
                // The command sends the signal asynchronously; the method does not wait for the
                // dump to finish.
                Runtime.getRuntime().exec(cmd);
            }
            catch (Exception e)
            {
                //stop triying
                enabled = false;
            }
        }
    }
    
    /**
     * @return the dump interval in K
     */
    public static int getDumpInterval()
    {
        return dumpInterval;
    }
}
