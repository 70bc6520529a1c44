/*
 * Holds the settings of one cube server instance in a string-keyed Properties table and gives
 * typed access to them, with defaults. Static helpers build a full default table, reading the
 * cubingservices_home system property for directory defaults. Other static helpers convert between
 * upper-case internal keys and short lower-case external names (extKey, intKey). Names and values
 * are checked with validateParamName and validateParamValue, which use validateIntParam and
 * validateLongParam to parse and to append a reason on failure. Instance getters parse the stored
 * strings on every call and fall back to the DEFAULT_ constants when a key is absent or empty,
 * while setters write strings into the same table without checks. Run-as and client passwords are
 * read from an encrypted key first and a plain key second, using CryptUtils.
 */
package com.ibm.cubeservices.mdx.common;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 ************************************************************************************************
 * Establishes connection parameters for a client. A client must pass these parameters in order to
 * connect to a server. Included is the host name or IP address of the server system, port number
 * that the server is using, UserID and password of the user
 * 
 ************************************************************************************************
 *
 */
public class DataSource implements IDataSource {
	/**
	 * Name of the JVM system property read by getDefaultProperties; when it is set, its value
	 * becomes the home and install directory and the parent of both cache roots.
	 */
	public static final String PROP_CUBESERVER_HOME = "cubingservices_home";

	/**
	 * Bit flags for the QUERYSYS_STATS value; they combine by bitwise OR, and validateParamValue
	 * accepts a value only when it sets no bit outside STATS_FULL.
	 */
	public static final int STATS_NONE = 0x00;
	public static final int STATS_DB = 0x01;
	public static final int STATS_JDBC = 0x02;
	public static final int STATS_MDX = 0x04;
	public static final int STATS_MEMBER_CACHE_LOCAL = 0x08;
	public static final int STATS_MEMBER_CACHE_GLOBAL = 0x010;
	public static final int STATS_SYSTEM = 0x020;
	/**
	 * Union of the six flags above: 0x01+0x02+0x04+0x08+0x10+0x20 = 0x3F = 63, so 5 (STATS_DB with
	 * STATS_MDX) passes validation and 64 does not.
	 */
	public static final int STATS_FULL = 0x03F;

	/**
	 * Values accepted for SECSYS_LEVEL; validateParamValue allows the inclusive range
	 * SECSYS_LEVEL_NEVER (0) to SECSYS_LEVEL_SERVER (4).
	 */
	public static final int SECSYS_LEVEL_NEVER = 0;
	public static final int SECSYS_LEVEL_ALWAYS = 1;
	public static final int SECSYS_LEVEL_REQUEST = 2;
	public static final int SECSYS_LEVEL_SESSION = 3;
	public static final int SECSYS_LEVEL_SERVER = 4;

	/**
	 * Same value as SECSYS_LEVEL_SERVER; written by getDefaultProperties and returned by
	 * getSecSysLevel when the key is absent or empty.
	 */
	public static final int DEFAULT_SECSYS_LEVEL = 4;

	/**
	 * Console protocol codes stored under CONNECT_TYPE. validateParamValue accepts only MIN_CONN
	 * to MAX_CONN (0 to 8), so CONN_NONE (-1) and CONN_UNSUPPORTED (9) can reach the table through
	 * the defaults or a setter-free write but cannot pass validation.
	 */
	public static final int CONN_LOCAL = 0; // local Unix or Linux system
	public static final int MIN_CONN = 0; // lowest protocol
	public static final int CONN_NONE = -1; // not set or irrelevant
	public static final int CONN_WINDOWS = 1; // windows protocol
	public static final int CONN_SSH = 2; // secure shell protocol
	public static final int CONN_RSH = 3; // remote shell protocol
	public static final int CONN_REXEC = 4; // rexec protocol
	public static final int CONN_AS400 = 5;
	public static final int CONN_LOCAL_WINDOWS = 6; // local Windows system
	public static final int CONN_AS400_SECURE = 7;
	public static final int CONN_LOCAL_AS400 = 8;
	public static final int MAX_CONN = 8; // highest protocol
	public static final int CONN_UNSUPPORTED = 9;

	/**
	 * Display texts picked by getConsoleProtocolText; only six codes have a text of their own, and
	 * every other code maps to CONN_UNSUPPORTED_TXT.
	 */
	public static final String CONN_LOCAL_TXT = "LOCAL_Unix - local Unix or Linux system";
	public static final String CONN_LOCAL_WINDOWS_TXT = "LOCAL_Windows - local Windows system";
	public static final String CONN_SSH_TXT = "SSH - Secure Schell protocol";
	public static final String CONN_RSH_TXT = "RSH - Remote Shell protocol";
	public static final String CONN_REXEC_TXT = "REXEC - Remote Exec protocol";
	public static final String CONN_WINDOWS_TXT = "Windows - SMB/CIFS protocol";
	public static final String CONN_UNSUPPORTED_TXT = "UnsupportedProtocol";

	/**
	 * Each upper-case constant is a key actually stored in mProperties, and its _EXT partner is
	 * the short external name that extKey and intKey convert to and from, comparing
	 * case-insensitively.
	 */
	public static final String PROP_DS_NAME = "CUBE_SERVER_INSTANCE";
	public static final String PROP_DS_NAME_EXT = "name";
	public static final String PROP_DS_DESC = "DESC";
	public static final String PROP_DS_DESC_EXT = "desc";
	public static final String PROP_DS_JVM_CMD = "JVM_CMD";
	public static final String PROP_DS_JVM_CMD_EXT = "jvm_cmd";
	public static final String PROP_DS_JAVA_DIR = "JAVA_DIR";
	public static final String PROP_DS_JAVA_DIR_EXT = "java_dir";
	public static final String PROP_DS_HOME_DIR = "HOME_DIR";
	public static final String PROP_DS_HOME_DIR_EXT = "home_dir";
	public static final String PROP_DS_INSTALL_DIR = "INSTALL_DIR";
	public static final String PROP_DS_INSTALL_DIR_EXT = "install_dir";
	public static final String PROP_DS_PORT = "PORT";
	public static final String PROP_DS_PORT_EXT = "port";
	public static final String PROP_DS_SERVER = "SERVER";
	public static final String PROP_DS_SERVER_EXT = "host";
	public static final String PROP_DS_UID = "USERNAME";
	public static final String PROP_DS_UID_EXT = "user";
	public static final String PROP_DS_PWD = "PASSWORD";
	public static final String PROP_DS_PWD_EXT = "pwd";
	public static final String PROP_DS_LOCALE = "CUBE_SERVER_LOCALE";
	public static final String PROP_DS_LOCALE_EXT = "locale";
	public static final String PROP_DS_CONNECT_TYPE = "CONNECT_TYPE";
	public static final String PROP_DS_CONNECT_TYPE_EXT = "connect_type";
	public static final String PROP_DS_BACKUP_JVM_CMD = "BACKUP_JVM_CMD";
	public static final String PROP_DS_BACKUP_JVM_CMD_EXT = "backup_jvm_cmd";
	public static final String PROP_DS_ADMIN_PORT = "ADMIN_PORT";
	public static final String PROP_DS_ADMIN_PORT_EXT = "admin_port";
	public static final String PROP_DS_PASSWORD_MASK = "********";

	/**
	 * Suffix that names the protected form of a password key: PWD becomes PWD.PROTECTED, and,
	 * lower-cased, runas_pwd becomes runas_pwd.protected.
	 */
	private static final String PASSWORD_SUFFIX = ".PROTECTED";

	/**
	 * Client-side credential keys, separate from the server USERNAME and PASSWORD keys; the
	 * five-argument constructor writes them, and getClientUserName and getClientPwd read them.
	 */
	public static final String PROP_DS_CLIENT_UID = "UID";
	public static final String PROP_DS_CLIENT_PWD = "PWD";
	/**
	 * Evaluates to PWD.PROTECTED; when this key is present, getClientPwd decrypts its value and
	 * ignores any plain PWD entry.
	 */
	public static final String PROP_DS_CLIENT_PROTECTED_PWD = PROP_DS_CLIENT_PWD + PASSWORD_SUFFIX;

	/**
	 * Suffix used for the internal run-as password key, whereas the external name of the same
	 * setting uses PASSWORD_SUFFIX in lower case.
	 */
	public static final String ENCRYPTED_SUFFIX = ".ENCRYPTED";

	/**
	 * Run-as credentials: the internal encrypted key is RUNAS_PASSWORD.ENCRYPTED and its external
	 * name is runas_pwd.protected, so the two protected names carry different suffixes.
	 */
	public static final String PROP_DS_RUNAS_UID = "RUNAS_USER";
	public static final String PROP_DS_RUNAS_UID_EXT = "runas_user";
	public static final String PROP_DS_RUNAS_PWD = "RUNAS_PASSWORD";
	/**
	 * Evaluates to RUNAS_PASSWORD.ENCRYPTED; setRunAsPassword and getDefaultProperties store
	 * encrypted text here, and the mere presence of this key makes getRunAsPwd ignore
	 * RUNAS_PASSWORD.
	 */
	public static final String PROP_DS_RUNAS_PROTECTED_PWD = PROP_DS_RUNAS_PWD + ENCRYPTED_SUFFIX;
	public static final String PROP_DS_RUNAS_PWD_EXT = "runas_pwd";
	/**
	 * Evaluates to runas_pwd.protected; intKey maps both this name and runas_pwd to the encrypted
	 * internal key.
	 */
	public static final String PROP_DS_RUNAS_PROTECTED_PWD_EXT = PROP_DS_RUNAS_PWD_EXT + PASSWORD_SUFFIX.toLowerCase();

