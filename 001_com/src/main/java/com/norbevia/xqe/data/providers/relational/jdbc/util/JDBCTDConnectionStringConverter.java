package com.norbevia.xqe.data.providers.relational.jdbc.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Converts Teradata DSN connection strings to JDBC, resolving DSNs from tdodbc.ini in the config
 * directory.
 */
public class JDBCTDConnectionStringConverter {

	private static final String ODBCINIFILEPATH = "/jdbc/tdodbc.ini";
	private static final int    INITIAL_CAPACITY = 256;
	private static final String SEMICOLON = ";";
	private static final String SECTIONLEFTDELIMITER = "[";
	private static final String SECTIONRIGHTDELIMITER = "]";
	private static final String PROPERTYSEPARATOR = "=";
	private static final String COMMA = ",";
	
	
	/** 
	 * The ConnInfo Class is to hold connection information from
	 * ODBC INI file.
	 */
	private static class ConnInfo {
		
		private String serverName = null;
		private String portNumber = null;
		private String databaseName = null;
		
		public String getServerName() {
			return serverName;
		}
		
		public void setServerName(String aServerName) {
			serverName = aServerName;
		}
		
		public String getPortNumber() {
			return portNumber;
		}
		
		public void setPortNumber(String aPortNumber) {
			portNumber = aPortNumber;
		}
		
		public String getDBName() {
			return databaseName;
		}
		
		public void setDBName(String aDatabaseName) {
			databaseName = aDatabaseName;
		}
	}
	
	/* Initialize hashtable to hold ODBC INI file information */
	private static Hashtable<String, ConnInfo> connInfos = new Hashtable<String, ConnInfo>(INITIAL_CAPACITY);

	/**
	 * Convert from a ODBC Connection String to JDBC connection string
	 * 
	 * @param connectionString The connection string to convert
	 * @return String The JDBC connection string representation
	 * @throws IOException
	 */
	public static String convertConnectionString (String connectionString) throws IOException {
		StringBuilder buffer = new StringBuilder();
		String dsnName = null;
		String serverName = null;
		String portNumber = null;
		String databaseName = null;
		String localSort = null;
		String level = null;
		
		/* Check if connection already in JDBC format */
		if(connectionString.startsWith("jdbc:")) {
			return connectionString;
		}
		
		// Loaded on first use; an INI with no DSN sections is re-read on every call.
		if (connInfos.size() == 0) {
			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			loadINIFile(config.getConfigDirectory() + ODBCINIFILEPATH);
		}
	
		String[] parts = connectionString.split(SEMICOLON);

		for (int i = 0; i < parts.length; i++) {
			if (parts[i].startsWith("DSN=")) {
				dsnName = parts[i].substring(parts[i].indexOf('=') + 1);
			}
		}
		
		// A missing DSN= leaves dsnName null, which Hashtable.get rejects with
		// NullPointerException.
		ConnInfo connInfo = connInfos.get(dsnName);
		// Unlike the SQL Server converter, an unknown DSN or missing server returns null rather
		// than throwing.
		if (connInfo == null) {
			/* The data source name given was not in the ini file */
			return null;
		}
		
		serverName = connInfo.getServerName();
		if (serverName == null) {
			/* The DSN entry has no server name, that would generate an invalid connection string */
			return null;
		}
		// No INI key sets the port here, so this is always null and BS_PORT is never appended.
		portNumber = connInfo.getPortNumber();
		databaseName = connInfo.getDBName();

		// Last field containing both markers wins; each value follows its first '='.
		for (int i = 0; i < parts.length; i++) {
			int colseqIDX = parts[i].indexOf("@COLSEQ=");
			int levelIDX = parts[i].indexOf("@LEVEL=");

			if (colseqIDX != -1 && levelIDX != -1) {
				String[] colsqeAndLevel = parts[i].split(COMMA);
				localSort = colsqeAndLevel[0].substring(
						colsqeAndLevel[0].indexOf('=') + 1);
				level = colsqeAndLevel[1].substring(
						colsqeAndLevel[1].indexOf('=') + 1);
			}
		}

		buffer.append(parts[0]); // namespace
		buffer.append(SEMICOLON); // semicolon
		buffer.append(parts[1]); // data source provider type
		buffer.append(SEMICOLON); // semicolon
		buffer.append("JD-TD"); // jdbc provider type use Teradata
		buffer.append(SEMICOLON); // semicolon
		buffer.append("URL="); // url parameter name
		buffer.append("jdbc:teradata://");
		buffer.append(serverName); // server
		if (portNumber != null) {
			buffer.append("//BS_PORT=");
			buffer.append(portNumber);
		}
		if (databaseName != null) {
			buffer.append("//DATABASE=");
			buffer.append(databaseName);
		}
		// These options are always appended, whether or not a database was given.
		buffer.append(",COMPAT_DBS=TRUE,COMPAT_GETTABLE=TABLE,CHARSET=UTF16");
		buffer.append(SEMICOLON); 
		buffer.append("DRIVER_NAME="); // driver
		buffer.append("com.ncr.teradata.TeraDriver");

		if (localSort != null) {
			buffer.append(SEMICOLON);
			buffer.append("LOCALSORT=");
			buffer.append(localSort);
			buffer.append(",LEVEL=");
			buffer.append(level);
		}	
		return buffer.toString();
	}
	
