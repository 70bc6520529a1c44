/*
 * Parses a semicolon-separated data source connection string into a JDBC URL, a driver class,
 * driver properties and a vendor type, and for some vendors opens a trial connection to refine
 * that type. All the work happens in the three-argument constructor: it splits the string,
 * rebuilds the URL, collects properties, adds a passport property when a gateway destination is
 * named, and then calls vendorType, which may connect through getGenericConnection or
 * getDB2Connection. Those connect methods choose Kerberos, integrated security or a plain driver
 * logon from flags set during parsing. They write sign-on values into the same properties object
 * that getProperties later returns.
 */
package com.ibm.cognos.internal.relmd.dataSource._tools;

import com.norbevia.ccl4j.util.CCLWeb64;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.xqe.data.providers.secbridge.relmd.IImpersonator;
import com.norbevia.xqe.data.providers.secbridge.relmd.ImpersonatorFactory;
import com.norbevia.xqe.data.providers.secbridge.relmd.LocaleConverter;
import com.ibm.cognos.internal.relmd.RelmdToolkits;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.cognos.internal.relmd.dataSource.RelmdConnectionFactory;
import com.ibm.cognos.internal.relmd.utilities.RelmdConfiguration;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException.SubCode;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Database.ECatalogSupport;
import com.ibm.norbevia.relmd.metadata._schema.Database.EVendorType;
import com.ibm.cognos.relmd.vendor.connection.ConnectionStringParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnnectionSignonParameters;
import com.ibm.cognos.relmd.vendor.connection.ExtendedParameterLookup;