	public static final String PROP_DS_MAX_CUBES = "MAX_CUBES";
	public static final String PROP_DS_MAX_CUBES_EXT = "max_cubes";
	public static final String PROP_DS_MAX_CELLS = "MAX_CELLS";
	public static final String PROP_DS_MAX_CELLS_EXT = "max_cells";
	public static final String PROP_DS_MAX_NONEMPTY_CELLS = "MAX_NONEMPTY_CELLS";
	public static final String PROP_DS_MAX_NONEMPTY_CELLS_EXT = "max_nonempty_cells";
	public static final String PROP_DS_LOAD_TIME_LIMIT = "LOAD_TIME_LIMIT";
	public static final String PROP_DS_LOAD_TIME_LIMIT_EXT = "load_time_limit";
	public static final String PROP_DS_CRON_INTERVAL = "CRON_INTERVAL";
	public static final String PROP_DS_CRON_INTERVAL_EXT = "cron_interval";
	public static final String PROP_DS_SEC_INTERVAL = "SEC_INTERVAL";
	public static final String PROP_DS_SEC_INTERVAL_EXT = "sec_interval";
	public static final String PROP_DS_MAX_CONCURRENT_CONNECTIONS = "MAX_CONCURRENT_CONNECTIONS";
	public static final String PROP_DS_MAX_CONCURRENT_CONNECTIONS_EXT = "max_conn";
	public static final String PROP_DS_MEMBER_CACHE_ROOT_DIR = "MEMBER_CACHE_ROOT_DIR";
	public static final String PROP_DS_MEMBER_CACHE_ROOT_DIR_EXT = "member_cache_root";
	public static final String PROP_DS_DATA_CACHE_ROOT_DIR = "DATA_CACHE_ROOT_DIR";
	public static final String PROP_DS_DATA_CACHE_ROOT_DIR_EXT = "data_cache_root";
	public static final String PROP_DS_START_ENABLED_CUBES = "START_ENABLED_CUBES";
	public static final String PROP_DS_START_ENABLED_CUBES_EXT = "start_cubes";
	public static final String PROP_DS_START_XMLA_PROVIDER = "START_XMLA_PROVIDER";
	public static final String PROP_DS_START_XMLA_PROVIDER_EXT = "start_xmla_provider";
	public static final String PROP_DS_XMLA_HTTP_PORT = "XMLA_HTTP_PORT";
	public static final String PROP_DS_XMLA_HTTP_PORT_EXT = "xmla_http_port";
	public static final String PROP_DS_XMLA_SSL_PORT = "XMLA_SSL_PORT";
	public static final String PROP_DS_XMLA_SSL_PORT_EXT = "xmla_ssl_port";
	public static final String PROP_DS_XMLA_HTTP_ENABLED = "XMLA_HTTP_ENABLED";
	public static final String PROP_DS_XMLA_HTTP_ENABLED_EXT = "xmla_http_enabled";
	public static final String PROP_DS_XMLA_SSL_ENABLED = "XMLA_SSL_ENABLED";
	public static final String PROP_DS_XMLA_SSL_ENABLED_EXT = "xmla_ssl_enabled";
	public static final String PROP_DS_XMLA_SESSION_TIMEOUT = "XMLA_SESSION_TIMEOUT";
	public static final String PROP_DS_XMLA_SESSION_TIMEOUT_EXT = "xmla_session_timeout";
	public static final String PROP_DS_XMLA_SESSION_TIMEOUT_STOP = "XMLA_SESSION_TIMEOUT_STOP";
	public static final String PROP_DS_XMLA_SESSION_TIMEOUT_STOP_EXT = "xmla_session_timeout_stop";
	public static final String PROP_DS_XMLA_GZIP_RESPONSES = "XMLA_GZIP_RESPONSES";
	public static final String PROP_DS_XMLA_GZIP_RESPONSES_EXT = "xmla_gzip_responses";
	public static final String PROP_DS_XMLA_DEFLATE_RESPONSES = "XMLA_DEFLATE_RESPONSES";
	public static final String PROP_DS_XMLA_DEFLATE_RESPONSES_EXT = "xmla_deflate_responses";
	public static final String PROP_DS_XMLA_VALIDATE_RESPONSES = "XMLA_VALIDATE_RESPONSES";
	public static final String PROP_DS_XMLA_VALIDATE_RESPONSES_EXT = "xmla_validate_responses";
	public static final String PROP_DS_JETTY_CONFIG_FILE = "JETTY_CONFIG_FILE";
	public static final String PROP_DS_JETTY_CONFIG_FILE_EXT = "jetty_config_file";
	public static final String PROP_DS_LOCK_WAIT = "LOCK_WAIT";
	public static final String PROP_DS_LOCK_WAIT_EXT = "lock_wait";
	public static final String PROP_DS_READER_PRIORITY = "READER_PRIORITY";
	public static final String PROP_DS_READER_PRIORITY_EXT = "reader_priority";
	public static final String PROP_DS_CS_PID = "CUBE_SERVER_PID";
	public static final String PROP_DS_CS_PID_EXT = "pid";
	public static final String PROP_DS_NUM_COM_BUFFERS = "NUM_COM_BUFFERS";
	public static final String PROP_DS_NUM_COM_BUFFERS_EXT = "com_buffers";
	public static final String PROP_DS_COM_BUFFER_SIZE = "COM_BUFFER_SIZE";
	public static final String PROP_DS_COM_BUFFER_SIZE_EXT = "com_buf_size";
	public static final String PROP_DS_CUBICS_TRACE = "CUBICS_TRACE";
	public static final String PROP_DS_CUBICS_TRACE_EXT = "cub_trace";
	public static final String PROP_DS_COMSYS_TRACE = "COMSYS_TRACE";
	public static final String PROP_DS_COMSYS_TRACE_EXT = "com_trace";
	public static final String PROP_DS_SECSYS_TRACE = "SECSYS_TRACE";
	public static final String PROP_DS_SECSYS_TRACE_EXT = "sec_trace";
	public static final String PROP_DS_SECSYS_LEVEL = "SECSYS_LEVEL";
	public static final String PROP_DS_SECSYS_LEVEL_EXT = "sec_level";
	public static final String PROP_DS_QRYSYS_TRACE = "QUERYSYS_TRACE";
	public static final String PROP_DS_QRYSYS_TRACE_EXT = "qry_trace";
	public static final String PROP_DS_LDRSYS_TRACE = "LOADSYS_TRACE";
	public static final String PROP_DS_LDRSYS_TRACE_EXT = "ldr_trace";
	public static final String PROP_DS_CRNSYS_TRACE = "CRONSYS_TRACE";
	public static final String PROP_DS_CRNSYS_TRACE_EXT = "crn_trace";
	public static final String PROP_DS_XMLASYS_TRACE = "XMLA_TRACE";
	public static final String PROP_DS_XMLASYS_TRACE_EXT = "xmla_trace";
	public static final String PROP_DS_QRYSYS_MDXTRC = "QUERYSYS_MDXTRC";
	public static final String PROP_DS_QRYSYS_MDXTRC_EXT = "qry_mdxtrc";
	public static final String PROP_DS_QRYSYS_SQLTRC = "QUERYSYS_SQLTRC";
	public static final String PROP_DS_QRYSYS_SQLTRC_EXT = "qry_sqltrc";
	public static final String PROP_DS_QRYSYS_STATS = "QUERYSYS_STATS";
	public static final String PROP_DS_QRYSYS_STATS_EXT = "qry_stats";

	/**
	 * Returned by getQueryTimeout when QUERYSYS_TO is absent or empty, and written by
	 * getDefaultProperties; QRYSYS_TO_LOW is the smallest value validateParamValue accepts, with
	 * 10 itself allowed.
	 */
	public static final int DEFAULT_QUERY_TIMEOUT = 172800;
	public static final int QRYSYS_TO_LOW = 10;

	public static final String PROP_DS_QRYSYS_TO = "QUERYSYS_TO";
	public static final String PROP_DS_QRYSYS_TO_EXT = "qry_to";

	/**
	 * Fallback values used by getDefaultProperties and by the typed getters when a key is absent
	 * or empty.
	 */
	public static final String DEFAULT_DS_NAME = "default_cubeserver_name";
	public static final String DEFAULT_DS_DESC = "";
	public static final String DEFAULT_DS_JVM_CMD = "";
	public static final int DEFAULT_PORT = 6060;
	public static final String DEFAULT_DS_SERVER = "localhost";
	/**
	 * Evaluated once at class initialisation from the JVM user.name property; getDefaultProperties
	 * also uses it as the default run-as user.
	 */
	public static final String DEFAULT_DS_UID = System.getProperty("user.name");
	public static final String DEFAULT_DS_PWD = "";
	/**
	 * Built at class initialisation from the JVM default locale as language_country, such as
	 * en_US; a locale with no country gives a value ending in an underscore, such as en_.
	 */
	public static final String DEFAULT_DS_LOCALE = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	public static final int DEFAULT_MAX_CUBES = 10;
	public static final int DEFAULT_CRON_INTERVAL = 300;
	public static final int DEFAULT_SEC_INTERVAL = 3600;
	/**
	 * Also the lowest value validateParamValue accepts for LOAD_TIME_LIMIT, matching the -1 lower
	 * bounds of MAX_CUBES and both cell limits.
	 */
	public static final int DEFAULT_LOAD_TIME_LIMIT = -1;
	public static final int DEFAULT_MAX_CONCURRENT_CONNECTIONS = 100;
	public static final String DEFAULT_MEMBER_CACHE_ROOT_DIR = "cache";
	public static final String DEFAULT_DATA_CACHE_ROOT_DIR = "cache";
	public static final boolean DEFAULT_START_ENABLED_CUBES = true;
	public static final boolean DEFAULT_START_XMLA_PROVIDER = true;
	public static final int DEFAULT_XMLA_HTTP_PORT = 6062;
	public static final int DEFAULT_XMLA_SSL_PORT = 6063;
	/**
	 * Evaluates to 1800.
	 */
	public static final int DEFAULT_XMLA_SESSION_TIMEOUT = 30 * 60;
	public static final int DEFAULT_XMLA_SESSION_TIMEOUT_STOP = 60;
	public static final boolean DEFAULT_XMLA_GZIP_RESPONSES = true;
	public static final boolean DEFAULT_XMLA_DEFLATE_RESPONSES = true;
	public static final boolean DEFAULT_XMLA_VALIDATE_RESPONSES = false;
	public static final boolean DEFAULT_LOCK_WAIT = true;
	public static final boolean DEFAULT_READER_PRIORITY = false;
	public static final String DEFAULT_PROP_DS_CS_PID = "";
	public static final int DEFAULT_NUM_COM_BUFFERS = 10;
	public static final int DEFAULT_COM_BUFFER_SIZE = 256;
	public static final boolean DEFAULT_CUBICS_TRACE = false;
	public static final boolean DEFAULT_COMSYS_TRACE = false;
	public static final boolean DEFAULT_SECSYS_TRACE = false;
	public static final boolean DEFAULT_QRYSYS_TRACE = false;
	public static final boolean DEFAULT_LDRSYS_TRACE = false;
	public static final boolean DEFAULT_CRNSYS_TRACE = false;
	public static final boolean DEFAULT_XMLASYS_TRACE = false;
	public static final boolean DEFAULT_QRYSYS_MDXTRC = false;
	public static final boolean DEFAULT_QRYSYS_SQLTRC = false;
	/**
	 * STATS_NONE, so no statistics flag is set by default.
	 */
	public static final int DEFAULT_QRYSYS_STATS = STATS_NONE;
	/**
	 * CONN_NONE (-1), written as the string -1 by getDefaultProperties; getConsoleProtocol returns
	 * the same value when the key is missing.
	 */
	public static final int DEFAULT_PROP_DS_CONNECT_TYPE = CONN_NONE;

	/**
	 * Bounds used by validateParamValue. A port must be strictly greater than RESERVED_PORT_HIGH,
	 * so 1025 is the smallest accepted port, and no upper port bound is checked.
	 */
	public static final int RESERVED_PORT_LOW = 0;
	public static final int RESERVED_PORT_HIGH = 1024;
	public static final int MAXCUBES_LOW = -1;
	/**
	 * Equals Integer.MAX_VALUE, so once parseInt succeeds only the lower bound can reject a
	 * MAX_CUBES value; the same holds for every other HIGH bound equal to 2147483647.
	 */
	public static final int MAXCUBES_HIGH = 2147483647;
	public static final long MAXCELLS_LOW = -1;
	/**
	 * Long.MAX_VALUE, as is MAXNONEMPTYCELLS_HIGH, so any value that new Long can parse passes the
	 * upper check.
	 */
	private static final long MAXCELLS_HIGH = 9223372036854775807L;
	/**
	 * Returned by getMaxCells when MAX_CELLS is absent or empty; getDefaultProperties does not
	 * write MAX_CELLS, so a default instance relies on this fallback.
	 */
	public static final long DEFAULT_MAX_CELLS = 1000000;
	public static final long MAXNONEMPTYCELLS_LOW = -1;
	private static final long MAXNONEMPTYCELLS_HIGH = 9223372036854775807L;
	public static final int LOAD_TIME_LIMIT_LOW = -1;
	public static final int LOAD_TIME_LIMIT_HIGH = 2147483647;
	public static final int CRON_INTERVAL_LOW = 0;
	public static final int CRON_INTERVAL_HIGH = 2147483647;
	public static final int SEC_INTERVAL_LOW = 0;
	public static final int SEC_INTERVAL_HIGH = 2147483647;
	/**
	 * For MAX_CONCURRENT_CONNECTIONS, -1 is rewritten to MAXCONN_LIMIT (1024), and 0 or 1 is
	 * raised to MAXCONN_LOW2 (2). The range MAXCONN_LOW2 to MAXCONN_HIGH is also the accepted
	 * range for NUM_COM_BUFFERS.
	 */
	public static final int MAXCONN_LOW = -1;
	public static final int MAXCONN_LOW2 = 2;
	public static final int MAXCONN_HIGH = 2147483646;
	public static final int MAXCONN_LIMIT = 1024;
	/**
	 * Inclusive range for COM_BUFFER_SIZE, so both 8 and 102400 pass.
	 */
	public static final int COM_BUFSIZE_LOW = 8;
	public static final int COM_BUFSIZE_HIGH = 102400;
	public static final int XMLA_SESSION_TIMEOUT_LOW = 0;
	public static final int XMLA_SESSION_TIMEOUT_HIGH = 2147483647;

