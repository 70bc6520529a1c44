/*
 * Supplies the cube-server implementations for each creation hook of CommonClassesFactory:
 * cancellation through CSHomicide, configuration through CSXQEConfiguration, cube security through
 * CSCubeAccess, a TRACE-level logger, and CSFormatService. The properties method builds the temp,
 * data, bin, logs and config directories from the server home and server name. Those properties
 * are resolved before a configuration is built from them. Each resolved value is logged through
 * the shared Common log right after it is set.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.CSXQEConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.format.CSFormatService;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.olap.mdx.security.ICubeAccess;
import com.norbevia.xqe.runtree.olap.mdx.security.cs.CSCubeAccess;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.executors.QueryCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.File;
import java.net.URL;
import java.util.Properties;

public class CSCommonClassesFactory extends CommonClassesFactory {
    protected IHomicide createIHomicideImpl() {
        return new CSHomicide();
    }    
    
    protected XQEConfiguration createXQEConfigurationImpl(ServiceEnumeration serviceType, Properties properties) {
        return new CSXQEConfiguration(serviceType, properties);
    }

    /**
     * A null argument yields the shared CSCubeAccess.instance(). Any other argument must be a
     * QueryCommon, or the cast throws ClassCastException, and it gets its own CSCubeAccess
     * wrapper.
     */
    protected ICubeAccess getCubeAccessImpl(Object queryCommon) {
        if (queryCommon == null) {
            return CSCubeAccess.instance();
        }
        return new CSCubeAccess((QueryCommon)queryCommon);
    }

    protected XQELogger createXQELoggerImpl(String logger) {
        // Every logger from this factory is registered under the XQE service with the "CS" tag and
        // TRACE level; only the logger name varies per call.
        return XQELog.getLogger(ServiceEnumeration.XQE, "CS", logger, LogLevel.TRACE);
    }

    /**
     * Shared Common singleton read once at class load; both the server name and the log used below
     * come from it.
     */
    private static final Common common = Common.getInstance();

	protected Properties createPropertiesForXQEConfigurationImpl(ICCLConfiguration cclConfiguration) {
		Properties properties = new Properties();
        // The server home anchors the temp, bin, logs and fallback config directories; only the
        // data directory is independent of it.
        String csHome = ServerInfo.getCubeServerHome();

        //set tempdir to <server home>/<server name>/temp/xqe/temp/
        String tmpPath = csHome;
        // The separator is appended only when missing, so a home of "/srv/cs/" is not doubled.
        // With home "/srv/cs", server "s1" and "/" as separator, the result is
        // "/srv/cs/s1/temp/xqe/temp/".
        if (!tmpPath.endsWith(File.separator)) tmpPath += File.separator;
        tmpPath += common.getInstance().getServerName() + File.separator;
        tmpPath += "temp" + File.separator + "xqe" +File.separator + "temp" + File.separator;
        properties.setProperty("tempDirectory", tmpPath);
        // Each directory is logged under one shared message code, with the property name and its
        // resolved value as arguments.
        common.getLog().print(99014, "tempDirectory", properties.getProperty("tempDirectory"));
        
        //set datadir to the DataCacheRootDir system property, default cache
        properties.setProperty("dataDirectory", System.getProperty("DataCacheRootDir", "cache")); //$NON-NLS-1$
        common.getLog().print(99014, "dataDirectory", properties.getProperty("dataDirectory"));
        
        //set bindir to <server home>
		properties.setProperty("binDirectory", csHome);
        common.getLog().print(99014, "binDirectory", properties.getProperty("binDirectory"));
        
        //set logsDir to <server home>/<server name>/Logs
		properties.setProperty("logsDirectory", csHome + File.separator + common.getInstance().getServerName() + File.separator + "Logs");
        common.getLog().print(99014, "logsDirectory", properties.getProperty("logsDirectory"));
                
        //set configDir to the config resource location, or <server home> if it is not found
        URL configDirURL = this.getClass().getResource("/com/norbevia/xqe/config");
        if (configDirURL != null) {
            properties.setProperty("configDirectory", configDirURL.getPath());
        }
        else {
            properties.setProperty("configDirectory", csHome);
        }
        common.getLog().print(99014, "configDirectory", properties.getProperty("configDirectory"));

		// A fresh Properties is built on every call, and the five directory keys set above are
		// always present in it.
		return properties;
	}

	protected FormatService createFormatServiceImpl() {
		return new CSFormatService();
	}

}
