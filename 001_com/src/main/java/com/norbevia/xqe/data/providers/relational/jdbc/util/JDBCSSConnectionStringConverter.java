package com.norbevia.xqe.data.providers.relational.jdbc.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.LogonFailureException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Converts SQL Server OLE DB or DSN-based connection strings to JDBC, resolving DSNs from
 * ssodbc.ini in the config directory.
 */
public class JDBCSSConnectionStringConverter {

	private static final String ODBCINIFILEPATH = "/jdbc/ssodbc.ini";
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
		boolean integratedSecurity = false;
		String localSort = null;
		String level = null;
		
		/* Check if connection already in JDBC format */
		if(connectionString.startsWith("jdbc:")) {
			return connectionString;
		}
		
		// The INI file is loaded on first use; if it has no DSN sections the file is read again on
		// every call.
		if (connInfos.size() == 0) {
			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			loadINIFile(config.getConfigDirectory() + ODBCINIFILEPATH);
		}
	
		String[] parts = connectionString.split(SEMICOLON);
		// Any "Provider=" anywhere selects OLE DB parsing; the INI map is then not consulted,
		// though it was still loaded.
		if (connectionString.indexOf("Provider=") != -1){
			for (int i = 0; i < parts.length; i++) {
				// Keys are matched case-sensitively and by prefix, so "Data Source=" must start
				// the field exactly.
				if (parts[i].startsWith("Data Source=")) {
					serverName = parts[i].substring(parts[i].indexOf('=') + 1);
				} else if (parts[i].contains("Initial Catalog=")) {
					// Splitting on '=' finds "Initial Catalog" even with a leading prefix; a value
					// containing '=' is truncated at it.
					String[] oledbPorperties = parts[i].split(PROPERTYSEPARATOR);
					for (int j = 0; j < oledbPorperties.length; j++) {
						if (oledbPorperties[j].equalsIgnoreCase("Initial Catalog") && 
								(j + 1) < oledbPorperties.length) {
							databaseName = oledbPorperties[j + 1];
						}
					}
				} else if (parts[i].startsWith("INTEGRATED SECURITY=")) {
					integratedSecurity = true;
				}
			}
		} else {
			for (int i = 0; i < parts.length; i++) {
				// If DSN= appears more than once the last value is used; with none, dsnName stays
				// null and Hashtable.get throws NullPointerException.
				if (parts[i].startsWith("DSN=")) {
					dsnName = parts[i].substring(parts[i].indexOf('=') + 1);
				} else if (parts[i].startsWith("Trusted_Connection=yes")) {
					integratedSecurity = true;
				}
			}
		
			ConnInfo connInfo = connInfos.get(dsnName);
			if (connInfo == null) {
				/* The data source name given was not in the ini file */
				LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
				throw ex;
			}
		
			serverName = connInfo.getServerName();
			if (serverName == null) {
				/* The DSN entry has no server name, that would generate an invalid connection string,
				 * so throw an exception instead
				 */
				LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_SERVER);
				throw ex;
			}
			
			portNumber = connInfo.getPortNumber();
			databaseName = connInfo.getDBName();
		}

		// Last field containing both markers wins; each half's value follows its first '='.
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

		// Fields 0 and 1 are copied unchanged, so the input must have at least two fields.
		buffer.append(parts[0]); // namespace
		buffer.append(SEMICOLON); // semicolon
		buffer.append(parts[1]); // data source provider type
		buffer.append(SEMICOLON); // semicolon
		buffer.append("JD-SS"); // jdbc provider type use SQLSERVER
		buffer.append(SEMICOLON); // semicolon
		buffer.append("URL="); // url parameter name
		buffer.append("jdbc:sqlserver://");
		buffer.append(serverName); // server
		if (portNumber != null) {
			buffer.append(":" + portNumber);
		}
		if (databaseName != null) {
			buffer.append(";databaseName=");
			buffer.append(databaseName);
		}
		buffer.append(SEMICOLON);
		buffer.append("DRIVER_NAME="); // driver
		buffer.append("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		if ( integratedSecurity ) {
			buffer.append(SEMICOLON);
			buffer.append("integratedSecurity=true");
		}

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
		// Cleared first so a reload does not keep DSNs removed from the file.
		connInfos.clear();
		
		BufferedReader rd = new BufferedReader(new FileReader(filePath));
		try {
			String dsnName = null;
			ConnInfo connInfo = null;

			String lineStr = rd.readLine();
		
			while (lineStr != null) {
				// A new section header flushes the previous DSN's collected info before starting a
				// fresh one.
				String tmpStr  = getDNSName(lineStr);
		
				if (tmpStr != null) {
					if(dsnName != null) {
						connInfos.put(dsnName, connInfo);
					}

					dsnName = tmpStr;
					connInfo = new ConnInfo();
				}

				// Property lines before the first DSN header would hit a null connInfo; lines
				// under [ODBC] sections still update the last DSN.
				if (lineStr.indexOf(SECTIONLEFTDELIMITER) == -1) {
					String[] property = lineStr.split(PROPERTYSEPARATOR);
						
					if(property[0].equalsIgnoreCase("Address")) {
						// Address is "server,port" or just "server"; without a port the
						// default port is used.
						String[] severAndPort = property[1].split(COMMA);

						connInfo.setServerName(severAndPort[0]);
						if (severAndPort.length > 1) {
							connInfo.setPortNumber(severAndPort[1]);
						}
					} else if(property[0].equalsIgnoreCase("Database")) {						
						connInfo.setDBName(property[1]);				
					}
				}
	
				lineStr = rd.readLine();
				
				// Stores the final section, since no following header will flush it.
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
			// Text between the first '[' and first ']' is the name, kept case-sensitive as the
			// lookup key.
			String sectionName = str.substring(leftIndex + 1, rightIndex);
				
			// The two standard ODBC sections are not DSNs, case-insensitively.
			if(!sectionName.equalsIgnoreCase("ODBC")   && 
				!sectionName.equalsIgnoreCase("ODBC Data Sources")) {
				dnsName = sectionName;
			}
		}
	
		return dnsName;
	}
	
	/**
	 * Terminate the hashtable of odbc ini file information
	 * 
	 */
	public static void terminate() {
		// After this, convertConnectionString throws NullPointerException on the size check.
		connInfos = null;
	}

}
