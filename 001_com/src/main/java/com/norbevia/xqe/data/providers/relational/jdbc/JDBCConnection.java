/*
 * Manages one JDBC connection for the query engine. connect() parses the stored connection string
 * into a driver URL, a driver class and driver properties, then loads the driver. It logs on by
 * one of four routes: OIDC tokens, API keys, Kerberos through JAAS, or plain user and password.
 * After that it checks the driver against block and deprecation lists, runs the connection command
 * blocks, and builds the capabilities, collation and charset from database metadata. Later calls
 * prepare statements or stored-procedure calls with a computed fetch size. Each of these first
 * reopens the session through updateConnection, and results may be served from a per-connection
 * result-set cache.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.DelegatedCredentialSignon;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.collators.CollatorPoolFactory;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.CapabilitiesKeyParts;
import com.norbevia.xqe.data.model.IApiTokenSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IOIDCSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.IRelationalConnection;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.TraceRelationalDataProvider;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQEUnrecoverableConnectionException;
import com.norbevia.xqe.hooks.HookEnvironment;
import com.norbevia.xqe.hooks.HookEvent;
import com.norbevia.xqe.hooks.HookManager;
import com.norbevia.xqe.pool.connection.IInstrumentedPooledConnection;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSetManager;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.appender.XQEIPFAppender;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.binding.exceptions.BindNativeSQLException;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.KerberosConnectionHelper;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;
import com.ibm.cognos.jdbc.adaptor.AdaptorJDBCTypes;
import com.ibm.cognos.jdbc.adaptor.ConnectionFactory;
import com.ibm.cognos.jdbc.adaptor.IAdaptorConnection;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosUnrecoverableConnectionException;
import com.ibm.cognos.jdbc.adaptor.util.UncertifiedAdaptorException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URL;
import java.security.PrivilegedAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.SimpleFormatter;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.configuration2.AbstractConfiguration;

/**
 * Instances start unconnected: connect must run before any prepare, metadata or result-set method,
 * because those use the connection, capabilities and command-block fields that connect fills.
 * disconnect releases the result cache and closes the driver connection.
 */
@SuppressWarnings("nls")
public class JDBCConnection extends AbstractConnection implements IInstrumentedPooledConnection, IRelationalConnection
{
   // Number of bytes <-> KB
   private static final String STR_BYTES = " bytes"; //$NON-NLS-1$
   private static final String STR_KB = " KB"; //$NON-NLS-1$

   /**
    * Name of the JAAS login entry used by driverConnectKerberos. It is first looked up in the
    * installed JAAS configuration, and if that fails, in
    * KerberosConnectionHelper.LocalConfiguration.
    */
   private static final String JAAS_NOSSO_LOGIN_CONFIGURATION = "com.norbevia.biserver.security.xqe.jdbc"; //$NON-NLS-1$

   public static final String JAVA_KRB5 = "java_krb5"; //$NON-NLS-1$
   /**
    * Key that parseConnectionString moves out of the URL into connectionProps.
    * driverConnectKerberos reads it to decide on Kerberos and then removes it, so the driver never
    * receives it.
    */
   public static final String IBMCOGNOS_AUTHENTICATION = "ibmcognos.authentication"; //$NON-NLS-1$
   /**
    * The full key=value text. driverConnectKerberos searches for it in the raw connection string,
    * so Kerberos is chosen even if the property was written elsewhere in the string.
    */
   public static final String IBMCOGNOS_AUTHENTICATION_JAVA_KRB5 = "ibmcognos.authentication=java_krb5"; //$NON-NLS-1$
   /**
    * Parsed into maxVarCharSize. An absent or non-numeric value leaves -1.
    */
   public static final String IBMCOGNOS_MAX_VARCHAR_SIZE = "ibmcognos.maxvarcharsize"; //$NON-NLS-1$

   private static final String CAMID_PREFIX = "CAMID(\""; //$NON-NLS-1$
   private static final String CAMID_SUFFIX = "\")"; //$NON-NLS-1$

   /**
    * The only connection-string parameter passed through unchanged to the driver by the OIDC
    * filter at the end of parseConnectionString.
    */
   private static final String OIDC_SUPPORTED = "oidc.supported"; //$NON-NLS-1$
   // Maximum number of rows the response can return, taken from the connection string.
   public static final String IBMCOGNOS_MAXROWSRETRIEVED = "ibmcognos.maxRowsRetrieved"; //$NON-NLS-1$
   //
   // List of connection properties that are parsed and expected by XQE
   public static final String[] OIDC_CONN_STRIGN_PARAMETERS = { OIDC_SUPPORTED };
   /**
    * Used twice: once to tell ConnectionStringParser which keys to extract, and again to filter
    * what it returns.
    */
   public static final Set<String> ALLOWED_OIDC_CONN_STRIGN_PARAMETERS = new HashSet<String>(Arrays.asList(OIDC_CONN_STRIGN_PARAMETERS));

   /**
    * The three OIDC keys below are the driver property names under which driverConnectWithOIDC
    * passes the namespace, the decrypted access token and the ID token.
    */
   private static final String OIDC_NAMESPACE = "oidc.namespace"; //$NON-NLS-1$
   private static final String OIDC_ACCESS_TOKEN = "oidc.atoken"; //$NON-NLS-1$
   private static final String OIDC_ID_TOKEN = "oidc.idtoken"; //$NON-NLS-1$

   private static final String TRUE = "TRUE"; //$NON-NLS-1$
   /**
    * Marker form: if present anywhere in the JDBC string it is cut out and turns on user-ID domain
    * stripping. The TRANSFORMUID key below does the same when it appears as a property with value
    * TRUE in any letter case.
    */
   private static final String TRANSFORMUID_CLASSIC = "@TRANSFORMUID=TRUE"; //$NON-NLS-1$
   private static final String TRANSFORMUID = "@TRANSFORMUID"; //$NON-NLS-1$
   /**
    * Value in KB. It overrides the global fetch buffer size for this connection only (see
    * calculateFetchSize).
    */
   private static final String FETCHBUFFERSIZE = "ibmcognos.fetchBufferSize"; //$NON-NLS-1$
   /**
    * Comma-separated list handed to the adaptor connection through setQualifierList after connect.
    */
   private static final String IBMCOGNOS_QUALIFIERLIST = "ibmcognos.qualifier_list"; //$NON-NLS-1$

   /**
    * When TRUE, castToNvarchar() reports true, so callers cast char and varchar to their national
    * forms.
    */
   private static final String IBMCOGNOS_CASTTONVARCHAR = "ibmcognos.castToNationalVarchar"; //$NON-NLS-1$

   private static final String BACKSLASH = "\\"; //$NON-NLS-1$
   private static final String ATCHAR = "@"; //$NON-NLS-1$

   private static final String DATABASE_CHARSET_NAME = "databaseCharSetName"; //$NON-NLS-1$
   public static final String DATABASE_COLLATION_SEQUENCE_NAME = "databaseCollationSequenceName"; //$NON-NLS-1$
   public static final String CONNECTION_COLLATION_SEQUENCE_NAME = "connectionCollationSequenceName"; //$NON-NLS-1$

   public static final String DATASOURCE_TYPES_FORMAT = "datasource.type.%1$s"; //$NON-NLS-1$
   public static final String DATASOURCE_SPLIT_FORMAT = "datasource.type.%1$s.separator"; //$NON-NLS-1$
   public static final String DATASOURCE_MAPPING_FORMAT = "datasource.type.%1$s.mapping"; //$NON-NLS-1$
   public static final String ADAPTOR_FACTORY_PROP = "adaptor.factory"; //$NON-NLS-1$

   /**
    * Property-map key under which connect stores the signon object used for this connection.
    */
   protected static final String CONNECTION_SIGNON = "signon"; //$NON-NLS-1$
   private static final String LOADED_JDBC_DRIVER = "Loaded JDBC driver [%1$s]"; //$NON-NLS-1$

   /**
    * Log formats. The last argument of each is element 1 of the String array the adaptor stores in
    * its extra information for that list entry.
    */
   private static final String DRIVER_BLACKLISTED = "Driver (%s) version %s blacklisted as specified by %s."; //$NON-NLS-1$
   private static final String SERVER_BLACKLISTED = "Database %s version %s at (%s) blacklisted as specified by %s."; //$NON-NLS-1$
   private static final String DRIVER_GREYLISTED = "Driver (%s) version %s greylisted (to be deprecated) as specified by %s. "; //$NON-NLS-1$
   private static final String SERVER_GREYLISTED = "Database %s version %s at (%s) greylisted (to be deprecated) as specified by %s."; //$NON-NLS-1$

   /**
    * %1$x prints the connection's hashCode in hexadecimal, so start and end lines of one
    * command-block run can be matched in the log.
    */
   protected static final String COMMAND_BLOCK_EXECUTION_COMPLETED = "[%1$x] Command block execution completed."; //$NON-NLS-1$
   protected static final String COMMAND_BLOCK_EXECUTION_STARTED = "[%1$x] Command block execution started [%2$s]."; //$NON-NLS-1$
   /**
    * Markers searched in the JDBC string: the password marker turns passwordRequired on, and the
    * absence of the user-ID marker turns useridRequired off.
    */
   protected static final String USER_ID_REQUIRED_MARKER = "^User ID:"; //$NON-NLS-1$
   protected static final String PASSWORD_REQUIRED_MARKER = "^?Password:"; //$NON-NLS-1$
   protected static final String PARAMETER_BINDING_LOG_STR = "Parameter binding: position = %1$d, sqltype = %2$d, value = %3$s"; //$NON-NLS-1$

   /**
    * Driver property names. The user and password keys are written by setConnectionProperties, the
    * key pair by driverConnectWithApiToken.
    */
   protected static final String PASSWORD_CONNECTION_PROP = "password"; //$NON-NLS-1$
   protected static final String USER_CONNECTION_PROP = "user"; //$NON-NLS-1$
   protected static final String AUTHKEY_CONNECTION_PROP = "authKey"; //$NON-NLS-1$
   protected static final String SECRETKEY_CONNECTION_PROP = "secretKey"; //$NON-NLS-1$

   /**
    * After parseConnectionString this starts at "jdbc:", and every recognised custom property has
    * been moved out of it into connectionProps.
    */
   protected String url;
   /**
    * Either the raw driver or an XQEDriverWrapper around it. driverConnect unwraps the driver
    * before connecting and wraps the resulting connection instead.
    */
   protected Driver driver;
   protected String userId; // from the signon
   protected String password; // from the signon
   protected String authKey = null;
   protected String secretKey = null;
   /**
    * The password is placed in connectionProps only when this is true. It is set by the password
    * marker or by a V5Credential or DataSourceCredential signon.
    */
   protected boolean passwordRequired = false;
   /**
    * Starts true and is cleared when the JDBC string lacks the user-ID marker.
    */
   protected boolean useridRequired = true;
   /**
    * Null until driverConnect succeeds. When the driver was wrapped, this holds an
    * XQEConnectionWrapper around the adaptor connection.
    */
   protected IAdaptorConnection connection;
   /**
    * Accumulates driver properties across parseConnectionString and the chosen authentication
    * route. It is final, so the entries persist on the instance for its whole life.
    */
   protected final Properties connectionProps = new Properties();

   protected String cryptoHandle = null;

   /**
    * Property-map key for the encrypted signon string. connect sets it only when the data source
    * connection is named and has one.
    */
   public static final String ENCRYPTED_SIGNON_STRING = "encryptedSignon"; //$NON-NLS-1$
   /**
    * Key used both in the connection string and as a connection parameter on the data source
    * connection. It holds the local collation, optionally suffixed by ":" and a level.
    */
   public static final String LOCALSORT = "LOCALSORT"; //$NON-NLS-1$
   private static final String LEVEL = "LEVEL"; //$NON-NLS-1$

   /**
    * Text after this delimiter is treated as the JDBC connection string, and text before it is
    * discarded.
    */
   private static final String CONNECTION_STRING_DELIMETER = "IBM_JD_CNX_STR:"; //$NON-NLS-1$
   public static final String COLON = ":"; //$NON-NLS-1$
   public static final String DOT = "."; //$NON-NLS-1$
   protected static final String QUESTIONMARK = "?"; //$NON-NLS-1$
   protected static final String VERSION_FORMAT = "%1$d.%2$d"; //$NON-NLS-1$


   /**
    * Byte bounds applied in calculateFetchSize after all overrides: 10240 and 10485760.
    */
   private static final int MIN_FETCH_BUFFER_SIZE = 10 * 1024; // Minimum: 10K
   private static final int MAX_FETCH_BUFFER_SIZE = 10 * 1024 * 1024; // Maximum: 10M
   /**
    * Global fetch buffer size in bytes, set once by the static block from configuration.
    */
   private static int defaultFetchBufferSize;
   private static final int ONE_HUNDRED = 100;
   private static final int KILO = 1024;
   /**
    * 100 * 1024 = 102400 bytes, the same value the static block produces when
    * general.fetchBufferSize is left at its default of 100 KB. calculateFetchSize compares against
    * it to detect an unchanged global setting.
    */
   private static final int DEFAULT_FETCH_BUFFER_SIZE = ONE_HUNDRED * KILO;
   // Fetch buffer size of 2MB used when the execution optimization is all rows and no fetch buffer size is set on the connection.
   private static final int DEFAULT_ALLROWS_FETCH_BUFFER_SIZE = 2 * KILO * KILO;
   // Largest configurable fetch buffer size in KB
   private static final int MAX_FETCH_BUFFER_CONFIG = 2097151;

   /**
    * Logger for the open and close tracing of connection and session command blocks in
    * updateConnection.
    */
   private static final XQELogger CMD_BLOCK_CACHE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CommandBlockCache", LogLevel.INFO); //$NON-NLS-1$ //$NON-NLS-2$


   /*
    * Default fetch size and the bounds applied to the fetch size calculated from the row size
    * and the fetch buffer size.
    */
   private static final int FETCH_SIZE = 100;
   /**
    * FETCH_SIZE (100 rows) is used when prepare is called with plain SQL text. MIN_FETCH_SIZE and
    * MAX_FETCH_SIZE bound the row count that calculateFetchSize derives.
    */
   private static final int MIN_FETCH_SIZE = 10;
   private static final int MAX_FETCH_SIZE = 25600;

