/*
 * Static entry points for running DDL scripts and checking schemas, each delegating to the
 * package-private DDLRunner, plus helpers that read resources and services from OSGi bundles and
 * load optional properties. DDL text flows from a file, reader or array through DDLRunner's
 * parsing and placeholder substitution into a batch on the caller's connection. The only shared
 * state is a static lock that serializes the runDDlsWithDBName calls across threads; the other DDL
 * methods run unsynchronized.
 */
package com.ibm.datatools.config.cfgutils;

import com.ibm.datatools.common.services.util.OSGiServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ConfigUtils {

    /**
     * Taken only by the two runDDlsWithDBName methods, so at most one of them runs at a time in
     * this class loader.
     */
    private static final Object ddlLockObject = new Object();
    
    /**
     * The bundle must be installed and hold the resource, since a missing bundle or resource gives
     * null, which is dereferenced here and fails the call. The caller owns and must close the
     * returned stream.
     */
    public static InputStream getStreamFromBundle(String bundleSymName, String fileName) throws Exception {
        Bundle bundle = Platform.getBundle(bundleSymName);
        return bundle.getResource(fileName).openStream();
    }
    
    /**
     * Returns null when the bundle exists but lacks the resource; a bundle that is not installed
     * still fails on the null bundle.
     */
    public static URL getFileFromBundleAsUrl(String bundleSymName, String fileName)  throws Exception{
    	Bundle bundle = Platform.getBundle(bundleSymName);
    	return bundle.getResource(fileName) ;
    }
    
    public static boolean checkIfSchemaExists(String query, Connection connection){
    	return DDLRunner.checkIfSchemaExists(query, connection);
    }

	/**
	 * Reports ALL, SOME or NONE by how many of the queries fail; the counting is done in
	 * DDLRunner.
	 */
	public static SchemaExistEnum checkIfSchemaExists(String[] queries, Connection connection){
		return DDLRunner.checkIfSchemaExists(queries, connection);
	}
    
	public static String[] readDDL(String filename) throws Exception {
		return DDLRunner.readDDLFromFile(filename);
	}
	
	public static  String[] readDDL(String filename, String tablespace) throws Exception {
		return DDLRunner.readDDLFromFile(filename, tablespace);
	}
	
	public static String[] readDDL (BufferedReader reader, String tablespace) throws Exception {
		return DDLRunner.readDDLFromReader(reader, tablespace);
	}
	
    public static String[] readDDL (BufferedReader reader) throws Exception {
    	return DDLRunner.readDDLFromReader(reader);
    }

	public static void parseAndRunDDL(String[] sqlStmts, Statement stmt) throws SQLException {
		DDLRunner.parseAndRunDDL(sqlStmts, stmt);
	}

	public static void runDDls(String[] ddlsFilenames, String tablespace, Connection connection) throws Exception {
		DDLRunner.runDDls(ddlsFilenames, tablespace, connection);
	}
	
	public static void runDDls(String[] ddlsFilenames, Connection connection) throws Exception {
		DDLRunner.runDDls(ddlsFilenames, connection);
	}
	
	public static void runDDls(BufferedReader reader, Connection connection ) throws Exception {
		DDLRunner.runDDls(reader, connection);
	}
	
	public static void runDDlsWithDBName(BufferedReader reader, Connection connection, String DBName, String tableSpace ) throws Exception {
		synchronized (ddlLockObject) {
			DDLRunner.runDDlsWithDBName(reader , connection, DBName, tableSpace);
		}
	}
	
	public static void runDDlsWithDBName(String[] ddls, Connection connection, String DBName, String tableSpace ) throws Exception {
		synchronized (ddlLockObject) {
			DDLRunner.runDDlsWithDBName(ddls , connection, DBName, tableSpace);
		}
	}

	public static void runDDls(BufferedReader reader, String tablespace, Connection connection ) throws Exception {
		DDLRunner.runDDls(reader, tablespace, connection);
	}
	
	/**
	 * Renders the exception's full stack trace, including its cause chain, as one string instead
	 * of printing it.
	 */
	public static String printException(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		
		return sw.toString();
	}

	/**
	 * Loads the given properties file from the DataStage configuration directory,
	 * returning null if the file does not exist or cannot be read.
	 */
	public static Properties loadRuntimePropertiesIfAny(String filename) 
	{
		String dsConfigDir = OSGiServicesUtil.getDSConfigDir();
		File propFile = new File(dsConfigDir, filename);
		
		if (propFile.exists()) {
			Properties properties = new Properties();
			// try-with-resources closes the stream whether or not loading succeeds.
			try (FileInputStream in = new FileInputStream(propFile)) {
				properties.load(in);
			}
			catch (Exception e){
				System.out.println(e.getMessage());
				return null;
			}
			return properties;
		}
		
		return null;
	}
	
	public static Object getService(String bundleSymName, String objectClass){
		// Returns null when the platform is not running or no service is registered under
		// objectClass. The bundle must be installed and started, because an absent bundle or one
		// without a context would be dereferenced.
		if (Platform.isRunning()){
			 Bundle bundle = Platform.getBundle(bundleSymName);
			 BundleContext bc = bundle.getBundleContext();
			 ServiceReference sr = bc.getServiceReference(objectClass);
			 if ( sr != null){
				 return bc.getService(sr);
			 }
		}
		return null;
	}
}
