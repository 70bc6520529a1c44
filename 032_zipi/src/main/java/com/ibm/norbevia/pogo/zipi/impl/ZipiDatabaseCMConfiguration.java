/*
 * Resolves the ZIPI database connection string and sign-on credentials, first by querying Content
 * Manager and otherwise by building a JDBC string from the config's CM properties when IPA is
 * enabled. getUrl, getDriver and hasConnection all go through getDatabaseConnection, which checks
 * the IPADATA data source, fills the cached connection, then tries the fallback. getUrl and
 * getDriver split the cached string at the ";DRIVER_NAME=" marker, so every builder step keeps
 * that marker last. Credentials come from a separate CM query whose XML carries an encrypted value
 * that camUtils decrypts into a second XML document. Both caches are instance fields, so results
 * are held per instance.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Query CM for Zipi database password and connection string.
 * 
 */
public class ZipiDatabaseCMConfiguration {
	/**
	 * Connection templates keyed by upper-case database type; serverholder and dbNameholder are
	 * replaced by getJDBConnectionString, and each template ends with the driver marker that
	 * getDriver and getUrl split on. The ORACLEADVANCED template has no dbNameholder, so only the
	 * server is substituted there.
	 */
	private static final HashMap<String, String> JDBCConnectString = new HashMap<String, String>() {
		private static final long serialVersionUID = 20170910L;
		{
			put("MICROSOFT", "URL=jdbc:sqlserver://serverholder;DATABASE=dbNameholder;LOGINTIMEOUT=0;DRIVER_NAME=com.microsoft.sqlserver.jdbc.SQLServerDriver");
			put("ORACLE", "URL=jdbc:oracle:thin:/@serverholder:dbNameholder;DRIVER_NAME=oracle.jdbc.OracleDriver");
			put("ORACLEADVANCED", "URL=jdbc:oracle:thin:@serverholder;DRIVER_NAME=oracle.jdbc.OracleDriver" );
			put("DB2", "URL=jdbc:db2://serverholder/dbNameholder;DRIVER_NAME=com.ibm.db2.jcc.DB2Driver");
		}
	};

	private static final PogoLogger log = PogoLogger.getLogger();

	/**
	 * queryCM returns the value of the first property named, so the two connection paths yield
	 * connectionString and the credentials path yields credentials.
	 */
	private static final String CONNECTION_SEARCH_PATH = "CAMID(\":\")/dataSource[@name='ZIPI']/dataSourceConnection";
	private static final String CONNECTION_IPADATA_SEARCH_PATH = "CAMID(\":\")/dataSource[@name='IPADATA']/dataSourceConnection";
	private static final String CREDENTIALS_SEARCH_PATH = "CAMID(\":\")/dataSource[@name='ZIPI']/dataSourceConnection/dataSourceSignon[@name='ZIPI']";
	private static final String DRIVER_NAME = ";DRIVER_NAME=";
	private static final String JDBC_PREFIX = "jdbc:";

	/**
	 * Matches the -1 that String.indexOf returns when the text is absent.
	 */
	private static final int NOT_FOUND = -1;
	
	
	
	/**
	 * Used only to decrypt the credentials value; the package-private constructor lets a caller
	 * supply its own instance.
	 */
	private final CAMUtils camUtils;

	/** Cached CM connection string */
	private String connection;

	/** Cached CM credentials */
	private Properties credentials;

	/**
	 * Constructor.
	 */
	public ZipiDatabaseCMConfiguration() {
		this(new CAMUtils());
	}

	/**
	 * Constructor.
	 */
	ZipiDatabaseCMConfiguration(final CAMUtils camUtils) {
		this.camUtils = camUtils;
	}

	/**
	 * @return true if the database configuration is present.
	 */
	public boolean hasConnection() {
		// Not a plain read: each call re-queries the IPADATA data source and may build and cache
		// the connection as a side effect.
		return getDatabaseConnection() != null;
	}

	/**
	 * @return the ZIPI database connection from CM
	 */
	protected String getDatabaseConnection() {
		enableIPADrill();
		queryConnection(false);
		// The cast requires ZipiFactory.getConfig() to return a ZipiMBeanConfig, otherwise a
		// ClassCastException is thrown.
		ZipiMBeanConfig config = (ZipiMBeanConfig) ZipiFactory.getConfig();
		// The fallback runs only when Content Manager has no ZIPI connection string and IPA is
		// enabled; once it sets connection, later calls skip both the CM query and this branch, so
		// the built string stays cached.
		if (connection == null && config.isIPAEnabled()) {
			HashMap<String, String> csProperties = config.getCMProperties();
			if (csProperties != null && !csProperties.isEmpty()) {
				// Replaces any cached credentials, so a later getCredentials returns these without
				// querying Content Manager; the "user" and "password" keys are added only when
				// both values are present.
				credentials = ZipiUtils.createConnectionProperties
						(csProperties.get("username"), csProperties.get("password"));
				if (csProperties.get("username") != null && csProperties.get("password") != null)
				{
					credentials.put("user", csProperties.get("username"));
					credentials.put("password", csProperties.get("password"));
				}
				final String dbName = csProperties.get("name");
				final String databaseType = csProperties.get("databaseType");
				final String server = csProperties.get("server");
				final String advancedProperties = csProperties.get("advancedProperties");
				final String sslEnabled = csProperties.get("sslEnabled");
				log.debug("getDatabaseConnection:" + sslEnabled + "; advancedProperties:"+ advancedProperties);
				// Writes the connection field instead of returning a value; an unknown
				// databaseType leaves it null.
				getJDBConnectionString(databaseType, dbName, server, sslEnabled, advancedProperties);
			}
		}
		return connection;
	}

