/*
 * Splits a semicolon-separated connection string into a data source type and a map of name=value
 * properties. A caller makes a parser, calls parse once, then reads getDataSourceType, getProperty
 * or getProperties. The constants name the property keys and placeholder texts that
 * GenericDataSource uses when it builds and reads these strings.
 */
package com.norbevia.xqe.data.providers.filedatasource;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ConnStrParser {

	private String dataSourceType;
	private String connStr;
	/**
	 * Filled by parse; keys are case-sensitive exactly as written, and a repeated name keeps its
	 * last value.
	 */
	private Map<String, Object> properties = new HashMap<>();

	public static final String PROP_SERVER = "SERVER";

	public static final String PROP_SERVER_SC = "server";

	public static final String PROP_CUBE = "CUBE";

	public static final String PROP_CATALOG = "CATALOG";

	public static final String PROP_WINDATASOURCE = "winDataSource";

	public static final String PROP_UNIXDATASOURCE = "unixDataSource";

	public static final String PROP_WIN_PATH = "WIN_PATH";

	public static final String PROP_UNIX_PATH = "UNIX_PATH";

	public static final String PROP_LOCALE = "LCID";

	public static final String STR_VALUE = "value";

	public static final String STR_NAME = "name";

	public static final String STR_PASSWORD = "password";

	public static final String STR_USERNAME = "username";

	public static final String STR_USERCLASSIDS = "userClassIds";

	public static final String STR_CUBEPWD = "cubePassword";

	public static final String STR_CUBEPWD_REP = ";" + STR_CUBEPWD + "=%s";

	public static final String STR_CUBEPWD_EQ = ";" + STR_CUBEPWD + "=";

	public static final String STR_CONNECTION_STRING = "connectionString";

	public static final String STR_CONNECTION = "connection";

	public static final String STR_SSOTICKET = "SSOTicket";

	/**
	 * The %s is literal placeholder text, not a format call: GenericDataSource.create swaps the
	 * whole ';UID=%s' for STR_UID_EQ plus the user name, and the PWD pair works the same way.
	 */
	public static final String STR_UID_REP = ";UID=%s";

	public static final String STR_PWD_REP = ";PWD=%s";

	public static final String STR_UID_EQ = ";UID=";

	public static final String STR_PWD_EQ = ";PWD=";

	private static final String SEMI_COLON = ";"; //$NON-NLS-1$

	// TM1 Properties
	public static final String PROP_TM1ADMINHOST = "TM1AdminHost";
	public static final String PROP_TM1SERVERNAME = "TM1ServerName";

	// TM1 REST Server parameters 
	public static final String PROP_TM1REST_PROTOCOL = "TM1Protocol";
	public static final String PROP_TM1REST_SERVERPORT = "TM1ServerPort";


	public static final String PROP_SERVER_TYPE = "serverType";

	public static final String PROP_SYSTEM_NR = "sysnr";

	public static final String PROP_LOGON_GRP = "logonGroup";

	public static final String PROP_SYSTEM_ID = "sysid";

	public static final String PROP_CODE_PG = "codePage";

	public static final String PROP_ROUTER_STR = "routerString";

	public static final String PROP_DEST = "dest";

	public static final String PROP_CLIENT = "client";

	public static final String PROP_SSL = "SSL";

	public ConnStrParser() {
	}

	public void parse(String connectionString) throws ConnectionStringParserException {

		if (connectionString == null) {
			throw new ConnectionStringParserException();
		}

		// Expected form: <ignored>;LOCAL;<dataSourceType>;name=value;name=value...
		int part = 0;
		// With returnDelims true each ';' comes back as its own token, so part counts the
		// semicolons seen so far; an empty section between two semicolons yields no token and is
		// skipped without any check.
		StringTokenizer strtok = new StringTokenizer(connectionString, SEMI_COLON, true);
		while (strtok.hasMoreTokens()) {
			String token = strtok.nextToken();
			if (SEMI_COLON.equals(token)) {
				part++;
				continue;
			}

			if (part == 0) {
				continue;
			} else if (part == 1) {
				if (token.equals("LOCAL")) {
					continue;
				} else {
					throw new ConnectionStringParserException();
				}
			} else if (part == 2) {
				dataSourceType = token;
			} else {
				// Split at the first '=', so 'A=b=c' gives name 'A' and value 'b=c'; a token with
				// no '=' is dropped. For 'a;LOCAL;T;CUBE=c;X' the type is 'T' and the map holds
				// only CUBE=c.
				int equalsPos = token.indexOf('=');
				if (equalsPos != -1) {

					String name = token.substring(0, equalsPos);
					String value = token.substring(equalsPos + 1);
					properties.put(name, value);
				}
			}
		}
		// State is kept across calls, so a second parse on the same instance adds to the old
		// properties and passes this check on the old type.
		if (dataSourceType == null) {
			throw new ConnectionStringParserException();
		}
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public String getConnStr() {
		return connStr;
	}

	public String getProperty(String name) {

		// An absent key gives the empty string, never null.
		String result = (String) properties.get(name);
		if (result != null) {
			return result;
		} else {
			return "";
		}

	}

	public Map<String, Object> getProperties() {

		// Returns the live map, not a copy, so a caller that changes it changes the parser's
		// state.
		return properties;
	}
}