	/**
	 * Single backing store for every setting: all getters parse from it and all setters write to
	 * it. getAllProperties returns this same object, so changes made through it show up here.
	 */
	private Properties mProperties;

	/**
	 * Builds a complete table for a new server named csName, with every default written as a
	 * string. With cubingservices_home set to /opt/cs on a Unix system, both cache roots become
	 * /opt/cs/cache and the home and install directories become /opt/cs. Without that property,
	 * the cache roots are the relative name cache and home and install are File.separator, which
	 * getCSHome and getInstallHome later read back as empty. MAX_CELLS, MAX_NONEMPTY_CELLS,
	 * JETTY_CONFIG_FILE and the client keys are not written.
	 */
	private static Properties getDefaultProperties(String csName) {
		Properties defaults = new Properties();

		defaults.setProperty(PROP_DS_NAME, csName);
		defaults.setProperty(PROP_DS_DESC, DataSource.DEFAULT_DS_DESC);
		defaults.setProperty(PROP_DS_JVM_CMD, DataSource.DEFAULT_DS_JVM_CMD);
		defaults.setProperty(PROP_DS_BACKUP_JVM_CMD, "");
		defaults.setProperty(PROP_DS_PORT, Integer.toString(DEFAULT_PORT));
		defaults.setProperty(PROP_DS_SERVER, DEFAULT_DS_SERVER);
		defaults.setProperty(PROP_DS_UID, DEFAULT_DS_UID);
		defaults.setProperty(PROP_DS_PWD, DEFAULT_DS_PWD);
		defaults.setProperty(PROP_DS_RUNAS_UID, DEFAULT_DS_UID);
		// The default run-as password is stored only in encrypted form under the protected key, so
		// instances built from these defaults take the decrypting branch of getRunAsPwd.
		defaults.setProperty(PROP_DS_RUNAS_PROTECTED_PWD, CryptUtils.encryptString(DEFAULT_DS_PWD));
		defaults.setProperty(PROP_DS_LOCALE, DEFAULT_DS_LOCALE);
		Integer maxCubes = new Integer(DEFAULT_MAX_CUBES);
		defaults.setProperty(PROP_DS_MAX_CUBES, maxCubes.toString());
		Integer lTimeLim = new Integer(DEFAULT_LOAD_TIME_LIMIT);
		defaults.setProperty(PROP_DS_LOAD_TIME_LIMIT, lTimeLim.toString());
		Integer cronInt = new Integer(DEFAULT_CRON_INTERVAL);
		defaults.setProperty(PROP_DS_CRON_INTERVAL, cronInt.toString());
		Integer secInt = new Integer(DEFAULT_SEC_INTERVAL);
		defaults.setProperty(PROP_DS_SEC_INTERVAL, secInt.toString());
		Integer maxConn = new Integer(DEFAULT_MAX_CONCURRENT_CONNECTIONS);
		defaults.setProperty(PROP_DS_MAX_CONCURRENT_CONNECTIONS, maxConn.toString());
		Integer maxBufs = new Integer(DEFAULT_NUM_COM_BUFFERS);
		defaults.setProperty(PROP_DS_NUM_COM_BUFFERS, maxBufs.toString());
		Integer bufSize = new Integer(DEFAULT_COM_BUFFER_SIZE);
		defaults.setProperty(PROP_DS_COM_BUFFER_SIZE, bufSize.toString());
		Integer secLevel = new Integer(DEFAULT_SECSYS_LEVEL);
		defaults.setProperty(PROP_DS_SECSYS_LEVEL, secLevel.toString());
		Integer qryTimeout = new Integer(DataSource.DEFAULT_QUERY_TIMEOUT);
		defaults.setProperty(PROP_DS_QRYSYS_TO, qryTimeout.toString());

		String memberCacheRootDir;
		String dataCacheRootDir;

		// These initial values are overwritten: the condition below assigns homeDir from the
		// system property, and the else branch resets it because that assignment leaves it null
		// when the property is missing.
		String homeDir = File.separator;
		String installDir = File.separator;

		// The property value is assigned and tested in one step; null selects the relative cache
		// defaults.
		if ((homeDir = System.getProperty(PROP_CUBESERVER_HOME)) != null) {
			memberCacheRootDir = homeDir + File.separator + "cache";
			dataCacheRootDir = homeDir + File.separator + "cache";
			// The install directory follows the configured home directory; otherwise it keeps
			// File.separator.
			installDir = homeDir;
		} else {
			memberCacheRootDir = DataSource.DEFAULT_MEMBER_CACHE_ROOT_DIR;
			dataCacheRootDir = DataSource.DEFAULT_DATA_CACHE_ROOT_DIR;
			homeDir = File.separator;
		}

		defaults.setProperty(PROP_DS_MEMBER_CACHE_ROOT_DIR, memberCacheRootDir);
		defaults.setProperty(PROP_DS_DATA_CACHE_ROOT_DIR, dataCacheRootDir);
		defaults.setProperty(PROP_DS_HOME_DIR, homeDir);
		defaults.setProperty(PROP_DS_INSTALL_DIR, installDir);
		defaults.setProperty(PROP_DS_JAVA_DIR, File.separator);

		defaults.setProperty(PROP_DS_START_ENABLED_CUBES, "true");
		defaults.setProperty(PROP_DS_START_XMLA_PROVIDER, "true");

		// The admin port defaults to the main port plus one, 6061, the same value getAdminPort
		// derives when ADMIN_PORT is missing.
		Integer adminPort = new Integer(DEFAULT_PORT + 1);
		defaults.setProperty(PROP_DS_ADMIN_PORT, adminPort.toString());
		Integer xmlaHttpPort = new Integer(DEFAULT_XMLA_HTTP_PORT);
		defaults.setProperty(PROP_DS_XMLA_HTTP_PORT, xmlaHttpPort.toString());
		Integer sslHttpPort = new Integer(DEFAULT_XMLA_SSL_PORT);
		defaults.setProperty(PROP_DS_XMLA_SSL_PORT, sslHttpPort.toString());

		defaults.setProperty(PROP_DS_XMLA_HTTP_ENABLED, "true");
		defaults.setProperty(PROP_DS_XMLA_SSL_ENABLED, "true");

		defaults.setProperty(PROP_DS_XMLA_SESSION_TIMEOUT, Integer.toString(DataSource.DEFAULT_XMLA_SESSION_TIMEOUT));
		defaults.setProperty(PROP_DS_XMLA_SESSION_TIMEOUT_STOP, Integer.toString(DataSource.DEFAULT_XMLA_SESSION_TIMEOUT_STOP));

		defaults.setProperty(PROP_DS_XMLA_GZIP_RESPONSES, "true");
		defaults.setProperty(PROP_DS_XMLA_DEFLATE_RESPONSES, "true");
		defaults.setProperty(PROP_DS_XMLA_VALIDATE_RESPONSES, "false");

		defaults.setProperty(PROP_DS_LOCK_WAIT, "true");
		defaults.setProperty(PROP_DS_READER_PRIORITY, "false");

		defaults.setProperty(PROP_DS_CUBICS_TRACE, "false");
		defaults.setProperty(PROP_DS_COMSYS_TRACE, "false");
		defaults.setProperty(PROP_DS_SECSYS_TRACE, "false");
		defaults.setProperty(PROP_DS_QRYSYS_TRACE, "false");
		defaults.setProperty(PROP_DS_LDRSYS_TRACE, "false");
		defaults.setProperty(PROP_DS_CRNSYS_TRACE, "false");
		defaults.setProperty(PROP_DS_XMLASYS_TRACE, "false");
		defaults.setProperty(PROP_DS_QRYSYS_MDXTRC, "false");
		defaults.setProperty(PROP_DS_QRYSYS_SQLTRC, "false");

		Integer stats = new Integer(DEFAULT_QRYSYS_STATS);
		defaults.setProperty(PROP_DS_QRYSYS_STATS, stats.toString());

		defaults.setProperty(PROP_DS_CS_PID, DEFAULT_PROP_DS_CS_PID);
		defaults.setProperty(PROP_DS_CONNECT_TYPE, Integer.toString(DEFAULT_PROP_DS_CONNECT_TYPE));

		return defaults;
	}

	/**
	 * Wraps the freshly built default table; nothing else holds a reference to it.
	 */
	public static DataSource getDefaultDataSource(String csName) {
		return new DataSource(getDefaultProperties(csName));
	}