	/**
	 * Query CM for the connection string to the ZIPI database.
	 * 
	 * @param reconfig true if a reconfiguration is in progress
	 */
	public synchronized void queryConnection(final boolean reconfig) {
		
		// Without reconfig an existing value is kept and CM is asked only while connection is
		// null; with reconfig the value is always replaced, possibly by null.
		if (!reconfig) {
			if (connection == null) {
				connection = queryCM(CONNECTION_SEARCH_PATH, "connectionString", "searchPath"); // returns null if not connect string
			}
		} else {
			connection = queryCM(CONNECTION_SEARCH_PATH, "connectionString", "searchPath");
		}
	}
	
	/**
	 * Check the zipi database connection string. If it is not empty, then the IPA database has been specified and then enabled IPA Drill.
	 */
	public synchronized void enableIPADrill() {
		
		// Only a non-empty IPADATA connection string enables IPA drill; an absent one leaves the
		// current setting as it is, since nothing here disables it.
		final String zipiDataConnection = queryCM(CONNECTION_IPADATA_SEARCH_PATH, "connectionString", "searchPath");
		// If there is ipa data database specified, then enabled ipa drill
		if (zipiDataConnection != null && !zipiDataConnection.isEmpty()) {
			log.debug("enableIPADrill at:" + zipiDataConnection);
			ZipiFactory.getConfig().enableIPADrill();
		}
	}

	/**
	 * Get the database connect string based on the database type, database name and database server
	 * 
	 * @param databaseType
	 * @param dbName
	 * @param server
	 * @param sslEnabled
	 * @param advancedProperties
	 */
	private void getJDBConnectionString(final String databaseType, final String dbName, final String server, final String sslEnabled, String advancedProperties) {
		connection = JDBCConnectString.get(databaseType.toUpperCase());
		if (connection != null) {
			if ("ORACLEADVANCED".equalsIgnoreCase(databaseType)) {
				connection = connection.replace("serverholder", server); // Add replace server	
				if ("true".equalsIgnoreCase(sslEnabled)) {
					StringBuffer nc = new StringBuffer();
					// SSL options are spliced in just before the driver marker so the driver class
					// stays the final segment and getDriver still returns only the class name.
					int driveStart = connection.indexOf(DRIVER_NAME);
					nc.append(connection.substring(0, driveStart));
					nc.append(";sslConnection=true;");
					nc.append(connection.substring(driveStart));
					connection = nc.toString();
				}
			} else {
				connection = connection.replace("serverholder", server); // Add replace server
				connection = connection.replace("dbNameholder", dbName); // Add replace database name
				StringBuffer nc = new StringBuffer();
				// Add the application name or clientProgramName for MicroSoft and DB2
				if ("true".equalsIgnoreCase(sslEnabled)) {
					int driveStart = connection.indexOf(DRIVER_NAME);
					nc.append(connection.substring(0, driveStart));

					if ("Microsoft".equalsIgnoreCase(databaseType)) {
						nc.append(";encrypt=true;applicationName=IBM_C11_IPPA;");
					} else if ("DB2".equalsIgnoreCase(databaseType)) {
						nc.append(";sslConnection=true;clientProgramName=IBM_C11_IPPA;");
					} else {
						// For the plain ORACLE type with SSL requested, nothing is inserted: the
						// two halves are rejoined unchanged and only this error is logged.
						log.error("None supported database for SSL connection:" + databaseType);
					}

					nc.append(connection.substring(driveStart));
					connection = nc.toString();
				}
			}

			// Values of five characters or fewer are ignored. The properties are added before the
			// driver name, so getUrl includes them and getDriver returns only the class name.
			if (advancedProperties != null && advancedProperties.length() > 5) {
				int propStart = connection.indexOf(DRIVER_NAME);
				connection = connection.substring(0, propStart) + advancedProperties + connection.substring(propStart);
			}

			log.debug("getJDBConnecionString:" + connection);
		} else {
			log.error("Unknown zipi database type");
		}
	}