   /**
    * Runs once per class load. It reads general.fetchBufferSize in KB (default 100), caps it, and
    * converts it to bytes, so 200 becomes 204800.
    */
   static
   {
      XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
      int tmpBufferSize = configuration.getIntegerProperty("general.fetchBufferSize[@value]", ONE_HUNDRED); //$NON-NLS-1$
      
      JDBCLog.getLogger().log( LogLevel.TRACE, "Configured general.fetchBufferSize size: " + tmpBufferSize + " KB"); //$NON-NLS-1$ //$NON-NLS-2$
      
      // The cap is 2097151 KB. Multiplied by 1024 that gives 2147482624, just under
      // Integer.MAX_VALUE (2147483647), so the int multiplication below cannot overflow.
      if( tmpBufferSize > MAX_FETCH_BUFFER_CONFIG ){
    	  tmpBufferSize = MAX_FETCH_BUFFER_CONFIG;
    	  JDBCLog.getLogger().log( LogLevel.TRACE, "Configured general.fetchBufferSize size too large, set to MAX: " + tmpBufferSize + " KB"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      
      // No lower bound is applied here. A zero or negative setting gives a value that
      // calculateFetchSize later raises to MIN_FETCH_BUFFER_SIZE.
      defaultFetchBufferSize = tmpBufferSize * KILO;
   }

   /**
    * Filled from DatabaseMetaData during connect and reported by getConnectonDetails.
    * databaseProductName also drives getDataSourceTypeOverride for generic JDBC sources.
    */
   private String databaseProductName = null;
   private String databaseProductVersion = null;
   private String subtype = null;
   private String jdbcDriverName = null;
   private String jdbcDriverVersion = null;
   /**
    * Milliseconds taken by the whole of connect, from entry to the end of post-connection
    * processing.
    */
   private long elapsedTime;

   /**
    * When set before connect, driverConnect appends adaptor trace output to this file.
    */
   private String jdbcTraceFileName = null;

   /*
    * Data source level overriding of fetch buffer size.
    */
   private int fetchBufferSize = -1;

   /**
    * -1 means no valid ibmcognos.maxvarcharsize was given.
    */
   private int  maxVarCharSize  = -1;

   // Map of properties set on this connection
   private Map<String, Object> properties = new HashMap<String, Object>();

   /**
    * Configuration sources handed to createCapabilities. connect adds the metadata-derived
    * configuration under "JDBC.metadata".
    */
   private HashMap<String, AbstractConfiguration> configs = new HashMap<String, AbstractConfiguration>();
   
   /**
    * OIDC state set by connect from an OIDC signon. A non-null access token selects the OIDC route
    * in connectWithAuthentication and keeps setConnectionProperties from adding user and password.
    */
   private String mOIDCIdToken = null;
   private IEncryptedObject<String> mOIDCAccessToken = null;
   private String mOIDCNamespaceName = null;
   /**
    * Connection string including signon details. parseConnectionString parses it, and the OIDC
    * parameter scan and the Kerberos marker check read it.
    */
   protected String connectionString;
   /**
    * Same string built without a signon. It serves as the capabilities cache key and as the
    * provider's collation and charset cache key, so every user of one data source shares them.
    */
   private String connectionStringNoSignon;
   /**
    * The JDBC portion that parseConnectionString extracts and strips of markers.
    */
   private String jdbcCnxString;
   private String driverName;
   /**
    * "major.minor" from the loaded Driver, e.g. "4.2". It is part of the capabilities key and
    * appears in list messages.
    */
   private String driverVersion;

   /**
    * Loaded from the provider cache or built from metadata during connect. Most later methods read
    * it without a null check, so they depend on connect having succeeded.
    */
   private IDataSourceCapabilities capabilities;

   /**
    * Cached open- and close-session blocks as last run. updateConnection compares them with the
    * data source's current lists to decide whether the session must be rebuilt.
    */
   private List<IDataSourceConnectionCommandBlock> openSessionCommandBlocks = null;
   private List<IDataSourceConnectionCommandBlock> closeSessionCommandBlocks = null;
   /**
    * True once open-session blocks have run and no close-session run has followed since.
    */
   private boolean sessionIsOpen = false;
   /**
    * Private and never reassigned in this class. While it stays true, CMD_CLOSE_SESSION only marks
    * the session as open, and the close-session blocks run later on connection close or when the
    * blocks change.
    */
   private boolean configDeferCloseSession = true;

   /**
    * Cached by CMD_OPEN_CONNECTION and run by CMD_CLOSE_CONNECTION, after which it is cleared.
    */
   private List<IDataSourceConnectionCommandBlock> closeConnectionCommandBlocks = null;

   // Max number of statements that can be open at the same time on the connection
   private int maxStatements; // <= 0 if no maximum known
   /**
    * Adjusted by increment/decrementActiveStatementCount and compared with maxStatements in
    * isReusable.
    */
   private int nActiveStatements; // number of active statements on connection.

   /**
    * Per-connection cache of result sets keyed by SQL text. It is built even when caching is
    * disabled, and getResultSet asks it whether caching is on.
    */
   private CachedResultSetManager cacheMgr;

   /**
    * Configuration overrides. Block-listed versions are refused unless the first flag is true
    * (default false). Deprecation-listed versions are refused only when the second is false
    * (default true).
    */
   private boolean allowUnsupportedJDBCDatasourceVersions;
   private boolean allowDeprecatedJDBCDatasourceVersions;

   /**
    * While true, getResultSet skips the cache lookup, though new results may still be stored.
    */
   protected Boolean userSwitched = false;

   /*
    * Whether the domain name is stripped from the user ID of the signon (@TRANSFORMUID).
    */
   private boolean localTransformUid = false;

   /**
    * Set once the Kerberos single-sign-on route is taken, before driverConnect, so that
    * setConnectionProperties adds no user or password.
    */
   private boolean isKerberized = false;

   /**
    * Null unless ibmcognos.qualifier_list was given.
    */
   private List<String> qualifierList = null;
   
   /*
    * Used to determine if XQE needs to cast char and varchar to NChar and NVarchar
    */
   private boolean castToNvarchar = false;
   /*
    * maximum rows the response can return
    */
   private long maxRowsRetrieved = 0;

   /**
    * Reads caching and version-override settings from configuration. The defaults are caching on,
    * 64 for maxMemory, 10 for threshold, unsupported versions refused and deprecated versions
    * allowed.
    */
   public JDBCConnection( IDataSource dataSource )
   {
      super( dataSource );
      XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

      boolean cachingEnabled = config.getBooleanProperty("general.cacheResultSets[@enabled]", true); //$NON-NLS-1$
      int memory = config.getIntProperty("general.cacheResultSets[@maxMemory]", 64); //$NON-NLS-1$
      int threshold = config.getIntProperty("general.cacheResultSets[@threshold]", 10); //$NON-NLS-1$

      this.allowUnsupportedJDBCDatasourceVersions = config.getBooleanProperty("general.allowUnsupportedJDBCDatasourceVersions", false); //$NON-NLS-1$
      this.allowDeprecatedJDBCDatasourceVersions = config.getBooleanProperty("general.allowDeprecatedJDBCDatasourceVersions", true); //$NON-NLS-1$

      XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CacheManager", LogLevel.INFO); //$NON-NLS-1$ //$NON-NLS-2$
      if (this.allowUnsupportedJDBCDatasourceVersions)
      {
         infoLogger.log("Override to allow unsupported JDBC datasource versions detected."); //$NON-NLS-1$
      }
      
      // The manager is always created. The enabled flag inside it is what getResultSet checks.
      this.cacheMgr = new CachedResultSetManager(cachingEnabled, memory, threshold);
      if (cachingEnabled)
      {
         infoLogger.log(String.format("Native result set caching is enabled [maxMemory=%1$d, threshold=%2$d].", //$NON-NLS-1$
               memory, threshold));
      }
      else
      {
         infoLogger.log(String.format("Native result set caching is disabled.")); //$NON-NLS-1$
      }
   }

   /**
    * Returns null before connect or after a failed connect.
    */
   @Override
   public Connection getConnection()
   {
      return this.connection;
   }

   @Override
   public String getConnectionString()
   {
      return connectionString;
   }

   public String getConnectionStringNoSignon()
   {
      return connectionStringNoSignon;
   }

   public String getJdbcConnectionString()
   {
       return jdbcCnxString;
   }


   @Override
   public String getUrl()
   {
      return url;
   }

   @Override
   public String getDriverClassName()
   {
      return driverName;
   }

   @Override
   public String getUserId()
   {
      return userId;
   }

   @Override
   public IDataSourceCapabilities getCapabilities()
   {
      return capabilities;
   }

   @Override
   public String getConnectionCollationSequence()
   {
      return (String)getProperty(CONNECTION_COLLATION_SEQUENCE_NAME);
   }

   @Override
   public String getDatabaseCollationSequence()
   {
      return (String)getProperty(DATABASE_COLLATION_SEQUENCE_NAME);
   }

   private void setDatabaseCollationSequence(String collationName)
   {
      setProperty(DATABASE_COLLATION_SEQUENCE_NAME, collationName);
   }

   /**
    * Sets the name of the full path to the JDBC trace file for the currently open connection.
    *
    * @param jdbcTraceFName
    *           full file name of the JDBC trace file.
    */
   public void setCurrentJDBCTraceFileName(String jdbcTraceFName)
   {
      jdbcTraceFileName = jdbcTraceFName;
   }

   /**
    * Returns the name of the full path to the JDBC trace file for the currently open connection.
    *
    * @return the name of the current JDBC trace file, or <code>null</code> if a JDBC trace file is
    *         not being used.
    */
   public String getCurrentJDBCTraceFileName()
   {
      return jdbcTraceFileName;
   }

   /**
    * Splits the stored connection string into the driver URL, the driver class name and driver
    * properties. IBM Norbevia properties are consumed here, and the rest are passed to the driver
    * through connectionProps.
    */
   public void parseConnectionString(String inConnectionString) throws JDBCException
   {
      // Resets jdbcCnxString so that a failed parse on a reused instance does not leave the
      // previous string behind.
      String theConnectionString = null;
      jdbcCnxString = null;

      IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();

      List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();

      // The JDBC part of the connection string may follow a delimiter.
      if( inConnectionString.contains(CONNECTION_STRING_DELIMETER) == true )
      {
         // Only tokens[1] is kept. For "abc IBM_JD_CNX_STR:URL=jdbc:x;DRIVER_NAME=D" that is
         // "URL=jdbc:x;DRIVER_NAME=D". If the delimiter ends the string, split drops the empty
         // tail, the length is 1, and the bad-connection-string error is raised.
         String[] tokens = inConnectionString.split(CONNECTION_STRING_DELIMETER);
         if(tokens.length < 2)
         {
            XQEMessage message = new XQEMessage(XQEMessageKeys.JDB_BadConnectionString, dataSource.getCMDataSourceName(),
                    dataSource.getDataSourceConnection().getName(), messageContext);
            throw new XQERuntimeException(message);
         }

         theConnectionString = tokens[1];
      }
      else
      {
         theConnectionString = inConnectionString;
      }

      // Both the delimited and the plain form must carry the URL=jdbc: prefix. Without it the
      // string is rejected before any state is changed.
      if(theConnectionString.contains("URL=jdbc:") == false) //$NON-NLS-1$
      {
         XQEMessage message = new XQEMessage(XQEMessageKeys.JDB_BadConnectionString, dataSource.getCMDataSourceName(),
                 dataSource.getDataSourceConnection().getName(), messageContext);
         throw new XQERuntimeException(message);
      }

      this.jdbcCnxString = theConnectionString;
      if (null == this.jdbcCnxString)
      {
         LogonFailureException logonFailureExceptione = new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
         logonFailureExceptione.setDataSource(dataSource);
         throw logonFailureExceptione;
      }

       // The marker is removed here so that it never reaches the URL or the driver properties
       // parsed below.
       if (this.jdbcCnxString.contains(TRANSFORMUID_CLASSIC))
       {
           this.localTransformUid = true;
           this.jdbcCnxString = this.jdbcCnxString.replace(TRANSFORMUID_CLASSIC, ""); //$NON-NLS-1$
       }

      if (this.jdbcCnxString.contains(PASSWORD_REQUIRED_MARKER))
      {
         // Make the password required..
         passwordRequired = true;
      }

      if (!this.jdbcCnxString.contains(USER_ID_REQUIRED_MARKER))
      {
         useridRequired = false;
      }

      // Determine driver name & connection string.
      String driverSplitter = ";DRIVER_NAME="; //$NON-NLS-1$
      // Exactly one ";DRIVER_NAME=" is required. A missing one gives one token. A repeated one
      // gives three. An empty driver part is dropped by split and also gives one token. Each of
      // these raises DAT_InvalidConnectionString.
      String[] tokens = this.jdbcCnxString.split(driverSplitter);
      if( tokens.length != 2 )
         throw new XQERuntimeException( XQEMessageKeys.DAT_InvalidConnectionString, ";DRIVER_NAME=" );   //$NON-NLS-1$

      this.url = tokens[ 0 ] .substring( tokens[0].indexOf( "jdbc:") );

      String semicolon = ";"; //$NON-NLS-1$

      // The longer authentication key=value entry is listed after the bare key. Once the bare key
      // has been moved out, the longer text no longer matches the URL.
      String[] ibmNorbeviaProperties = { IBMCOGNOS_AUTHENTICATION, IBMCOGNOS_AUTHENTICATION_JAVA_KRB5, IBMCOGNOS_MAX_VARCHAR_SIZE, FETCHBUFFERSIZE,
    		  IBMCOGNOS_QUALIFIERLIST, IBMCOGNOS_CASTTONVARCHAR, IBMCOGNOS_MAXROWSRETRIEVED };

      for (String property : ibmNorbeviaProperties)
      {
         // The property name is matched case-insensitively in the URL.
         if (this.url.toLowerCase().contains( property.toLowerCase()) )
         {
            /*
             * Without a trailing semicolon we can't find the end of the property.
             * Add on a semicolon to ensure we find one.
             */
            this.url = this.url.endsWith(semicolon) ? this.url : this.url + semicolon;

            // The unmodified copy is needed because the property text is cut from it after
            // this.url has been rebuilt.
            String nonModifiedUrl = this.url;
            int indexProperty = this.url.toLowerCase().indexOf(property.toLowerCase());

            // The part of the URL after the property and its value.
            String urlAfterProperty = this.url.substring(this.url.indexOf(semicolon, indexProperty),this.url.length());

            // Drops the semicolon that ended the property, so the remainder joins the prefix
            // without an empty entry.
            if (urlAfterProperty.startsWith(semicolon))
               urlAfterProperty = urlAfterProperty.substring(1);

            // Move the property from the URL to the driver properties part.
           tokens[1] = tokens[1] + ";" + nonModifiedUrl.substring(indexProperty, this.url.indexOf(";",indexProperty));
            this.url = this.url.substring(0,indexProperty) + urlAfterProperty;

            // A property written directly after "jdbc:sub:" leaves a trailing colon, which is
            // removed. Any other result is kept semicolon-terminated for the next iteration.
            if (this.url.endsWith(COLON))
               this.url = this.url.substring(0,this.url.length()-1);
            else
               this.url = this.url.endsWith(semicolon) ? this.url : this.url + semicolon;
         }
      }

      // parts[0] is the driver class and each later part is one key=value property. The properties
      // moved out of the URL above arrive here the same way.
      String[] parts = tokens[1].split(";");   //$NON-NLS-1$
      this.driverName = parts[0];
      if( parts.length >= 2 )
      {
         // Allow collation to be set as part of connection attributes
         String collationName = null;
         String level = null;

         for( int i = 1; i < parts.length; i++ )
         {
            // Entries without a value after "=" are skipped. params[1] is the text between the
            // first and second "=". Keys are trimmed, values are not. Unrecognised keys go to
            // connectionProps and on to the driver.
            String[] params = parts[i].split( "=" ); //$NON-NLS-1$
            if( params.length > 1 )
            {
               params[0] = params[0].trim();
               // LOCALSORT and LEVEL are only collected here. They are combined after the loop, so
               // their order in the string does not matter.
               if( LOCALSORT.equalsIgnoreCase( params[0] ) /* LOCALSORT: IBMNorbevia property */ )
               {
                  collationName = params[1];
               }
               else if( LEVEL.equalsIgnoreCase( params[0] ) /* LEVEL: IBMNorbevia property */ )
               {
                  level = params[1];
               }
               else if (TRANSFORMUID.equalsIgnoreCase(params[0]))
               {
                   if (TRUE.equalsIgnoreCase(params[1]))
                   {
                       this.localTransformUid = true;
                   }
               }
               else if( FETCHBUFFERSIZE.equalsIgnoreCase( params[0] ) /* FETCHBUFFERSIZE: IBMNorbevia property */ )
               {
                    this.fetchBufferSize = Integer.parseInt(params[1]);
               }
               else if ( IBMCOGNOS_MAX_VARCHAR_SIZE.equalsIgnoreCase(params[0]) ) /* MAX_VARCHAR_SIZE: IBMNorbevia property */
               {
                   try{
                       // A bad value is logged and reset to -1, so connect continues without a
                       // varchar limit.
                       this.maxVarCharSize = Integer.parseInt( params[1] );
                   }
                   catch( NumberFormatException ex ){
                       XQELogger errorLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR ); //$NON-NLS-1$ //$NON-NLS-2$
                       String msg = "The database connection property 'ibmcognos.maxvarcharsize' was not given a valid integer value. It will be ignored."; //$NON-NLS-1$
                       errorLogger.log( LogLevel.ERROR, msg );
                       this.maxVarCharSize = -1;
                   }
               }
               else if ( IBMCOGNOS_QUALIFIERLIST.equalsIgnoreCase(params[0]) )
               {
                   // Splits on commas with surrounding spaces, so " A , B,C" becomes [A, B, C].
                   qualifierList = Arrays.asList(params[1].trim().split("\\s*,\\s*")); //$NON-NLS-1$ //allow space between qualifiernames
               }
               else if (IBMCOGNOS_CASTTONVARCHAR.equalsIgnoreCase(params[0]))
               {
                   if (TRUE.equalsIgnoreCase(params[1]))
                   {
                       // if value is set to TRUE, we always cast char and char varying type to NChar and nvarchar
                       this.castToNvarchar = true;
                   }
               }
               else if ( IBMCOGNOS_MAXROWSRETRIEVED.equalsIgnoreCase(params[0]) )
               {
                   try{
                       // A non-numeric value is logged and treated as 0, the no-limit value.
                       this.maxRowsRetrieved = Long.parseLong( params[1] );
                   }
                   catch( NumberFormatException ex ){
                       XQELogger errorLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR ); //$NON-NLS-1$ //$NON-NLS-2$
                       String msg = "The database connection property 'ibmcognos.maxRowsRetrieved' was not given a valid long value. It will be ignored."; //$NON-NLS-1$
                       errorLogger.log( LogLevel.ERROR, msg );
                       this.maxRowsRetrieved = 0;
                   }
               }
               else
                  connectionProps.setProperty(params[0], params[1]);
            }
         }

         // The result is stored on the data source connection, where retrieveDBSessionInfo reads
         // it back. With LEVEL it becomes "name:" followed by the level from
         // CollatorPoolFactory.getCollationLevel.
         if( collationName != null )
         {
            if( level != null )
            {
               collationName = collationName + COLON + CollatorPoolFactory.getCollationLevel( level );
               dsConnection.setConnectionParameter( LOCALSORT , collationName );
            }
            else
            {
               dsConnection.setConnectionParameter( LOCALSORT , collationName );
            }
         }
      }

      // Checks the whole string, not just the property section. The request's passport is taken
      // from the current execution environment, which must exist.
      if( theConnectionString.contains("IBMCOGNOS_SG_DEST")){ //$NON-NLS-1$
         // Pass the CAM passport of the request to the driver
         ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
         if( env == null )
           throw new XQERuntimeException( XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL );
         RequestEnvironment reqEnv = env.getRequestEnvironment();
         this.connectionProps.setProperty( "IBMCOGNOS_PASSPORT", reqEnv.getCAMPassport() );//$NON-NLS-1$
      }

      // Pass the allowed OIDC connection parameters through to the driver
      Map<String, String> oidcConnectionParams = ConnectionStringParser.parse(connectionString, ALLOWED_OIDC_CONN_STRIGN_PARAMETERS);

      // The parse already restricts keys to the allowed set, and the second check keeps only those
      // keys. The source is the connectionString field, not the method argument.
      for (Map.Entry<String, String> entry : oidcConnectionParams.entrySet())
      {
         if (ALLOWED_OIDC_CONN_STRIGN_PARAMETERS.contains(entry.getKey()))
         {
            this.connectionProps.setProperty(entry.getKey(), entry.getValue());
         }
      }
   }

