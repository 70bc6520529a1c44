/*
 * Converts semicolon-separated Oracle connection strings into ones that carry a JDBC thin URL,
 * using a static map of TNS entries keyed by upper-cased name. convertConnectionString fills the
 * map from tnsnames.ora in the config directory the first time it finds the map empty, then reads
 * the fourth field of the input. That field is either an ORACLE@ form whose logical name is looked
 * up in the map, or a form whose host part follows "//". The first two input fields are copied,
 * the provider tag, URL and driver name are added, and optional LOCALSORT and LEVEL settings are
 * appended. terminate drops the map.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts Norbevia Oracle connection strings to JDBC thin form, resolving logical names through a
 * map loaded once from tnsnames.ora in the config directory.
 */
public class JDBCORConnectionStringConverter {

	private static final String     OR_JDBC_THIN_DRIVER_NAME = "oracle.jdbc.OracleDriver";
	private static final String     SEMICOLON = ";";
	private static final String     AT = "@";
	private static final String     EQUAL = "=";
	private static final String     COMMA = ",";
	/**
	 * The fourth semicolon-separated part holds the database location; parts 0 and 1 are copied
	 * unchanged into the output.
	 */
	private static final int        CNX_STR_INDX = 3;
	private static final String     SLASH = "/";
	private static final String     DOUBLE_SLASH = "//";
	private static final String     OR_HOST = "HOST=";
	private static final String     OR_PORT = "PORT=";
	private static final String     OR_SERVICE_NAME = "SERVICE_NAME=";
	private static final String     OR_SID = "SID=";
	private static final String     OR_COMMENT = "#";
	private static final String     LEFT_BRACKET = "(";
	private static final String     CLOSING_BRACKET = ")";
	private static final String     EMPTY_CHAR = "";
	private static final String		SPACE_CHAR = " ";

	/* Initialize map to hold TNS entries */
	private static Map<String, ORConnectionInfo> databaseConnectionMap = new HashMap<String, ORConnectionInfo>();

	/**
	 * One TNS entry; its toString text is placed after "@//" in the thin URL.
	 */
	private static class ORConnectionInfo {
		private String hostName;
		private String portNumber;
		private String serviceName;

		ORConnectionInfo(String oracleHostName, String oraclePortNumber, String oracleServiceName) {
			hostName = oracleHostName;
			portNumber = oraclePortNumber;
			serviceName = oracleServiceName;
		}

		public String getHostName() {
			return hostName;
		}

		public String getPortNumber() {
			return portNumber;
		}

		public String getServiceName() {
			return serviceName;
		}

		@Override
		public String toString() {
			// For example, host db1, port 1521 and service ORCL give "db1:1521/ORCL".
			return new String(hostName + ":" + portNumber + "/" + serviceName);
		}
	}

	/**
	 * An empty map makes the next conversion parse the file, and a map still empty after parsing
	 * makes conversion fail.
	 */
	public static boolean isConnectionMapEmpty () {
		return databaseConnectionMap.isEmpty();
	}

	/**
	 * Convert from a Norbevia Connection String to JDBC connection string
	 * 
	 * @param connectionString The connection string to convert
	 * @return String The JDBC connection string representation
	 */
	public static String convertConnectionString (String connectionString) {
		/* Check if connection already in JDBC format */
		if(connectionString.startsWith("jdbc:")) {
			// Strings already in JDBC form are returned without loading the TNS file.
			return connectionString;
		}

		if (isConnectionMapEmpty()) {
			try {
				parseConnectionFromFile();
			} catch (IOException e) {
				// The IOException is wrapped unchecked so the method keeps no throws clause.
				throw new XQERuntimeException(e);
			}
		}

		String[] parts = connectionString.split(SEMICOLON);
		StringBuilder jdbcCnxStr = new StringBuilder();

		// Fewer than four parts, or no entries from the file, is rejected as an invalid connection
		// string.
		if (!isConnectionMapEmpty() && parts.length > CNX_STR_INDX) {

			String hostInfo = null;

			if (parts[CNX_STR_INDX].startsWith("ORACLE" + AT)) {
				String[] tokens = parts[CNX_STR_INDX].split(AT);
				// Splitting "ORACLE@x@sales/opts" on "@" gives "sales/opts" as the third token, so
				// the logical name is "sales" and is looked up as "SALES"; that token must contain
				// a slash.
				String logicalDbName = tokens[2].substring(0, tokens[2].indexOf(SLASH));
				ORConnectionInfo cnxInfo = databaseConnectionMap.get(logicalDbName.toUpperCase());
				// An unknown logical name is rejected as an invalid connection string.
				if (cnxInfo != null) {
					hostInfo = cnxInfo.toString();
				} else {
					throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
				}
			} else {
				// The host info is the text between the first and the next "//", so
				// "x//h:1521/svc" gives "h:1521/svc".
				String[] tokens = parts[CNX_STR_INDX].split(DOUBLE_SLASH);
				hostInfo = tokens[1];
			}

			jdbcCnxStr.append(parts[0]);
			jdbcCnxStr.append(SEMICOLON);
			jdbcCnxStr.append(parts[1]);
			jdbcCnxStr.append(SEMICOLON);
			jdbcCnxStr.append("JD-OR");
			jdbcCnxStr.append(SEMICOLON);
			jdbcCnxStr.append("URL=");
			jdbcCnxStr.append("jdbc:oracle:thin:");
			jdbcCnxStr.append(AT);
			jdbcCnxStr.append(DOUBLE_SLASH);
			jdbcCnxStr.append(hostInfo);
			jdbcCnxStr.append(SEMICOLON);
			jdbcCnxStr.append("DRIVER_NAME=");
			jdbcCnxStr.append(OR_JDBC_THIN_DRIVER_NAME);
			
			String localSort = null;
			String level = null;
			for (int i = 0; i < parts.length; i++) {
				// Every part is scanned; a part holding both markers sets sort and level, and a
				// later matching part overwrites an earlier one.
				int colseqIDX = parts[i].indexOf("@COLSEQ=");
				int levelIDX = parts[i].indexOf("@LEVEL=");

				if (colseqIDX != -1 && levelIDX != -1) {
					String[] colsqeAndLevel = parts[i].split(COMMA);
					// For "@COLSEQ=abc,@LEVEL=2" the comma split gives "abc" as the sort and "2"
					// as the level, each taken after the first "=".
					localSort = colsqeAndLevel[0].substring(
							colsqeAndLevel[0].indexOf(EQUAL.charAt(0)) + 1);
					level = colsqeAndLevel[1].substring(
							colsqeAndLevel[1].indexOf(EQUAL.charAt(0)) + 1);
				}
			}

			if (localSort != null) {
				jdbcCnxStr.append(SEMICOLON);
				jdbcCnxStr.append("LOCALSORT=");
				jdbcCnxStr.append(localSort);
				jdbcCnxStr.append(",LEVEL=");
				jdbcCnxStr.append(level);
			}

		} else {
			LogonFailureException ex = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
			throw ex;
		}
		return jdbcCnxStr.toString();
	}