	/**
	 * Asks for all listed properties but reads only the first one's value through the XPath
	 * "//name/value"; a missing node and any exception both yield null, so callers cannot tell
	 * absence from failure.
	 */
	private String queryCM(final String searchPath, final String... properties) {
		try {
			Element cmResponse = sendQuery(searchPath, properties);
			Node responseValue = cmResponse.selectSingleNode("//" + properties[0] + "/value"); // assumes first property of interest
			return responseValue != null ? responseValue.getText() : null;

		} catch (Exception e) {
			log.warn("Failed to query CM: ", e);
			return null;
		}
	}

	private Element sendQuery(String searchPath, final String... properties) throws CommandExecutionException {
		ContentManagerQueryCommand cmQuery = createQuery(searchPath, properties);
		cmQuery.execute(); // this throws Exception
		return cmQuery.getQueryResponseElement();
	}

	private ContentManagerQueryCommand createQuery(final String searchPath, final String... properties) {
		ContentManagerQueryCommand query = new ContentManagerQueryCommand(searchPath);
		for (String property : properties) {
			query.addQueryPropertyName(property);
		}
		query.setDoTrustedRequest(true);
		return query;
	}

	/**
	 * @return the driver to the ZIPI database
	 */
	public String getDriver() {
		final String connectionString = getDatabaseConnection();
		return getDriver(connectionString);
	}

	private String getDriver(final String cs) {
		int pos = cs.indexOf(DRIVER_NAME);
		// Returns everything after the marker, or null when the string has no marker.
		return pos == NOT_FOUND ? null : cs.substring(pos + DRIVER_NAME.length());
	}

	/**
	 * @return the URL to the zipi database
	 */
	public String getUrl() {
		final String connectionString = getDatabaseConnection();
		log.debug("Original Connection: " + connectionString);
		if (connectionString == null) {
			return null;
		}
		// The URL runs from "jdbc:" up to the driver marker, dropping the "URL=" prefix and
		// keeping any SSL or advanced properties inserted before the marker.
		int urlStart = findJdbcPrefix(connectionString);
		if (urlStart == NOT_FOUND) {
			return null;
		}
		int urlDriveStart = connectionString.indexOf(DRIVER_NAME);
		final String ret = connectionString.substring(urlStart, urlDriveStart);
		log.debug("getUrl to connect: " + ret);
		return ret;
	}

	private int findJdbcPrefix(final String connectionString) {
		final int jdbcPrefixPos = connectionString.indexOf(JDBC_PREFIX);
		if (jdbcPrefixPos == NOT_FOUND) {
			log.warn("JDBC prefix not found in database connection string: ", connectionString);
		}
		return jdbcPrefixPos;
	}

	/**
	 * @return credentials in plain text
	 */
	public Properties getCredentials() {
		// Only a non-null result is cached, so a failed lookup is retried on the next call; a
		// value set earlier by getDatabaseConnection's fallback is returned without querying
		// Content Manager.
		if (credentials == null) {
			credentials = createCredentialProperties();
		}
		return credentials;
	}

	private Properties createCredentialProperties() {
		Element credentials = getDecryptedDatabaseCredentials();
		return credentials != null ? createProperties(credentials) : null;
	}

	private Element getDecryptedDatabaseCredentials() {
		// The credentials property holds XML whose encryptedValue element camUtils decrypts into a
		// second XML document with username and password elements; a failure at any step yields
		// null.
		String credentials = queryCM(CREDENTIALS_SEARCH_PATH, "credentials");
		return credentials != null ? parseCredentials(credentials) : null;
	}

	private Element parseCredentials(final String encryptedCredentialsXml) {
		log.debug("Parsing credentials: ", encryptedCredentialsXml);
		try {
			String encryptedValue = parseEncryptedValue(encryptedCredentialsXml);
			String decryptedValue = camUtils.decrypt(encryptedValue);
			return parseXml(decryptedValue);
		} catch (Exception e) {
			log.warn("Failed to parse credentials: ", e);
			return null;
		}
	}

	private String parseEncryptedValue(final String encryptedCredentialsXml) throws DocumentException {
		Element encryptedCredentialsElement = parseXml(encryptedCredentialsXml);
		return encryptedCredentialsElement.elementText("encryptedValue");
	}

	private Element parseXml(final String decryptedCredentials) throws DocumentException {
		// external entities are not resolved
		final SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// A parser that rejects either feature makes the parse fail with a DocumentException
			// rather than proceed.
			throw new DocumentException(e);
		}
		final Document doc = reader.read(new StringReader(decryptedCredentials));
		return doc.getRootElement();
	}

	/**
	 * Being protected, it can be overridden to change how the decrypted username and password
	 * become connection properties.
	 */
	protected Properties createProperties(final Element credentials) {
		String username = credentials.elementText("username");
		String password = credentials.elementText("password");
		return ZipiUtils.createConnectionProperties(username, password);
	}
}