import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class DataSourceConnectionStringParser implements ConnectionStringParameters {
	/**
	 * Matched case-sensitively against whole parts and the full string. A value in a different
	 * case is kept as an ordinary property and does not turn on Kerberos, though the URL scan
	 * still cuts it off.
	 */
	private static final String IBMCOGNOS_AUTHENTICATION_JAVA_KRB5 = "ibmcognos.authentication=java_krb5";
	/**
	 * Compared after lowercasing, so this parameter is dropped whatever its case.
	 */
	private static final String IBMCOGNOS_MAXROWSRETRIEVED = "ibmcognos.maxrowsretrieved";
	/**
	 * Prefix of the part that holds the JDBC URL; the part just before it carries the vendor code.
	 */
	private static final String PARAMETERNAME_URL = "URL=";
	private static final String PARAMETERNAME_DRIVER_NAME = "DRIVER_NAME=";
	/**
	 * When this is the driver class, vendorType maps the vendor code directly and never opens a
	 * trial connection.
	 */
	private static final String COGNOSINSIGHTS_DRIVER_NAME = "com.ibm.cognos.tm1.jdbc.TM1Driver";
	private static final String INTEGRATED_SECURITY = "integratedSecurity=true";
	private static final String OIDC_NAMESPACE = "oidc.namespace";
	private static final String OIDC_ATOKEN = "oidc.atoken";
	private static final String OIDC_IDTOKEN = "oidc.idtoken";
	private static final String APITOKEN_AUTHKEY = "authKey";
	private static final String APITOKEN_SECRETKEY = "secretKey";
	/**
	 * Searched for anywhere in the raw connection string; when present, setPassportProperty adds a
	 * property under the IBMCOGNOS_PASSPORT key.
	 */
	public static final String IBMCOGNOS_SG_DEST="IBMCOGNOS_SG_DEST";
	public static final String IBMCOGNOS_PASSPORT="IBMCOGNOS_PASSPORT";
	private static final String TRUE="TRUE";
	private static final String BACKSLASH="\\";
	private static final String ATCHAR="@";
	private static final String TRANSFORMUID_CLASSIC = "@TRANSFORMUID=TRUE";
	private static final String TRANSFORMUID = "@TRANSFORMUID";
	
	/**
	 * Vendor type after generic mapping; setVendorType can overwrite it later.
	 */
	private Database.EVendorType m_vendorType;
	/**
	 * Vendor named by the code before any generic mapping, e.g. JD-OR treated as generic leaves
	 * oracle here; for codes that never set it, vendorType copies the final type.
	 */
	private Database.EVendorType m_rawVendorType;
	/**
	 * Starts as not supported; vendorType changes it by vendor code or from the catalog term of a
	 * trial connection.
	 */
	private ECatalogSupport m_catalogSupport = ECatalogSupport.catalogsNotSupported;
	/**
	 * Starts as the text after URL=, is cut at the first listed IBM Norbevia parameter, then is
	 * extended with the parts that come before DRIVER_NAME.
	 */
	private String m_jdbcConnectionString;

    /**
     * Shared by parsing and by the connect methods, which add sign-on values and the Kerberos
     * credential; getProperties returns this same object.
     */
    private Properties properties = new Properties();
    private String m_driverClass;
    /**
     * Set when the raw string contains the exact java_krb5 marker; both connect methods check it
     * before integrated security.
     */
    private boolean m_isKerberos;
    /**
     * Set from the exact text integratedSecurity=true anywhere in the string; it is only consulted
     * when Kerberos is off.
     */
    private boolean m_isIntegratedSecurity;
	private boolean m_localTransformUid=false;

	/**
	 * With no credentials, vendorType makes no trial connection, because both connect helpers
	 * return null on null credentials.
	 */
	public DataSourceConnectionStringParser(String dataSourceConnectionString) {
		this(dataSourceConnectionString, null, null);
	}
	
    /**
     * No header is passed, so no passport property can be added.
     */
    public DataSourceConnectionStringParser(String dataSourceConnectionString, ConnnectionSignonParameters credentials) {
		this(dataSourceConnectionString, null,  credentials);
	}

	/**
	 * @param dataSourceConnectionString - the data source connection string to parse
	 * @param biBusHeader - for sso connection we need to include dsn passport info
	 * @param credentials - for generic sso the userid/password would be null
	 */
	public DataSourceConnectionStringParser(String dataSourceConnectionString, BiBusHeader biBusHeader, ConnnectionSignonParameters credentials) {
		String vendorTypePart;
		String[] dataSourceConnectionStringParts = dataSourceConnectionString.split(";");
		String currentPart;
		int connectionStringIndex = -1;
		// Takes the first URL= part after index 0; index 0 is excluded because a vendor code must
		// come before the URL.
		for (int stringIndex = 0; stringIndex < dataSourceConnectionStringParts.length; stringIndex++) {
			if (dataSourceConnectionStringParts[stringIndex].startsWith(PARAMETERNAME_URL) && stringIndex > 0){
				connectionStringIndex = (stringIndex - 1);
				break;
			}
		}
		// Needs at least one part after the URL part, where DRIVER_NAME is expected. A missing URL
		// part or nothing after it raises invalidConnectionString.
		if (connectionStringIndex < 0 || connectionStringIndex + 2 >= dataSourceConnectionStringParts.length){
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidConnectionString);
		}
		vendorTypePart = dataSourceConnectionStringParts[connectionStringIndex];
		currentPart = dataSourceConnectionStringParts[connectionStringIndex+1];
		if (!currentPart.startsWith(PARAMETERNAME_URL)) {
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidConnectionString);
		}
		// Any ';' inside the URL was already split off, so URL parameters written after one come
		// back as separate parts in the loop below.
		m_jdbcConnectionString = currentPart.substring(PARAMETERNAME_URL.length());
        // IBM Norbevia driver parameters are cut off the jdbc connection string and kept as properties.
		// The java_krb5 authentication and maxrowsretrieved parameters are dropped entirely.
		String[] ibmNorbeviaProperties = {"ibmcognos.authentication",
										IBMCOGNOS_AUTHENTICATION_JAVA_KRB5,
										"ibmcognos.maxvarcharsize",
										"ibmcognos.fetchbuffersize",
										"ibmcognos.qualifier_list",
										"ibmcognos.maxrowsretrieved"
									   };

		// Each listed IBM Norbevia parameter found in the URL cuts the URL at that point, so
		// everything after it, including any later parameters, is removed from the URL. The match
		// is case-insensitive, but the java_krb5 and maxrowsretrieved skip checks differ in case
		// handling.
		for (String property : ibmNorbeviaProperties) {
			if(m_jdbcConnectionString.toLowerCase().contains(property)){
				String nonModifiedUrl = m_jdbcConnectionString;
				m_jdbcConnectionString = m_jdbcConnectionString.substring(0, m_jdbcConnectionString.toLowerCase().indexOf(property));
				String propertyToParse = nonModifiedUrl.substring(m_jdbcConnectionString.length());
				if(propertyToParse.startsWith(IBMCOGNOS_AUTHENTICATION_JAVA_KRB5) || propertyToParse.toLowerCase().startsWith(IBMCOGNOS_MAXROWSRETRIEVED))
					continue;
		        // Only the text between the first and second '=' becomes the value.
		        String[] pParts = propertyToParse.split("=");
		        properties.setProperty(pParts[0].trim(), pParts[1].trim());
			}
		}
        // Holds the listed names, all lowercase. A part whose key matches one of them goes to
        // properties even before DRIVER_NAME.
        ArrayList<String> listOfProperties = new ArrayList<String>();
        listOfProperties.addAll(Arrays.asList(ibmNorbeviaProperties));

		// Parts after the URL part: DRIVER_NAME sets the driver class. Until a DRIVER_NAME is
		// seen, other parts are appended back onto the JDBC URL, unless their key is a listed IBM
		// Norbevia parameter. After it, they become connection properties. The order of parts in the
		// string therefore decides where each parameter ends up.
		for (int remainingPartsIdx = connectionStringIndex + 2; remainingPartsIdx < dataSourceConnectionStringParts.length; remainingPartsIdx++) {
			currentPart = dataSourceConnectionStringParts[remainingPartsIdx];
			// A later DRIVER_NAME part replaces an earlier one. From the first one on, the
			// remaining parts are treated as properties.
			if (currentPart.startsWith(PARAMETERNAME_DRIVER_NAME)){
				m_driverClass = currentPart.substring(PARAMETERNAME_DRIVER_NAME.length());
			}
			else if (currentPart.startsWith(IBMCOGNOS_AUTHENTICATION_JAVA_KRB5) || currentPart.toLowerCase().startsWith(IBMCOGNOS_MAXROWSRETRIEVED)) {
				// do nothing
			}
			else {
	            String[] pParts = currentPart.split("=");
				if(m_driverClass == null && !listOfProperties.contains(pParts[0].trim().toLowerCase())) {
					if (m_jdbcConnectionString.endsWith(":")){
						m_jdbcConnectionString += currentPart;
					}
					else{
						m_jdbcConnectionString += ";";
						m_jdbcConnectionString += currentPart;
					}
				}
				else{
					// The LOCALSORT and LEVEL parameters are not passed on to the driver.
					if (!"LOCALSORT".equals(pParts[0]) && !"LEVEL".equals(pParts[0])) {			
						// Only this check reads the flag value; the part is still stored as a
						// property below like any other.
						if (TRANSFORMUID.equalsIgnoreCase(pParts[0]) && TRUE.equalsIgnoreCase(pParts[1])) {
							m_localTransformUid = true;
						}
						// A part without '=' is stored with an empty value; a part with more than
						// one '=' is not stored at all.
						if(pParts.length==1)
				            properties.setProperty(pParts[0].trim(), "");
				        else if(pParts.length==2)
				            properties.setProperty(pParts[0].trim(), pParts[1].trim());
					}
				}
			}
		}
		// DRIVER_NAME is mandatory because every connect path loads this class.
		if(m_driverClass == null){
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidDriverClass);
		}
		// Tested on the whole raw string, so the marker counts whether it was in the URL or in a
		// later part.
		if(dataSourceConnectionString.contains(IBMCOGNOS_AUTHENTICATION_JAVA_KRB5)){
			m_isKerberos = true;
		}
		if(dataSourceConnectionString.contains(INTEGRATED_SECURITY)){
			m_isIntegratedSecurity = true;
		}
		// Runs before vendorType, so any passport is already in properties when a trial connection
		// is made.
		properties = setPassportProperty(dataSourceConnectionString, biBusHeader, properties);
		// This may open and close a database connection and can throw RelmdException, so
		// construction can fail even after the string parsed.
		m_vendorType = vendorType(vendorTypePart, credentials);
		if(RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName())){
			Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
			final StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("Internal database type is ");
			// The generic type is reported as 'jdbc' in the log.
			if (m_vendorType == EVendorType.generic)
				msgBuilder.append("'jdbc'");
			else
				msgBuilder.append("'"  + m_vendorType.toString() + "'");
			msgBuilder.append(" for connection string ");
			msgBuilder.append(dataSourceConnectionString);
			logger.info(msgBuilder.toString());
			RelmdLoggerFactory.flush(logger);
		}
	}
	
	public boolean isTransformUid(){
		return m_localTransformUid;
	}

	/**
	 * Mutates and returns the given properties. A passport already parsed from the string wins
	 * over the header, and a null header leaves properties unchanged.
	 */
	public static Properties setPassportProperty(String dataSourceConnectionString,
			BiBusHeader biBusHeader, Properties properties) {
		if (dataSourceConnectionString.contains(IBMCOGNOS_SG_DEST)
				&& !properties.containsKey(IBMCOGNOS_PASSPORT)) {
			String cPassportId = getPasportId(biBusHeader);
			if (cPassportId != null) {
				properties.setProperty(IBMCOGNOS_PASSPORT, cPassportId);
			}
		}
		return properties;

	}
	/**
	 * Builds the record "version;id;log flag;generation;can-call-logon flag;" with the flags as 0
	 * or 1 and returns it CCLWeb64-encoded from platform-default bytes. E.g. id p, logging on,
	 * generation 3 and no logon give "1;p;1;3;0;". Returns null when the header, CAM or passport
	 * is missing.
	 */
	private static String getPasportId(BiBusHeader biBusHeader) {
		int version = 1;
		if (biBusHeader == null) {
			return null;
		}
		CAM cSecurity = biBusHeader.getCAM();
		if (cSecurity != null) {
			CAMPassport cPassport = cSecurity.getCAMPassport();
			if (null != cPassport) {
				String cPassportId = cPassport.getId();
				boolean logEnabled = cPassport.isLogEnabled();
				int generation = cPassport.getGeneration();
				boolean canCallLogon = cPassport.isCanCallLogon();
				String separator = ";";
				String b64e = null;
				String stringToCookie = String.valueOf(version) + separator + cPassportId + separator + String.valueOf((logEnabled ? 1 : 0)) + separator + String.valueOf(generation) + separator + String.valueOf((canCallLogon ? 1 : 0)) + separator;
				b64e = CCLWeb64.encode(stringToCookie.getBytes());
				return b64e;
			}
		}
		return null;
	}

	/**
	 * Maps the code before URL= to a vendor type and also sets m_rawVendorType and
	 * m_catalogSupport. For oracle, sqlserver, teradata and db2, isGenericType is called with
	 * default true, so they are generic unless configuration sets their flag to false. Any code
	 * that ends as generic gets a trial connection to read the catalog term.
	 */
	private EVendorType vendorType(String expectedDatabaseType, ConnnectionSignonParameters credentials) throws RelmdException {
		EVendorType vendorType;
		// The Norbevia Insights driver gets its vendor type from the connection string only
		if(m_driverClass.equalsIgnoreCase(COGNOSINSIGHTS_DRIVER_NAME)){
			vendorType = vendorType4NorbeviaInsights(expectedDatabaseType);
		}
		else {
			// LOCAL is compared case-insensitively; all other codes must match exactly.
			if ("LOCAL".equalsIgnoreCase(expectedDatabaseType))
			{
				vendorType = EVendorType.local;
			}
			else if("JD-OR".equals(expectedDatabaseType)){
				m_rawVendorType = EVendorType.oracle;
				if(isGenericType(EVendorType.oracle, true)){
					// generic
					vendorType = EVendorType.generic;
					m_catalogSupport = ECatalogSupport.catalogsNotSupported;
				}
				else {
					vendorType = EVendorType.oracle;
				}
			}
			else if ("JD-SS".equals(expectedDatabaseType)){
				m_rawVendorType = EVendorType.sqlserver;
				if(isGenericType(EVendorType.sqlserver, true)){
					// generic
					vendorType = EVendorType.generic;
					// Unlike the other configured vendors, generic SQL Server starts as
					// catalog-supported. The probe below can only add support, never remove it.
					m_catalogSupport = ECatalogSupport.catalogsSupported;
				}
				else {																								 
					vendorType = EVendorType.sqlserver;
				}

			}
			else if ("JD-NZ".equals(expectedDatabaseType)){
				// Netezza is always handled as a generic JDBC source
				m_rawVendorType = EVendorType.netezza;
				vendorType = EVendorType.generic;
			}
			else if ("JD-TD".equals(expectedDatabaseType)){
				m_rawVendorType = EVendorType.teradata;
				if (isGenericType(EVendorType.teradata, true)){
					// Generic
					vendorType = EVendorType.generic;
					m_catalogSupport = ECatalogSupport.catalogsNotSupported;
				}
				else
				{
					vendorType = EVendorType.teradata;
				}
			}
			else if ("JD-HV".equals(expectedDatabaseType)){
				// These codes fix the type without a connection; m_rawVendorType is filled from
				// the result at the end.
				vendorType = EVendorType.genericHive;
			}
			else if ("JD-SPSS".equals(expectedDatabaseType)){
				vendorType = EVendorType.spss;
			}
			else if ("ERP-SAP".equals(expectedDatabaseType)){
				vendorType = EVendorType.genericSAP;
			}
			else if ("ERP-SIEBEL".equals(expectedDatabaseType)){
				vendorType = EVendorType.genericSiebel;
			}
			else if ("ERP-SFDC".equals(expectedDatabaseType)){
				vendorType = EVendorType.genericSFDC;
			}
			else if ("JD-D2".equals(expectedDatabaseType)){
				m_rawVendorType = EVendorType.db2;
				if (isGenericType(EVendorType.db2, true)){
					// Generic
					vendorType = EVendorType.generic;
					m_catalogSupport = ECatalogSupport.catalogsNotSupported;
				}
				else
				{
					vendorType = EVendorType.db2;
					// When db2 stays specific, a trial connection reads the server version. A DSN
					// or QSQ version turns the type generic, which also triggers the catalog probe
					// below. Two connections are then opened in turn, while m_rawVendorType stays
					// db2.
					Connection connection = null;
					RelmdException exception = null;
					try {
						connection = getDB2Connection(credentials);
						if (connection != null) {
							DatabaseMetaData md = connection.getMetaData();
							String productVersion = md.getDatabaseProductVersion();
							// if a db2 vendor is for MainFrame then we will treat
							// it as Generic DB
							// DSN - db2 zos
							// QSQ - db2 for the AS/400 System i systems
							if (productVersion != null
									&& (productVersion.indexOf("DSN") >= 0 || productVersion
											.indexOf("QSQ") >= 0))
								vendorType = EVendorType.generic;
						}
					} catch (SQLCognosInvalidLogonException e) {
						// The logon exception is caught before the general SQLException. Invalid
						// credentials keep their own code, and other sub-codes are reported as a
						// JDBC error.
						SubCode subCode = e.getSubCode();
						if (subCode == SubCode.INVALID_CREDENTIALS) {
							exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidCredentials, e);
						}
						else {
							exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
						}
					} catch (SQLException e) {
						exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
					} catch (LoginException e) {
						exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.SSO_CONNECTION_FAILED, e);
					} catch (Exception e) {
						// Any other exception is rewrapped with code x, including a RelmdException
						// from getDB2Connection such as jdbcDriverNotFound or invalidCredentials.
						exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.x, e);
					} 
					// Closing happens before any rethrow so the trial connection is released. A
					// close failure becomes the error only if nothing failed earlier; otherwise it
					// is only logged.
					if (connection != null) {
						try {
							connection.close();
						} catch (SQLException e) {
							if(exception == null){
								exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
							}
							else if(RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName())){
			        			Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
			        			final StringBuilder msgBuilder = new StringBuilder();
			        			msgBuilder.append("Error occurs during connection close.");
			        			msgBuilder.append("Error Type: " + RelmdException.EErrorType.client);
			        			msgBuilder.append(". Error Code: " + RelmdException.EErrorCode.jdbcSQLException);
			        			msgBuilder.append(e.toString());
			                    logger.info(msgBuilder.toString());
			                    RelmdLoggerFactory.flush(logger);
							}
						}
					}
					if (exception != null) {
						throw exception;
					}
				}
			}
			else {
				// Unrecognised codes become generic.
				vendorType = EVendorType.generic;
			}
			// Probe: a non-empty catalog term from the driver metadata turns catalog support on.
			// With null credentials or no connection, the earlier setting stays.
			if (null != vendorType && vendorType == EVendorType.generic){
				Connection connection = null;
				RelmdException exception = null;
				try {
					connection = getGenericConnection(credentials);
					if(connection != null){
				        DatabaseMetaData md = connection.getMetaData();
				        String catalogTerm = md.getCatalogTerm();
						if (catalogTerm != null && !catalogTerm.isEmpty()) {
							m_catalogSupport = ECatalogSupport.catalogsSupported;
						}
					}
				} catch (ClassNotFoundException e) {
					exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcDriverNotFound, e);
				} catch (SQLCognosInvalidLogonException e) {
					SubCode subCode = e.getSubCode();
					if (subCode == SubCode.INVALID_CREDENTIALS){
						exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidCredentials, e);
					}
					else {
						exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
					}
				} catch (SQLException e) {
					exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
				} catch (LoginException e) {
					exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.SSO_CONNECTION_FAILED, e);
				}catch (IllegalAccessException e) {
					logException(e);
				}catch (InstantiationException e) {
					logException(e);
				}catch (RelmdException e) {
					logException(e);
					exception = e;
				}catch (Exception e) {
					logException(e);
				}
				if (connection != null){
					try {
						connection.close();
					} catch (SQLException e) {
						if(exception == null){
							exception = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
						}
						else if(RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName())){
		        			Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
		        			final StringBuilder msgBuilder = new StringBuilder();
		        			msgBuilder.append("Error occurs during connection close.");
		        			msgBuilder.append("Error Type: " + RelmdException.EErrorType.client);
		        			msgBuilder.append(". Error Code: " + RelmdException.EErrorCode.jdbcSQLException);
		        			msgBuilder.append(e.toString());
		                    logger.info(msgBuilder.toString());
		                    RelmdLoggerFactory.flush(logger);
						}
					}
				}
				if (exception != null) {
					throw exception;
				}
			}
		}
		// Codes that never set the raw type, such as LOCAL, JD-HV, the ERP codes, unknown codes
		// and the Insights mapping, get the final type as their raw type.
		if(m_rawVendorType == null)
			m_rawVendorType = vendorType;
		return vendorType;
	}
	
	/**
	 * Logs at WARNING to the logger for this class's full name. The exception message is used as
	 * the format string, with toString as its argument.
	 */
	private void logException(Exception e) {
		if (RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName())) {
			Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
			logger.log(Level.WARNING, String.format(e.getMessage(), e.toString()));
			RelmdLoggerFactory.flush(logger);
		}
	}

	/**
	 * Package-visible. vendorType always passes true as def, so a configured vendor counts as
	 * generic unless its flag is false in configuration.
	 */
	boolean isGenericType(EVendorType type, boolean def){
		// Only Oracle, DB2, SqlServer and Teradata can be configured; any other server works as JDBC
		if (type != EVendorType.oracle && type != EVendorType.db2 && type != EVendorType.sqlserver && type != EVendorType.teradata)
			return true;

		String property = type.toString() + ".generic";

		// Use the value from the configuration file if any, otherwise the given default
		return RelmdConfiguration.getBooleanProperty(property, def);
	}

	
	/**
	 * Opens the probe connection for a generic type and returns null, not an exception, when
	 * credentials are null. Kerberos takes precedence over integrated security, which takes
	 * precedence over a plain driver logon.
	 */
	private Connection getGenericConnection(ConnnectionSignonParameters credentials) throws Exception{
		Connection connection = null;
		if (credentials == null) {
			return null;
		}
		Logger logger = null;
    	// Trace output goes to the logger keyed by RelmdToolkits' simple name, not this class.
    	String loggingClassName = RelmdToolkits.class.getSimpleName();
    	boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);
    	if (isTraceOn) {
        	logger = RelmdLoggerFactory.get(loggingClassName);
    	}
		if(m_isKerberos){
	    	if(isTraceOn) {
	    		logger.info(String.format("connection string has ibmcognos.authentication=java_krb5"));
				RelmdLoggerFactory.flush(logger);
	    	}
			// A delegated credential from the caller is used as-is. Only without one are the user
			// name and password sent to a JAAS login.
			JCAMImpersonator.DelegatedCredential credential = credentials.getDelegatedCredential();
			if (isTraceOn && credential != null) {
	    		logger.info(String.format("Kerberos delegated credential connection started::"));
				RelmdLoggerFactory.flush(logger);
	    	}
	    	if(credential == null) {
	            String username = credentials.userName();
	            String password = credentials.password();
	            if (isTraceOn) {
		    		logger.info(String.format("Non delegated credential started, using username and password[" + username + "][******]"));
		    		RelmdLoggerFactory.flush(logger);
	            }
	            if(username == null || password == null){
                    throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidCredentials);
	            }
	    		if(isTraceOn) {
		    		logger.info(String.format("@Transformuid is " + isTransformUid()));
					RelmdLoggerFactory.flush(logger);
	    		}

	    		if(isTransformUid()) {
	            	if(username != null && username.contains(BACKSLASH)){
			            String[] parts = username.split("\\\\");
		    			if(isTraceOn) {
				            logger.info(String.format("Removed domain name from domain\\username" + username));
				    		RelmdLoggerFactory.flush(logger);
		    			}
			            username = parts[1];
            		}
	            	if(username != null && username.contains(ATCHAR)){
			            String[] parts = username.split("@");
		    			if(isTraceOn) {
				            logger.info(String.format("Removed domain name from username@domain" + username));
				    		RelmdLoggerFactory.flush(logger);
		    			}
			            username = parts[0];
	            	}
	    		}
	    		if(isTraceOn) {
		    		logger.info(String.format("Kerberos Non delegated credential connection started::"));
					RelmdLoggerFactory.flush(logger);
	    		}
				credential = new JCAMImpersonator.DelegatedCredential(this.login(username, password));
	    	}
			connection = connectKerberos(credential);
		}
		else if(m_isIntegratedSecurity) {
			connection = connectIntegratedSecurity(credentials);
		}
		else {
			// The driver is instantiated directly instead of being found through DriverManager, so
			// it needs an accessible no-argument constructor.
			java.sql.Driver driver = (java.sql.Driver) Class.forName(m_driverClass).newInstance();
	
			// Only one sign-on source is applied, in the order OIDC tokens, API token keys, then
			// user and password; a null user name or password is left out. The values go into the
			// shared properties and stay there after the call.
			OIDCCredentialsSignon oidcSignon = credentials.getOIDCCredentialsSignon();
			if (oidcSignon != null) {
				properties.setProperty(OIDC_NAMESPACE, oidcSignon.getNamespace());
				properties.setProperty(OIDC_ATOKEN, oidcSignon.getAccessToken().decrypt());
				properties.setProperty(OIDC_IDTOKEN, oidcSignon.getIdToken().decrypt());
			}
			else if(credentials.getApiTokenSignon() != null){
			    ApiTokenSignon apiTokenSignon = credentials.getApiTokenSignon();
			    if(apiTokenSignon.getAuthKey()!=null)
		    		properties.setProperty(APITOKEN_AUTHKEY, apiTokenSignon.getAuthKey().decrypt());
			    if(apiTokenSignon.getSecretKey()!=null)
	    			properties.setProperty(APITOKEN_SECRETKEY, apiTokenSignon.getSecretKey().decrypt());
			}
			else {
		        String userName = credentials.userName();
		        String password = credentials.password();
				if (userName != null){
					properties.setProperty("user", userName);
				}
				if (password != null){
					properties.setProperty("password", password);
				}
			}
			connection = RelmdConnectionFactory.createAndWrapConnection(driver, m_jdbcConnectionString, properties, true);
		}
		return connection;
	}
	
    /**
     * Trial connection for DB2, with the same Kerberos and integrated-security paths. A plain
     * logon only loads the driver class, then calls DriverManager with user and password and
     * without the parsed properties. Returns null when the credentials, the user or the password
     * is null.
     */
    private Connection getDB2Connection(ConnnectionSignonParameters credentials) throws Exception {
		Connection connection = null;
		if (credentials == null) {
			return null;
		}
		Logger logger = null;
    	String loggingClassName = RelmdToolkits.class.getSimpleName();
    	boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);
    	if (isTraceOn) {
        	logger = RelmdLoggerFactory.get(loggingClassName);
    	}
		if(m_isKerberos){
	    	if(isTraceOn) {
	    		logger.info(String.format("connection string has ibmcognos.authentication=java_krb5"));
				RelmdLoggerFactory.flush(logger);
	    	}
			JCAMImpersonator.DelegatedCredential credential = credentials.getDelegatedCredential();
			if (isTraceOn && credential != null) {
	    		logger.info(String.format("Kerberos delegated credential connection started::"));
				RelmdLoggerFactory.flush(logger);
	    	}
	    	if(credential == null) {
	            String username = credentials.userName();
	            String password = credentials.password();
	            if (isTraceOn) {
		    		logger.info(String.format("Non delegated credential started, using username and password[" + username + "][******]"));
		    		RelmdLoggerFactory.flush(logger);
	            }
	            if(username == null || password == null){
                    throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidCredentials);
	            }
	    		if(isTraceOn) {
		    		logger.info(String.format("@Transformuid is " + isTransformUid()));
					RelmdLoggerFactory.flush(logger);
	    		}

	    		if(isTransformUid()) {
	            	if(username != null && username.contains(BACKSLASH)){
			            String[] parts = username.split("\\\\");
		    			if(isTraceOn) {
				            logger.info(String.format("Removed domain name from domain\\username" + username));
				    		RelmdLoggerFactory.flush(logger);
		    			}
			            username = parts[1];
            		}
	            	if(username != null && username.contains(ATCHAR)){
			            String[] parts = username.split("@");
		    			if(isTraceOn) {
				            logger.info(String.format("Removed domain name from username@domain" + username));
				    		RelmdLoggerFactory.flush(logger);
		    			}
			            username = parts[0];
	            	}
	    		}
	    		if(isTraceOn) {
		    		logger.info(String.format("Kerberos Non delegated credential connection started::"));
					RelmdLoggerFactory.flush(logger);
	    		}
				credential = new JCAMImpersonator.DelegatedCredential(this.login(username, password));
	    	}
			connection = connectKerberos(credential);
		}
		else if(m_isIntegratedSecurity) {
			connection = connectIntegratedSecurity(credentials);
		}
		else {
			try {
				Class.forName(m_driverClass);
			} 
	        catch (ClassNotFoundException e) {
	                throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcDriverNotFound, e);
	        }

			String userName;
			String password;
			OIDCCredentialsSignon oidcSignon = credentials.getOIDCCredentialsSignon();
			// With OIDC, the user name is empty and the decrypted access token is sent as the
			// password.
			if (oidcSignon != null) {
				userName = "";
				password = oidcSignon.getAccessToken().decrypt();
			}
			else {
				userName = credentials.userName();
				password = credentials.password();
			}
			if (userName !=null && password !=null)
			{
				connection = DriverManager.getConnection(m_jdbcConnectionString, userName,password);			
			}
		}

		return connection;
	}
	
	/**
	 * Authenticates through the LoginContext from RelmdToolkits and returns its Subject; failures
	 * from creating the context or logging in propagate unchanged.
	 */
	private Subject login(String username, String password) throws Exception{
		Subject subject = null;
		try {
			// create a LoginContext for the given user
			LoginContext lc = RelmdToolkits.createLoginContext(username, password);
	
			// perform authentication
			lc.login();
	
			// get the authenticated Subject
			subject = lc.getSubject();	
		} 
		catch (Exception e){
			throw e;
		}
		return subject;
	}
	
	/**
	 * Without a crypto handle or a full user/password pair, this connects directly under the
	 * current process identity. Otherwise the connect runs as a task inside an impersonation.
	 */
	private Connection connectIntegratedSecurity(ConnnectionSignonParameters credentials) throws Exception {
    	String userId = credentials.userName();
    	String password = credentials.password();
    	String cryptoHandle = credentials.getCryptoHandle();

    	boolean isSingleSignOn = false;
    	if (cryptoHandle != null)
    		isSingleSignOn = true;
    	else if (userId != null && password != null)
    		isSingleSignOn = true;
    	else
    		isSingleSignOn = false;

    	if (!isSingleSignOn)
    	{
    		java.sql.Driver driver = (java.sql.Driver) Class.forName(m_driverClass).newInstance();
    		return RelmdConnectionFactory.createAndWrapConnection(driver, m_jdbcConnectionString, properties, true);
    	}

		// Local task, so the connection made under impersonation can be read back after the
		// impersonator returns; call itself returns null.
		class ConnectTask implements Callable<Object> {
			Connection connection = null;
			ConnectTask() {
			}
			@Override
			public Object call() throws Exception {
				java.sql.Driver driver = (java.sql.Driver) Class.forName(m_driverClass).newInstance();
				connection =  RelmdConnectionFactory.createAndWrapConnection(driver, m_jdbcConnectionString, properties, true);
				return null;
			}
			public Connection getConnection(){
				return connection;
			}
		}  
		ConnectTask task = new ConnectTask();

		// The content locale is converted to a numeric LCID and passed to the impersonator as its
		// error locale.
		final int runLocale = Integer.parseInt(LocaleConverter.toLCID(credentials.getContentLocale()));

		try{
			// A crypto handle is used in preference to the user and password.
			if (cryptoHandle != null)
				invokeWithCAMImpersonation(task, cryptoHandle, runLocale);				
			else
			{
				String domainName = "";
				String uId = userId;
		        int slashPos = uId.indexOf('\\');
	            if(slashPos > 0)
	            {
	                domainName = uId.substring(0, slashPos);
	                userId = uId.substring(slashPos+1);
	            }
	            invokeWithWinImpersonation(task, domainName, userId, password, runLocale);
			}
		}
		catch (Exception e){
			// A connection the task already opened is closed before SSO_CONNECTION_FAILED is
			// thrown. If that close fails, the error becomes jdbcSQLException, still wrapping the
			// original cause.
			logMessage("SSO connection failed: " + e.toString());
			if (task.getConnection() != null)
			{
				try {
					task.getConnection().close();
					throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.SSO_CONNECTION_FAILED, e);
				}
				catch (SQLException exception) {
					throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
				}
			}
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.SSO_CONNECTION_FAILED, e);
		}
		logMessage("SSO connection succeeded");
		return task.getConnection();
	}
	
	/**
	 * Runs the task under a CAM impersonator built from the crypto handle and returns the task's
	 * result. Exceptions become INTERNAL_ERROR with the cause attached; other throwables become
	 * GENERAL_ERROR carrying only their message.
	 */
	public <T> T invokeWithCAMImpersonation(final Callable<T> task, final String camCryptoHandle, final int errorLocale) throws RelmdException
    {
	    logMessage("invokeWithCAMImpersonation: " + camCryptoHandle);

        IImpersonator camImpersonater = ImpersonatorFactory.createCAMImpersonater(camCryptoHandle, errorLocale);

        try
        {
            return camImpersonater.runPrivilegedTask(task);
        }
	    catch (Exception e)
        {
		    logException(this, "Error doing invokeWithCAMImpersonation" + e.getLocalizedMessage(), Level.WARNING);
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.INTERNAL_ERROR, e);
        }
	    catch (Throwable e) 
        {
		    throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

	/**
	 * Same contract as invokeWithCAMImpersonation, but uses a Windows impersonator built from the
	 * domain, user and password.
	 */
	public <T> T invokeWithWinImpersonation(final Callable<T> task, final String domainName, final String userName, final String password, final int errorLocale) throws RelmdException
    {
        IImpersonator winImpersonater = ImpersonatorFactory.createWinImpersonater(domainName, userName, password, errorLocale);
        try
        {
            return winImpersonater.runPrivilegedTask(task);
        }
	    catch (Exception e)
        {
		    logException(this, "Error doing invokeWithCAMImpersonation" + e.getLocalizedMessage(), Level.WARNING);
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.INTERNAL_ERROR, e);
        }
	    catch (Throwable e) 
        {
		    throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }
	
	/**
	 * Uses the logger keyed by the simple class name of obj, unlike logMessage and the
	 * one-argument logException, which use this class's full name.
	 */
	private void logException(Object obj, String s, Level level) {
    	String loggingClassName = obj.getClass().getSimpleName();
    	boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);
    	if(isTraceOn) {
		    Logger logger = RelmdLoggerFactory.get(loggingClassName);
			logger.log(level, s);
			RelmdLoggerFactory.flush(logger);
    	}
	}

	/**
	 * Writes at INFO only when logging is enabled for this class's full name.
	 */
	private void logMessage(String s) {
		if (RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName())) {
			Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
			final StringBuilder msgBuilder = new StringBuilder();
		    msgBuilder.append(s);
			logger.info(msgBuilder.toString());
			RelmdLoggerFactory.flush(logger);
		}
	}

	/**
	 * Runs the driver connect as the credential's Subject through Subject.doAs. PrivilegedAction
	 * cannot throw checked exceptions, so run returns any failure, which is rethrown after doAs.
	 */
	private Connection connectKerberos(final JCAMImpersonator.DelegatedCredential credential) throws Exception {
	    class ConnectTask implements PrivilegedAction<Exception>{
	        Exception ex = null;
	        Connection connection = null;
	        ConnectTask(){
	        }
			@Override
			public Exception run() {
				try{
					java.sql.Driver driver = (java.sql.Driver) Class.forName(m_driverClass).newInstance();
					connection = RelmdConnectionFactory.createAndWrapConnection(driver, m_jdbcConnectionString, properties, true);
				}catch(Exception e){
					ex = e;
				}
				return ex;
			}
	        public Exception getException(){
	            return ex;
	        }
	        public Connection getConnection(){
	        	return connection;
	        }
	    }
	    ConnectTask task = new ConnectTask();
	    // For a constrained credential, the GSS credential is put into the shared properties under
	    // JGSSCredential before connecting, and it stays there afterwards.
	    if(credential.isConstrained()) 
	        properties.put("JGSSCredential", credential.getCredential());
		Subject.doAs(credential.getSubject(), task);
	    if(task.getException() != null) 
            throw task.getException();
	    return task.getConnection();
	}

	/**
	 * Returns the URL after parsing, without the IBM Norbevia parameters that were cut from it.
	 */
	@Override
	public String jdbcConnectionString() {
		return m_jdbcConnectionString;
	}

	@Override
	public String driverClass() {
		return m_driverClass;
	}

	@Override
	public EVendorType vendorType() {
		return m_vendorType;
	}
	
	@Override
	public EVendorType rawVendorType() {
		return m_rawVendorType;
	}

	/**
	 * Returns a new lookup on each call that answers null for every parameter name.
	 */
	@Override
	public ExtendedParameterLookup extendedParameterLookup() {
		ExtendedParameterLookup extendedParameterLookup = new ExtendedParameterLookup() {
			
			@Override
			public Object parameter(String parameterName) {
				return null;
			}
		};
		return extendedParameterLookup;
	}

	/**
	 * Overwrites the value computed in the constructor; catalog support and the raw type are not
	 * recalculated.
	 */
	@Override
	public void setVendorType(EVendorType vendorType){
		m_vendorType = vendorType;
	}
	
	@Override
	public void setRawVendorType(EVendorType rawVendorType){
		m_rawVendorType = rawVendorType;
	}

	/**
	 * Direct code-to-type mapping for the Insights driver, with no generic configuration and no
	 * trial connection. JD-IF is recognised only here, and LOCAL and unknown codes become generic.
	 */
	private EVendorType vendorType4NorbeviaInsights(String expectedDatabaseType){
		EVendorType vendorType;
		if("JD-OR".equals(expectedDatabaseType))
			vendorType = EVendorType.oracle;
		else if("JD-SS".equals(expectedDatabaseType))
			vendorType = EVendorType.sqlserver;
		else if("JD-NZ".equals(expectedDatabaseType))
			vendorType = EVendorType.netezza;
		else if("JD-TD".equals(expectedDatabaseType))
			vendorType = EVendorType.teradata;
		else if("JD-D2".equals(expectedDatabaseType))
			vendorType = EVendorType.db2;
		else if("JD-SPSS".equals(expectedDatabaseType))
			vendorType = EVendorType.spss;
		else if("JD-IF".equals(expectedDatabaseType))
			vendorType = EVendorType.informix;
		else
			vendorType = EVendorType.generic;

		return vendorType;
	}
	
	/**
	 * Reflects what vendorType decided during construction; it defaults to not supported.
	 */
	@Override
	public ECatalogSupport catalogSupport(){
		return m_catalogSupport;
	}
	
	/**
	 * Returns the live object rather than a copy, so changes made by callers or by later connect
	 * calls are shared.
	 */
	@Override
	public Properties getProperties() {
		return properties;
	}
}
