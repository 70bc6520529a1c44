package com.ibm.datatools.dwe.log.util;

import java.io.File;

/**
 * Represent a set of util methods used by logger
 * 
 */
public class LoggerUtilities {

    /**
     * The last timestamp handed out by getUniqueId; the next call waits until the clock moves past
     * it.
     */
    private static long lastId = 0;

    /**
     * Create a unique temp dir name
     * 
     * @param subcomp prefix preceeding the UniqueId
     * @return temp dir name
     */
    public static String getTempDir(String subcomp) {
        // A null subcomp falls back to the "dwe" prefix; for example "SQWR" gives "<tmpdir>/SQWR"
        // followed by a hex timestamp.
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (subcomp != null) {
            tmpDir = appendFS(tmpDir) + subcomp + LoggerUtilities.getUniqueId();
        } else {
            tmpDir = appendFS(tmpDir) + "dwe" + LoggerUtilities.getUniqueId();
        }
        return tmpDir;
    }

    /**
     * Adds a separator only when one is missing, so "/tmp/" and "/tmp" both become "/tmp/". s must
     * not be null.
     */
    public static String appendFS(String s) {

        return (s.endsWith(File.separator)) ? s : s + File.separatorChar;
    }

    /**
     * Returns a unique identification string.
     * 
     * @return Unique name
     */
    public static String getUniqueId() {
        long id = 0;
        // Sleeps 1 ms on each pass and repeats while the clock still equals the last id handed
        // out, so two calls in a row never return the same value.
        do {
            id = System.currentTimeMillis();
            try {
                Thread.sleep(1);
            } catch (Exception ex) {
                // ignore exception
            }
        } while (lastId == id);
        lastId = id;
        // The id is the millisecond time in hex; for example, 255 ms would become "ff".
        return Long.toHexString(id);
    }
    
    /**
     * Construct log file name from the provided information
     * 
     * @param location directory name for the log file
     * @param prefix prefix for the log file name
     * @param lname   log file name
     * @param lContentType   content type of the log file
     * @return log file name
     */
    public static String getLogFileName(String location, String prefix, String lname, int lContentType) {
        
        //set the location to DWE_DIR or the current working dir if not provided
        if (location == null || location.equals("")) {
            // DWE_DIR takes priority; the working directory is used only when that property is
            // unset. An empty location is handled the same as null.
            String defaultloc = System.getProperty("DWE_DIR");
            if (defaultloc == null)
                defaultloc = System.getProperty("user.dir");
            location = defaultloc;
        }
        
        //set the prefix to the specified value or "dwe"
        if (prefix == null || prefix.equals("")) {
            prefix = "dwe";
        }
        
        //set the log file name to the specified value or "log"
        if (lname == null || lname.equals("")) {
            lname = "log";
        }
        
        // The prefix and name are joined with no separator; for example, location "/logs" with
        // prefix and name left empty gives "/logs/dwelog.txt".
        String logFileName = location + File.separator + prefix + lname + ".";
        switch (lContentType) {
        case LogConstants.LOG_CONTENT_TYPE_HTML:
            logFileName = logFileName + "html";
            break;
        case LogConstants.LOG_CONTENT_TYPE_XML:
            logFileName = logFileName + "xml";
            break;            
        case LogConstants.LOG_CONTENT_TYPE_TEXT:
        // Unknown content types fall through to ".txt", the same as TEXT.
        default:
            logFileName = logFileName + "txt";
            break;
        }
        
        return logFileName;        
    }    
        
    /**
     * Construct dwe or sqw specific message signature according to comp and subcomp
     * 
     * @param comp Component name
     * @param subcomp Sub-component name    
     */
    public static String composeSignature(String comp, String subcomp) {
        // Each part that is not null is wrapped in brackets; ("DBW", null) gives "[DBW]", and two
        // nulls give "".
        StringBuffer signature = new StringBuffer();
        
        //compose message signature: [comp][subcomp]
        if (comp != null) {
            signature.append("[" + comp + "]");
        }
        
        if (subcomp != null) {
            signature.append("[" + subcomp + "]");
        }   
        
        if (signature.length() > 0) {
            return signature.toString();
        } else {
            return "";
        }        
    }        
    
}