   /**
    * Wraps the real connect with usage tracking. The connect time is recorded in finally, so
    * failures are timed too. The established-connection counter is reached only when driverConnect
    * returns normally.
    */
   protected final void driverConnect( Locale runLocale ) throws JDBCException
   {
     if (UsageTrackingService.isEnabled())
     {
        Timer timer = new Timer();
        timer.start();
        try
        {
           driverConnect();
        }
        finally
        {
           timer.stop();
           IUsageIndicator indicatorForConnectTime = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.JDBC_CONNECT_TIME, this.url);
           if (indicatorForConnectTime != null)
           {
              indicatorForConnectTime.add( timer.getElapsedTimeInMilliseconds() );
           }
        }
     }
     else
     {
        driverConnect();
     }

     IUsageIndicator indicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.JDBC_CONNECTIONS_ESTABLISHED, this.url);
     if (indicator != null)
     {
        indicator.add( 1L );
     }
   }

   private void driverConnect() throws JDBCException
   {
      // Reapplies user and password to connectionProps on every attempt, using the values that
      // connect or Kerberos set up just before.
      setConnectionProperties();

      Driver d = driver;
      try
      {
         // ConnectionFactory receives the unwrapped driver. The wrapper's role moves to the
         // connection level once connecting succeeds.
         final boolean isWrapped = driver instanceof XQEDriverWrapper;
         if(isWrapped)
         {
            d = ((XQEDriverWrapper) driver).getRawDriver();
         }

         connection = (IAdaptorConnection)ConnectionFactory.createAndWrapConnection(d, url, connectionProps, false);

         // Start JDBC tracing to the trace file if one has been set.
         if (this.jdbcTraceFileName != null)
         {
            FileOutputStream fStream;
            try
            {
               // Opened in append mode, so repeated connections share one trace file. A missing
               // directory or file only disables tracing.
               fStream = new FileOutputStream(this.jdbcTraceFileName, true);
               connection.startTrace(new JDBCTraceStreamHandler(fStream, new SimpleFormatter()), true, ".*"); //$NON-NLS-1$
            }
            catch (FileNotFoundException e)
            {
               // Tracing is skipped if the file cannot be opened.
            }
         }

         // Wrapping happens after tracing starts, so startTrace is called on the adaptor
         // connection itself.
         if (isWrapped)
         {
            connection = new XQEConnectionWrapper(connection);
         }
      }
      catch (java.lang.UnsupportedOperationException uop)
      {
         JDBCLog.getLogger(LogLevel.ERROR).log(String.format(uop.toString() + " JDBC driver [%1$s].", driverName)); //$NON-NLS-1$
         throw new XQERuntimeException(XQEMessageKeys.DS_DataSourceLogonFailureCauseByBadDriver, uop, driverName, uop.toString());
      }
      catch (UncertifiedAdaptorException uae)
      {
         JDBCLog.getLogger(LogLevel.ERROR).log(String.format("Uncertified driver: " + d.getClass().toString())); //$NON-NLS-1$
         throw new JDBCException(XQEMessageKeys.JDB_UncertifiedAdaptor, uae, d.getClass().toString());
      }
      catch (SQLException e)
      {
           JDBCLog.getLogger(LogLevel.ERROR).log(String.format("Connection failed: " + e.toString()));
         // mapConnectionException always throws a LogonFailureException, so a driver SQLException
         // reaches the caller as a logon failure with a sub-code.
         mapConnectionException(e);
      }
      catch (Exception e)
      {
         JDBCLog.getLogger(LogLevel.ERROR).log(String.format("Unexpected error from the JDBC driver [%1$s]: " + e.toString(), driverName));
         throw new XQERuntimeException(XQEMessageKeys.DS_DataSourceLogonFailureCauseByBadDriver, e, driverName, e.toString());
      }
   }


   protected void setConnectionProperties()
   {
      // OIDC and Kerberos logons pass their own credentials, so user and password are added only
      // on the plain route.
      if (!isKerberized && null == mOIDCAccessToken)
      {
         if (userId != null)
         {
            connectionProps.put( USER_CONNECTION_PROP, userId );
         }

         if (password != null && passwordRequired == true )
         {
            connectionProps.put(PASSWORD_CONNECTION_PROP, password);
         }
      }
   }

   /**
    * Order matters: parse, signon extraction, driver load, authenticated connect, list checks,
    * connection command blocks, then capabilities, collation, charset and isolation. Later steps
    * read fields set by earlier ones, e.g. capabilities feeds retrieveDBSessionInfo.
    */
   @Override
   public void connect( Locale runLocale ) throws JDBCException
   {
      long startTime = System.currentTimeMillis();
      IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
      IDataSourceConnectionSignon dsConnectionSignon = dsConnection.getSignon();

      // Two forms of the same string: one with signon details for parsing and authentication, one
      // without for cache keys shared across users.
      connectionString = dsConnection.getConnectionString(dsConnectionSignon);
      connectionStringNoSignon = dsConnection.getConnectionString(null);      // Signon is null

      // Cleared so a reconnect does not reuse credentials from a previous signon.
      userId = null;
      password = null;

      try
      {
         try
         {
            parseConnectionString(connectionString);
         }
         catch (JDBCException e)
         {
           JDBCLog.getLogger(LogLevel.ERROR).log(e);
            throw e;
         }

         if(dsConnectionSignon !=null && dsConnectionSignon instanceof IUsernamePasswordSignon)
         {
            userId = ((IUsernamePasswordSignon) dsConnectionSignon).getUserName();

            if(isTransformUid() == true)
            {
               if(userId.contains(BACKSLASH) == true)
               {
                  String[] parts = userId.split("\\\\"); //$NON-NLS-1$
                  JDBCLog.getLogger(LogLevel.INFO).log(String.format("Removed domain name from domain\\user_Id" + userId));
                  userId = parts[1];
               }
               if(userId.contains(ATCHAR) == true)
               {
                  String[] parts = userId.split(ATCHAR);
                  JDBCLog.getLogger(LogLevel.INFO).log(String.format("Removed domain name from user_Id@domain" + userId));
                  userId = parts[0];
               }
            }

            if(((IUsernamePasswordSignon) dsConnectionSignon).getPassword() != null)
            {
               password = ((IUsernamePasswordSignon) dsConnectionSignon).getPassword().decrypt();

               String signonName = ((IUsernamePasswordSignon) dsConnectionSignon).getName();
               // These two signon kinds send the password even when the JDBC string lacks the
               // password marker.
               if("V5Credential".equals(signonName) || "DataSourceCredential".equals(signonName)) //$NON-NLS-1$ //$NON-NLS-2$
               {
                  passwordRequired = true;
               }
            }
         }
         // Both keys are decrypted now and kept in plain form until driverConnectWithApiToken
         // copies them into connectionProps.
         if(dsConnectionSignon !=null && dsConnectionSignon instanceof IApiTokenSignon)
         {
             if(((IApiTokenSignon) dsConnectionSignon).getAuthKey() != null)
             {
            	 this.authKey = ((IApiTokenSignon) dsConnectionSignon).getAuthKey().decrypt();
             }
             if(((IApiTokenSignon) dsConnectionSignon).getSecretKey() != null)
             {
            	 this.secretKey = ((IApiTokenSignon) dsConnectionSignon).getSecretKey().decrypt();
             }            
         }
         if(dsConnectionSignon !=null && IDataSourceConnectionSignon.SignonType.OIDC == dsConnectionSignon.getType())
         {
            IOIDCSignon oidcSignon = (IOIDCSignon)dsConnectionSignon;
            // The access token stays encrypted and is decrypted only when getOIDCAccessToken
            // builds the driver properties. The ID token is decrypted immediately.
            setOIDCAccessToken(oidcSignon.getAccessToken());

            setOIDCIdToken(oidcSignon.getIdToken().decrypt());

            // OIDC requires a namespace. Without one getNameSpaceName returns null and the connect
            // fails with an invalid-driver error.
            this.mOIDCNamespaceName = getNameSpaceName(dsConnection);
            if (null == this.mOIDCNamespaceName)
            {
               throw new JDBCException( XQEMessageKeys.JDB_InvalidDriver, url, driverName );
            }
         }
         try
         {
            // The wrapper is used only when INFO logging or usage tracking is on. Otherwise the
            // class is instantiated directly through reflection and a single load message is
            // logged.
            if (JDBCLog.getLogger(LogLevel.INFO).isOn() || UsageTrackingService.isEnabled())
            {
               driver = new XQEDriverWrapper(driverName);
            }
            else
            {
               driver = (Driver) Class.forName( driverName ).newInstance();
               // basic logging to indicate we will be connecting to driver
               JDBCLog.getLogger(LogLevel.INFO).log(String.format(LOADED_JDBC_DRIVER, driverName));
            }
         }
         catch ( Exception e )
         {
            JDBCLog.getLogger(LogLevel.ERROR).log( String.format( "Failed to load JDBC driver [%1$s]",driverName ) );
            throw new JDBCException( XQEMessageKeys.JDB_ClassLoadProblem, e, driverName );
         }
         if( driver == null )
         {
              JDBCLog.getLogger(LogLevel.ERROR).log( String.format( "Cannot load JDBC driver [%1$s]",driverName ) );
            throw new JDBCException( XQEMessageKeys.JDB_CannotLoadDriver );
         }

         // Rejects drivers loaded from locations reserved for a few built-in drivers (see
         // checkLoadLocation).
         if ( !checkLoadLocation( driver ) )
         {
            throw new JDBCException( XQEMessageKeys.JDB_IncorrectDriverLocation );
         }

         driverVersion = String.format( VERSION_FORMAT, driver.getMajorVersion(), driver.getMinorVersion() );

         // Picks OIDC, API key or Kerberos/plain logon. Every route ends in driverConnect, which
         // sets connection.
         connectWithAuthentication( runLocale );
         if( connection == null )
         {
             JDBCLog.getLogger(LogLevel.ERROR).log(String.format("JDBC driver returned an invalid connection object"));
            throw new JDBCException( XQEMessageKeys.JDB_InvalidDriver, url, driverName );
         }

         jdbcDriverName = connection.getMetaData().getDriverName();
         jdbcDriverVersion = connection.getMetaData().getDriverVersion();

         // May throw for block-listed drivers or servers, or for deprecation-listed ones depending
         // on the overrides, before any command block runs.
         checkConnectionBlacklist();

         ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
         if( env == null )
          throw new XQERuntimeException( XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL );
         RequestEnvironment reqEnv = env.getRequestEnvironment();

         // Runs the open-connection and open-session command blocks now, unless the request allows
         // macros in command blocks. In that case they are skipped here.
         if( reqEnv.getMacroInCommandBlocks() == false ){
            updateConnection( Commands.CMD_OPEN_CONNECTION );
         }

         if (qualifierList != null && qualifierList.size() != 0){
        	 connection.setQualifierList(qualifierList);
         }
      }
      catch ( SQLException e )
      {
          // The driver's SQLException is only logged. The JDBCException thrown next carries no
          // cause.
          JDBCLog.getLogger(LogLevel.ERROR).log(String.format("Driver.connect('%1$s') failed - connection cannot be established: ", e)); //$NON-NLS-1$
          throw new JDBCException( XQEMessageKeys.JDB_ConnectionProblem );
      }

      String dbCollationSequenceName;
      try
      {
          // Get session information about the database.
          DatabaseMetaData metadata = connection.getMetaData();
          // Product name and version failures are tolerated. A null databaseProductName does,
          // however, reach getDataSourceTypeOverride on the generic-JDBC path.
          try {
                this.databaseProductName = metadata.getDatabaseProductName();
                this.databaseProductVersion = metadata.getDatabaseProductVersion();
            } catch (Exception e) {
                JDBCLog.getLogger(LogLevel.WARN).log("Fail to call metadata getDatabaseProductName or getDatabaseProductVersion."); //$NON-NLS-1$
            }

          // version becomes "major.minor", or "major.minor.subminor" when the adaptor reports a
          // subminor, e.g. "11.5" plus "7" gives "11.5.7". It stays empty if metadata fails.
          String version = new String();
          this.subtype = new String();
          try
          {
              String subminorVersion = getSubminorVersion();

              if (subminorVersion != null)
              {
                  version = getVersion( metadata ) + '.' + getSubminorVersion();
              }
              else
              {
                  version = getVersion( metadata );
              }
           }
           catch(Exception e)
           {
              JDBCLog.getLogger(LogLevel.WARN).log("Failed to get db version from metadata, hence loading sub-optimal default properties. " +e.toString ()); //$NON-NLS-1$
           }
           try
           {
              this.subtype = getSubtype( metadata );
           }
           catch(SQLException e)
           {
              JDBCLog.getLogger(LogLevel.WARN).log("Failed to get subType from metadata");   //$NON-NLS-1$
           }

           // First tries the shared capabilities cache keyed only by the signon-free connection
           // string. A hit skips all metadata-based building below.
           if (capabilities == null)
           {
              capabilities = ProviderCapabilites.getInstance().getCapabilities(new CapabilitiesKey(null, null, null, connectionStringNoSignon));
              if (capabilities != null && JDBCLog.isOn(LogLevel.INFO))
              {
                  JDBCLog.getLogger(LogLevel.INFO).log(String.format("Loaded capabilities from cache with key [%1$s], CMDS=%2$s", connectionStringNoSignon, this.dataSource.getCMDataSourceName()));  //$NON-NLS-1$
              }
           }

           if (capabilities == null)
           {
                // for generic JDBC data sources the data source type is derived from the database product name
                String dataSourceTypeOverride = null;
                boolean isGenericJDBC = false;

                JDBCLog.getLogger(LogLevel.INFO).log("Loading database capabilities reported by metadata calls"); //$NON-NLS-1$

                // Builds a configuration from driver metadata and passes it to createCapabilities
                // as the "JDBC.metadata" source.
                JDBCConfiguration defaultConfig = new JDBCConfiguration();

                defaultConfig.setJDBCCapabilities( metadata );

                // Set data type properties for D2 SQL data sources
                if (dataSource.getType().equalsIgnoreCase("D2") && subtype != null && subtype.equalsIgnoreCase("SQL")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    // Data-type properties are loaded only for D2 sources whose adaptor subtype is
                    // SQL.
                    defaultConfig.setDatatypesProperties( metadata );
                }

                JDBCLog.getLogger(LogLevel.INFO).log(defaultConfig.toString());

                this.configs.put("JDBC.metadata", defaultConfig); //$NON-NLS-1$

                // Generic JDBC sources get a type name from the server. Subtypes qsq and bigsql
                // map to db2, and any other subtype uses the lower-cased product name with
                // whitespace runs turned into "_", so "My DB  Server" becomes "my_db_server".
                if (DataSourceTypeEnum.isGenericJDBC(dataSource.getType()))
                {
                    if( "qsq".equalsIgnoreCase( subtype ) || "bigsql".equalsIgnoreCase( subtype ))
                       dataSourceTypeOverride = "db2"; //$NON-NLS-1$
                    else
                       dataSourceTypeOverride = getDataSourceTypeOverride();
                    isGenericJDBC = true;
                }

                // The full key combines type override, subtype, version, driver class and version,
                // and the signon-free connection string, so a change in any of them builds
                // different capabilities.
                CapabilitiesKeyParts parts = new CapabilitiesKeyParts(dataSourceTypeOverride, subtype, version, driverName, driverVersion, connectionStringNoSignon);
                parts.setGenericJDBC(isGenericJDBC);

                capabilities = dataSource.createCapabilities( parts, configs );

                if (JDBCLog.isOn(LogLevel.INFO))
                {
                    JDBCLog.getLogger(LogLevel.INFO).log(String.format("Loaded capabilities using full key set [%1$s (%2$s) %3$s, %4$s %5$s, %6$s], CMDS=%7$s",   //$NON-NLS-1$
                        dataSourceTypeOverride, subtype, version, driverName, driverVersion, connectionStringNoSignon, this.dataSource.getCMDataSourceName()));
                }
           }
           else
           {
              // Cached capabilities must still be attached to this data source, since a fresh
              // connection has none set.
              dataSource.setCapabilities(capabilities);

              capabilities.getBooleanValue("JDBC");//$NON-NLS-1$
           }
           if (JDBCLog.isOn(LogLevel.INFO))
           {
              JDBCLog.getLogger(LogLevel.INFO).log(capabilities.toString());
           }

           // Read here so that isReusable can compare active statements against the server limit.
           maxStatements = capabilities.getIntegerValue("limits.maxStatements"); //$NON-NLS-1$
            dbCollationSequenceName = null;
        } catch (Exception e) {
            JDBCLog.getLogger(LogLevel.ERROR).log(String.format("Post-connection processing failed: %s",e)); //$NON-NLS-1$
            throw new JDBCException(XQEMessageKeys.JDB_RetrieveDatabaseMetaDataFailure, e);
        }

        // A collation failure is only a warning, and the collation passed to the provider cache
        // stays null.
        try {
            // Retrieve the database collation sequence.
            dbCollationSequenceName = retrieveDBSessionInfo();
        } catch (SQLException e) {
            JDBCLog.getLogger(LogLevel.WARN).log(XQEMessageKeys.JDB_ErrorRetrievingCollationSequence
                    + " Following exception occurred:  ", e); //$NON-NLS-1$
        }

        String charset = null;
        // A charset failure is fatal, unlike the collation lookup just above.
        try {
            charset = retrieveCharset();
        } catch (SQLException e) {
            JDBCLog.getLogger(LogLevel.ERROR).log(XQEMessageKeys.JDB_ErrorRetrievingDatabaseCharset
                    + " Following exception occurred: ", e); //$NON-NLS-1$
            throw new JDBCException(XQEMessageKeys.JDB_ErrorRetrievingDatabaseCharset, e);
        }

        String portalIsolationLevelStr = dsConnection.getIsolationLevel();
        if (portalIsolationLevelStr != null) {
            Object[] response = new Object[2];
            // response[0] returns whether the requested level had to be adjusted to one the
            // capabilities support. A result of -1 means no usable level, so the connection keeps
            // its current isolation and only a warning is logged.
            int bestIsolationLevel = JDBCIsolationLevel.getIsolationLevel(portalIsolationLevelStr, capabilities, response);
            Boolean wasAdjusted = (Boolean) response[0];
            if (bestIsolationLevel == -1) {
                XQEMessage msg = new XQEMessage(XQEMessageKeys.JDB_IsolationLevelInvalid, portalIsolationLevelStr, (IXQEQueryNode) null);
                JDBCLog.getLogger(LogLevel.WARN).log(msg.getTitle(null));
            } else {
                if (wasAdjusted) {
                    XQEMessage msg = new XQEMessage(XQEMessageKeys.JDB_IsolationLevelAdjusted, portalIsolationLevelStr, JDBCIsolationLevel.getIsolationLevelName(bestIsolationLevel), (IXQEQueryNode) null);
                    JDBCLog.getLogger(LogLevel.WARN).log(msg.getTitle(null));
                }
                // A driver refusing the isolation level is logged as an error, but the connection
                // is still used.
                try {
                    connection.setTransactionIsolation(bestIsolationLevel);
                } catch (SQLException e) {
                    XQEMessage msg = new XQEMessage(XQEMessageKeys.JDB_setTransactionIsolationFailed, e.getLocalizedMessage(), (IXQEQueryNode) null);
                    JDBCLog.getLogger(LogLevel.ERROR).log(msg.getTitle(null));
                }
                String arrow = " --> "; //$NON-NLS-1$

                int defIsoLevel = capabilities.getIntegerValue("limits.defaultTransactionIsolation"); //$NON-NLS-1$
                JDBCLog.getLogger(LogLevel.INFO).log("default isolation level is set to: " + String.valueOf(defIsoLevel) + arrow //$NON-NLS-1$
                        + JDBCIsolationLevel.getIsolationLevelName(defIsoLevel));
                JDBCLog.getLogger(LogLevel.INFO).log("isolation level is set to: " + String.valueOf(bestIsolationLevel) + arrow //$NON-NLS-1$
                        + JDBCIsolationLevel.getIsolationLevelName(bestIsolationLevel));
            }
        }

        IDataProvider provider =  null;
        // The provider caches collation and charset per signon-free string and user. A trace
        // provider is unwrapped first, so the cache is reached with tracing on.
        if ( userId != null) {
            provider = ProviderManager.getInstance().getProvider(dataSource.getType());
            if ( provider instanceof TraceRelationalDataProvider ){
               provider = ((TraceRelationalDataProvider) provider).getProvider();
            }

            if ( provider instanceof JDBCDataProvider){
                  ((JDBCDataProvider)provider).cacheDBCollationSequenceAndCharset( connectionStringNoSignon, userId, dbCollationSequenceName, charset);
            }
        }

        // Stored last, so the signon and encrypted-signon properties exist only for connections
        // that completed all earlier steps.
        setProperty(CONNECTION_SIGNON, dsConnectionSignon);
        if ( dsConnection.getName() != null ){
            String encryptedSignon = dsConnection.getEncryptedSignon();
            if( encryptedSignon != null ){
               setProperty(ENCRYPTED_SIGNON_STRING, encryptedSignon);
            }
        }
        elapsedTime = System.currentTimeMillis() - startTime;
   }

   /*
    * Drivers loaded from the v5dataserver or p2pd/WEB-INF/lib locations are only accepted for
    * the TWC, AutoREST and SFDC drivers.
    */
   private static boolean checkLoadLocation( Driver theDriver )
   {
      if( theDriver instanceof XQEDriverWrapper )
         theDriver = ((XQEDriverWrapper)theDriver).getRawDriver();

      Class<? extends Object> theClass = theDriver.getClass( );

      String className = theClass.getName();
      URL resource = theClass.getResource( "/" + className.replace( '.', '/' ) + ".class" );      //$NON-NLS-1$ //$NON-NLS-2$
      if ( resource != null )
      {
         String jar = resource.toString();
         if (jar.contains("v5dataserver") || jar.contains("p2pd/WEB-INF/lib")) //$NON-NLS-1$ //$NON-NLS-2$
         {
            return( className.contains("TWCDriver") || className.contains("AutoRESTDriver") || className.contains("SFDCDriver"));   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
         }
         else
         {
        	 return true;
         }
      }
      return true;
   }

   protected String getDataSourceTypeOverride()
   {
       return this.databaseProductName.toLowerCase().replaceAll("\\s+", "_"); //$NON-NLS-1$ //$NON-NLS-2$
   }

   private void checkConnectionBlacklist() throws XQERuntimeException
   {
      // The adaptor reports list matches as map entries whose values are String arrays. Element 1
      // names the listing source in the logs.
      Map<String, Object> info = connection.getExtraInformation();

      if (info.containsKey("blacklistDriver")) { //$NON-NLS-1$
         String[] blacklistInfo = (String[]) info.get("blacklistDriver"); //$NON-NLS-1$
         JDBCLog.getLogger(LogLevel.ERROR).log(String.format(DRIVER_BLACKLISTED, driverName, driverVersion, blacklistInfo[1]));
         // Block listing is logged as an error and fails the connect unless unsupported versions
         // are allowed.
         if (!this.allowUnsupportedJDBCDatasourceVersions) {
            throw new XQERuntimeException(XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI, this.jdbcDriverVersion, this.driverName);
         }
      }

      // Used when the server's product name cannot be read, so the log and error messages still
      // have a name.
      String defaultServerProductname = "product"; //$NON-NLS-1$
      if (info.containsKey("blacklistServer")) { //$NON-NLS-1$
         String[] blacklistInfo = (String[]) info.get("blacklistServer"); //$NON-NLS-1$
         String serverProductname = null;
         String serverVersion = null;
         try {
            serverProductname = connection.getMetaData().getDatabaseProductName();
            serverVersion = connection.getMetaData().getDatabaseProductVersion();
         } catch (Exception e) {
         }

         if (serverProductname == null) {
            serverProductname = defaultServerProductname;
         }
         JDBCLog.getLogger(LogLevel.ERROR).log(String.format(SERVER_BLACKLISTED, serverProductname, serverVersion, this.url, blacklistInfo[1]));
         if (!this.allowUnsupportedJDBCDatasourceVersions) {
            throw new XQERuntimeException(XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI, serverProductname, serverVersion, this.url);
         }
      }

      if (info.containsKey("greylistDriver")) { //$NON-NLS-1$
         String[] greylistInfo = (String[]) info.get("greylistDriver"); //$NON-NLS-1$
         JDBCLog.getLogger(LogLevel.ERROR).log(String.format(DRIVER_GREYLISTED, driverName, driverVersion, greylistInfo[1]));

         // Deprecation listing is logged as an error too, but fails only when deprecated versions
         // are disallowed (default allowed).
         if (!this.allowDeprecatedJDBCDatasourceVersions) {
            throw new XQERuntimeException(XQEMessageKeys.DS_DriverGreylistedTestConnectionUI, this.jdbcDriverVersion, this.driverName);
         }
      }

      if (info.containsKey("greylistServer")) { //$NON-NLS-1$
         String[] greylistInfo = (String[]) info.get("greylistServer"); //$NON-NLS-1$
         String serverProductname = null;
         String serverVersion = null;
         try {
            serverProductname = connection.getMetaData().getDatabaseProductName();
            serverVersion = connection.getMetaData().getDatabaseProductVersion();
         } catch (Exception e) {
         }

         if (serverProductname == null) {
            serverProductname = defaultServerProductname;
         }
         JDBCLog.getLogger(LogLevel.ERROR).log(String.format(SERVER_GREYLISTED, serverProductname, serverVersion, this.url, greylistInfo[1]));
         if (!this.allowDeprecatedJDBCDatasourceVersions) {
            throw new XQERuntimeException(XQEMessageKeys.DS_ServerGreylistedTestConnectionUI, serverProductname, serverVersion);
         }
      }
   }

   /**
    * Returns null when the adaptor reports no "dbSubminorVersion", which makes connect use the
    * two-part version.
    */
   private String getSubminorVersion()   {

      Map<String, Object> info = connection.getExtraInformation();

      String subminorVersion = null;

      if (info.containsKey("dbSubminorVersion")) //$NON-NLS-1$
      {
         subminorVersion = (String) info.get("dbSubminorVersion"); //$NON-NLS-1$
      }
      return subminorVersion;
   }

   /**
    * Drives connection and session command blocks. Open connection runs its blocks and then opens
    * a session. Open session runs its blocks only when no session is open or the blocks changed.
    * Close session is normally deferred. Close connection closes any open session and then runs
    * its own blocks.
    */
   public void updateConnection( Commands key ) throws SQLException
   {
      if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
      {
         CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "Inside JDBCConnection.updateConnection" ); //$NON-NLS-1$
      }

      // when connection is closed there is no concept of sessions, set sessionIsOpen to false
      if( key.equals( Commands.CMD_CLOSE_CONNECTION ) )
      {
         if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
         {
            CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "command is close connection" ); //$NON-NLS-1$
         }

         // An open session is closed first, so close-session blocks run before close-connection
         // blocks.
         if( sessionIsOpen )
         {
             if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
             {
                CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "session is open: running close session" ); //$NON-NLS-1$
             }
            runCommandBlocks( Commands.CMD_CLOSE_SESSION, closeSessionCommandBlocks );
            sessionIsOpen = false;
         }
         if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
         {
            CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "running close connection" ); //$NON-NLS-1$
         }
         runCommandBlocks( key, closeConnectionCommandBlocks );
         // Clearing the caches makes the next open compare against nothing, forcing the blocks to
         // run again.
         openSessionCommandBlocks = null;
         closeSessionCommandBlocks = null;
         closeConnectionCommandBlocks = null;
         return;
      }

      IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
      // Fetched for every key except close-connection. Only the open-connection branch uses it.
      List<IDataSourceConnectionCommandBlock> commandBlocks =  dsConnection.getCommandBlock( key );

      if( key.equals( Commands.CMD_OPEN_CONNECTION ) )
      {
         if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
         {
            CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "command is open connection, running open connection" ); //$NON-NLS-1$
         }

         runCommandBlocks( Commands.CMD_OPEN_CONNECTION, commandBlocks );

         // Caches all three lists now, so close-connection later runs the blocks known at open
         // time. sessionIsOpen is then reset and the nested CMD_OPEN_SESSION call runs the
         // open-session blocks and marks the session open.
         openSessionCommandBlocks = dsConnection.getCommandBlock( Commands.CMD_OPEN_SESSION );
         closeSessionCommandBlocks = dsConnection.getCommandBlock( Commands.CMD_CLOSE_SESSION );
         closeConnectionCommandBlocks = dsConnection.getCommandBlock( Commands.CMD_CLOSE_CONNECTION );

        /*
         * A new connection has no open session, so the open session command blocks
         * always run after opening a connection.
         */
         this.sessionIsOpen = false;

         // opening a connection also opens a session
         updateConnection(Commands.CMD_OPEN_SESSION);
      }

      if( key.equals( Commands.CMD_OPEN_SESSION ) )
      {
         if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
         {
            CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "command is open session" ); //$NON-NLS-1$
         }

        /*
        * Find out if we have a new list of open and close session command blocks.
        * openSessionCommandBlocks and closeSessionCommandBlocks are the cached lists.
        */
         List<IDataSourceConnectionCommandBlock> newOpenSessionCommandBlocks =  dsConnection.getCommandBlock( Commands.CMD_OPEN_SESSION );
         List<IDataSourceConnectionCommandBlock> newCloseSessionCommandBlocks =  dsConnection.getCommandBlock( Commands.CMD_CLOSE_SESSION );

         // With a session already open and both lists unchanged, the call returns without
         // executing anything. This makes the repeated calls from prepare and getResultSet cheap.
         if (sessionIsOpen)
         {
            if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
            {
               CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "previous session still open" ); //$NON-NLS-1$
            }
           /*
            * If session is still open and there is difference between previous and new session
            * blocks we need to close the old session first before starting the new one.
            */
            if( compareCommandBlocks( newCloseSessionCommandBlocks, closeSessionCommandBlocks )
                  && compareCommandBlocks( newOpenSessionCommandBlocks, openSessionCommandBlocks )
                  )
            {
               // Previous block and new block matches and current session is still open so no need to reinitialize the session.
               return;
            }

            if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
            {
               CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "previous close session was not the same, running close session" ); //$NON-NLS-1$
            }

            // The old close-session blocks run before the new open-session blocks. A failure there
            // is only logged, so a new session still starts.
            try
            {
               runCommandBlocks( Commands.CMD_CLOSE_SESSION, closeSessionCommandBlocks );
            }
            catch (SQLException se)
            {
               // A failing close session is logged and the new session is still opened.
               JDBCLog.getLogger().log(LogLevel.ERROR, se);
            }
            sessionIsOpen = false;
         }

         if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
         {
            CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "running open session" ); //$NON-NLS-1$
         }

         // The caches are updated only after the open blocks succeed. If they throw, sessionIsOpen
         // stays false and the next call retries.
         runCommandBlocks( Commands.CMD_OPEN_SESSION, newOpenSessionCommandBlocks );
         openSessionCommandBlocks = newOpenSessionCommandBlocks;
         closeSessionCommandBlocks = newCloseSessionCommandBlocks;
         sessionIsOpen = true;
         return;
      }

      if( key.equals( Commands.CMD_CLOSE_SESSION ) )
      {
         if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
         {
            CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "command is close session" ); //$NON-NLS-1$
         }

         // With deferral on, the session is left open for reuse. With no close blocks there is
         // nothing to run. In both cases the session counts as open.
         if( configDeferCloseSession || closeSessionCommandBlocks.isEmpty() == true )
         {
            if (configDeferCloseSession)
            {
               if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
               {
                  CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "configDeferCloseSession is true" ); //$NON-NLS-1$
               }
            }
            else
            {
               if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
               {
                  CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "closeSessionCommandBlocks is empty" ); //$NON-NLS-1$
               }
            }

            sessionIsOpen = true;
            return;
         }

         if (CMD_BLOCK_CACHE_LOGGER.isOnIgnoreSLF4JLogger( LogLevel.INFO ))
         {
            CMD_BLOCK_CACHE_LOGGER.log( LogLevel.INFO, "running close session" ); //$NON-NLS-1$
         }

         // Reached only with deferral off and close blocks present.
         runCommandBlocks(Commands.CMD_CLOSE_SESSION, closeSessionCommandBlocks);
         sessionIsOpen = false;
      }

   }

   /**
    * Does nothing for null or empty lists. Otherwise a single Statement executes each SQL_COMMAND
    * block's "sql" text in list order. Other block types are skipped, and the first failure stops
    * the run and propagates after the statement is closed.
    */
   protected void runCommandBlocks( Commands key, List<IDataSourceConnectionCommandBlock> commandBlocks ) throws SQLException
   {
      if( commandBlocks != null && commandBlocks.size() > 0 )
      {
         JDBCLog.getLogger().log(String.format(COMMAND_BLOCK_EXECUTION_STARTED, connection.hashCode(), key.getName()));
         JDBCLog.getLogger(LogLevel.WARN).log(String.format(COMMAND_BLOCK_EXECUTION_STARTED, connection.hashCode(), key.getName()));

         Statement stmt = connection.createStatement();
         try
         {
            for( int i = 0; i < commandBlocks.size(); i++ )
            {
               IDataSourceConnectionCommandBlock commandBlock = commandBlocks.get( i );
               if( commandBlock.getType() == IDataSourceConnectionCommandBlock.CommandBlockType.SQL_COMMAND )
               {
                  String command = (String) commandBlock.getProperty( "sql" ); //$NON-NLS-1$
                  stmt.execute( command );
               }
            }
         }
         finally
         {
            // Closing in finally releases the statement even when a block fails part way.
            stmt.close();
            JDBCLog.getLogger().log(String.format(COMMAND_BLOCK_EXECUTION_COMPLETED, connection.hashCode()));
         }
      }
   }

   public String getCryptoHandle()
   {
      return cryptoHandle;
   }

   /**
    * Used by updateConnection to decide whether the cached session blocks still match the data
    * source's current lists. Two nulls match, one null does not, and lists of different sizes do
    * not.
    */
   private boolean compareCommandBlocks( List<IDataSourceConnectionCommandBlock> lhs,
                                         List<IDataSourceConnectionCommandBlock> rhs )
   {
       boolean res = true;
      // Both lists are null, or they have the same size and matching blocks
      if( lhs == null && rhs == null ) return true;

      if( lhs == null || rhs == null ) return false;

      int size = lhs.size();
      if (size != rhs.size()) return false;

      for (int i=0; i<size && res; i++)
      {
        IDataSourceConnectionCommandBlock left = lhs.get(i);
        boolean found = false;
        for(int j=0; j<size && !found; j++)
        {
           IDataSourceConnectionCommandBlock right = rhs.get(i);
           if(left.compareTo(right))
           {
              found = true;
           }
        } // for j
        res = found;
      } // for i

      return res;
   }

   /**
    * Always throws. Adaptor logon failures keep their sub-code under the equivalent
    * LogonFailureException code, unknown sub-codes become UNKNOWN, and any other SQLException is
    * also UNKNOWN.
    */
   protected void mapConnectionException(SQLException e) throws LogonFailureException
   {
      LogonFailureException logonEx = new LogonFailureException(dataSource, e);
      if (e instanceof SQLCognosInvalidLogonException)
      {
         SQLCognosInvalidLogonException sqle = (SQLCognosInvalidLogonException) e;
         SQLCognosInvalidLogonException.SubCode subCode = sqle.getSubCode();
         if (subCode == SQLCognosInvalidLogonException.SubCode.INVALID_CREDENTIALS)
         {
            logonEx.setSubCode(LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
         }
         else if (subCode == SQLCognosInvalidLogonException.SubCode.INVALID_CONN_STRING)
         {
            logonEx.setSubCode(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
         }
         else if (subCode == SQLCognosInvalidLogonException.SubCode.INVALID_CUBE_PWD)
         {
            logonEx.setSubCode(LogonFailureException.SubCodeEnum.INVALID_CUBE_PWD);
         }
         else if (subCode == SQLCognosInvalidLogonException.SubCode.INVALID_SERVER)
         {
            logonEx.setSubCode(LogonFailureException.SubCodeEnum.INVALID_SERVER);
         }
         else if (subCode == SQLCognosInvalidLogonException.SubCode.MAX_CONNECTIONS)
         {
            logonEx.setSubCode(LogonFailureException.SubCodeEnum.MAX_CONNECTIONS);
         }
         else if (subCode == SQLCognosInvalidLogonException.SubCode.NO_CONNECTION)
         {
            logonEx.setSubCode(LogonFailureException.SubCodeEnum.NO_CONNECTION);
         }
         else if (subCode == SQLCognosInvalidLogonException.SubCode.XML_TAG_FAULT)
         {
            logonEx.setSubCode(LogonFailureException.SubCodeEnum.XML_TAG_FAULT);
         }
         else
         {
            logonEx.setSubCode(LogonFailureException.SubCodeEnum.UNKNOWN);
         }
         throw logonEx;
      }

      logonEx.setSubCode(LogonFailureException.SubCodeEnum.UNKNOWN);
      throw logonEx;
   }

   /*
    * Get the name of the collation sequence used on the db
    * @return null if a collation sequence cannot be found
    */
   private String retrieveDBSessionInfo() throws SQLException
   {
      // Without a collation query in the capabilities, returns the LOCALSORT connection parameter
      // (possibly null) and does not store the collation property. Otherwise it runs the query,
      // reads the name from column 1 and the weight from column 2, maps them, stores and returns
      // the result.
      StringBuilder collationSequenceName = new StringBuilder();

      String collationSQL = capabilities.getStringValue("collation.sequence.sql", null); //$NON-NLS-1$
      if (collationSQL == null || collationSQL.equals(""))  //$NON-NLS-1$
      {
         JDBCLog.getLogger().log("No SQL statement found for collation sequence query."); //$NON-NLS-1$
         return (String) dataSource.getDataSourceConnection().getConnectionParameter(LOCALSORT);
      }

      JDBCLog.getLogger().log("Retrieving collation sequence."); //$NON-NLS-1$

      Statement stmt = null;
      ResultSet rSet = null;
      String collationSequenceMappingName;
      String collatorWeight;
      try
      {
         stmt = connection.createStatement();
         // If the query produces an update count instead of rows, the method returns null without
         // storing anything.
         if( stmt.execute(collationSQL) == false ) return null;

         rSet = stmt.getResultSet();
         rSet.next();
         collationSequenceMappingName = rSet.getString(1);

         if( collationSequenceMappingName == null || collationSequenceMappingName.length() == 0 )
         {
            JDBCLog.getLogger().log("No results returned for collation sequence query."); //$NON-NLS-1$
         }

         // A result with one column, or any error reading column 2, falls back to the primary
         // weight.
         try
         {
            collatorWeight = rSet.getString(2);
         }
         catch( Exception e )
         {
            collatorWeight = CollatorPoolFactory.CollatorWeight.PRIMARY.getName();
         }
      }
      finally
      {
         if (rSet != null)
            rSet.close();
         if (stmt != null)
            stmt.close();
      }


      //Get the mapping from the collation sequence to the ICU collation sequence.
      //	Sample Mappings:
      //		collation.sequence.mapping.ISO-8859-1.COMPAT=ISO-8859-1,LCASE
      //		collation.sequence.mapping.ISO-8859-1.NA=ISO-8859-1,IDENTICAL
      //		collation.sequence.mapping.ISO8859_1.NA=ISO8859_1,IDENTICAL
      //		collation.sequence.mapping.SQL_EBCDIC297_1E01_IUCV.COMP=EBCDIC-US,LCASE
      String property = capabilities.getStringValue(String.format("collation.sequence.mapping.%1$s", collationSequenceMappingName), null); //$NON-NLS-1$
      // Mapping keys are "collation.sequence.mapping." plus the returned name. With no mapping, an
      // explicit LOCALSORT wins. Otherwise the result is ":" plus a level, meaning the run locale
      // at that strength.
      if( property == null )
      {
         JDBCLog.getLogger(LogLevel.WARN).log(String.format("No collation sequence mapping found for %1$s. Using run locale", collationSequenceMappingName)); //$NON-NLS-1$

         JDBCLog.getLogger(LogLevel.WARN).log(String.format("Collation sequence weight name is %1$s will be used in the run locale", collatorWeight)); //$NON-NLS-1$

         if( dataSource.getDataSourceConnection().getConnectionParameter(LOCALSORT) != null )
         {
            collationSequenceName.append((String) dataSource.getDataSourceConnection().getConnectionParameter(LOCALSORT));
         }
         else
         {
            // CI_AI maps to primary, CI_AS to secondary, and anything else (including the primary
            // fallback name) to tertiary. That name is then turned into a level by
            // getCollationLevel.
            if( collatorWeight.equals( "CI_AI" ) ) //$NON-NLS-1$
               collatorWeight = CollatorPoolFactory.CollatorWeight.PRIMARY.getName();
            else if( collatorWeight.equals( "CI_AS" ) ) //$NON-NLS-1$
               collatorWeight = CollatorPoolFactory.CollatorWeight.SECONDARY.getName();
            else
               collatorWeight = CollatorPoolFactory.CollatorWeight.TERTIARY.getName();

            collatorWeight = CollatorPoolFactory.getCollationLevel( collatorWeight );

            collationSequenceName.append( COLON );
            // If getCollationLevel yields null, the primary abbreviation is used, so the result is
            // never a bare ":".
            if( collatorWeight != null )
               collationSequenceName.append( collatorWeight );
            else
               collationSequenceName.append( CollatorPoolFactory.CollatorWeight.PRIMARY.getAbbreviation());
         }
      }
      else
      {
         // The mapping must be "<name>,<weight>", e.g. "ISO-8859-1,LCASE". That gives
         // "ISO-8859-1:" plus the level for LCASE. Any other number of parts returns null.
         String[] seqAndWeight = property.split(","); //$NON-NLS-1$
         if (seqAndWeight.length != 2)
         {
            JDBCLog.getLogger().log(String.format("Expected <collationName>,<collationWeight> got %1$s", property)); //$NON-NLS-1$
            return null;
         }

         collationSequenceName.append(seqAndWeight[0].trim());
         // If the weight has no known level, only the name is kept, without a colon.
         collatorWeight = CollatorPoolFactory.getCollationLevel(seqAndWeight[1].trim());
         if( collatorWeight != null )
         {
            collationSequenceName.append( COLON );
            collationSequenceName.append( collatorWeight );
         }
      }
      String ret = collationSequenceName.toString();
      setDatabaseCollationSequence(ret);
      return ret;
   }

   /**
    * Returns null without storing when the capabilities lack a charset query or the query returns
    * no row. Otherwise the charset is stored under DATABASE_CHARSET_NAME for getDatabaseCharset.
    */
   private String retrieveCharset() throws SQLException
   {
      String charsetSQL = null;
      charsetSQL = capabilities.getStringValue("database.charset.sql", null); //$NON-NLS-1$

      if (charsetSQL == null || charsetSQL.equals(""))  //$NON-NLS-1$
      {
         JDBCLog.getLogger().log("No SQL statement found for datbase charset query."); //$NON-NLS-1$
         return null;
      }

      String charsetName = null;
      JDBCLog.getLogger().log(String.format("Retrieving database character set: %s", charsetSQL)); //$NON-NLS-1$

      charsetName = executeSingleValueSQL(charsetSQL);

      if (charsetName == null)
      {
         JDBCLog.getLogger().log("No results returned for database charset query."); //$NON-NLS-1$
         return null;
      }

      setProperty(DATABASE_CHARSET_NAME, charsetName);
      return charsetName;
   }

   /**
    * Returns column 1 of the first row, or null when there is no result set or no row. A false
    * result from execute is only logged, and the result set is still requested.
    */
   private String executeSingleValueSQL(String sqlText) throws SQLException
   {
      Statement statement = null;
      ResultSet rSet = null;
      String databaseProperty = null;
      try
      {
         statement = connection.createStatement();
         if (statement.execute(sqlText) == false)
         {
            JDBCLog.getLogger().log(String.format("SQL query %1$s failed",  sqlText)); //$NON-NLS-1$
         }

         rSet = statement.getResultSet();
         if (rSet == null || rSet.next() == false)
         {
            // Skip setting value.
            statement.close();
            return null;
         }
         databaseProperty = rSet.getString(1);
      }
      finally
      {
         if (rSet != null)
         {
            rSet.close();
         }
         if (statement != null)
         {
            statement.close();
         }
      }
      return databaseProperty;
   }

   /*
    * Retrieve the "subtype" of the Connection from the adaptor connection.
    */
   protected String getSubtype(DatabaseMetaData metadata) throws SQLException
   {
        // The subtype lives on the adaptor connection, so a wrapper is looked through first.
        if( connection instanceof XQEConnectionWrapper)
        {
            XQEConnectionWrapper wrapped = (XQEConnectionWrapper) connection;
            IAdaptorConnection ac = (IAdaptorConnection) wrapped.getJDBCConnection();
            return ac.getSubType();
        }
        return connection.getSubType();
   }

   /*
    * Retrieve the "version" of the database as major.minor.
    */
   protected String getVersion(DatabaseMetaData metadata) throws SQLException{
	   // E.g. major 11, minor 5 gives "11.5". Errors propagate to connect, which leaves the
	   // version empty.
	   String version = String.format( VERSION_FORMAT, metadata.getDatabaseMajorVersion(), metadata.getDatabaseMinorVersion());
      return version;
   }

   public void disconnect() throws JDBCException
   {
       // The cache is released first, so cached result sets are dropped even if closing the
       // connection fails.
       cacheMgr.release();
       try
      {
            if (connection != null)
            {
                try
                {
                    // Close-connection handling runs any open session's close blocks first. The
                    // finally below closes the driver connection even if those blocks throw.
                    updateConnection(Commands.CMD_CLOSE_CONNECTION);
                }
                finally
                {
                    connection.close();
                }
            }
        }
      catch (SQLException e)
      {
          throw new JDBCException(XQEMessageKeys.JDB_FreeConnectionFailure,e);
      }
   }

   protected PreparedStatement prepareCall( IExecutionEnvironment env, String sqlQuery ) throws SQLException
   {
       logIPFNativeQuery(env, sqlQuery);

      // Wraps the text in JDBC escape braces, so "CALL P(1)" is prepared as "{CALL P(1)}".
      return connection.prepareStatement(String.format( "{%1$s}", sqlQuery ));
   }

   /**
    * Builds "{ CALL " + fullPath + name + " (" + arguments + ") }". For example, path "C.S.", name
    * "P" and arguments "?" and "5" give "{ CALL C.S.P (?, 5) }". A null argument list gives empty
    * parentheses.
    */
   public PreparedStatement prepareCall(IExecutionEnvironment env, String canonicalName, String schema, String fullPath, List<XSql.StoredProcedureArgument> arguments) throws SQLException
   {
      StringBuilder buffer = new StringBuilder();

      StringBuilder name = new StringBuilder(fullPath);
      name.append(canonicalName);

      buffer.append("{ CALL ");   //$NON-NLS-1$
      buffer.append(name);

      int numArgs = 0;
      if (arguments != null)
      {
         numArgs = arguments.size();
      }

      buffer.append(" (");   //$NON-NLS-1$
      for (int i=0;i<numArgs;i++)
      {
         if (i>0)
         {
            buffer.append(", ");   //$NON-NLS-1$
         }
         buffer.append(arguments.get(i).getArgumentValue());
      }

      //JDBC escape sequence
      buffer.append(") }");   //$NON-NLS-1$

      String query = buffer.toString();

      logIPFNativeQuery(env, query);

      return connection.prepareCall(query);
   }

   public PreparedStatement prepare( IExecutionEnvironment env, String sqlQuery ) throws SQLException
   {
      // Opening the session first makes sure the session command blocks have run before any
      // statement is prepared.
      updateConnection(Commands.CMD_OPEN_SESSION);

      PreparedStatement statement;
      // Only an exact upper-case "CALL " prefix takes the call path. Everything else is prepared
      // with the fixed 100-row fetch size.
      boolean isCall = sqlQuery.startsWith("CALL ");   //$NON-NLS-1$
      if (isCall)
      {
         statement = prepareCall(env, sqlQuery);
      }
      else
      {
         statement = prepareStatement(env, sqlQuery, FETCH_SIZE);
      }

      return statement;
   }

   public PreparedStatement prepare(IExecutionEnvironment env, SQLQueryArguments queryArgs) throws SQLException
   {
      // Prepare the connection for execution.
      prepareConnection( env, queryArgs );

      PreparedStatement statement;
      if (queryArgs.isCallStatement())
      {
         String spSchemaName = queryArgs.getStoredProcedureSchema();

         //Depending on the capabilities, decide how to craft the CallableStatement.
         String spCatalogName = queryArgs.getStoredProcedureCatalog();
         // The qualifier always ends with its separator, so prepareCall can append the procedure
         // name directly.
         StringBuilder spQualifier = new StringBuilder();

         // have a catalog name, so get a qualified reference to a stored procedure
         if (spCatalogName != null)
         {
            StringBuilder catalogName = new StringBuilder();
            // The catalog is delimited with the catalog delimiter and followed by the catalog
            // separator taken from the capabilities.
            SQLIdentifier.delimitName(catalogName , spCatalogName, capabilities.getCatalogDelimiter(), false);
            spQualifier.append( catalogName + getCapabilities().getCatalogSeparator() );

            if( spSchemaName != null){
               StringBuilder schemaName = new StringBuilder();
               SQLIdentifier.delimitName(schemaName, spCatalogName, capabilities.getSchemaDelimiter(), false);

               spQualifier.append( spSchemaName + DOT );
            }else if( capabilities.getBooleanValue("supports.schemasInDataManipulation") == true ){ //$NON-NLS-1$
               // Catalog without schema. When schemas are allowed in DML, an empty schema part is
               // added, so with "." separators the call reads like "C..P".
               spQualifier.append(DOT);
            }

         }
         else if (spSchemaName != null) // don't have catalog, but have schema
         {
             StringBuilder schemaName = new StringBuilder();

             // Schema only: the qualifier becomes the schema followed by ".".
             SQLIdentifier.delimitName( schemaName, spSchemaName, capabilities.getSchemaDelimiter(), false );
             spQualifier.append( spSchemaName + DOT );
         }

        //set jdbc transaction access mode if required
        setStoredProcedureTransactionAccessMode(env);

        // fully qualified is ready to be populated with arguments.
         statement = prepareCall(env, queryArgs.getStoredProcedureName(), spSchemaName, spQualifier.toString(), queryArgs.getStoredProcedureArguments());

         // Must register parameters before execution.
         registerParameters(statement, queryArgs);
      }
      else
      {
         // Non-call queries get a fetch size scaled to the expected row width (see
         // calculateFetchSize).
         int fetchSize = calculateFetchSize(env, queryArgs);
         statement = prepareStatement( env, queryArgs.getSQLQuery(), fetchSize );
      }

      return statement;
   }

   public Statement createStatement( IExecutionEnvironment env, SQLQueryArguments queryArgs ) throws SQLException
   {
      // Prepare the connection for execution.
      prepareConnection( env, queryArgs );

      // A plain Statement for text executed later. The query is logged to the audit log now,
      // although it is not yet run.
      Statement statement = connection.createStatement();
      int fetchSize = calculateFetchSize(env, queryArgs);
      setFetchSizeStatement(statement, fetchSize);

      logIPFNativeQuery(env, queryArgs.getSQLQuery());

      return statement;
   }

   private void prepareConnection(IExecutionEnvironment env, SQLQueryArguments queryArgs) throws SQLException
   {
      // Opens the session, runs JDBC_PREPARE hooks, and applies connection attributes. Every
      // exception here comes out as a SQLException holding only the original message.
      XQEConfiguration xqeConfig;

      // check if session is open and open session if needed to make sure the connection is valid.
      updateConnection(Commands.CMD_OPEN_SESSION);

      try
      {
         SQLQueryNode ast = queryArgs.getSqlAST();
         xqeConfig = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();

         if (HookManager.hooksDefined(HookEvent.JDBC_PREPARE))
         {
            // Hooks receive the hook environment, the live adaptor connection and the query AST,
            // so they can change the connection before the statement exists.
            HookEnvironment hEnv = new HookEnvironment(env, dataSource);
            HookManager.execute(HookEvent.JDBC_PREPARE, new Object[]
            {
               hEnv, connection, ast
            });
         }

         if (xqeConfig.connectionAttributesEnabled())
         {
             // The attributes come from the AST's "applicationContext" property and are sent to
             // the adaptor on each preparation while the feature is enabled.
             Properties context = (Properties) ast.getPropertyValue("applicationContext"); //$NON-NLS-1$
             JDBCLog.getLogger(LogLevel.INFO).log("Setting connection attributes");  //$NON-NLS-1$
             // Set the connection attributes.
             connection.setConnectionAttributes(context);
         }
      }
      catch (Exception e)
      {
         throw new SQLException(e.getLocalizedMessage());
      }

   }

   /**
    * Converts a buffer size in bytes into a row count. rowSize comes from the calculated rowset
    * info (at least 1). The buffer is clamped to 10 KB to 10 MB, and the count to 10 to 25600. For
    * example, 102400 bytes with 200-byte rows gives 512 rows.
    */
   private int calculateFetchSize(IExecutionEnvironment env, SQLQueryArguments queryArgs)
   {
      /*
       * bufferSize is the result set memory buffer size in bytes
       */
      int rowSize = 1;
      IRowsetInfo rowSetInfo = queryArgs.getCalculatedRowsetInfo();
      if (rowSetInfo != null)
      {
         // Rows of unknown width count as 1 byte, which pushes the count to the 25600 maximum for
         // any buffer above 25600 bytes.
         rowSize = Math.max(1, ((RowsetInfo) rowSetInfo).getRowLengthNoDefault()); // row size in bytes
         JDBCLog.getLogger().log( LogLevel.TRACE, "Row size is: " + rowSize + STR_BYTES);  //$NON-NLS-1$
      }

      int bufferSize = defaultFetchBufferSize;
      if (fetchBufferSize == -1)
      {
         // The 2 MB all-rows buffer applies only when the connection sets no size and the global
         // setting is exactly 100 KB. Any other global value disables it. With 200-byte rows it
         // gives 2097152 / 200 = 10485 rows.
         if (defaultFetchBufferSize == DEFAULT_FETCH_BUFFER_SIZE)
         {
            if (env.getGovernors() != null)
            {
               Governors governors = env.getGovernors();
               Governors.ExecutionOptimization optimization = governors.getExecutionOptimization();
               if (optimization.equals(Governors.ExecutionOptimization.ALLROWS))
               {
                  bufferSize = DEFAULT_ALLROWS_FETCH_BUFFER_SIZE;
               }
            }
         }
      }
      else
      {
          JDBCLog.getLogger().log(LogLevel.TRACE, "Fetch buffer size set in connection is: " + fetchBufferSize + STR_KB); //$NON-NLS-1$

         if(fetchBufferSize > MAX_FETCH_BUFFER_CONFIG){
            // The cap is written back to the field, so later calls on this connection use the
            // capped value without logging again.
            fetchBufferSize = MAX_FETCH_BUFFER_CONFIG;
            JDBCLog.getLogger().log(LogLevel.TRACE, "Fetch buffer size too large, set to MAX: " + fetchBufferSize + STR_KB);              //$NON-NLS-1$
         }

         bufferSize = fetchBufferSize * KILO;
         JDBCLog.getLogger().log(LogLevel.TRACE, "Buffer size calculated is: " + bufferSize + STR_BYTES); //$NON-NLS-1$
      }

      // Clamps whatever source was chosen. A connection value of 0 gives 0 bytes, which becomes
      // 10240.
      if( bufferSize > MAX_FETCH_BUFFER_SIZE)
      {
         bufferSize = MAX_FETCH_BUFFER_SIZE;
         JDBCLog.getLogger().log(LogLevel.TRACE, "Buffer size set to MAX: " + bufferSize + STR_BYTES); //$NON-NLS-1$
      }
      else if(bufferSize < MIN_FETCH_BUFFER_SIZE )
      {
         bufferSize = MIN_FETCH_BUFFER_SIZE;
         JDBCLog.getLogger().log(LogLevel.TRACE, "Buffer size set to MIN: " + bufferSize + STR_BYTES); //$NON-NLS-1$
      }

      // Example: a 10 MB buffer with 4-byte rows gives 2621440, capped to 25600. A 100 KB buffer
      // with 20000-byte rows gives 5, raised to 10.
      int fetchSize = Math.max(Math.min((bufferSize / rowSize), MAX_FETCH_SIZE), MIN_FETCH_SIZE);
      JDBCLog.getLogger().log(LogLevel.TRACE, "Fetch size is: " + fetchSize);  //$NON-NLS-1$
      return fetchSize;
   }

    /**
     * This method will look at the metadata properties of the stored proc data source, and set the transaction access mode accordingly.
     *
     * @param executionEnvironment
     * @throws SQLException
     */
   
    private void setStoredProcedureTransactionAccessMode(IExecutionEnvironment executionEnvironment) throws SQLException
    {
  	    // Setting name in the multi-request configuration. It defaults to enabled, and when
  	    // disabled the connection's access mode is left untouched.
  	    String accessModeSwitch = "queryExecution.jdbcTransaction.accessMode[@enabled]";		        //$NON-NLS-1$    

        boolean doTransactionAccessMode = executionEnvironment.getMultiRequestContext().fetchBooleanConfiguration(accessModeSwitch, true);

        if (doTransactionAccessMode)
        {
            Connection connectionWrapper = this.getConnection();
            IDataSource modelDatasource = this.getDataSource();
           
            String modelDatasourceName = modelDatasource.getName();
            // This property specifies how the JDBC driver handles transactional access mode
            // 'read' or 'write'; any other value leaves the driver setting unchanged
            Map<String, Object> dsMetadataProperties = modelDatasource.getMetadataProperties();
            // Data-source metadata property. Only the exact lower-case values "read" and "write"
            // change the connection, and any other value leaves the driver setting as it is.
            Object property = dsMetadataProperties.get("transactionAccessMode"); //$NON-NLS-1$

           
            // report back to the user if at "info" trace level in the server
            String readOnlyMsg = "read-only";  //$NON-NLS-1$
            String readWriteMsg = "read-write";  //$NON-NLS-1$
        
            // Logs the driver's current mode before any change.
            if (JDBCLog.isOn(LogLevel.INFO)) {
            	String defaultMsg;
                if (connectionWrapper.isReadOnly()) {
                   defaultMsg = readOnlyMsg;
                }
                else {
                   defaultMsg = readWriteMsg;
                }
                IMessageKey.Param3 messageKey = XQEMessageKeys.JDB_DefaultJDBCTransactionAccessMode;
    		    Locale locale = XQEMessages.getCurrProductLocale();
    		    String defaultTransactionMSG = XQEMessages.getMessage(messageKey, locale, modelDatasourceName, driverName, defaultMsg);

    		    JDBCLog.getLogger(LogLevel.INFO).log(defaultTransactionMSG);
            }


            if (property != null)
            {
                String transaction = (String) property;

                String message = null;

                Locale locale = XQEMessages.getCurrProductLocale();
                
                // A warning is sent back when the severity level allows it: either the driver
                // does not support the requested access mode, or the access mode that was set is reported.
                int severityLevel = executionEnvironment.getRequestEnvironment().getMaxSeverityLevel();
                
                if (transaction.equals("read")) { //$NON-NLS-1$
                    // The mode is read back after setting it. A driver that ignores setReadOnly
                    // produces the unsupported-mode message instead of the confirmation.
                    connectionWrapper.setReadOnly(true);
                    if (JDBCLog.isOn(LogLevel.INFO) || (severityLevel >= 3 )) {
                    	if (connectionWrapper.isReadOnly()) {
                           IMessageKey.Param2 messageKey = XQEMessageKeys.JDB_TransactionAccessMode;
                           message = XQEMessages.getMessage(messageKey, locale, readOnlyMsg, modelDatasourceName);
                        }
                        else {
                           IMessageKey.Param3 messageKey = XQEMessageKeys.JDB_UnsupportedTransactionAccessMode;
                           message = XQEMessages.getMessage(messageKey, locale, this.driverName, readOnlyMsg, modelDatasourceName);
                        }
                    }
                }
                else if (transaction.equals("write")) { //$NON-NLS-1$
                    connectionWrapper.setReadOnly(false);
                    if (JDBCLog.isOn(LogLevel.INFO) || (severityLevel >= 3 )) {
                    	if (connectionWrapper.isReadOnly()) {
                            IMessageKey.Param3 messageKey = XQEMessageKeys.JDB_UnsupportedTransactionAccessMode;
                            message = XQEMessages.getMessage(messageKey, locale, this.driverName, readWriteMsg, modelDatasourceName);
                         }
                         else {
                            IMessageKey.Param2 messageKey = XQEMessageKeys.JDB_TransactionAccessMode;
                            message = XQEMessages.getMessage(messageKey, locale, readWriteMsg, modelDatasourceName);
                         }
                     }
                }

                // A message exists only when INFO logging is on or the request's maximum severity
                // level is 3 or higher. It is added to the request as a nag only in the latter
                // case.
                if (message != null) {
                   if (severityLevel >= 3) {
                      executionEnvironment.addNag(message);
                   }
                   JDBCLog.getLogger(LogLevel.INFO).log(message);
                }
            }
        }
     }

   public PreparedStatement prepareStatement( IExecutionEnvironment env, String sqlQuery, int fetchSize ) throws SQLException
   {
      logIPFNativeQuery(env, sqlQuery);

      // Statement creation errors propagate. A fetch-size failure is only logged by
      // setFetchSizeStatement.
      PreparedStatement statement = connection.prepareStatement(sqlQuery);
      setFetchSizeStatement(statement, fetchSize);

      return statement;
   }

   /**
    * Single creation point for the tabular result, so subclasses can return their own result type.
    */
   protected JDBCTabularResult getResultSetImpl( XDataContext context, IPooledConnection pooledConnection,SQLQueryArguments queryArgs, Integer nodeId, JDBCDataProvider dataProvider )
   {
      return new JDBCTabularResult(context, pooledConnection, queryArgs, nodeId, dataProvider);
   }

   public final ITabularResultSet getResultSet(XDataContext nonCacheableContext, IPooledConnection pooledConnection, SQLQueryArguments queryArgs, Integer nodeId, JDBCDataProvider dataProvider)
   {
      // make sure that session, and connection is opened when executing the query
      try
      {
         // Runs the session command blocks before execution. Failures are rethrown unchecked
         // because this method declares no SQLException.
         updateConnection(Commands.CMD_OPEN_SESSION);
      }
      catch (SQLException e)
      {
         // throwing this way to preserve existing method signature
         throw new XQERuntimeException(e);
      }

      // The cache key is the SQL text. When the governors ask for it, the session command-block
      // text is prepended, so the same SQL under different session commands gets separate entries.
      String key = queryArgs.getSQLQuery();

      boolean  useCachedResults = queryArgs.isCacheable() && cacheMgr.isCachingEnabled();

      if (null != nonCacheableContext.getEnvironment() &&
          null != nonCacheableContext.getEnvironment().getGovernors() &&
          nonCacheableContext.getEnvironment().getGovernors().getCachePolicyConnectionCommandBlocks() )
      {
         key = prependCommandBlocks(key);
      }

      // The lookup is skipped after a user switch, but the query result may still be stored below.
      if (useCachedResults && !userSwitched)
      {
         CachedResultSet jdbcTabularResult = (CachedResultSet)cacheMgr.getCachedResultSet(key);

         if (jdbcTabularResult != null)
         {
            // A fresh hit returns the pooled connection at once, since no driver work is needed.
            // An expired hit gives back the reference taken by the lookup and falls through to
            // re-run the query.
            if (!isExpired(nonCacheableContext.getEnvironment().getGovernors(),
                          jdbcTabularResult.getTimeCreated()))
            {
               pooledConnection.returnConnection();
               return jdbcTabularResult;
            }
            // The reference taken by getCachedResultSet is given back for an expired entry.
            jdbcTabularResult.decrementReferenceCount();
         }
      }

      boolean cacheResultSet = useCachedResults;
      XDataContext context;

      // If we are going to cache the results from this query, then create a context that the
      // jdbcTabularResult can use and then hand off.
      if (cacheResultSet)
      {
         // The TCO cache cannot own result sets.
         context = new XDataContext( null, nonCacheableContext.getEnvironment() );
         // The caching context has no parent, so the cache rather than the request owns the
         // result. It shares the request's environment and copies its options.
         context.setOptions( nonCacheableContext.getOptions() );
      }
      else
      {
         context = nonCacheableContext;
      }

      JDBCTabularResult jdbcTabularResult = getResultSetImpl(context, pooledConnection, queryArgs, nodeId, dataProvider);

      IRowsetInfo rowsetInfo = jdbcTabularResult.getTabularRowsetInfo();
      ITabularResultSet resultSet = jdbcTabularResult;

      if (cacheResultSet && rowsetInfo != null)
      {
         cacheResultSet = true;
         // Any BLOB column disables caching for this result.
         for (IColumnInfo columnInfo : rowsetInfo.getColumnInfos())
         {
            if (columnInfo.getDataType().isBlob())
            {
               cacheResultSet = false;
               break;
            }
         }

         if (cacheResultSet)
         {
            IDataSource ds = queryArgs.getDataSource();
            // The manager may hand back the same object when it declines to cache. Only a
            // different object marks the tabular result as feeding the cache.
            resultSet = cacheMgr.createCachedResultSet(context,
                                                       jdbcTabularResult,
                                                       jdbcTabularResult,
                                                       dataProvider.getResourceTracker(), key, ds.getName());

            if (resultSet != jdbcTabularResult)
            {
               jdbcTabularResult.setIsCaching(true);
            }
         }
      }

      // An uncached result built in a detached context is attached to the request's context, so
      // its lifetime follows the request.
      if (jdbcTabularResult == resultSet && nonCacheableContext != context)
      {
         context.attachToParentAndTakeReference(nonCacheableContext);
      }

      return resultSet;
   }

   @Override
   public String explain( String query ) throws SQLException
   {
      // Null from the adaptor is returned unchanged. Otherwise the plan is normalised through an
      // XML value, and text that fails to parse comes back as
      // "<exception><![CDATA[plan]]></exception>".
      String plan =  connection.getQueryPlan( query );
      if ( plan != null )
      {
         try
         {
            XmlValue value = DataValueFactory.createXmlValue();
            value.set( plan );
            plan = value.getString();
         }
         catch ( Throwable t )
         {
            plan = String.format("<exception><![CDATA[%s]]></exception>", plan); //$NON-NLS-1$
         }
      }
      return plan;
   }

   /**
    * Based on the JDBC DataType int and its precision, create and return a data type
    * corresponding to the data type of the data source referenced.
    *
    */
   public IDataType createDataTypeFromJDBCType( ResultSetMetaData metadata, int columnNo )
   {
      IDataType xqeType = null;
      try
      {
         // Adaptor-specific codes for period, interval and time-zone types are mapped first, using
         // column precision where the type has one. Every other code goes to the standard JDBC
         // mapping. A metadata failure becomes a runtime error.
         switch (metadata.getColumnType(columnNo))
         {
            // Period types
            case AdaptorJDBCTypes.PERIOD_TIMESTAMP_WITH_TIME_ZONE:
               xqeType = DataTypeFactory.getPeriodType(DataTypeFactory.getTimestampWithTZType(metadata.getPrecision(columnNo)));
               break;
            case AdaptorJDBCTypes.PERIOD_TIMESTAMP:
               xqeType = DataTypeFactory.getPeriodType(DataTypeFactory.getTimestampType(metadata.getPrecision(columnNo)));
               break;
            case AdaptorJDBCTypes.PERIOD_TIME_WITH_TIME_ZONE:
               xqeType = DataTypeFactory.getPeriodType(DataTypeFactory.getTimeWithTZType(metadata.getPrecision(columnNo)));
               break;
            case AdaptorJDBCTypes.PERIOD_TIME:
               xqeType = DataTypeFactory.getPeriodType(DataTypeFactory.getTimeType());
               break;
            case AdaptorJDBCTypes.PERIOD_DATE:
               xqeType = DataTypeFactory.getPeriodType(DataTypeFactory.getDateType());
               break;

            // Day-time interval types
            case AdaptorJDBCTypes.INTERVAL_SECOND:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_SECOND);
               break;
            case AdaptorJDBCTypes.INTERVAL_MINUTE_TO_SECOND:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_MINUTE_TO_SECOND);
               break;
            case AdaptorJDBCTypes.INTERVAL_MINUTE:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_MINUTE);
               break;
            case AdaptorJDBCTypes.INTERVAL_HOUR_TO_SECOND:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_HOUR_TO_SECOND);
               break;
            case AdaptorJDBCTypes.INTERVAL_HOUR_TO_MINUTE:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_HOUR_TO_MINUTE);
               break;
            case AdaptorJDBCTypes.INTERVAL_HOUR:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_HOUR);
               break;
            case AdaptorJDBCTypes.INTERVAL_DAY_TO_SECOND:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_SECOND);
               break;
            case AdaptorJDBCTypes.INTERVAL_DAY_TO_MINUTE:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_MINUTE);
               break;
            case AdaptorJDBCTypes.INTERVAL_DAY_TO_HOUR:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY_TO_HOUR);
               break;
            case AdaptorJDBCTypes.INTERVAL_DAY:
               xqeType = DataTypeFactory.getIntervalDayTimeType(IntervalQualifier.INTERVAL_DAY);
               break;

            // Year-month interval types
            case AdaptorJDBCTypes.INTERVAL_MONTH:
               xqeType = DataTypeFactory.getIntervalYearMonthType(IntervalQualifier.INTERVAL_MONTH);
               break;
            case AdaptorJDBCTypes.INTERVAL_YEAR_TO_MONTH:
               xqeType = DataTypeFactory.getIntervalYearMonthType(IntervalQualifier.INTERVAL_YEAR_TO_MONTH);
               break;
            case AdaptorJDBCTypes.INTERVAL_YEAR:
               xqeType = DataTypeFactory.getIntervalYearMonthType(IntervalQualifier.INTERVAL_YEAR);
               break;

            // Types with time zone
            case AdaptorJDBCTypes.TIME_WITH_TIME_ZONE:
               xqeType = DataTypeFactory.getTimeWithTZType(metadata.getPrecision(columnNo));
               break;
            case AdaptorJDBCTypes.TIMESTAMP_WITH_TIME_ZONE:
               xqeType = DataTypeFactory.getTimestampWithTZType(metadata.getPrecision(columnNo));
               break;
            default:
               xqeType = DataTypeFactory.createDataTypeFromStandardJDBCType( metadata, columnNo );
               break;
         }
         return xqeType;
      }
      catch (SQLException e)
        {
         throw new XQERuntimeException(XQEMessageKeys.DAT_RSMDDataSourceAdapterError, e.toString());
        }
   }

   /**
    * A maxStatements of 0 or less means no known limit. With a limit of 5, the connection stops
    * being reusable once 5 statements are active.
    */
   public boolean isReusable()
   {
      return maxStatements <= 0 || nActiveStatements < maxStatements;
   }

   public Object getProperty( String key )
   {
      return properties.get(key);
   }

   public void setProperty( String key, Object val )
   {
      properties.put(key, val);
   }

   public boolean isClosed() throws SQLException
   {
      return connection.isClosed();
   }

   /*
    * Return the database charset retrieved when connecting.
    */
   @Override
   public String getDatabaseCharset()
   {
      return (String)getProperty(DATABASE_CHARSET_NAME);
   }

   @Override
   public Set<Object> getCachingStatistics()
   {
      return cacheMgr.getCachedEntrySet();
   }

   /**
    * Walks stored-procedure arguments. Only "?" arguments take positions, numbered 1, 2, ... in
    * order. OUT and INOUT are registered on a CallableStatement, IN and INOUT with a value are
    * bound, and any "?" without an in-value is recorded as a prompt position on queryArgs.
    */
   public void registerParameters( PreparedStatement statement, SQLQueryArguments queryArgs )
         throws SQLException
   {
      List<XSql.StoredProcedureArgument> spArgs = queryArgs.getStoredProcedureArguments();
      int parameterizedPosition = 1;
      List<Integer> idxListOfParameterizedSPArgsDefinedAsPrompts = new ArrayList<Integer>();
      for (int i = 0; i < spArgs.size(); i++)
      {
         if (spArgs.get(i).getArgumentValue().equals("?"))  //$NON-NLS-1$
         {
            String mode = spArgs.get(i).getMode();
            // Modes compare case-insensitively. Registration is skipped when the statement is not
            // a CallableStatement, e.g. one prepared through the text-only prepareCall.
            if ( ("OUT".equalsIgnoreCase(mode) || "INOUT".equalsIgnoreCase(mode)) && // Only put out params per request for CALL statements. //$NON-NLS-1$ //$NON-NLS-2$
                  statement instanceof CallableStatement )
            {
               int sqlJDBCType = DataTypeFactory.getJdbcDataType(spArgs.get(i).getDataType().getCCLTypeCode());
               ((CallableStatement) statement).registerOutParameter(parameterizedPosition, sqlJDBCType);
            }

            if ( ("IN".equalsIgnoreCase(mode) || "INOUT".equalsIgnoreCase(mode)) &&  // Only in and inout params are added to the PreparedStatement. //$NON-NLS-1$ //$NON-NLS-2$
                    spArgs.get(i).getInValue() != null) {
                int sqlJDBCType = DataTypeFactory.getJdbcDataType(spArgs.get(i).getDataType().getCCLTypeCode());
                setParameterValue(statement, parameterizedPosition, spArgs.get(i).getInValue(), sqlJDBCType);
            }
            // parameterized args without any value and are defined as prompts in FM model..
            if (spArgs.get(i).getInValue() == null)
            {
               // Example: arguments "5", "?"(IN, "3") and "?"(OUT, no value). Position 1 is bound
               // to 3, position 2 is registered as output and also listed as a prompt.
               idxListOfParameterizedSPArgsDefinedAsPrompts.add(Integer.valueOf(parameterizedPosition));
            }
            parameterizedPosition++;
         }
      }

      // put the list of parameterized args defined as prompts on queryArgs
      queryArgs.setIndexListOfParameterizedSPArgsDefinedAsPromptsInFM(idxListOfParameterizedSPArgsDefinedAsPrompts);
   }

   /**
    * Converts the string value with the standard parsers for the target type. A malformed value
    * throws the parser's unchecked exception, e.g. NumberFormatException for "x" as INTEGER.
    */
   protected void setParameterValue( PreparedStatement statement, int parameterizedPosition, String value, int sqlJDBCType ) throws SQLException
    {
        if (JDBCLog.isOn())
        {
            JDBCLog.log(String.format(PARAMETER_BINDING_LOG_STR, parameterizedPosition, sqlJDBCType, value));
        }

        switch (sqlJDBCType)
        {
            // TINYINT is bound as a short, so values outside -32768..32767 fail to parse.
            case Types.TINYINT:
            case Types.SMALLINT:
                statement.setShort(parameterizedPosition, Short.valueOf(value));
                break;
            case Types.BIGINT:
                statement.setLong(parameterizedPosition, Long.valueOf(value));
                break;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                statement.setString(parameterizedPosition, value);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                statement.setBigDecimal(parameterizedPosition, new BigDecimal(value));
                break;
            case Types.INTEGER:
                statement.setInt(parameterizedPosition, Integer.valueOf(value));
                break;
            case Types.FLOAT:
                statement.setFloat(parameterizedPosition, Float.valueOf(value));
                break;
            case Types.DOUBLE:
                statement.setDouble(parameterizedPosition, Double.valueOf(value));
                break;
            case Types.DATE:
                // Date.valueOf expects "yyyy-[m]m-[d]d", and Timestamp.valueOf below expects
                // "yyyy-mm-dd hh:mm:ss[.f...]".
                statement.setDate(parameterizedPosition, Date.valueOf(value));
                break;
            case Types.TIME:
                statement.setTime(parameterizedPosition, Time.valueOf(value));
                break;
            case Types.TIMESTAMP:
                statement.setTimestamp(parameterizedPosition, Timestamp.valueOf(value));
                break;
            case Types.CLOB:
                statement.setObject(parameterizedPosition, value);
                break;
            // Unknown types are passed to the driver as strings through setObject.
            default:
                // Since the data type is unknown set it as an object
                statement.setObject(parameterizedPosition, value);
                break;
        }
    }

   public boolean isGenericConnection()
   {
       return DataSourceTypeEnum.isGenericJDBC( this.dataSource.getType() );
   }

    /**
     * A driver rejecting the fetch size is only logged, so preparation still succeeds with the
     * driver's default.
     */
    protected void setFetchSizeStatement(Statement statement, int fetchSize)
    {
        try
        {
          statement.setFetchSize(fetchSize);
          JDBCLog.getLogger().log(LogLevel.TRACE, "Using statement fetch size set of " + fetchSize + " rows.");
        }
        catch (SQLException e)
        {
          JDBCLog.getLogger().log(LogLevel.ERROR, e);
        }
    }

   /**
    * Describes the columns of sqlText. It first tries prepare plus getMetaData. If the driver
    * gives no metadata, it executes the statement and reads the metadata of the first result set,
    * then builds one SQLQueryItem per column.
    */
   @Override
   public SQLQueryItemList getMetaData(IExecutionEnvironment environment, IPooledConnection pooledConnection, String sqlText)
   {
      Statement statement = null;
      ResultSetMetaData descriptor = null;
      SQLQueryItemList queryItems = null;
      try
      {
         // Tentatively populate the metadata, if driver doesn't support this
         // will throw
         try
         {
            // Goes through prepare, so a text starting with "CALL " is prepared as a call and the
            // session command blocks run first.
            statement = prepare(environment, sqlText);
            descriptor = ((PreparedStatement) statement).getMetaData();
         }
         catch (SQLFeatureNotSupportedException e)
         {
            // Ignore, might not be supported by the driver.
         }
         catch (SQLException e)
         {
            descriptor = null;
            SQLException e1 = processSQLException(e);
            // Unrecoverable errors mark the pooled connection unusable and end the method at once.
            if (isUnrecoverableConnection(e1) == true)
            {
               pooledConnection.setNotReusable();
               throw e1;
            }

            //rollback if not in auto-commit mode
            try
            {
                // Recoverable errors roll back an open transaction first, so the connection stays
                // usable. If the rollback fails, the pooled connection is marked unusable instead.
                if (!connection.getAutoCommit()){
                    connection.rollback();
                }
            }
            catch (SQLException ex)
            {
                pooledConnection.setNotReusable();
            }

            // statement is null only when prepare itself failed. With a prepared statement whose
            // metadata failed, execution is attempted below.
            if (statement == null)
            {
               throw e1;
            }
         }

         ResultSet resultSet = null;

         // If metadata was not found, need to execute & get a result set.
         if (descriptor == null)
         {
               Boolean hasResultSet = true;

               // Without a prepared statement, a plain Statement executes the text directly.
               if (statement == null)
               {
                  statement = connection.createStatement();
                  if (statement.execute(sqlText) == false)
                  {
                     hasResultSet = false;
                  }
               }
               else
               {
                  if (((PreparedStatement) statement).execute() == false)
                  {
                     hasResultSet = false;
                  }
               }

               if (hasResultSet == false)
               {
                  // Skips update counts until a result set appears or no results remain (update
                  // count -1). For example, a count of 3 followed by a result set ends with more
                  // set to true.
                  boolean more = statement.getMoreResults();
                  while (more == false && (statement.getUpdateCount() != -1))
                  {
                     more = statement.getMoreResults();
                  }
                  if (more == false)
                  {
                     // Driver did not return a result set.
                     throw new BindNativeSQLException(sqlText);
                  }
               }

               resultSet = statement.getResultSet();
               descriptor = resultSet.getMetaData();
            }

         // && binds tighter than ||, so this is mixed-case support, or mixed-case quoted support
         // together with a quote string.
         boolean isCaseSensitive = capabilities.isSupported("supports.mixedCaseIdentifiers") || capabilities.isSupported("supports.mixedCaseQuotedIdentifiers") //$NON-NLS-1$ //$NON-NLS-2$
               && capabilities.getIdentifierQuoteString() != null;

         boolean forceNullsOk = capabilities.isSupported("general.forceNullsOk"); //$NON-NLS-1$

         // We need to step through the JDBC descriptors to get the
         // descriptor information to create usable datatypes
         if (descriptor != null)
         {
            queryItems = new SQLQueryItemList(descriptor.getColumnCount());
            // JDBC columns are numbered from 1, while SQLQueryItem column numbers start at 0.
            for (int i = 0; i < descriptor.getColumnCount(); i++)
            {
               SQLQueryItem itemDesc = new SQLQueryItem();
               itemDesc.setSourceNo(0);
               itemDesc.setColumnNo(i);
               itemDesc.setTableName(descriptor.getTableName(i + 1));
               itemDesc.setName(descriptor.getColumnLabel(i + 1));
               itemDesc.setDataType(createDataTypeFromJDBCType(descriptor, i + 1));
               itemDesc.setCaseSensitivity(isCaseSensitive);
               // general.forceNullsOk makes every column nullable. Otherwise only columnNoNulls is
               // non-nullable, so an unknown nullability counts as nullable.
               if (forceNullsOk)
                  itemDesc.setNullable(true);
               else
                  itemDesc.setNullable(descriptor.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? false : true);
               queryItems.add(itemDesc);
            }
         }

         if (resultSet != null)
         {
            resultSet.close();
         }
         statement.close();
         return queryItems;
      }
      catch (SQLException e)
      {
         // Errors are first mapped by processSQLException. Unrecoverable ones become
         // XQEUnrecoverableConnectionException and also mark the pooled connection unusable.
         SQLException e1 = processSQLException(e);
         JDBCLog.getLogger(LogLevel.ERROR).log(sqlText + "\ncaused ", e1);//$NON-NLS-1$
         if (isUnrecoverableConnection(e1) == true)
         {
            pooledConnection.setNotReusable();
            throw new XQEUnrecoverableConnectionException(e1, e1.toString());
         }
         throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError, e1, e1.toString());
      }
      finally
      {
         if (statement != null)
         {
            try
            {
               statement.close();
            }
            catch (SQLException ex)
            {
               JDBCLog.getLogger().log(LogLevel.ERROR, ex);
            }
         }
      }
   }

   /**
    * Only the adaptor's unrecoverable-connection exception type counts.
    */
   public boolean isUnrecoverableConnection( SQLException e )
   {
      if( e instanceof SQLCognosUnrecoverableConnectionException ) return true;

      return false;
   }

   public SQLException processSQLException( SQLException e )
   {
      // The connection may map the exception to a more specific one
      if( e instanceof SQLCognosUnrecoverableConnectionException ) return e;
      // The adaptor may turn a driver error into its unrecoverable type. Otherwise a closed
      // connection wraps the error as unrecoverable, so pools discard it.
      e = connection.processSQLException( e );
      if( e instanceof SQLCognosUnrecoverableConnectionException ) return e;

      // A closed connection is treated as unrecoverable
      try
      {
         if( !this.isClosed() ) return e;

         return new SQLCognosUnrecoverableConnectionException( e );
      }
      catch( SQLException ex )
      {
          // If isClosed itself fails, the error is logged and the original exception is returned
          // unchanged.
          JDBCLog.getLogger(LogLevel.ERROR).log( ex );
         return e;
      }
   }

   protected void logIPFNativeQuery(IExecutionEnvironment env, String nativeSql)
   {
      // Audit logging of native SQL happens only when the audit appender exists and the audit
      // logger is enabled at level 20000. Otherwise the call returns without building anything.
      if (!XQEIPFAppender.instanceCreated())
      {
         return;
      }

      LogTypedLogger ipfLog = LogTypedLogger.getInstance("Audit.RTUsage.XQE.V5DataServer", LogAuditIndication.class);
      if (!ipfLog.isEnabled(20000))
      {
         return;
      }

      // The record carries thread id, operation "NativeQuery" and the SQL text, plus request and
      // session ids when the environment provides them.
      LogAuditIndication indication = new LogAuditAccessIndication("XQE", 0);
      indication.setLevel(20000);
      indication.setThreadID(String.valueOf(Thread.currentThread().getId()));
      indication.setOperation("NativeQuery");
      indication.setLogData(nativeSql);
      if (env != null)
      {
         String requestId = env.getRequestID();
         if (requestId != null)
         {
            indication.setRequestID(requestId);
         }
         if (env.getRequestEnvironment() != null)
         {
            String camSessionId = env.getRequestEnvironment().getCAMUserSessionID();
            if (camSessionId != null)
            {
               indication.setSessionID(camSessionId);
            }
         }
      }
      ipfLog.log(indication);
   }

   private void connectWithAuthentication( Locale runLocale ) throws JDBCException
   {
      // Priority order: an OIDC access token first, then any API key, and otherwise Kerberos or
      // plain user/password through driverConnectKerberos.
      if (null != mOIDCAccessToken)
      {
         driverConnectWithOIDC( runLocale );
         JDBCLog.getLogger(LogLevel.INFO).log(String.format("[JDBC OIDC] Created connection with OIDC authentication for the JDBC '%s' driver", driverName));
      }
      else if (authKey != null || secretKey != null)
      {
          driverConnectWithApiToken( runLocale );
          JDBCLog.getLogger(LogLevel.INFO).log(String.format("[JDBC ApiToken] Created connection with ApiToken authentication for the JDBC '%s' driver", driverName));
      }
      else
      {
         // Also the plain user/password route. Without the Kerberos property it falls through to
         // driverConnect.
         driverConnectKerberos( runLocale );
      }
   }

   protected void driverConnectKerberos( Locale locale )throws JDBCException
   {
      // credential holds a delegated Kerberos subject, either taken from the signon or created by
      // a JAAS login below.
      JCAMImpersonator.DelegatedCredential credential = null;
      boolean isSingleSignOn = false;

      boolean kerberos = false;

      // Either form of the Kerberos flag ends up as this key in connectionProps. The key is then
      // removed, so the driver never sees it.
      if (connectionString.contains(IBMCOGNOS_AUTHENTICATION_JAVA_KRB5))
      {
         connectionProps.put(IBMCOGNOS_AUTHENTICATION, JAVA_KRB5);
      }
      if(connectionProps.containsKey(IBMCOGNOS_AUTHENTICATION))
      {
         if (connectionProps.getProperty(IBMCOGNOS_AUTHENTICATION).equals(JAVA_KRB5))
         {
            kerberos = true;
         }
         connectionProps.remove(IBMCOGNOS_AUTHENTICATION);
      }

      /*
       * ibmcognos.authentication=java_krb5 connection property detected
       */
      if(kerberos)
      {
         JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC Kerberos] Java Vendor Is: " + System.getProperty("java.vendor")));   //$NON-NLS-1$
         JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC Kerberos] Discovered propertyibmcognos.authentication=java_krb5.")); //$NON-NLS-1$

         IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
         IDataSourceConnectionSignon signon = dsConnection.getSignon();

         // Kerberos needs some signon. A missing one fails as invalid credentials.
         if (signon == null)
         {
            JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC Kerberos] Signon is null, throwing Logon exception."));               //$NON-NLS-1$
            LogonFailureException logonEx = new LogonFailureException(dataSource, LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
            throw logonEx;
         }

         if (signon.getType() == IDataSourceConnectionSignon.SignonType.JAASSUBJECT)
         {
            // Subject-carrying signons are expected to be DelegatedCredentialSignon. A null
            // credential is treated as an internal error.
            credential = ((DelegatedCredentialSignon)signon).getDelegatedCredential();
            if (credential == null)
            {
               JDBCLog.getLogger().log(String.format("[JDBC Kerberos] Internal error, JAAS Subject is null in the signon, throw exception."));               //$NON-NLS-1$
               throw new JDBCException( XQEMessageKeys.GEN_UnexpectedException );
            }
            JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC kerberos] Extracted JAAS Subject from signon."));                                   //$NON-NLS-1$
            isSingleSignOn = true;
         }
         else if (userId != null && !(password == null || password.isEmpty()))
         {
            // A user ID with a non-empty password is used for a JAAS login. Anything less turns
            // single sign-on off.
            JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC Kerberos] received UID(%s)/PWD signon, will create a JAAS login context", userId));  //$NON-NLS-1$
            isSingleSignOn = true;
         }
         else
         {
            JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC Kerberos] received no login information in sign on, switch SSO off."));             //$NON-NLS-1$
            isSingleSignOn = false;
         }
      }

      // Without single sign-on the driver connects with whatever user and password
      // setConnectionProperties adds.
      if (!isSingleSignOn)
      {
         JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC Kerberos] Connecting with current default credentials ( SSO is OFF."));            //$NON-NLS-1$
         driverConnect( locale );
         return;
      }

      // Set before connecting, so setConnectionProperties leaves user and password out of the
      // Kerberos connection.
      isKerberized = true;

      // At TRACE level, output written to System.out during login and connect is captured here and
      // logged if the connect fails.
      ByteArrayOutputStream os = null;
      if (JDBCLog.isOn(LogLevel.TRACE))
      {
         os = new ByteArrayOutputStream();
      }

      if (credential == null)
      {
         /* create a jaas login context used for login if we do not have a subject and we have a UID and PWD */
         PrintStream old = System.out;
         // System.out is replaced process-wide during the login and restored on both the success
         // and the failure path.
         try
         {
            if (os != null)
            {
               PrintStream ps = new PrintStream(os);
               System.setOut(ps);
            }
            LoginContext lc = null;
            // Feeds the signon's user ID and password to the login module. Any other callback type
            // aborts the login.
            class SimpleCallbackHandler implements CallbackHandler
            {
               @Override
               public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
               {
                  for (int i = 0; i < callbacks.length; i++)
                  {
                     if (callbacks[i] instanceof NameCallback)
                     {
                        NameCallback nc = (NameCallback)callbacks[i];
                        nc.setName( userId );
                     }
                     else if (callbacks[i] instanceof PasswordCallback)
                     {
                        PasswordCallback pc = (PasswordCallback)callbacks[i];
                        pc.setPassword( password.toCharArray() );
                     }
                     else
                     {
                        throw new UnsupportedCallbackException(callbacks[i], "Internal error - unrecognized Callback"); //$NON-NLS-1$
                     }
                  }
               }
            }
            //First attempt to use internal jdbc default configuration, if none is found use
            //local configuration
            try
            {
                // The installed JAAS configuration is tried first. A LoginException here (for
                // example no such entry) switches to the helper's local configuration.
                lc = new LoginContext(JAAS_NOSSO_LOGIN_CONFIGURATION, new SimpleCallbackHandler());
            }
            catch (LoginException ex)
            {
                //lc is null
            }

            if (lc == null)
            {
                //attempt to use local configuration
                lc = new LoginContext(JAAS_NOSSO_LOGIN_CONFIGURATION, null,
                        new SimpleCallbackHandler(), new KerberosConnectionHelper.LocalConfiguration());
            }

            lc.login();
            System.setOut(old);
            // The subject from a successful login becomes an unconstrained delegated credential.
            credential = new JCAMImpersonator.DelegatedCredential(lc.getSubject());

         }
         catch (Exception e)
         {
            System.setOut(old);
            JDBCLog.getLogger(LogLevel.ERROR).log(String.format("[JDBC Kerberos] Login context failed: " + e.toString()));       //$NON-NLS-1$

            if (os != null)
            {
               JDBCLog.getLogger(LogLevel.ERROR).log(String.format("[JDBC Kerberos] Kerberos debug: " + os.toString()));       //$NON-NLS-1$
            }
            throw new JDBCException(XQEMessageKeys.JDB_SSOConnectionFailed, e);
         }
      }

      // Runs driverConnect inside Subject.doAs, so the driver sees the subject's Kerberos
      // credentials. A PrivilegedAction cannot throw checked exceptions, so failures come back as
      // the returned exception.
      class ConnectTask implements PrivilegedAction<Exception>
      {
         Locale locale;
         ByteArrayOutputStream os;
         Exception ex = null;
         ConnectTask(Locale theLocale, ByteArrayOutputStream theOs)
         {
            this.locale = theLocale;
            this.os = theOs;
         }

         @Override
         public Exception run()
         {
            PrintStream ps;
            PrintStream old = System.out;
            if (this.os != null)
            {
               ps = new PrintStream(this.os);
               System.setOut(ps);
            }
            try
            {
               driverConnect( this.locale );
            }
            catch (Exception e)
            {
               ex = e;
            }
            finally
            {
               System.setOut(old);
            }
            return ex;
         }

         public Exception getException()
         {
            return ex;
         }
      }
      ConnectTask connectTask = new ConnectTask( locale, os );

      try
      {
         // Constrained delegation passes the GSS credential itself as the "JGSSCredential" driver
         // property. A constrained credential without one fails before connecting.
         if (credential.isConstrained())
         {
            if(null == credential.getCredential())
            {
               JDBCLog.getLogger().log(LogLevel.TRACE, "[JDBC Kerberos] Using Constrained delegation with null credential."); //$NON-NLS-1$
               throw new JDBCException(XQEMessageKeys.JDB_CredentialNull);
            }
            JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC Kerberos] Using Constrained delegation with credential: " + credential.getCredential().toString()));   //$NON-NLS-1$
            connectionProps.put("JGSSCredential", credential.getCredential());                           //$NON-NLS-1$
         }
         else
         {
            // Unconstrained delegation relies on the subject alone. The first principal is logged
            // at TRACE.
            JDBCLog.getLogger().log(LogLevel.TRACE, String.format("[JDBC Kerberos] Using unconstrained delegation with principal: " + credential.getSubject().getPrincipals().toArray()[0].toString()));      //$NON-NLS-1$
         }
         Subject.doAs( credential.getSubject(), connectTask );
         // A null connection after doAs means driverConnect failed, so the captured exception is
         // rethrown for the handler below.
         if (connection == null)
         {
            throw connectTask.getException();
         }
      }
      catch(Exception e1)
      {
         JDBCLog.getLogger(LogLevel.ERROR).log(String.format("[JDBC Kerberos] Connection failed: %s", e1.toString()));         //$NON-NLS-1$
         if (os != null)
         {
            JDBCLog.getLogger(LogLevel.ERROR).log(String.format("[JDBC Kerberos] Kerberos debug: %s", os.toString()));            //$NON-NLS-1$
         }
         else
         {
            JDBCLog.getLogger(LogLevel.ERROR).log("[JDBC Kerberos] Set log level to TRACE to see Kerberos debug output"); //$NON-NLS-1$
         }
         // If a connection exists despite the failure, it is disconnected and the failure is
         // rethrown wrapped in a RuntimeException. A failing disconnect throws its own
         // JDBCException instead.
         if (connection != null)
         {
            try
            {
               disconnect();
               throw new RuntimeException(e1);
            }
            catch (JDBCException ex)
            {
               throw ex;
            }
         }
         throw new JDBCException(XQEMessageKeys.JDB_SSOConnectionFailed, e1);
      }
      JDBCLog.getLogger(LogLevel.INFO).log(String.format("[JDBC Kerberos] Connection succeeded")); //$NON-NLS-1$
   }

   private void driverConnectWithOIDC( Locale runLocale )throws JDBCException
   {
      // Pass the OIDC namespace and tokens to the driver as connection properties.
      this.connectionProps.put(OIDC_NAMESPACE, this.mOIDCNamespaceName);
      // The access token is decrypted here. Without a token, getOIDCAccessToken returns an empty
      // string.
      this.connectionProps.put(OIDC_ACCESS_TOKEN, getOIDCAccessToken());
      this.connectionProps.put(OIDC_ID_TOKEN, getOIDCIdToken());

      driverConnect( runLocale );
   }

   private void driverConnectWithApiToken( Locale runLocale ) throws JDBCException
   {
      // Only the keys actually present are added, then the normal driver connect runs.
      if ( this.authKey != null )
      {
    	  this.connectionProps.setProperty(AUTHKEY_CONNECTION_PROP, this.authKey);
      }
      if ( this.secretKey != null )
      {
    	  this.connectionProps.setProperty(SECRETKEY_CONNECTION_PROP, this.secretKey);
      }

      driverConnect( runLocale );
   }
   /**
    * List of details about the established connection.
    *
    * @return list of {@link XQEMessage} objects which include connection details.
    */
   protected List<XQEMessage> getConnectonDetails()
   {
      // Collects connection-test details: deprecation notices, product and driver names and
      // versions, subtype when known, the connect time and, when enabled, the block-list override
      // notice. It reads the adaptor's extra information, so it needs a live connection.
      List<XQEMessage> connectionDetails = new ArrayList<XQEMessage>();
      List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();

      Map<String, Object> info = connection.getExtraInformation();
      if( info.containsKey("greylistDriver") ){ //$NON-NLS-1$
         connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DriverGreylistedTestConnectionUI, jdbcDriverVersion, jdbcDriverName, messageContext));
      }

      if( info.containsKey("greylistServer") ){ //$NON-NLS-1$
         String[] greylistInfo = (String[])info.get("greylistServer"); //$NON-NLS-1$
         // The server notice uses element 0 of the adaptor's info array for that entry.
         connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_ServerGreylistedTestConnectionUI, databaseProductName, greylistInfo[0], messageContext));
      }

      // Details regarding the connection
      connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionInfo, "getDatabaseProductName", databaseProductName, messageContext)); //$NON-NLS-1$
      connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionInfo, "getDatabaseProductVersion", databaseProductVersion, messageContext)); //$NON-NLS-1$
      connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionInfo, "getDriverName", jdbcDriverName, messageContext)); //$NON-NLS-1$
      connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionInfo, "getDriverVersion", jdbcDriverVersion, messageContext)); //$NON-NLS-1$
      if (subtype != null)
      {
         connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionInfo, "subtype", subtype, messageContext)); //$NON-NLS-1$
      }

      connectionDetails.add(new XQEMessage(XQEMessageKeys.DS_DataSourceConnectionElapsedTime, String.valueOf(elapsedTime), messageContext));

      if (this.allowUnsupportedJDBCDatasourceVersions)
      {
         connectionDetails.add(new XQEMessage(XQEMessageKeys.JDB_BlackListOverride, messageContext));
      }

      return connectionDetails;
   }

   public boolean isTransformUid()
   {
      return this.localTransformUid;
   }


    public boolean castToNvarchar(){
        return this.castToNvarchar;
    }

   /**
    * These counters feed isReusable, so callers must pair each increment with a decrement.
    */
   public void incrementActiveStatementCount()
   {
      nActiveStatements++;
   }

   public void decrementActiveStatementCount()
   {
      nActiveStatements--;
   }

   public void removeResultSet(String key)
   {
      cacheMgr.removeResultSet(key);
   }

    /**
     * Builds a cache key that includes the session command blocks. Each value is inserted at the
     * front, so the final order is close-block text (last block first), then open-block text, then
     * the SQL. For example, SQL "S" with open block sql "A" and userName "u" becomes "uAS".
     */
    private String prependCommandBlocks(String key)
    {
        int cmdBlkSize = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        if (openSessionCommandBlocks != null )
        {
            cmdBlkSize = openSessionCommandBlocks.size();

            for ( int iter=0; iter < cmdBlkSize; iter++ )
            {
                IDataSourceConnectionCommandBlock cmdBlk = openSessionCommandBlocks.get(iter);
                String cmdBlkValue = (String)cmdBlk.getProperty("sql"); //$NON-NLS-1$
                if ( null != cmdBlkValue )
                {
                    sb.insert(0, cmdBlkValue);
                }

                cmdBlkValue = (String)cmdBlk.getProperty("userName"); //$NON-NLS-1$
                if ( null != cmdBlkValue )
                {
                   sb.insert(0, cmdBlkValue);
                }
            }
        }

        if (closeSessionCommandBlocks != null ) {
            cmdBlkSize = closeSessionCommandBlocks.size();

            for ( int iter=0; iter < cmdBlkSize; iter++ )
            {
                IDataSourceConnectionCommandBlock cmdBlk = closeSessionCommandBlocks.get(iter);
                String cmdBlkValue = (String)cmdBlk.getProperty("sql"); //$NON-NLS-1$
                if ( null != cmdBlkValue )
                {
                    sb.insert(0, cmdBlkValue);
                }

                cmdBlkValue = (String)cmdBlk.getProperty("userName"); //$NON-NLS-1$
                if ( null != cmdBlkValue )
                {
                     sb.insert(0, cmdBlkValue);
                }
            }
        }
        return sb.toString();
    }
    
	public String getOIDCIdToken() {
		return mOIDCIdToken;
	}

	public void setOIDCIdToken(String aOIDCIdToken) {
		mOIDCIdToken = aOIDCIdToken;
	}
	
	/**
	 * Decrypts on every call. An empty string stands for no token.
	 */
	public String getOIDCAccessToken()
	{
		if (null == mOIDCAccessToken)
		{
			return "";
		}

		return mOIDCAccessToken.decrypt();
	}

	public void setOIDCAccessToken(IEncryptedObject<String> aOIDCAccessToken) {
		mOIDCAccessToken = aOIDCAccessToken;
	}
	
	/**
	 * Unwraps 'CAMID("ns1")' to "ns1". Any other non-null namespace is returned unchanged with a
	 * warning. Null is returned when no namespace is defined, and connect rejects that.
	 */
	private static String getNameSpaceName(IDataSourceConnection dataSourceConnection)
	{
        String nameSpaceString = dataSourceConnection.getNamespace();
        if( null == nameSpaceString )
        {
            JDBCLog.getLogger(LogLevel.ERROR).log("[JDBC] Data source connection namespace is not defined."); //$NON-NLS-1$
            return null;
        }
        if (nameSpaceString.startsWith(CAMID_PREFIX) && nameSpaceString.endsWith(CAMID_SUFFIX))
        {
            return nameSpaceString.substring(CAMID_PREFIX.length(), nameSpaceString.length()-CAMID_SUFFIX.length());
        }
        else
        {
            // A namespace that is not a CAMID is returned unchanged.
            JDBCLog.getLogger(LogLevel.WARN).log(String.format("Unexpected namespace format [%s]. Expected 'namespace=CAMID(\"XXXXX\")'.", nameSpaceString));//$NON-NLS-1$
            return nameSpaceString;
        }
    }

    /**
     * -1 when ibmcognos.maxvarcharsize was absent or invalid.
     */
    public int getMaxVarcharSize(){
        return this.maxVarCharSize;
    }
    
    /**
     * 0 when ibmcognos.maxRowsRetrieved was absent or invalid.
     */
    public long getMaxRowsRetrieved(){
        return this.maxRowsRetrieved;
    }

     /**
     * See if data for this query is over the cache expiration threshold.
     *
     * @param governors Governors object
     * @param timeCreated Time that the cached result set was created.
     * @return True if the data cache is older than the threshold
     */
    private boolean isExpired(Governors governors, long timeCreated)
    {
        // Expiry is in seconds, and 0 or less means cached results never expire here. With a
        // 60-second expiry, a result created at time t is expired once the clock passes t + 60000
        // ms. Null governors never expire a result.
        return governors != null &&
            governors.getDataCacheEffectiveExpiry(null) > 0 &&
            System.currentTimeMillis() > timeCreated + (governors.getDataCacheEffectiveExpiry(null) * 1000 );
    }
}