	/**
	 * Converts an internal key to its external short name by comparing it, ignoring case, against
	 * each known key in turn; RUNAS_PASSWORD gives runas_pwd and RUNAS_PASSWORD.ENCRYPTED gives
	 * runas_pwd.protected. A key not listed, such as the client key UID, falls through to the end.
	 * A null intKey throws NullPointerException at the first comparison.
	 */
	public static String extKey(String intKey) {
		if (intKey.equalsIgnoreCase(PROP_DS_NAME)) {
			return PROP_DS_NAME_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_DESC)) {
			return PROP_DS_DESC_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_JVM_CMD)) {
			return PROP_DS_JVM_CMD_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_PORT)) {
			return PROP_DS_PORT_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_SERVER)) {
			return PROP_DS_SERVER_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_UID)) {
			return PROP_DS_UID_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_PWD)) {
			return PROP_DS_PWD_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_RUNAS_UID)) {
			return PROP_DS_RUNAS_UID_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_RUNAS_PWD)) {
			return PROP_DS_RUNAS_PWD_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_RUNAS_PROTECTED_PWD)) {
			return PROP_DS_RUNAS_PROTECTED_PWD_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_LOCALE)) {
			return PROP_DS_LOCALE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_MAX_CUBES)) {
			return PROP_DS_MAX_CUBES_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_MAX_CELLS)) {
			return PROP_DS_MAX_CELLS_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_MAX_NONEMPTY_CELLS)) {
			return PROP_DS_MAX_NONEMPTY_CELLS_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_LOAD_TIME_LIMIT)) {
			return PROP_DS_LOAD_TIME_LIMIT_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_CRON_INTERVAL)) {
			return PROP_DS_CRON_INTERVAL_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_SEC_INTERVAL)) {
			return PROP_DS_SEC_INTERVAL_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_MAX_CONCURRENT_CONNECTIONS)) {
			return PROP_DS_MAX_CONCURRENT_CONNECTIONS_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_NUM_COM_BUFFERS)) {
			return PROP_DS_NUM_COM_BUFFERS_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_COM_BUFFER_SIZE)) {
			return PROP_DS_COM_BUFFER_SIZE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_MEMBER_CACHE_ROOT_DIR)) {
			return PROP_DS_MEMBER_CACHE_ROOT_DIR_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_DATA_CACHE_ROOT_DIR)) {
			return PROP_DS_DATA_CACHE_ROOT_DIR_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_START_ENABLED_CUBES)) {
			return PROP_DS_START_ENABLED_CUBES_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_START_XMLA_PROVIDER)) {
			return PROP_DS_START_XMLA_PROVIDER_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_HTTP_PORT)) {
			return PROP_DS_XMLA_HTTP_PORT_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_SSL_PORT)) {
			return PROP_DS_XMLA_SSL_PORT_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_HTTP_ENABLED)) {
			return PROP_DS_XMLA_HTTP_ENABLED_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_SSL_ENABLED)) {
			return PROP_DS_XMLA_SSL_ENABLED_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_SESSION_TIMEOUT)) {
			return PROP_DS_XMLA_SESSION_TIMEOUT_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_SESSION_TIMEOUT_STOP)) {
			return PROP_DS_XMLA_SESSION_TIMEOUT_STOP_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_GZIP_RESPONSES)) {
			return PROP_DS_XMLA_GZIP_RESPONSES_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_DEFLATE_RESPONSES)) {
			return PROP_DS_XMLA_DEFLATE_RESPONSES_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLA_VALIDATE_RESPONSES)) {
			return PROP_DS_XMLA_VALIDATE_RESPONSES_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_LOCK_WAIT)) {
			return PROP_DS_LOCK_WAIT_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_READER_PRIORITY)) {
			return PROP_DS_READER_PRIORITY_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_CUBICS_TRACE)) {
			return PROP_DS_CUBICS_TRACE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_COMSYS_TRACE)) {
			return PROP_DS_COMSYS_TRACE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_SECSYS_TRACE)) {
			return PROP_DS_SECSYS_TRACE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_SECSYS_LEVEL)) {
			return PROP_DS_SECSYS_LEVEL_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_QRYSYS_TO)) {
			return PROP_DS_QRYSYS_TO_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_QRYSYS_TRACE)) {
			return PROP_DS_QRYSYS_TRACE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_QRYSYS_MDXTRC)) {
			return PROP_DS_QRYSYS_MDXTRC_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_QRYSYS_SQLTRC)) {
			return PROP_DS_QRYSYS_SQLTRC_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_QRYSYS_STATS)) {
			return PROP_DS_QRYSYS_STATS_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_LDRSYS_TRACE)) {
			return PROP_DS_LDRSYS_TRACE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_CRNSYS_TRACE)) {
			return PROP_DS_CRNSYS_TRACE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_XMLASYS_TRACE)) {
			return PROP_DS_XMLASYS_TRACE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_CS_PID)) {
			return PROP_DS_CS_PID_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_CONNECT_TYPE)) {
			return PROP_DS_CONNECT_TYPE_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_BACKUP_JVM_CMD)) {
			return PROP_DS_BACKUP_JVM_CMD_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_ADMIN_PORT)) {
			return PROP_DS_ADMIN_PORT_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_JAVA_DIR)) {
			return PROP_DS_JAVA_DIR_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_HOME_DIR)) {
			return PROP_DS_HOME_DIR_EXT;
		} else if (intKey.equalsIgnoreCase(PROP_DS_INSTALL_DIR)) {
			return PROP_DS_INSTALL_DIR_EXT;
		}

		// Reached only for keys not listed above: with assertions enabled this raises
		// AssertionError, otherwise null is returned.
		assert false;
		return null;
	}

	/**
	 * Inverse of extKey: it matches ignoring case and returns the canonical upper-case constant,
	 * so both port and PORT give PORT. Both runas_pwd and runas_pwd.protected map to
	 * RUNAS_PASSWORD.ENCRYPTED, so extKey(intKey("runas_pwd")) yields runas_pwd.protected, not the
	 * name passed in. Unknown names end at the assertion or return null, as in extKey.
	 */
	public static String intKey(String extKey) {
		if (extKey.equalsIgnoreCase(PROP_DS_NAME_EXT)) {
			return PROP_DS_NAME;
		} else if (extKey.equalsIgnoreCase(PROP_DS_DESC_EXT)) {
			return PROP_DS_DESC;
		} else if (extKey.equalsIgnoreCase(PROP_DS_JVM_CMD_EXT)) {
			return PROP_DS_JVM_CMD;
		} else if (extKey.equalsIgnoreCase(PROP_DS_PORT_EXT)) {
			return PROP_DS_PORT;
		} else if (extKey.equalsIgnoreCase(PROP_DS_SERVER_EXT)) {
			return PROP_DS_SERVER;
		} else if (extKey.equalsIgnoreCase(PROP_DS_UID_EXT)) {
			return PROP_DS_UID;
		} else if (extKey.equalsIgnoreCase(PROP_DS_PWD_EXT)) {
			return PROP_DS_PWD;
		} else if (extKey.equalsIgnoreCase(PROP_DS_RUNAS_UID_EXT)) {
			return PROP_DS_RUNAS_UID;
		} else if (extKey.equalsIgnoreCase(PROP_DS_RUNAS_PWD_EXT) || extKey.equalsIgnoreCase(PROP_DS_RUNAS_PROTECTED_PWD_EXT)) {
			return PROP_DS_RUNAS_PROTECTED_PWD;
		} else if (extKey.equalsIgnoreCase(PROP_DS_LOCALE_EXT)) {
			return PROP_DS_LOCALE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_MAX_CUBES_EXT)) {
			return PROP_DS_MAX_CUBES;
		} else if (extKey.equalsIgnoreCase(PROP_DS_MAX_CELLS_EXT)) {
			return PROP_DS_MAX_CELLS;
		} else if (extKey.equalsIgnoreCase(PROP_DS_MAX_NONEMPTY_CELLS_EXT)) {
			return PROP_DS_MAX_NONEMPTY_CELLS;
		} else if (extKey.equalsIgnoreCase(PROP_DS_LOAD_TIME_LIMIT_EXT)) {
			return PROP_DS_LOAD_TIME_LIMIT;
		} else if (extKey.equalsIgnoreCase(PROP_DS_CRON_INTERVAL_EXT)) {
			return PROP_DS_CRON_INTERVAL;
		} else if (extKey.equalsIgnoreCase(PROP_DS_SEC_INTERVAL_EXT)) {
			return PROP_DS_SEC_INTERVAL;
		} else if (extKey.equalsIgnoreCase(PROP_DS_MAX_CONCURRENT_CONNECTIONS_EXT)) {
			return PROP_DS_MAX_CONCURRENT_CONNECTIONS;
		} else if (extKey.equalsIgnoreCase(PROP_DS_NUM_COM_BUFFERS_EXT)) {
			return PROP_DS_NUM_COM_BUFFERS;
		} else if (extKey.equalsIgnoreCase(PROP_DS_COM_BUFFER_SIZE_EXT)) {
			return PROP_DS_COM_BUFFER_SIZE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_MEMBER_CACHE_ROOT_DIR_EXT)) {
			return PROP_DS_MEMBER_CACHE_ROOT_DIR;
		} else if (extKey.equalsIgnoreCase(PROP_DS_DATA_CACHE_ROOT_DIR_EXT)) {
			return PROP_DS_DATA_CACHE_ROOT_DIR;
		} else if (extKey.equalsIgnoreCase(PROP_DS_START_ENABLED_CUBES_EXT)) {
			return PROP_DS_START_ENABLED_CUBES;
		} else if (extKey.equalsIgnoreCase(PROP_DS_START_XMLA_PROVIDER_EXT)) {
			return PROP_DS_START_XMLA_PROVIDER;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_HTTP_PORT_EXT)) {
			return PROP_DS_XMLA_HTTP_PORT;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_SSL_PORT_EXT)) {
			return PROP_DS_XMLA_SSL_PORT;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_HTTP_ENABLED_EXT)) {
			return PROP_DS_XMLA_HTTP_ENABLED;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_SSL_ENABLED_EXT)) {
			return PROP_DS_XMLA_SSL_ENABLED;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_SESSION_TIMEOUT_EXT)) {
			return PROP_DS_XMLA_SESSION_TIMEOUT;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_SESSION_TIMEOUT_STOP_EXT)) {
			return PROP_DS_XMLA_SESSION_TIMEOUT_STOP;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_GZIP_RESPONSES_EXT)) {
			return PROP_DS_XMLA_GZIP_RESPONSES;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_DEFLATE_RESPONSES_EXT)) {
			return PROP_DS_XMLA_DEFLATE_RESPONSES;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLA_VALIDATE_RESPONSES_EXT)) {
			return PROP_DS_XMLA_VALIDATE_RESPONSES;
		} else if (extKey.equalsIgnoreCase(PROP_DS_LOCK_WAIT_EXT)) {
			return PROP_DS_LOCK_WAIT;
		} else if (extKey.equalsIgnoreCase(PROP_DS_READER_PRIORITY_EXT)) {
			return PROP_DS_READER_PRIORITY;
		} else if (extKey.equalsIgnoreCase(PROP_DS_CUBICS_TRACE_EXT)) {
			return PROP_DS_CUBICS_TRACE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_COMSYS_TRACE_EXT)) {
			return PROP_DS_COMSYS_TRACE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_SECSYS_TRACE_EXT)) {
			return PROP_DS_SECSYS_TRACE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_SECSYS_LEVEL_EXT)) {
			return PROP_DS_SECSYS_LEVEL;
		} else if (extKey.equalsIgnoreCase(PROP_DS_QRYSYS_TO_EXT)) {
			return PROP_DS_QRYSYS_TO;
		} else if (extKey.equalsIgnoreCase(PROP_DS_QRYSYS_TRACE_EXT)) {
			return PROP_DS_QRYSYS_TRACE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_QRYSYS_MDXTRC_EXT)) {
			return PROP_DS_QRYSYS_MDXTRC;
		} else if (extKey.equalsIgnoreCase(PROP_DS_QRYSYS_SQLTRC_EXT)) {
			return PROP_DS_QRYSYS_SQLTRC;
		} else if (extKey.equalsIgnoreCase(PROP_DS_QRYSYS_STATS_EXT)) {
			return PROP_DS_QRYSYS_STATS;
		} else if (extKey.equalsIgnoreCase(PROP_DS_LDRSYS_TRACE_EXT)) {
			return PROP_DS_LDRSYS_TRACE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_CRNSYS_TRACE_EXT)) {
			return PROP_DS_CRNSYS_TRACE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_XMLASYS_TRACE_EXT)) {
			return PROP_DS_XMLASYS_TRACE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_CS_PID_EXT)) {
			return PROP_DS_CS_PID;
		} else if (extKey.equalsIgnoreCase(PROP_DS_CONNECT_TYPE_EXT)) {
			return PROP_DS_CONNECT_TYPE;
		} else if (extKey.equalsIgnoreCase(PROP_DS_BACKUP_JVM_CMD_EXT)) {
			return PROP_DS_BACKUP_JVM_CMD;
		} else if (extKey.equalsIgnoreCase(PROP_DS_ADMIN_PORT_EXT)) {
			return PROP_DS_ADMIN_PORT;
		} else if (extKey.equalsIgnoreCase(PROP_DS_JAVA_DIR_EXT)) {
			return PROP_DS_JAVA_DIR;
		} else if (extKey.equalsIgnoreCase(PROP_DS_HOME_DIR_EXT)) {
			return PROP_DS_HOME_DIR;
		} else if (extKey.equalsIgnoreCase(PROP_DS_INSTALL_DIR_EXT)) {
			return PROP_DS_INSTALL_DIR;
		}

		// Reached only for names not listed above: with assertions enabled this raises
		// AssertionError, otherwise null is returned.
		assert false;
		return null;
	}

	/**
	 * Returns true when paramName equals, ignoring case, any internal key listed in the condition,
	 * and false otherwise. CUBE_SERVER_INSTANCE, CUBE_SERVER_PID, the client keys and
	 * RUNAS_PASSWORD are not listed, so RUNAS_PASSWORD passes only after translateDeprecParamName
	 * has turned it into RUNAS_PASSWORD.ENCRYPTED. A null paramName throws NullPointerException.
	 */
	public static boolean validateParamName(String paramName) {
		if (!paramName.equalsIgnoreCase(PROP_DS_DESC) && !paramName.equalsIgnoreCase(PROP_DS_JVM_CMD) && !paramName.equalsIgnoreCase(PROP_DS_SERVER) && !paramName.equalsIgnoreCase(PROP_DS_PORT) && !paramName.equalsIgnoreCase(PROP_DS_RUNAS_UID) && !paramName.equalsIgnoreCase(PROP_DS_RUNAS_PROTECTED_PWD) && !paramName.equalsIgnoreCase(PROP_DS_UID) &&
				!paramName.equalsIgnoreCase(PROP_DS_PWD) && !paramName.equalsIgnoreCase(PROP_DS_LOCALE) && !paramName.equalsIgnoreCase(PROP_DS_MAX_CUBES) && !paramName.equalsIgnoreCase(PROP_DS_MAX_CELLS) && !paramName.equalsIgnoreCase(PROP_DS_MAX_NONEMPTY_CELLS) && !paramName.equalsIgnoreCase(PROP_DS_LOAD_TIME_LIMIT) &&
				!paramName.equalsIgnoreCase(PROP_DS_CRON_INTERVAL) && !paramName.equalsIgnoreCase(PROP_DS_SEC_INTERVAL) && !paramName.equalsIgnoreCase(PROP_DS_MAX_CONCURRENT_CONNECTIONS) && !paramName.equalsIgnoreCase(PROP_DS_NUM_COM_BUFFERS) && !paramName.equalsIgnoreCase(PROP_DS_COM_BUFFER_SIZE) && !paramName.equalsIgnoreCase(PROP_DS_MEMBER_CACHE_ROOT_DIR) &&
				!paramName.equalsIgnoreCase(PROP_DS_DATA_CACHE_ROOT_DIR) && !paramName.equalsIgnoreCase(PROP_DS_START_ENABLED_CUBES) && !paramName.equalsIgnoreCase(PROP_DS_START_XMLA_PROVIDER) && !paramName.equalsIgnoreCase(PROP_DS_XMLA_HTTP_PORT) && !paramName.equalsIgnoreCase(PROP_DS_XMLA_SSL_PORT) && !paramName.equalsIgnoreCase(PROP_DS_XMLA_HTTP_ENABLED) &&
				!paramName.equalsIgnoreCase(PROP_DS_XMLA_SSL_ENABLED) && !paramName.equalsIgnoreCase(PROP_DS_XMLA_SESSION_TIMEOUT) && !paramName.equalsIgnoreCase(PROP_DS_XMLA_SESSION_TIMEOUT_STOP) && !paramName.equalsIgnoreCase(PROP_DS_XMLA_GZIP_RESPONSES) && !paramName.equalsIgnoreCase(PROP_DS_XMLA_DEFLATE_RESPONSES) && !paramName.equalsIgnoreCase(PROP_DS_XMLA_VALIDATE_RESPONSES) &&
				!paramName.equalsIgnoreCase(PROP_DS_JETTY_CONFIG_FILE) && !paramName.equalsIgnoreCase(PROP_DS_LOCK_WAIT) && !paramName.equalsIgnoreCase(PROP_DS_READER_PRIORITY) && !paramName.equalsIgnoreCase(PROP_DS_CUBICS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_COMSYS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_SECSYS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_SECSYS_LEVEL) &&
				!paramName.equalsIgnoreCase(PROP_DS_QRYSYS_TO) && !paramName.equalsIgnoreCase(PROP_DS_QRYSYS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_QRYSYS_MDXTRC) && !paramName.equalsIgnoreCase(PROP_DS_QRYSYS_SQLTRC) && !paramName.equalsIgnoreCase(PROP_DS_QRYSYS_STATS) && !paramName.equalsIgnoreCase(PROP_DS_LDRSYS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_CRNSYS_TRACE) &&
				!paramName.equalsIgnoreCase(PROP_DS_XMLASYS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_QRYSYS_STATS) && !paramName.equalsIgnoreCase(PROP_DS_LDRSYS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_CRNSYS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_XMLASYS_TRACE) && !paramName.equalsIgnoreCase(PROP_DS_CONNECT_TYPE) && !paramName.equalsIgnoreCase(PROP_DS_BACKUP_JVM_CMD) && !paramName.equalsIgnoreCase(PROP_DS_ADMIN_PORT) &&
				!paramName.equalsIgnoreCase(PROP_DS_JAVA_DIR) && !paramName.equalsIgnoreCase(PROP_DS_HOME_DIR) && !paramName.equalsIgnoreCase(PROP_DS_INSTALL_DIR) && !paramName.equalsIgnoreCase(PROP_DS_CONNECT_TYPE)) {
			return false;
		}

		return true;
	}

	/**
	 * Checks a value for the named parameter and returns it parsed: a String for boolean and
	 * free-text parameters, an Integer for int parameters and a Long for the two cell limits. On
	 * rejection it returns null and appends a message to reason. It also returns null with reason
	 * untouched when a numeric value is null or empty, or when the name matches no branch. The
	 * boolean and host branches call methods on paramValue, so there it must not be null.
	 */
	public static Object validateParamValue(String paramName, String paramValue, StringBuffer reason) {
		Object parsedValue = null;

		// Boolean flags accept true or false in any case and keep the text unchanged, so TRUE
		// stays TRUE; the flag getters later compare with equalsIgnoreCase.
		if (paramName.equalsIgnoreCase(PROP_DS_START_ENABLED_CUBES)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_START_XMLA_PROVIDER)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_HTTP_ENABLED)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_SSL_ENABLED)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_GZIP_RESPONSES)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_DEFLATE_RESPONSES)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_VALIDATE_RESPONSES)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_LOCK_WAIT)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_READER_PRIORITY)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_CUBICS_TRACE)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_COMSYS_TRACE)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_SECSYS_TRACE)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_QRYSYS_TRACE)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_QRYSYS_MDXTRC)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_QRYSYS_SQLTRC)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_LDRSYS_TRACE)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_CRNSYS_TRACE)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLASYS_TRACE)) {
			if (!(paramValue.equalsIgnoreCase("true") || paramValue.equalsIgnoreCase("false"))) {
				reason.append("Value must be TRUE or FALSE");
			} else {
				parsedValue = paramValue;
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_QRYSYS_STATS)) {
			// A stats value is kept only if all its set bits lie inside STATS_FULL. For example, 6
			// & ~63 = 0 is accepted and 70 & ~63 = 64 is rejected; any negative number has its
			// high bits set and is rejected.
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if ((intval.intValue() & (~(STATS_FULL))) != 0) {
					reason.append("Value must be an arbitrary sum of: 0, 1, 2, 4, 8, 16, 32");
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_PORT)) {
			Integer intval;

			// The four port branches reject every value up to and including 1024. A non-numeric
			// value already has Value must be numeric in reason from validateIntParam and gets no
			// second message.
			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() <= RESERVED_PORT_HIGH) {
					reason.append("Value must be greater than " + RESERVED_PORT_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_HTTP_PORT)) {
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() <= RESERVED_PORT_HIGH) {
					reason.append("Value must be greater than " + RESERVED_PORT_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_SSL_PORT)) {
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() <= RESERVED_PORT_HIGH) {
					reason.append("Value must be greater than " + RESERVED_PORT_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_ADMIN_PORT)) {
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() <= RESERVED_PORT_HIGH) {
					reason.append("Value must be greater than " + RESERVED_PORT_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_SESSION_TIMEOUT)) {
			Integer intval;

			// Both XMLA timeouts share the bounds 0 to Integer.MAX_VALUE, so only negative values
			// fail.
			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < XMLA_SESSION_TIMEOUT_LOW || intval.intValue() > XMLA_SESSION_TIMEOUT_HIGH) {
					reason.append("Value must be between " + XMLA_SESSION_TIMEOUT_LOW + " and " + XMLA_SESSION_TIMEOUT_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_XMLA_SESSION_TIMEOUT_STOP)) {
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < XMLA_SESSION_TIMEOUT_LOW || intval.intValue() > XMLA_SESSION_TIMEOUT_HIGH) {
					reason.append("Value must be between " + XMLA_SESSION_TIMEOUT_LOW + " and " + XMLA_SESSION_TIMEOUT_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_SECSYS_LEVEL)) {
			Integer intval;

			// Inclusive range 0 to 4, from SECSYS_LEVEL_NEVER to SECSYS_LEVEL_SERVER.
			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < SECSYS_LEVEL_NEVER || intval.intValue() > SECSYS_LEVEL_SERVER) {
					reason.append("Value must be between " + SECSYS_LEVEL_NEVER + " and " + SECSYS_LEVEL_SERVER);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_QRYSYS_TO)) {
			Integer intval;

			// Only a lower bound applies, and 10 itself is accepted despite the wording of the
			// message.
			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < QRYSYS_TO_LOW) {
					reason.append("Value must be greater then " + QRYSYS_TO_LOW);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_MAX_CUBES)) {
			Integer intval;

			// The lower bound -1 is accepted, and -2 or below is rejected.
			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < MAXCUBES_LOW || intval.intValue() > MAXCUBES_HIGH) {
					reason.append("Value must be between " + MAXCUBES_LOW + " and " + MAXCUBES_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_MAX_CELLS)) {
			Long l;

			// The cell limits are parsed as long, and the accepted range is -1 through
			// Long.MAX_VALUE.
			if ((l = validateLongParam(paramValue, reason)) != null) {
				if (l < MAXCELLS_LOW || l > MAXCELLS_HIGH) {
					reason.append("Value must be between " + MAXCELLS_LOW + " and " + MAXCELLS_HIGH);
				} else {
					parsedValue = l;
				}
			}

		} else if (paramName.equalsIgnoreCase(PROP_DS_MAX_NONEMPTY_CELLS)) {
			Long l;

			if ((l = validateLongParam(paramValue, reason)) != null) {
				if (l < MAXNONEMPTYCELLS_LOW || l > MAXNONEMPTYCELLS_HIGH) {
					reason.append("Value must be between " + MAXNONEMPTYCELLS_LOW + " and " + MAXNONEMPTYCELLS_HIGH);
				} else {
					parsedValue = l;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_LOAD_TIME_LIMIT)) {
			Integer intval;

			// The range is -1 to Integer.MAX_VALUE, so only values below -1 fail.
			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < LOAD_TIME_LIMIT_LOW || intval.intValue() > LOAD_TIME_LIMIT_HIGH) {
					reason.append("Value must be between " + LOAD_TIME_LIMIT_LOW + " and " + LOAD_TIME_LIMIT_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_CRON_INTERVAL)) {
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				// Zero is accepted for both intervals; only negative values fail.
				if (intval.intValue() < CRON_INTERVAL_LOW || intval.intValue() > CRON_INTERVAL_HIGH) {
					reason.append("Value must be between " + CRON_INTERVAL_LOW + " and " + CRON_INTERVAL_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_SEC_INTERVAL)) {
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < SEC_INTERVAL_LOW || intval.intValue() > SEC_INTERVAL_HIGH) {
					reason.append("Value must be between " + SEC_INTERVAL_LOW + " and " + SEC_INTERVAL_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_MAX_CONCURRENT_CONNECTIONS)) {
			Integer intval;

			// Small connection limits are normalised rather than rejected. Traced: -1 becomes
			// 1024, 0 and 1 become 2, 500 stays 500, and -2 or 2147483647 is rejected with a
			// reason.
			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < MAXCONN_LOW || intval.intValue() > MAXCONN_HIGH) {
					reason.append("Value must be between " + MAXCONN_LOW + " and " + MAXCONN_HIGH);
				} else if (intval.intValue() == MAXCONN_LOW) {
					// -1 is replaced by MAXCONN_LIMIT.
					parsedValue = new Integer(MAXCONN_LIMIT);
				} else if (intval.intValue() < MAXCONN_LOW2) {
					// 0 and 1 are raised to the minimum of 2.
					parsedValue = new Integer(MAXCONN_LOW2);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_NUM_COM_BUFFERS)) {
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				// NUM_COM_BUFFERS shares the connection bounds, accepting 2 to 2147483646
				// unchanged with no rewriting.
				if (intval.intValue() < MAXCONN_LOW2 || intval.intValue() > (MAXCONN_HIGH)) {
					reason.append("Value must be between " + MAXCONN_LOW2 + " and " + (MAXCONN_HIGH));
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_COM_BUFFER_SIZE)) {
			Integer intval;

			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < COM_BUFSIZE_LOW || intval.intValue() > COM_BUFSIZE_HIGH) {
					reason.append("Value must be between " + COM_BUFSIZE_LOW + " and " + COM_BUFSIZE_HIGH);
				} else {
					parsedValue = intval;
				}
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_SERVER)) {
			if (isValidHostName(paramValue)) {
				parsedValue = paramValue;
			} else {
				reason.append("Valid hostname can only contain chars: [A-Z][a-z][0-9] - (dash) . (period)");
			}
		} else if (paramName.equalsIgnoreCase(PROP_DS_DESC) || paramName.equalsIgnoreCase(PROP_DS_JVM_CMD) || paramName.equalsIgnoreCase(PROP_DS_BACKUP_JVM_CMD) || paramName.equalsIgnoreCase(PROP_DS_JAVA_DIR) || paramName.equalsIgnoreCase(PROP_DS_HOME_DIR) || paramName.equalsIgnoreCase(PROP_DS_INSTALL_DIR) || paramName.equalsIgnoreCase(PROP_DS_UID) || paramName.equalsIgnoreCase(PROP_DS_PWD) || paramName.equalsIgnoreCase(PROP_DS_RUNAS_UID) ||
				paramName.equalsIgnoreCase(PROP_DS_RUNAS_PWD) || paramName.equalsIgnoreCase(PROP_DS_RUNAS_PROTECTED_PWD) || paramName.equalsIgnoreCase(PROP_DS_LOCALE) || paramName.equalsIgnoreCase(PROP_DS_MEMBER_CACHE_ROOT_DIR) || paramName.equalsIgnoreCase(PROP_DS_DATA_CACHE_ROOT_DIR) || paramName.equalsIgnoreCase(PROP_DS_JETTY_CONFIG_FILE)) {
			// Free-text parameters, including passwords, user names, directories and JVM commands,
			// are accepted exactly as given without any check.
			parsedValue = paramValue;
		} else if (paramName.equalsIgnoreCase(PROP_DS_CONNECT_TYPE)) {
			Integer intval;

			// CONNECT_TYPE accepts 0 to 8 only, so CONN_NONE (-1) and CONN_UNSUPPORTED (9) are
			// rejected here.
			if ((intval = validateIntParam(paramValue, reason)) != null) {
				if (intval.intValue() < MIN_CONN || intval.intValue() > MAX_CONN) {
					reason.append("Value must be between " + MIN_CONN + " and " + MAX_CONN);
				} else {
					parsedValue = intval;
				}
			}
		}

		// A null result means the value was rejected, was null or empty for a numeric parameter,
		// or the name matched no branch; only the first case leaves text in reason.
		return parsedValue;
	}

	/**
	 * <code>isValidHostName</code> uses java regular expression syntax to define
	 * a valid host name.
	 * 
	 * @param name a <code>String</code> value
	 * @return a <code>boolean</code> value
	 */
	private static boolean isValidHostName(String name) {
		// One or more letters, digits, dots or dashes; matches() must cover the whole string, so
		// the empty string and host_1 both fail. The pattern is compiled anew on each call.
		String expr = "[a-zA-Z0-9\\.\\-]+";
		Pattern p = Pattern.compile(expr);
		Matcher m = p.matcher(name);
		return m.matches();
	}

	/**
	 * Parses with Integer.parseInt. Null or empty input returns null without a reason. Text that
	 * is not a decimal int returns null with Value must be numeric, including out-of-range numbers
	 * such as 3000000000.
	 */
	protected static Integer validateIntParam(String paramValue, StringBuffer reason) {
		Integer intParam = null;

		if (paramValue != null && paramValue.length() > 0) {
			try {
				int intval = Integer.parseInt(paramValue);
				intParam = new Integer(intval);
			} catch (NumberFormatException e) {
				reason.append("Value must be numeric");
			}
		}
		return intParam;
	}

	/**
	 * Long counterpart used for the cell limits; the reason carries the NumberFormatException
	 * text, and null or empty input returns null without a reason.
	 */
	private static Long validateLongParam(String paramValue, StringBuffer reason) {
		Long longParam = null;

		if (paramValue != null && paramValue.length() > 0) {
			try {
				longParam = new Long(paramValue);
			} catch (NumberFormatException e) {
				reason.append("Value must be a long integer as defined by java.lang.Long: " + e.toString());
			}
		}
		return longParam;
	}

	/**
	 * True for both run-as password names, plain and encrypted, compared ignoring case.
	 */
	public static boolean isParamProtected(String paramName) {
		return (paramName.equalsIgnoreCase(PROP_DS_RUNAS_PROTECTED_PWD) || paramName.equalsIgnoreCase(PROP_DS_RUNAS_PWD));
	}

	/**
	 * <code>translateDeprecParamName</code> transforms deprecated parameter
	 * names to their new counterpart, or back when the translation is off.
	 * 
	 * @param paramName a <code>String</code> to be checked for deprecated name.
	 * @param forwardTranslation a <code>boolean</code> indicating on/off, true - on
	 * @return a <code>String</code> a translated param name or the original when there is no deprecated name.
	 */
	public static String translateDeprecParamName(String paramName, boolean forwardTranslation) {

		// Matching ignores case, but the returned name is always the canonical constant; any other
		// name comes back exactly as passed.
		if (forwardTranslation && paramName.equalsIgnoreCase(PROP_DS_RUNAS_PWD)) {
			return PROP_DS_RUNAS_PROTECTED_PWD;
		} else if (!forwardTranslation && paramName.equalsIgnoreCase(PROP_DS_RUNAS_PROTECTED_PWD)) {
			return PROP_DS_RUNAS_PWD;
		} else {
			return paramName;
		}
	}

	/**
	 * Keeps the given table itself rather than a copy, so later changes by the caller are visible
	 * through this instance.
	 */
	public DataSource(Properties props) {
		mProperties = props;
	}

	/**
	 * Starts empty, so every typed getter returns its fallback value until something is set.
	 */
	public DataSource() {
		mProperties = new Properties();
	}

	/**
	 * Builds a client-side instance. The credentials go under the client keys UID and PWD, not
	 * USERNAME and PASSWORD, so getUserName and getPwd return null while getClientUserName and
	 * getClientPwd return the given values. Properties refuses null values, so a null argument
	 * throws NullPointerException.
	 */
	public DataSource(String name, String serverName, int port, String uid, String pwd) {
		mProperties = new Properties();
		mProperties.setProperty(PROP_DS_NAME, name);
		mProperties.setProperty(PROP_DS_SERVER, serverName);
		mProperties.setProperty(PROP_DS_PORT, String.valueOf(port));
		mProperties.setProperty(PROP_DS_CLIENT_UID, uid);
		mProperties.setProperty(PROP_DS_CLIENT_PWD, pwd);
	}

	/**
	 * Copies the map, upper-casing each key so that keys in any case match the internal names.
	 * External short names are not translated: host becomes HOST, not SERVER. The asserts run only
	 * with -ea; without them, a non-String entry fails the cast with ClassCastException, and a
	 * null key or value throws NullPointerException.
	 */
	public DataSource(Map props) {
		mProperties = new Properties();
		Set tempset = props.entrySet();
		Iterator iter = tempset.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			assert entry.getKey() instanceof String;
			assert entry.getValue() instanceof String;
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			assert key != null;
			assert value != null;

			// toUpperCase uses the default locale; under a Turkish default locale the letter i
			// does not upper-case to I, so a key such as pid would not become PID.
			mProperties.setProperty(key.toUpperCase(), value);
		}
	}

	public String getName() {
		return (mProperties.getProperty(PROP_DS_NAME));
	}

	public String getLocale() {
		return (mProperties.getProperty(PROP_DS_LOCALE));
	}

	public String getDesc() {
		return (mProperties.getProperty(PROP_DS_DESC));
	}

	public String getJVMcmd() {
		return (mProperties.getProperty(PROP_DS_JVM_CMD));
	}

	public String getBackupJVMcmd() {
		return (mProperties.getProperty(PROP_DS_BACKUP_JVM_CMD));
	}

	public void setBackupJVMcmd(String newJVMcmd) {
		mProperties.setProperty(PROP_DS_BACKUP_JVM_CMD, newJVMcmd);
	}

	/**
	 * Parses PORT on each call: absent or empty gives 6060, and unparsable text throws
	 * NumberFormatException.
	 */
	public int getPort() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_PORT);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_PORT;
		}
	}

	/**
	 * Falls back to getPort() + 1 when ADMIN_PORT is absent or empty, so PORT 7000 with no
	 * ADMIN_PORT gives 7001, and an empty table gives 6061.
	 */
	public int getAdminPort() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_ADMIN_PORT);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return getPort() + 1;
		}
	}

	/**
	 * Only a missing entry falls back to localhost; an empty stored value is returned unchanged.
	 */
	public String getServer() {
		String server = mProperties.getProperty(PROP_DS_SERVER);
		if (server != null) {
			return server;
		}
		return DataSource.DEFAULT_DS_SERVER;
	}

	public String getUserName() {
		return mProperties.getProperty(PROP_DS_UID);
	}

	/**
	 * True whenever PASSWORD has an entry, including an empty one.
	 */
	public boolean isPasswordSet() {
		return getPwd() != null;
	}

	/**
	 * getRunAsPwd turns null into an empty string on both of its branches, so this returns true
	 * whenever getRunAsPwd completes.
	 */
	public boolean isRunAsPasswordSet() {
		return getRunAsPwd() != null;
	}

	/**
	 * Key presence alone decides, so an entry that fails to decrypt still counts as protected.
	 */
	public boolean isRunAsPasswordProtected() {
		return mProperties.containsKey(PROP_DS_RUNAS_PROTECTED_PWD);
	}

	/**
	 * Checks the raw entry, unlike getServer and getPort, which supply defaults.
	 */
	public boolean isServerSet() {
		return mProperties.getProperty(PROP_DS_SERVER) != null;
	}

	public boolean isPortSet() {
		return mProperties.getProperty(PROP_DS_PORT) != null;
	}

	public String getPwd() {
		return mProperties.getProperty(PROP_DS_PWD);
	}

	/**
	 * Prefers the encrypted key: when RUNAS_PASSWORD.ENCRYPTED exists, its value is decrypted with
	 * CryptUtils and any plain RUNAS_PASSWORD entry is ignored. Otherwise the plain entry is
	 * returned, and a missing one gives an empty string.
	 */
	public String getRunAsPwd() {
		if (isRunAsPasswordProtected()) {
			String protectedPassword = mProperties.getProperty(PROP_DS_RUNAS_PROTECTED_PWD);
			String unprotectedPassword = null;

			try {
				unprotectedPassword = CryptUtils.decryptString(protectedPassword);
			} catch (IOException ioe) {
				// ignore error
			} catch (NumberFormatException nfe) {
				// ignore error
			}

			// A decryption that throws IOException or NumberFormatException, or that yields null,
			// leaves an empty string, so callers never receive null.
			if (unprotectedPassword == null) {
				unprotectedPassword = "";
			}

			return unprotectedPassword;
		} else {
			// a missing password is returned as a blank
			String plainPassword = mProperties.getProperty(PROP_DS_RUNAS_PWD);
			if (plainPassword == null) {
				plainPassword = "";
			}

			return plainPassword;
		}
	}

	/**
	 * Returns the stored encrypted value when present; otherwise it encrypts the plain
	 * RUNAS_PASSWORD, or an empty string, on every call without storing the result.
	 */
	public String getRunAsPwdEncrypted() {
		if (isRunAsPasswordProtected()) {
			return mProperties.getProperty(PROP_DS_RUNAS_PROTECTED_PWD);
		} else {
			String plainPassword = mProperties.getProperty(PROP_DS_RUNAS_PWD);
			if (plainPassword == null) {
				plainPassword = "";
			}
			String protectedPassword = CryptUtils.encryptString(plainPassword);
			return protectedPassword;
		}
	}

	public String getRunAsUserName() {
		return mProperties.getProperty(PROP_DS_RUNAS_UID);
	}

	public String getClientUserName() {
		return mProperties.getProperty(PROP_DS_CLIENT_UID);
	}

	/**
	 * Presence of PWD.PROTECTED switches getClientPwd to its decrypting branch.
	 */
	private boolean isPasswordProtected() {
		return mProperties.containsKey(PROP_DS_CLIENT_PROTECTED_PWD);
	}

	/**
	 * Follows the same rules as getRunAsPwd over the client keys PWD.PROTECTED and PWD: the
	 * protected entry wins, a failed decryption or a missing value gives an empty string, and null
	 * is never returned.
	 */
	public String getClientPwd() {
		if (isPasswordProtected()) {
			String protectedPassword = mProperties.getProperty(PROP_DS_CLIENT_PROTECTED_PWD);
			String unprotectedPassword = null;

			try {
				unprotectedPassword = CryptUtils.decryptString(protectedPassword);
			} catch (IOException ioe) {
				// ignore error
			} catch (NumberFormatException nfe) {
				// ignore error
			}

			if (unprotectedPassword == null) {
				unprotectedPassword = "";
			}

			return unprotectedPassword;
		} else {
			// a missing password is returned as a blank
			String plainPassword = mProperties.getProperty(PROP_DS_CLIENT_PWD);
			if (plainPassword == null) {
				plainPassword = "";
			}

			return plainPassword;
		}
	}

	public String getProperty(String key) {
		// Exact-key lookup: Properties keys are case-sensitive, so port does not find PORT, unlike
		// the case-insensitive name checks above.
		return mProperties.getProperty(key);
	}

	/**
	 * Absent or empty gives SECSYS_LEVEL_SERVER (4); no range check is applied on read.
	 */
	public int getSecSysLevel() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_SECSYS_LEVEL);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_SECSYS_LEVEL;
		}
	}

	/**
	 * Absent or empty gives 172800; a value written straight into the table is not checked against
	 * the lower bound of 10.
	 */
	public int getQueryTimeout() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_QRYSYS_TO);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_QUERY_TIMEOUT;
		}
	}

	/**
	 * Absent or empty gives 10; unparsable text throws NumberFormatException.
	 */
	public int getMaxCubes() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_MAX_CUBES);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_MAX_CUBES;
		}
	}

	/**
	 * Parsed as a long; absent or empty gives 1000000.
	 */
	public long getMaxCells() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_MAX_CELLS);
		if (value != null && value.length() > 0) {
			long l = Long.parseLong(value);
			return l;
		} else {
			return DEFAULT_MAX_CELLS;
		}
	}

	/**
	 * Combines the two cell limits, where a negative value on either side does not constrain the
	 * other. MAX_CELLS is read first, so an unparsable MAX_CELLS throws even when
	 * MAX_NONEMPTY_CELLS is valid. Traced with MAX_CELLS 1000000: nonempty 5000 gives 5000,
	 * nonempty 2000000 is capped to 1000000, and nonempty -1 or absent gives 1000000. With
	 * MAX_CELLS -1, nonempty 5000 gives 5000.
	 */
	public long getMaxNonemptyCells() throws NumberFormatException {
		long maxCells = getMaxCells();
		String value = mProperties.getProperty(PROP_DS_MAX_NONEMPTY_CELLS);
		if (value != null && value.length() > 0) {
			long maxNonemptyCells = Long.parseLong(value);
			// A negative non-empty limit defers to the MAX_CELLS value.
			if (maxNonemptyCells > -1) {
				if (maxCells > -1) {
					// When both limits are non-negative, the smaller one wins.
					if (maxNonemptyCells > maxCells) {
						return maxCells;
					} else {
						return maxNonemptyCells;
					}
				} else {
					return maxNonemptyCells;
				}
			} else {
				return maxCells;
			}
		} else {
			return maxCells;
		}
	}

	/**
	 * Absent or empty gives -1.
	 */
	public int getLoadTimeLimit() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_LOAD_TIME_LIMIT);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_LOAD_TIME_LIMIT;
		}
	}

	/**
	 * Absent or empty gives 300.
	 */
	public int getCronInterval() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_CRON_INTERVAL);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_CRON_INTERVAL;
		}
	}

	/**
	 * Absent or empty gives 3600.
	 */
	public int getSecInterval() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_SEC_INTERVAL);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_SEC_INTERVAL;
		}
	}

	/**
	 * Returns the stored number as is; the -1 to 1024 and 0 or 1 to 2 rewriting happens only
	 * inside validateParamValue.
	 */
	public int getMaxConcConnections() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_MAX_CONCURRENT_CONNECTIONS);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_MAX_CONCURRENT_CONNECTIONS;
		}
	}

	/**
	 * Absent or empty gives 10.
	 */
	public int getNumComBufs() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_NUM_COM_BUFFERS);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_NUM_COM_BUFFERS;
		}
	}

	/**
	 * Absent or empty gives 256; the 8 to 102400 range is enforced only by validateParamValue.
	 */
	public int getComBufSize() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_COM_BUFFER_SIZE);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_COM_BUFFER_SIZE;
		}
	}

	/**
	 * Resolves MEMBER_CACHE_ROOT_DIR against homeDir through getDirectoryPathProperty; absent or
	 * empty gives the relative name cache, which is returned without the homeDir prefix.
	 */
	public String getMemberCacheRootDir(String homeDir) {
		String cacheDirName = getDirectoryPathProperty(homeDir, PROP_DS_MEMBER_CACHE_ROOT_DIR);

		if (cacheDirName == null || cacheDirName.length() == 0) {
			cacheDirName = DataSource.DEFAULT_MEMBER_CACHE_ROOT_DIR;
		}

		return cacheDirName;
	}

	/**
	 * Falls back to the member cache directory, so with DATA_CACHE_ROOT_DIR absent and
	 * MEMBER_CACHE_ROOT_DIR set to /data/m, both resolve to /data/m.
	 */
	public String getDataCacheRootDir(String homeDir) {
		String cacheDirName = getDirectoryPathProperty(homeDir, PROP_DS_DATA_CACHE_ROOT_DIR);

		if (cacheDirName == null || cacheDirName.length() == 0) {
			cacheDirName = getMemberCacheRootDir(homeDir);
		}

		return cacheDirName;
	}

	/**
	 * Absolute paths are kept as stored, and relative ones get homeDir and the separator in front,
	 * so cache with /opt/cs gives /opt/cs/cache. A null homeDir leaves a relative path as stored,
	 * and a null or empty value is returned unchanged.
	 */
	private String getDirectoryPathProperty(String homeDir, String property) {
		String value = mProperties.getProperty(property);
		String cacheDirName = value;

		if (value != null && value.length() > 0) {

			File cacheDir = new File(value);

			// File.isAbsolute follows the running platform's rules, so the same stored path can
			// count as absolute on one system and relative on another.
			if (cacheDir.isAbsolute()) {
				cacheDirName = value;
			} else {
				if (homeDir != null) {
					cacheDirName = homeDir + File.separator + value;
				} else {
					cacheDirName = value;
				}
			}
		}

		return cacheDirName;
	}

	/**
	 * Any non-empty value other than true in some case, such as yes or 1, reads as false; only an
	 * absent or empty value uses the default.
	 */
	public boolean getStartEnabledCubes() {
		String value = mProperties.getProperty(PROP_DS_START_ENABLED_CUBES);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_START_ENABLED_CUBES;
		}
	}

	public boolean getStartXMLAProvider() {
		String value = mProperties.getProperty(PROP_DS_START_XMLA_PROVIDER);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_START_XMLA_PROVIDER;
		}
	}

	public int getXMLAHttpPort() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_XMLA_HTTP_PORT);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_XMLA_HTTP_PORT;
		}
	}

	public int getXMLASslPort() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_XMLA_SSL_PORT);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_XMLA_SSL_PORT;
		}
	}

	/**
	 * Unlike the other flag getters, an absent or empty value gives false here rather than a
	 * DEFAULT_ constant, while getDefaultProperties writes true.
	 */
	public boolean getXMLAHttpEnabled() {
		String value = mProperties.getProperty(PROP_DS_XMLA_HTTP_ENABLED);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return false;
		}
	}

	/**
	 * Same rule as getXMLAHttpEnabled: an absent or empty value reads as false.
	 */
	public boolean getXMLASslEnabled() {
		String value = mProperties.getProperty(PROP_DS_XMLA_SSL_ENABLED);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return false;
		}
	}

	/**
	 * No throws clause, but parseInt still throws NumberFormatException on unparsable text; absent
	 * or empty gives 1800.
	 */
	public int getXMLASessionTimeout() {
		String value = mProperties.getProperty(PROP_DS_XMLA_SESSION_TIMEOUT);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_XMLA_SESSION_TIMEOUT;
		}
	}

	/**
	 * Absent or empty gives 60; unparsable text throws NumberFormatException.
	 */
	public int getXMLASessionTimeoutOnStop() {
		String value = mProperties.getProperty(PROP_DS_XMLA_SESSION_TIMEOUT_STOP);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_XMLA_SESSION_TIMEOUT_STOP;
		}
	}

	public boolean getXMLAGzipResponses() {
		String value = mProperties.getProperty(PROP_DS_XMLA_GZIP_RESPONSES);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_XMLA_GZIP_RESPONSES;
		}
	}

	public boolean getXMLADeflateResponses() {
		String value = mProperties.getProperty(PROP_DS_XMLA_DEFLATE_RESPONSES);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_XMLA_DEFLATE_RESPONSES;
		}
	}

	public boolean getXMLAValidateResponses() {
		String value = mProperties.getProperty(PROP_DS_XMLA_VALIDATE_RESPONSES);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_XMLA_VALIDATE_RESPONSES;
		}
	}

	/**
	 * May return null, since there is no fallback and getDefaultProperties does not set this key.
	 */
	public String getJettyConfigFile() {
		return mProperties.getProperty(PROP_DS_JETTY_CONFIG_FILE);
	}

	public boolean getLockWait() {
		String value = mProperties.getProperty(PROP_DS_LOCK_WAIT);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_LOCK_WAIT;
		}
	}

	public boolean getReaderPriority() {
		String value = mProperties.getProperty(PROP_DS_READER_PRIORITY);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_READER_PRIORITY;
		}
	}

	public boolean getCubicsTrace() {
		String value = mProperties.getProperty(PROP_DS_CUBICS_TRACE);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_CUBICS_TRACE;
		}
	}

	public boolean getComSysTrace() {
		String value = mProperties.getProperty(PROP_DS_COMSYS_TRACE);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_COMSYS_TRACE;
		}
	}

	public boolean getSecSysTrace() {
		String value = mProperties.getProperty(PROP_DS_SECSYS_TRACE);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_SECSYS_TRACE;
		}
	}

	public boolean getQrySysTrace() {
		String value = mProperties.getProperty(PROP_DS_QRYSYS_TRACE);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_QRYSYS_TRACE;
		}
	}

	public boolean getQryMDXTrace() {
		String value = mProperties.getProperty(PROP_DS_QRYSYS_MDXTRC);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_QRYSYS_MDXTRC;
		}
	}

	public boolean getQrySQLTrace() {
		String value = mProperties.getProperty(PROP_DS_QRYSYS_SQLTRC);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_QRYSYS_SQLTRC;
		}
	}

	/**
	 * Returns the stored bitmask without masking; 5, for example, means STATS_DB plus STATS_MDX.
	 */
	public int getQryStats() throws NumberFormatException {
		String value = mProperties.getProperty(PROP_DS_QRYSYS_STATS);
		if (value != null && value.length() > 0) {
			int intval = Integer.parseInt(value);
			return intval;
		} else {
			return DEFAULT_QRYSYS_STATS;
		}
	}

	public boolean getLdrSysTrace() {
		String value = mProperties.getProperty(PROP_DS_LDRSYS_TRACE);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_LDRSYS_TRACE;
		}
	}

	public boolean getCrnSysTrace() {
		String value = mProperties.getProperty(PROP_DS_CRNSYS_TRACE);
		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_CRNSYS_TRACE;
		}
	}

	public boolean getXMLASysTrace() {
		String value = mProperties.getProperty(PROP_DS_XMLASYS_TRACE);

		if (value != null && value.length() > 0) {
			return value.equalsIgnoreCase("true");
		} else {
			return DEFAULT_XMLASYS_TRACE;
		}
	}

	public Properties getAllProperties() {
		// Returns the live backing table, so writes through it bypass both the setters and
		// validation.
		return mProperties;
	}

	/**
	 * None of the setters validate, and Properties.setProperty throws NullPointerException for a
	 * null value; a bad numeric string surfaces later as NumberFormatException in the matching
	 * getter.
	 */
	public void setName(String name) {
		mProperties.setProperty(PROP_DS_NAME, name);
	}

	public void setPort(String port) {
		mProperties.setProperty(PROP_DS_PORT, port);
	}

	public void setAdminPort(String port) {
		mProperties.setProperty(PROP_DS_ADMIN_PORT, port);
	}

	public void setUserName(String uid) {
		mProperties.setProperty(PROP_DS_UID, uid);
	}

	public void setRunAsUserName(String uid) {
		mProperties.setProperty(PROP_DS_RUNAS_UID, uid);
	}

	/**
	 * Stored as plain text under PASSWORD, unlike setRunAsPassword, which encrypts.
	 */
	public void setPassword(String pwd) {
		mProperties.setProperty(PROP_DS_PWD, pwd);
	}

	public void setRunAsPassword(String pwd) {
		// Encrypts before storing under RUNAS_PASSWORD.ENCRYPTED; a plain RUNAS_PASSWORD entry is
		// left in place, but getRunAsPwd ignores it once this key exists.
		mProperties.setProperty(PROP_DS_RUNAS_PROTECTED_PWD, CryptUtils.encryptString(pwd));
	}

	public void setServer(String servername) {
		mProperties.setProperty(PROP_DS_SERVER, servername);
	}

	public void setDefaultServer() {
		// Restores localhost.
		mProperties.setProperty(PROP_DS_SERVER, DEFAULT_DS_SERVER);
	}

	public void setDefaultPort() {
		// Restores 6060.
		mProperties.setProperty(PROP_DS_PORT, Integer.toString(DEFAULT_PORT));
	}

	public void setXMLAHttpPort(String xmlaHttpPort) {
		mProperties.setProperty(PROP_DS_XMLA_HTTP_PORT, xmlaHttpPort);
	}

	public void setXMLASslPort(String xmlaSslPort) {
		mProperties.setProperty(PROP_DS_XMLA_SSL_PORT, xmlaSslPort);
	}

	public void setXMLASessionTimeout(String xmlaSessionTimeout) {
		mProperties.setProperty(PROP_DS_XMLA_SESSION_TIMEOUT, xmlaSessionTimeout);
	}

	public void setXMLASessionTimeoutOnStop(String xmlaSessionTimeoutOnStop) {
		mProperties.setProperty(PROP_DS_XMLA_SESSION_TIMEOUT_STOP, xmlaSessionTimeoutOnStop);
	}

	public void setXMLAGzipResonses(String xmlaGzipResponses) {
		mProperties.setProperty(PROP_DS_XMLA_GZIP_RESPONSES, xmlaGzipResponses);
	}

	public void setXMLADeflateResonses(String xmlaDeflateResponses) {
		mProperties.setProperty(PROP_DS_XMLA_DEFLATE_RESPONSES, xmlaDeflateResponses);
	}

	public void setXMLAValidateResponses(String xmlaValidateResponses) {
		mProperties.setProperty(PROP_DS_XMLA_VALIDATE_RESPONSES, xmlaValidateResponses);
	}

	public void setJettyConfigFile(String jettyConfigFile) {
		mProperties.setProperty(PROP_DS_JETTY_CONFIG_FILE, jettyConfigFile);
	}

	/*
	 * Start getter methods for property key names
	 */
	public String getPropNamePort() {
		// Returns the internal key name itself, not the stored value, so callers can address the
		// same entry through getProperty or validateParamValue.
		return PROP_DS_PORT;
	}

	public String getPropNameMaxCubes() {
		return PROP_DS_MAX_CUBES;
	}

	public String getPropNameLoadTimeLimit() {
		return PROP_DS_LOAD_TIME_LIMIT;
	}

	public String getPropNameLockWait() {
		return PROP_DS_LOCK_WAIT;
	}

	public String getPropNameReaderPriority() {
		return PROP_DS_READER_PRIORITY;
	}

	public String getPropNameCronInterval() {
		return PROP_DS_CRON_INTERVAL;
	}

	public String getPropNameSecInterval() {
		return PROP_DS_SEC_INTERVAL;
	}

	public String getPropNameMaxConnections() {
		return PROP_DS_MAX_CONCURRENT_CONNECTIONS;
	}

	public void setMaxCells(String maxCells) {
		// Stored unchecked; getMaxCells and getMaxNonemptyCells parse it as a long on their next
		// call.
		mProperties.setProperty(PROP_DS_MAX_CELLS, maxCells);
	}

	public void setMaxNonemptyCells(String maxNonemptyCells) {
		mProperties.setProperty(PROP_DS_MAX_NONEMPTY_CELLS, maxNonemptyCells);
	}

	/*
	 * End of special String getters
	 */

	public static String getConsoleProtocolText(int conProtocol) {
		// Starts from the unsupported text, so any code not listed below, including CONN_NONE and
		// the AS400 codes 5, 7 and 8, yields UnsupportedProtocol.
		String protocolTxt = CONN_UNSUPPORTED_TXT;

		if (conProtocol == CONN_LOCAL) {
			protocolTxt = CONN_LOCAL_TXT;
		} else if (conProtocol == CONN_LOCAL_WINDOWS) {
			protocolTxt = CONN_LOCAL_WINDOWS_TXT;
		} else if (conProtocol == CONN_SSH) {
			protocolTxt = CONN_SSH_TXT;
		} else if (conProtocol == CONN_RSH) {
			protocolTxt = CONN_RSH_TXT;
		} else if (conProtocol == CONN_REXEC) {
			protocolTxt = CONN_REXEC_TXT;
		} else if (conProtocol == CONN_WINDOWS) {
			protocolTxt = CONN_WINDOWS_TXT;
		}

		return protocolTxt;
	}

	/**
	 * Absent or empty gives CONN_NONE (-1); non-numeric text throws NumberFormatException from
	 * parseInt.
	 */
	public int getConsoleProtocol() {
		int conProto = CONN_NONE;
		String value = mProperties.getProperty(PROP_DS_CONNECT_TYPE);
		if (value != null && value.length() > 0) {
			conProto = Integer.parseInt(value);
		}
		return conProto;
	}

	/**
	 * Treats a lone separator, / or \, as unset and returns an empty string, which is how the
	 * File.separator default from getDefaultProperties reads back; other values are returned
	 * unchanged, and null never comes back.
	 */
	public String getJavaHome() {
		String value = mProperties.getProperty(PROP_DS_JAVA_DIR);
		if (value != null && value.length() > 0) {
			if (value.equals(File.separator) || value.equals("\\") || value.equals("/")) {
				value = "";
			}
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * Same rule as getJavaHome over HOME_DIR, so the default home directory reads back as an empty
	 * string.
	 */
	public String getCSHome() {
		String value = mProperties.getProperty(PROP_DS_HOME_DIR);
		if (value != null && value.length() > 0) {
			if (value.equals(File.separator) || value.equals("\\") || value.equals("/")) {
				value = "";
			}
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * Same rule over INSTALL_DIR; an install directory copied from a set cubingservices_home is
	 * returned as is.
	 */
	public String getInstallHome() {
		String value = mProperties.getProperty(PROP_DS_INSTALL_DIR);
		if (value != null && value.length() > 0) {
			if (value.equals(File.separator) || value.equals("\\") || value.equals("/")) {
				value = "";
			}
		} else {
			value = "";
		}
		return value;
	}
}