	/**
	* Reads the content of the INI file.
	*
	* @param filePath This parameter specifies a file to process.
	* @throws IOException
	*/
	public static void loadINIFile(String filePath) 
			throws IOException
	{
		// Cleared so a reload drops DSNs no longer present in the file.
		connInfos.clear();
		
		BufferedReader rd = new BufferedReader(new FileReader(filePath));
		try {
			String dsnName = null;
			ConnInfo connInfo = null;

			String lineStr = rd.readLine();
		
			while (lineStr != null) {
				String tmpStr  = getDNSName(lineStr);
		
				if(tmpStr != null) {
					if(dsnName != null) {
						connInfos.put(dsnName, connInfo);
					}

					dsnName = tmpStr;
					connInfo = new ConnInfo();
				}

				if (lineStr.indexOf(SECTIONLEFTDELIMITER) == -1) {
					String[] property = lineStr.split(PROPERTYSEPARATOR);
						
					// DBCName is taken as the server; a line with no '=' after the key throws
					// ArrayIndexOutOfBoundsException.
					if(property[0].equalsIgnoreCase("DBCName")) {
						connInfo.setServerName(property[1]);
					} else if(property[0].equalsIgnoreCase("Database")) {						
						connInfo.setDBName(property[1]);				
					}
				}
	
				lineStr = rd.readLine();
				
				// Stores the final section, which no later header will flush.
				if(lineStr == null && dsnName != null) {
					connInfos.put(dsnName, connInfo);
				}
			}
		} finally {
			rd.close();
		}
	}
	
	/** 
	* Returns the new dns name, null if there is no new dns
	*
	* @param str The current line string
	* @return The new dns name
	*/
	private static String getDNSName(String str)
	{
		String dnsName = null;
	
		int leftIndex  = str.indexOf(SECTIONLEFTDELIMITER);
		int rightIndex = str.indexOf(SECTIONRIGHTDELIMITER);
	
		if(leftIndex != -1 && rightIndex != -1) {
			String sectionName = str.substring(leftIndex + 1, rightIndex);
				
			// The standard ODBC sections are skipped, case-insensitively; their properties then
			// still go to the previous DSN.
			if(!sectionName.equalsIgnoreCase("ODBC")   && 
				!sectionName.equalsIgnoreCase("ODBC Data Sources")) {
				dnsName = sectionName;
			}
		}
	
		return dnsName;
	}
}