	/**
	 * The file path is built from the XQE configuration directory; the reader is closed in the
	 * finally block even when parsing throws.
	 */
	public static void parseConnectionFromFile() throws IOException {
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String oracleTnsFile = config.getConfigDirectory() + "/jdbc/tnsnames.ora";

		BufferedReader reader = new BufferedReader(new FileReader(oracleTnsFile));
		try {
			String oracleHostName = null;
			String oraclePort  = null;
			String oracleServiceName = null;
			String tnsName = null;
			boolean done = false;
			int start = 0;
			int end = 0;
			String line = reader.readLine();
			while ( line != null ) {
				/* Strip spaces from the line */
				line = line.replace(SPACE_CHAR, EMPTY_CHAR);
				// A header line is non-blank, not a comment, does not start with "(" and contains
				// "="; its entry name is the text before the first "=".
				if (line.length() > 0 &&  // skip blank lines 
					!line.startsWith(OR_COMMENT) &&   // skip comments
					!line.startsWith(LEFT_BRACKET) && // Skip this section
					line.contains(EQUAL)) {

					/* This must be the TNS Name, pull it from file */
					tnsName = line.substring(0, line.indexOf(EQUAL));

					// Lines are read until SERVICE_NAME or SID is found, keeping any HOST and PORT
					// values seen on the way; the end of the file also ends the loop.
					while (line != null && !done) {
						if (line.contains(OR_HOST)) {
							start = line.indexOf(OR_HOST);
							// A value runs to the next ")", so "(HOST=db1)(PORT=1521)" gives
							// "db1".
							end = line.indexOf(CLOSING_BRACKET, start);
							oracleHostName = line.substring(start + OR_HOST.length(), end);
						}

						if (line.contains(OR_PORT)) {
							start = line.indexOf(OR_PORT);
							end = line.indexOf(CLOSING_BRACKET, start);
							oraclePort = line.substring(start + OR_PORT.length(), end);
						}

						if (line.contains(OR_SERVICE_NAME)) {
							start = line.indexOf(OR_SERVICE_NAME);
							end = line.indexOf(CLOSING_BRACKET, start);
							oracleServiceName = line.substring(start + OR_SERVICE_NAME.length(), end);
							done = true;
						}

						if (line.contains(OR_SID)) {
							start = line.indexOf(OR_SID);
							end = line.indexOf(CLOSING_BRACKET, start);
							oracleServiceName = line.substring(start + OR_SID.length(), end);
							done = true;
						}

						// Read next line if the current line doesn't contain the service name
						if (!done) {
							line = reader.readLine();
							if (line != null) {
								line = line.replace(SPACE_CHAR, EMPTY_CHAR);
							}
						} else {
							ORConnectionInfo cnxInfo = new ORConnectionInfo(oracleHostName, oraclePort, oracleServiceName);
							// The entry is stored under its upper-cased name, and a repeated name
							// replaces the earlier entry.
							databaseConnectionMap.put(tnsName.toUpperCase(), cnxInfo);
						}
					}
					// Resetting the flag lets the next header start a new search.
					done = false;
				}

				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Terminate the map of cached static database connection information
	 * 
	 */
	public static void terminate() {
		// Later conversions depend on this map, so this is only meant for shutdown.
		databaseConnectionMap = null;
	}

}
