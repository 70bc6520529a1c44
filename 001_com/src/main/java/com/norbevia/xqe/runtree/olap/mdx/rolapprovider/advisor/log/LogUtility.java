/*
 * Builds the path of a cube's workload log from the configured XQE logs directory, then the cube's
 * relative workload folder, then workload_log.xml, creating the folder on request.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * LogUtility is the static utility class that can be used to get the workload log file name and folder.
 */

public class LogUtility {
    
    public static String getWorkloadLogFileName(String cubeName){
        return getWorkloadLogFileName(cubeName, false);
    }
    
    /**
     * Prefers the canonical path; if resolving it fails, the unresolved path is used so a name is
     * still returned.
     */
    public static String getWorkloadLogFileName(String cubeName, boolean createDir) {
        File workloadFolder = LogUtility.getWorkloadFolder(cubeName, createDir);
        StringBuilder sb;

        try {
            sb = new StringBuilder(workloadFolder.getCanonicalPath());            
        } catch (IOException e) {
            sb = new StringBuilder(workloadFolder.getPath()); 
        }

        sb.append(File.separatorChar).append(LogConstants.WORKLOAD_LOG_FILE_NAME);

        return sb.toString();
    }

    public static File getWorkloadFolder(String cubeName, boolean createDir) {

        StringBuilder sb = new StringBuilder();

        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The two parts are joined with no separator added, so the relative folder text is
        // appended exactly as returned.
        sb.append(configuration.getXqeLogsDirectory());

        sb.append(ROLAPCube.getRelativeWorkloadLogFolder(cubeName));

        File folder = new File(sb.toString());

        // The folder is created only when it is missing and createDir is true; otherwise the
        // returned File may name a folder that does not exist.
        if (!folder.exists() && createDir) {
            folder.mkdirs();
        }

        return folder;
    }

    /**
     * Returns a new instance on each call, since SimpleDateFormat keeps mutable state and must not
     * be shared between threads.
     */
    public static SimpleDateFormat generateReportDateTimeFormat(){
        return new SimpleDateFormat(String.format(LogConstants.REPORT_DATE_TIME_FORMAT_STRING));
    }

}
