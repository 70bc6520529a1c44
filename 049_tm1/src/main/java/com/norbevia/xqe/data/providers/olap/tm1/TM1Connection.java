/*
 * Opens and owns one session with a TM1 server for the OLAP data provider, choosing how to log on
 * from the server's security mode. The constructor resolves that mode from a per-server cache,
 * logs on through the Basic, CAM, Mixed or WIA path, and maps logon errors to
 * LogonFailureException sub-codes. It then loads the user's group list. Security modes, user
 * groups and cube attribute definitions live in static maps shared by all connections. The first
 * two are filled under a per-key gate, so concurrent first requests for the same key wait for one
 * fetch instead of each calling the server. Async logon runs on a shared thread pool, bounded by a
 * configured timeout in milliseconds.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.parameters.CAMCryptoHandleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProductLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.tm1.connection.MetadataCacheContext;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1AdminHostParameter;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1NameSpaceParameter;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1PasswordParameter;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1ServerNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1UserNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.TM1CubeCache;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1ExceptionConverter;
import com.norbevia.xqe.data.providers.secbridge.IImpersonator;
import com.norbevia.xqe.data.providers.secbridge.ImpersonatorFactory;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.concurrent.Gate;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;
import com.ibm.norbevia.tm1.API;
import com.ibm.norbevia.tm1.AttributeDefinition;
import com.ibm.norbevia.tm1.SecurityMode;
import com.ibm.norbevia.tm1.Server;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each instance holds one Server handle from construction until close; callers reach the live
 * session through getServer and the metadata caches through getCubeCache and getContext.
 */
public class TM1Connection extends DefaultConnection {
	
	// Server capabilities

	// Please add to this list as required
	public enum ServerCapabilities {

		/*
			The minimum supported TM1 server version: 9.5.2.0
		*/
		MINIMUM_SUPPORTED_TM1_SERVER_VERSION(90520000),

		/*
		 * Base TM1 LoLAP compliance: 10.1.1.0
		 */
		BASE_TM1_LOLAP_COMPLIANCE(100110000),

		/*
			The null cell values are converted to undefined values at the TM1 server
		*/
		CONVERT_NULL_CELLS_TO_UNDEF_VALS(90520003);

		/**
		 * Lowest server version that has the capability, compared as a plain integer against
		 * Server.getVersion.
		 */
		private final int mVersion;

		ServerCapabilities(final int minSupportedVersion) {
			this.mVersion = minSupportedVersion;
		}

		/**
		 * Check if the TM1 server for the given connection has the capability
		 * 
		 * @param connection
		 *            The TM1 connection to check with.
		 * @return true: if the TM1 server has the capability. false: otherwise.
		 */
		public boolean hasCapability(final TM1Connection connection) {
			// Example: a server reporting 90520001 meets MINIMUM_SUPPORTED_TM1_SERVER_VERSION
			// (90520000) but not CONVERT_NULL_CELLS_TO_UNDEF_VALS (90520003). The connection must
			// not be closed, since getServer returns null afterwards.
			return (connection.getServer().getVersion() >= this.mVersion);
		}
	}
	
	/**
	 * Joins group names in the cached user-group string; for example, groups g1, g2 and g3 become
	 * "g1;g2;g3".
	 */
	private static final String USER_GROUP_SEPARATOR = ";";
	/**
	 * Format of the user-group cache key. Host "h", server "s" and passport "p" give h\s\p, so
	 * each passport gets its own entry per server.
	 */
	private static final String USER_GROUP_KEY = "%s\\%s\\%s"; // (adminhost,
	// servername,
	// CAM passport)
	private static final ConcurrentHashMap<String, Gate> USER_GROUP_GATE = new ConcurrentHashMap<String, Gate>();
	/**
	 * Seconds passed to Gate.await by a thread waiting for another thread's user-group fetch on
	 * the same key.
	 */
	private static final long USER_GROUP_GATE_WAIT_TIME = 10; // 10 seconds
	/**
	 * Key for the per-server caches (security mode and cube attribute definitions). Host "h" and
	 * server "s" give h\s.
	 */
	private static final String SERVER_ID_KEY = "%s\\%s"; // (adminhost,
	// servername)
	private static final long SEC_MODE_GATE_WAIT_TIME = 10; // 10 seconds
	/**
	 * Holds one gate per server key while that key's security mode is being fetched; the gate is
	 * removed again when the fetch ends.
	 */
	private static final ConcurrentHashMap<String, Gate> SEC_MODE_GATE = new ConcurrentHashMap<String, Gate>();
	

	/**
	 * Capacity of the user-group LRU cache below.
	 */
	private static final int USER_GROUP_CACHE_SIZE = 5000;
	/**
	 * User groups per host, server and passport key, bounded to USER_GROUP_CACHE_SIZE entries; an
	 * evicted entry is fetched again on the next miss.
	 */
	protected static ConcurrentSimpleDLinkLRUMap<String, UserGroupsMap> sUserGroupsMapTM1 = new ConcurrentSimpleDLinkLRUMap<String, UserGroupsMap>(USER_GROUP_CACHE_SIZE, true);
	/**
	 * Security mode per host\server key; this class only adds entries.
	 */
	protected static ConcurrentMap<String, SecurityModeMap> sSecurityModeMapTM1 = new ConcurrentHashMap<String, SecurityModeMap>();
	/**
	 * Full list of cube attribute definitions per host\server key. It is loaded on the first
	 * lookup for a server and reused afterwards.
	 */
	private static ConcurrentHashMap<String,AttributeDefinition[]> sCubeAttributeDefinitionMap = new ConcurrentHashMap<String, AttributeDefinition[]>();
	
	/**
	 * Live session; null before logon completes and after close.
	 */
	private Server mServer;
	/**
	 * Tag for log lines, taken from the identity hash in the constructor.
	 */
	private int mConnectionID = 0;
	private String mServerAdminHost = null;
	private String mServerName = null;
	private String mCAMPassport = null;
	private String mNameSpace = null;
	private String mUserName = null;
	private String mPassword = null;
	/**
	 * Session properties sent with every logon. connect resets this to empty and then appends
	 * optional settings.
	 */
	private String mSessionProperties = null;
	/**
	 * Set from the static security-mode cache in the constructor; it decides the logon path in
	 * connect and in callTM1Logon.
	 */
	private SecurityMode mServerSecurityMode = SecurityMode.Basic;
	/**
	 * Groups joined with USER_GROUP_SEPARATOR, or null when the security mode has no user groups.
	 */
	private String mUserGroups = null;
	private Locale mProductLocale = null;
	private final MetadataCacheContext mMetadataCacheContext;//caches really expensive MDX results.
	private final TM1CubeCache mCubeCache = new TM1CubeCache(this); // caches cube, dimension and dimension-subset information.
	/**
	 * Session property appended when the configuration key below is true.
	 */
	private static final String USE_FILLER_MEMBER = "HierarchyUseFillerMember=1";
	private static final String USE_FILLER_MEMBER_KEY = "queryExecution.hierarchyUseFillerMember[@value]"; 
	/**
	 * Set by setValidationOn and cleared by isValid once the server has answered.
	 */
	private boolean validationReq = false; // to indicate if the connection needs to be validated.
	/**
	 * Field initializers run after super(theDataProvider), so getDataProvider is already usable
	 * here. A missing property reads as false.
	 */
	private final boolean connectToTM1wAsyncTimeout = Boolean.valueOf(getDataProvider().getProperty("connectToTM1wAsyncTimeout")); // Boolean value indicate if the connection to TM1 can be established using separate thread
	/**
	 * Long.valueOf throws NumberFormatException when the property is missing or not a number,
	 * which aborts construction. The value is passed to Future.get as milliseconds.
	 */
	private final long connectionEstablishedTimeout = Long.valueOf(getDataProvider().getProperty("connectionEstablishedTimeout")); // number to indicate the number of milli seconds allowed to establish the connection
	/**
	 * Cleared when the async logon times out, so that a logon finishing later on the pool thread
	 * disposes its session instead of keeping it.
	 */
	boolean bConnectionStatus = true;

	/**
     * Parameterized Constructor for TM1connection
     * @param theDataProvider
     * @param parameters
     */
    public TM1Connection(
            final TM1DataProvider theDataProvider,
            final ConnectionParameters parameters)
    {
        super(theDataProvider);
        // The parameters must be stored before the getParameter and getProductLocale calls below,
        // which read them back.
        setConnectionParameters(parameters);
        
        mConnectionID = System.identityHashCode(this);
        mServerName = getParameter(TM1ServerNameParameter.class);
        mServerAdminHost = getParameter(TM1AdminHostParameter.class);
        mProductLocale = getProductLocale();
        // May contact the server on the first use of this host and server. Its result picks the
        // logon path, so it must run before connect.
        mServerSecurityMode = getStaticTM1ServerSecurityMode(mServerAdminHost, mServerName, mProductLocale);
        mNameSpace = getParameter(TM1NameSpaceParameter.class);
        mMetadataCacheContext = new MetadataCacheContext(mCubeCache);
        // An execution environment must be bound to the current thread. Its CAM passport is used
        // both for CAM logon and as part of the user-group cache key.
        final ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if(null == env) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
        mCAMPassport = env.getRequestEnvironment().getCAMPassport();
        try {
            // The connection time is stamped before and after logon.
            updateConnectionTime();
            connect();
            updateConnectionTime();
            
            TM1Log.TM1LogWrapper.log(
                TM1Log.CONN_LOG_ON_OFF,
                LogLevel.TRACE,
                "[CONNECTION_ID=%d] Established a TM1 connection with host [%s], server [%s] and parameters [%s].",
                mConnectionID,
                mServerAdminHost,
                mServerName,
                parameters.toString());
        } catch (TM1Exception e) {
            // Converted up front so the sub-code branches below can attach it as the cause.
            TM1ODPException providerException = TM1ExceptionConverter.convert(e, mServerName);
            
            // Each listed error code maps to one LogonFailureException sub-code, and any other
            // code becomes UNKNOWN. Only the credential case throws without the converted provider
            // exception.
            switch(e.getErrorCode()) {
                case SystemServerClientNotFound:
                case SystemServerClientPasswordInvalid:
                case SystemServerClientPasswordExpired:
                    // Invalid username/password
                    TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.ERROR, "[CONNECTION_ID=%d] Failed to establish a TM1 connection with host [%s] and server [%s] - invalid credentials.", mConnectionID, mServerAdminHost, mServerName);
                    // On bad credentials, the data source's resolved signon is invalidated before
                    // the failure is thrown.
                    IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);
                    IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
                    dsConnection.invalidateResolvedSignon();
                    throw new LogonFailureException(dataSource, LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
    
                case SystemServerClientExceedMaxLogonNumber:
                    // Max limit reached
                    TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.ERROR, "[CONNECTION_ID=%d] Failed to establish a TM1 connection with host [%s] and server [%s] - max connections.", mConnectionID, mServerAdminHost, mServerName);
                    throw new LogonFailureException(LogonFailureException.SubCodeEnum.MAX_CONNECTIONS, providerException);
                    
                case ServerNotFound:
                case SystemServerNotFound:
                    // Invalid server/host
                    TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.ERROR, "[CONNECTION_ID=%d] Failed to establish a TM1 connection with host [%s] and server [%s] - invalid server.", mConnectionID, mServerAdminHost, mServerName);
                    throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_SERVER, providerException);
                    
                case SystemServerConnectionFailed:
                    // No connection
                    TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.ERROR, "[CONNECTION_ID=%d] Failed to establish a TM1 connection with host [%s] and server [%s] - no connection.", mConnectionID, mServerAdminHost, mServerName);
                    throw new LogonFailureException(LogonFailureException.SubCodeEnum.NO_CONNECTION, providerException);
    
                default:
                    // Unknown failure
                    TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.ERROR, "[CONNECTION_ID=%d] Failed to establish a TM1 connection with host [%s] and server [%s] - unknown.", mConnectionID, mServerAdminHost, mServerName);
                    throw new LogonFailureException(LogonFailureException.SubCodeEnum.UNKNOWN, providerException);
            }
        }
        // User groups are loaded only when the version checks produce no black-list details. That
        // check reads the server version, so it needs the session opened above.
        if (getConnectionBlackListDetails().isEmpty()) {
        	setTM1ServerUserGroups();
        	addUserGroups(getConnectionParameters());
        }
        
        
    }

    /**
     * Method to get the TM1 API
     * @return TM1 API
     */
    public static API getAPI() {
        // Delegates to TM1DataProvider, so every logon and version query in this class goes
        // through its API object.
        return TM1DataProvider.getAPI();
    }

    /**
     * Method to close the TM1 connection.
     */
	public void close()
	{
		// dispose runs only when a session exists. The finally block clears the field and logs
		// even if dispose throws, so a second close only writes the log line.
		try
		{
			if(null != mServer)
			{
				mServer.dispose(true);
			}
		}
		finally
		{
			mServer = null;
			TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.TRACE, "[CONNECTION_ID=%d] Closed a TM1 connection with host [%s] and server [%s].", mConnectionID, mServerAdminHost, mServerName);
		}
    }

    /**
     * Method to add the filler member property for a server session
     */
	private void addHierarchyUseFillerMember()
	{
		XQEConfiguration config = XQEConfigurationManager
				.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// Read from the XQE service configuration on each connect. The default of false leaves the
		// session properties unchanged.
		if( config.getBooleanProperty(USE_FILLER_MEMBER_KEY, false))
		{
			// Appended without a separator, which relies on connect having reset the string to
			// empty just before.
			mSessionProperties += USE_FILLER_MEMBER;
		}
	}
	/**
	 * Establish connection to server
	 * @throws TM1Exception
	 */
	protected void connect() throws TM1Exception
	{
		// Reset before appending so that a repeated connect does not accumulate the filler-member
		// property.
		mSessionProperties = "";
		addHierarchyUseFillerMember();
		
		// Distributed always throws because it is unsupported. An enum value outside the listed
		// cases is reported as an internal error.
		switch(mServerSecurityMode)
		{
			case Basic:
				connectBasic();
				break;

			case CAM:
				connectCAM();
				break;

			case Distributed:
				connectDistributed();
				break;

			case Mixed:
				connectMixed();
				break;

			case WIA:
				connectWIA();
				break;

			default:
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
		}
	}

	/**
	 * Return cube cache.
	 * 
	 * @return cube cache
	 */
	public final TM1CubeCache getCubeCache() {

		return mCubeCache;
	}
	
	/**
	 * 
	 * @param parameterType paramaters to TM1server
	 * @return parameter values of TM1Server
	 */
	final String getParameter(Class<? extends IConnectionParameter<?>> parameterType)
	{
		ConnectionParameters parameters = getConnectionParameters();
		
		String value = parameters.valueOf(parameterType, String.class);
		// Missing or empty values both come back as "", so callers always receive a non-null
		// string.
		if(value == null || value.length() == 0)
		{
			value = "";
		}
		return value;
	}

	
	/**
	 * 
	 * @return Product Locale
	 */
	final Locale getProductLocale()
	{
		ConnectionParameters parameters = getConnectionParameters();
		// Read from the parameters on each call. The constructor caches the result in
		// mProductLocale, which every trace message dereferences.
		return parameters.valueOf(ProductLocaleParameter.class, Locale.class);
	}
	
	/**
	 * Shared by all connections. A cached pool creates threads on demand, so several slow logons
	 * can each hold a thread at the same time.
	 */
	private static final ExecutorService TIMER_SERVICE = Executors.newCachedThreadPool(); // Start a service to time out the connect
	
	/*
	 *  Attempt to logon using the credentials passed in
	 *  the connection string (TM1 userName and password)
	 */
	/**
     * Establish Basic connection to server
     * @throws TM1Exception
     */
	private void connectBasic() throws TM1Exception
	{
		// Credentials are kept in fields because the async logon in callTM1Logon and the Mixed
		// Basic path reuse them.
		mUserName = getParameter(TM1UserNameParameter.class);
		mPassword = getParameter(TM1PasswordParameter.class);
		
		TM1Log.TM1LogWrapper.log(
			TM1Log.CONN_LOG_ON_OFF,
			LogLevel.TRACE,
			"Opening a Basic TM1 connection with host [%s], server [%s], user [%s], locale [%s], and sess_props [%s].",
			mServerAdminHost,
			mServerName,
			mUserName,
			mProductLocale.toString(),
			mSessionProperties);

		// With async disabled, the logon blocks this thread with no timeout of its own. Otherwise
		// connectViaSeparateThread bounds the wait by connectionEstablishedTimeout.
		if ( ! connectToTM1wAsyncTimeout ) {
			mServer = getAPI().logon(	mServerAdminHost, mServerName, mUserName,
										mPassword, null, mSessionProperties);	
		}
		else
		{
			// Async TM1 connection on a separate thread with a timeout
	        connectViaSeparateThread();
		}
	}

	/*
	 * Use the CAM passport to log on to the TM1 server.
	 */	
	/**
     * Establish CAM connection to server
     * @throws TM1Exception
     */
	private void connectCAM() throws TM1Exception
	{
		// An empty passport fails before any server call is made.
		if(mCAMPassport.isEmpty() )
		{
			throw new XQERuntimeException(XQEMessageKeys.WSB_CAM_NEGOTIATION_FAILURE);
		}
		TM1Log.TM1LogWrapper.log(
			TM1Log.CONN_LOG_ON_OFF,
			LogLevel.TRACE,
			"Opening a CAM TM1 connection host [%s], server [%s], CAMPassport [%s], CAFID [%s], locale [%s], and sess_props [%s].",
			mServerAdminHost,
			mServerName,
			"****",
			"",
			mProductLocale.toString(),
			mSessionProperties);

		// The CAF ID is always sent empty; the trace above logs it as empty and masks the
		// passport.
		String cafID = "";
		if ( ! connectToTM1wAsyncTimeout ) {
			mServer = getAPI().logonCAM(mServerAdminHost, mServerName, mCAMPassport, cafID, null, mSessionProperties);		
		}
		else
		{
			// Async TM1 connection on the timer thread
	        connectViaSeparateThread();
		}
	}
	
	/*
	 * Code path to establish a connection on a separate thread to accommodate Async TM1 
	 */
	private void connectViaSeparateThread() {
		try {
		// The callable runs callTM1Logon on a pool thread. That method assigns mServer on this
		// connection directly, so the result travels through the field, not through the Future's
		// value.
		Future<Object> task = TIMER_SERVICE.submit(new Callable<Object>() {
             @Override
             public Boolean call() throws TM1Exception {
            	callTM1Logon();
            	
				return null;
             }
         });
		// Waits at most connectionEstablishedTimeout milliseconds. A logon failure on the pool
		// thread arrives here wrapped in ExecutionException.
		task.get(connectionEstablishedTimeout, TimeUnit.MILLISECONDS); 
		} catch(TM1ODPException e) {
        	throw e;
        } catch (TimeoutException e) {
        	// The submitted task keeps running. Clearing the flag tells callTM1Logon to dispose
        	// the session if it completes afterwards.
        	bConnectionStatus = false;
			TM1Log.TM1LogWrapper.log(
				TM1Log.CONN_LOG_ON_OFF,
				LogLevel.ERROR,
				"[CONNECTION_ID=%d] Failed to establish a TM1 connection with host [%s] and server [%s]- the timer service timed out for logon.",
					mConnectionID,
					mServerAdminHost,
					mServerName);
			
			// A timeout is reported as NO_CONNECTION, with a server-not-responding cause.
			TM1ODPException providerException = new TM1ODPException(TM1MessageKeys.CON_SERVER_NOT_RESPONDING, mServerName, mServerAdminHost);
			throw new LogonFailureException(LogonFailureException.SubCodeEnum.NO_CONNECTION, providerException);
		}
        catch(Exception e) {
        	// Every other failure ends here as UNKNOWN rather than passing through the
        	// constructor's error-code mapping. This includes a wrapped TM1Exception from the
        	// logon and an interrupted wait.
        	TM1Log.TM1LogWrapper.log(
        			TM1Log.CONN_LOG_ON_OFF,
        			LogLevel.ERROR,
        			"[CONNECTION_ID=%d] Failed to establish TM1 connection with host [%s] and server [%s]- the timer service failed for connnection - %s.",
        				mConnectionID,
        				mServerAdminHost,
        				mServerName,
        				e.getLocalizedMessage()
        			);
        	TM1ODPException providerException = new TM1ODPException(TM1MessageKeys.CON_SERVER_NOT_RESPONDING, mServerName, mServerAdminHost);
        	throw new LogonFailureException(LogonFailureException.SubCodeEnum.UNKNOWN, providerException);
        }
	}
	
	/*
	 * TM1 actual connection method. This can be called from within a separate or current thread.
	 */
	private void callTM1Logon() throws TM1Exception {
		try {
			// Mixed shares the Basic logon because connectMixed reaches the async path only
			// through connectBasic, which has already loaded mUserName and mPassword.
			switch(mServerSecurityMode){
			case Basic:
			case Mixed:
				mServer = getAPI().logon(	mServerAdminHost, mServerName, mUserName,
											mPassword, null, mSessionProperties);
				break;
			case CAM:
				// CAFID is left empty
				String cafID = "";
				// Same call as the synchronous CAM logon, with the CAF ID left empty.
				mServer = getAPI().logonCAM(mServerAdminHost, mServerName, mCAMPassport, cafID, null, mSessionProperties);
				break;
			default:
				// Only Basic, Mixed Basic and CAM reach this path; any other mode here is an internal error.
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
			}
			
			// bConnectionStatus is false only after the caller has timed out; close then disposes
			// the late session and nulls mServer.
			if(!bConnectionStatus){ // the connection was established after the timer timed out
				close();
			}
			return;
		} catch(TM1ODPException e) { // rethrow provider exceptions unchanged
			throw(e);
		}
	}
		
	
    /**
     * Not yet implemented
     * @throws TM1Exception
     */
	private void connectDistributed() throws TM1Exception
	{
		// Distributed mode always fails here, so a server in that mode cannot be connected.
		throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "connectDistributed()");
	}
	
	/**
     * Establish Mixed connection to server
     * @throws TM1Exception
     */
	private void connectMixed() throws TM1Exception
	{
		// The tests run in order. A delegation handle wins first, then a non-empty namespace, then
		// a user name with a backslash after its first character. The Basic logon runs only when
		// none of these apply.
		String ssoDelegationHandle = getConnectionParameters().valueOf(CAMCryptoHandleParameter.class, String.class);
		if((null != ssoDelegationHandle))
		{
			TM1Log.TM1LogWrapper.log(
				TM1Log.CONN_LOG_ON_OFF,
				LogLevel.TRACE,
				"Opening a Mixed WIA TM1 connection with host [%s], server [%s], handle [%s], locale [%s], and sess_props [%s].",
				mServerAdminHost,
				mServerName,
				ssoDelegationHandle,
				mProductLocale.toString(),
				mSessionProperties);

			connectWIA();
		}
		else if ((null != mNameSpace) && (0 != mNameSpace.length()))
		{
			TM1Log.TM1LogWrapper.log(
				TM1Log.CONN_LOG_ON_OFF,
				LogLevel.TRACE,
				"Opening a Mixed WIA TM1 connection with host [%s], server [%s], namespace [%s], locale [%s], and sess_props [%s].",
				mServerAdminHost,
				mServerName,
				mNameSpace,
				mProductLocale.toString(),
				mSessionProperties);

			connectWIA();
		}
		else
		{
			mUserName = getParameter(TM1UserNameParameter.class);
			if ((null != mUserName)
				 && ((mUserName.indexOf('\\')) > 0))
			{
				TM1Log.TM1LogWrapper.log(
					TM1Log.CONN_LOG_ON_OFF,
					LogLevel.TRACE,
					"Opening a Mixed WIA TM1 connection with host [%s], server [%s], user [%s], locale [%s], and sess_props [%s].",
					mServerAdminHost,
					mServerName,
					mUserName,
					mProductLocale.toString(),
					mSessionProperties);

				connectWIA();
			}
			else
			{
				TM1Log.TM1LogWrapper.log(
					TM1Log.CONN_LOG_ON_OFF,
					LogLevel.TRACE,
					"Opening a Mixed Basic TM1 connection with host [%s], server [%s], locale [%s], and sess_props [%s].",
					mServerAdminHost,
					mServerName,
					mProductLocale.toString(),
					mSessionProperties);

				connectBasic();
			}
		}
	}

	/**
	 * Runs the task as the given Windows account, through an impersonator created with the product
	 * locale's LCID; the impersonator is released on every path. TM1 errors pass through
	 * unchanged. Any other throwable becomes an XQERuntimeException whose message key reflects
	 * what was empty.
	 */
	public <T> T invokeNativeCallWithWinImpersonation(Callable<T> task, String domainName, String userName, String password) throws TM1Exception {
		IImpersonator winImpersonater = ImpersonatorFactory.createWinImpersonater(domainName, 
				userName, password, Integer.parseInt(LocaleConverter.toLCID(mProductLocale)));
		try {			
			return winImpersonater.runPrivilegedTask(task);
		} catch (TM1Exception ex) {
			throw ex;
		} catch (Throwable ex) {
			String errMsg = "Failed to open a WIA TM1 connection with " +
					"host [%s], server [%s], user [%s], password [%d], locale [%s], and sess_props [%s], ";
			// Checks run in order: an empty mPassword field selects the password key, then an
			// empty domain selects the domain key, and otherwise the generic key is used. The log
			// records only the password length.
			if (0 == mPassword.length()) {
				TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.TRACE, errMsg + "missing password.", mServerAdminHost, mServerName, mUserName, mPassword.length(),mProductLocale.toString(),mSessionProperties);
				throw new XQERuntimeException(TM1MessageKeys.CON_SSO_WIA_FAILED_PASSWORD, ex, mServerAdminHost, mServerName, userName);				
			} else if (0 == domainName.length()) {
				TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.TRACE, errMsg + "missing domain.", mServerAdminHost, mServerName, mUserName, mPassword.length(),mProductLocale.toString(),mSessionProperties);
				throw new XQERuntimeException(TM1MessageKeys.CON_SSO_WIA_FAILED_DOMAIN, ex, mServerAdminHost, mServerName, userName);				
			}
			
			TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.TRACE, errMsg + "unknown exeception.", mServerAdminHost, mServerName, mUserName, mPassword.length(),mProductLocale.toString(),mSessionProperties);
			throw new XQERuntimeException(TM1MessageKeys.CON_SSO_WIA_FAILED, ex, mServerAdminHost, mServerName, userName);				
		} finally {
			winImpersonater.release();
		}
	}
	
	/**
	 * Same pattern as the Windows variant, with a CAM impersonator built from the delegation
	 * handle. Failures other than TM1 errors map to CON_SSO_CAM_FAILED.
	 */
	public <T> T invokeNativeCallWithCAMImpersonation(Callable<T> task, String ssoDelegationHandle) throws TM1Exception {
		IImpersonator camImpersonater = ImpersonatorFactory.createCAMImpersonater(ssoDelegationHandle, Integer.parseInt(LocaleConverter.toLCID(mProductLocale)));
		try {			
			return camImpersonater.runPrivilegedTask(task);
		} catch (TM1Exception ex) {
			throw ex;
		} catch (Throwable ex) {
			TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.TRACE, "Failed to open a CAM TM1 connection with host [%s], server [%s], unknown exeception.", mServerAdminHost, mServerName);
			throw new XQERuntimeException(TM1MessageKeys.CON_SSO_CAM_FAILED, ex, mServerAdminHost, mServerName);				
		} finally {
			camImpersonater.release();
		}
	}
	/*
	 * WIA Windows Integration Authentication
	 */
    /**
     * Establish WIA connection to server
     * @throws TM1Exception
     */
	private void connectWIA() throws TM1Exception
	{
		String ssoDelegationHandle = getConnectionParameters().valueOf(CAMCryptoHandleParameter.class, String.class);
		// The task stores the session in mServer itself, so its return value is ignored. It runs
		// inside whichever impersonation is chosen below.
		final Callable<Object> logonWIATask = new Callable<Object>() {
			
			@Override
			public Object call() throws Exception {
				mServer = getAPI().logonWIA(mServerAdminHost, mServerName, null, mSessionProperties);
				return null;
			}
		};
		// With a delegation handle, the logon runs under CAM impersonation. Otherwise it runs
		// under a Windows account parsed from the user-name parameter.
		if((null != ssoDelegationHandle))
		{
			TM1Log.TM1LogWrapper.log(
				TM1Log.CONN_LOG_ON_OFF,
				LogLevel.TRACE,
				"Opening a WIA TM1 connection with host [%s], server [%s], CAMPassport [%s], locale [%s], and sess_props [%s].",
				mServerAdminHost,
				mServerName,
				ssoDelegationHandle,
				mProductLocale.toString(),
				mSessionProperties);

			invokeNativeCallWithCAMImpersonation(logonWIATask, ssoDelegationHandle);
		}
		else
		{
			mUserName = getParameter(TM1UserNameParameter.class);
			mPassword = getParameter(TM1PasswordParameter.class);
			String domainName = "";
			String userName = "";
			if (null != mUserName) {
				int slashPos = (mUserName.indexOf('\\'));
				if (0 < slashPos) {
					domainName = mUserName.substring(0, slashPos);
				}
				userName = mUserName.substring(slashPos + 1);
			}
			
			if (0 == userName.length()) {
				TM1Log.TM1LogWrapper.log(TM1Log.CONN_LOG_ON_OFF, LogLevel.TRACE, "Failed to open a WIA TM1 connection (missing user) with host [%s], server [%s], user [%s], password [%d], locale [%s], and sess_props [%s].", mServerAdminHost, mServerName, mUserName, mPassword.length(), mProductLocale.toString(), mSessionProperties);
				throw new XQERuntimeException(TM1MessageKeys.CON_SSO_WIA_FAILED_USERNAME, mServerAdminHost, mServerName, userName);
			}
			
			TM1Log.TM1LogWrapper.log(
					TM1Log.CONN_LOG_ON_OFF,
					LogLevel.TRACE,
					"Opening a WIA TM1 connection with host [%s], server [%s], user [%s], password [%d], locale [%s], and sess_props [%s].",
					mServerAdminHost,
					mServerName,
					mUserName,
					mPassword.length(),
					mProductLocale.toString(),
					mSessionProperties);

			// Passes the parsed parts. On failure, the mPassword field is checked again to pick
			// the error key.
			invokeNativeCallWithWinImpersonation(logonWIATask, domainName, userName, mPassword);
		}
	}
	
	/**
	 * Get TM1Server.
	 * 
	 * @return server
	 */
	public Server getServer() {
		return mServer;
	}

	/**
	 * 
	 * @return meta data cache context.
	 */
	@Override
	public Object[] getContext() {
		// Returns a new one-element array on each call, wrapping the metadata cache context built
		// on this connection's cube cache.
		return new Object[] {mMetadataCacheContext};
	}

	   /**
         * 
         * @param serverAdminHost
         * @param serverName
         * @param camPassport
         * @return the cached user groups joined into a string, or null if none are cached
         */
    static String getCachedTM1ServerUserGroups(String serverAdminHost, String serverName, String camPassport) {
		// Returns null on a cache miss, including after the LRU map has evicted the entry.
		final String userGroupsKey = String.format(USER_GROUP_KEY, serverAdminHost, serverName, camPassport);
		UserGroupsMap userGroupsMap = sUserGroupsMapTM1.get(userGroupsKey);
		String userGroups = null;
		if (null != userGroupsMap) {
			userGroups = userGroupsMap.getUserGroups();			
		}
		
		TM1Log.TM1LogWrapper.log(
			TM1Log.CONN_USER_GROUPS,
			LogLevel.TRACE,
			"Cached user groups for the keyed connection [%s] are [%s].",
			getServerIdKey(serverAdminHost, serverName),
			userGroups);
		return userGroups;
	}
	
	/**
	 * Fills mUserGroups from the shared cache, or fetches it once per key while other connections
	 * with the same key wait on a gate.
	 */
	private void setTM1ServerUserGroups() {
		if(!securityModeHasUserGroups())
		{
			// Null here makes addUserGroups skip the parameter.
			mUserGroups = null;
		}
		else
		{
			mUserGroups =  getCachedTM1ServerUserGroups(mServerAdminHost, mServerName, mCAMPassport);
			if (null == mUserGroups) {
				final String userGroupsKey = String.format(USER_GROUP_KEY, mServerAdminHost, mServerName, mCAMPassport);
				Gate newGate = new Gate();
				newGate.close();
				// A closed gate is published only if none exists yet. A thread that finds an
				// existing gate waits on it, then rereads the cache. It fetches by itself only if
				// the entry is still missing, for example when the wait ran out.
				Gate gate = USER_GROUP_GATE.putIfAbsent(userGroupsKey, newGate);
				if (gate != null) {
					try {
						// InterruptedException is ignored; the code falls through to the cache
						// reread.
						gate.await(USER_GROUP_GATE_WAIT_TIME, TimeUnit.SECONDS);
					} catch (InterruptedException ignore) {
					}
					mUserGroups =  getCachedTM1ServerUserGroups(mServerAdminHost, mServerName, mCAMPassport);
				}

				try {
					if (null == mUserGroups) {
						// fetch the user groups from the server
                        final String[] userGroups = mServer.listUserGroups();
						mUserGroups = "";
						// Example: groups ["g1","g2"] give "g1;g2". An empty array gives "", which
						// is non-null, gets cached, and is later added as an empty parameter.
						for (int i = 0; userGroups.length > i; i++) {
                            if (0 < i) {
                                mUserGroups += USER_GROUP_SEPARATOR;
                            }
                            mUserGroups += userGroups[i];
						}

						TM1Log.TM1LogWrapper.log(
							TM1Log.CONN_USER_GROUPS,
							LogLevel.TRACE,
							"New user groups for the keyed connection [%s] are [%s].",
							getServerIdKey(mServerAdminHost, mServerName),
							mUserGroups);
                        // putIfAbsent keeps any entry another thread stored meanwhile; this
                        // connection still uses its own string.
                        sUserGroupsMapTM1.putIfAbsent(userGroupsKey, new UserGroupsMap(mUserGroups));
					}
				} catch (TM1Exception e) {
					TM1Log.TM1LogWrapper.log(
                        TM1Log.CONN_USER_GROUPS, 
                        LogLevel.ERROR, 
                        "Unable to determine user groups for the keyed connection [%s].", 
                        getServerIdKey(mServerAdminHost, mServerName));
					// TM1 errors are converted with this connection as context and propagate out
					// of the constructor.
					throw TM1ExceptionConverter.convert(e, this);
				} finally {
					// Runs whether the fetch succeeded or failed. It removes the key's gate and
					// opens it so that any waiter resumes.
					gate = USER_GROUP_GATE.remove(userGroupsKey);
					if (gate != null) {
						gate.open();
					}
				}
			}
		}
	}
	
	/**
	 * Determine whether the given connection parameters has user groups.
	 * 
	 * @param parameters
	 *            The connection parameters of concern
	 * @return true: if there is user groups for the given connection parameters;
	 *         false: otherwise
	 */
	public static boolean securityModeHasUserGroups(final ConnectionParameters parameters) {
	    String adminHost = parameters.valueOf(TM1AdminHostParameter.class, String.class);
	    String serverName = parameters.valueOf(TM1ServerNameParameter.class, String.class);
	    Locale productLocale = parameters.valueOf(ProductLocaleParameter.class, Locale.class);
	    // Resolving the mode here may call the server for a host and server not yet cached.
	    SecurityMode mode = getStaticTM1ServerSecurityMode(adminHost, serverName, productLocale);
	    return securityModeHasUserGroups(mode, adminHost, serverName, parameters);
	}
	
	/**
	 * Determine whether the current security mode of the TM1 server has user groups.
	 * 
	 * @return true: if there is user groups for the current security mode of the TM1 server; 
     *         false: otherwise
	 */
	public boolean securityModeHasUserGroups() {
	    // Uses the mode resolved at construction rather than looking it up again.
	    return securityModeHasUserGroups(mServerSecurityMode, mServerAdminHost, mServerName, getConnectionParameters());
	}
	
	/*
	 * Determine whether the security mode of the TM1 server has user groups.
	 */
	private static boolean securityModeHasUserGroups(SecurityMode mode, String adminHost, String serverName, final ConnectionParameters parameters) {
		// Basic never has groups, and Mixed has them only with an SSO delegation handle. Every
		// other mode returns true.
		switch (mode) {
			case Basic:
				TM1Log.TM1LogWrapper.log(
					TM1Log.CONN_USER_GROUPS,
					LogLevel.TRACE,
					"User groups for the host [%s] and server [%s] mode [%s] is not supported.", 
					adminHost,
					serverName,
					mode.toString());
				return false;
			default:
				// the mixed mode can be Basic and WIA
				if (SecurityMode.Mixed == mode) {
                    final String ssoDelegationHandle = parameters.valueOf(
                        CAMCryptoHandleParameter.class, 
                        String.class);
					if (null == ssoDelegationHandle) {
						TM1Log.TM1LogWrapper.log(
							TM1Log.CONN_USER_GROUPS,
							LogLevel.TRACE,
							"User groups for the host [%s] and server [%s] mode [%s] is unsupported.", 
							adminHost,
							serverName,
							mode.toString());
						return false;
					}
				}

				break;
		}
		TM1Log.TM1LogWrapper.log(
			TM1Log.CONN_USER_GROUPS,
			LogLevel.TRACE,
			"User groups for the host [%s] and server [%s] mode [%s] is supported.", 
			adminHost,
			serverName,
			mode.toString());
		return true;
	}
	
    @Override
    public boolean isValid() 
    {
    	try	{
			// A missing session counts as invalid without calling the server. The flag is cleared
			// once the server call returns, whatever the result.
			boolean isValid = (null != mServer) && mServer.validateConnection();
	    	validationReq =false;
			return isValid;
		}
		catch (TM1Exception ex) {
			// On a TM1 error the flag stays set and false is returned.
			TM1Log.TM1LogWrapper.log(
				TM1Log.CONN_VALIDATE,
				LogLevel.ERROR,
				"[CONNECTION_ID=%d] Validation error with TM1 connection with host [%s] and server [%s].",
				mConnectionID,
				mServerAdminHost,
				mServerName);
		}
    	return false;
    }
    
    /**
	 * Mark the connection as needing validation.
	 */
    public void setValidationOn() {
    	validationReq = true;
    }
    
    /**
     * 
     * @return true if the connection needs validation
     */
    public boolean needValidation() {
    	return validationReq;
    }

    /**
     * 
     * @return true if the cube is loaded in the metadata cache context
     */
    public boolean isCubeLoaded() {
    	return mMetadataCacheContext.isCubeLoaded();
	} 
    
    private static String getServerIdKey(String adminHost, String serverName) {
    	return String.format(SERVER_ID_KEY, adminHost, serverName);
    }
    
    /**
     * 
     * @param adminHost
     * @param serverName
     * @param locale
     * @return the cached SecurityMode of the keyed TM1 server. Resort to get the actual SecurityMode from
     *  the TM1 server if no such SecurityMode is cached.
     */
    public static SecurityMode getStaticTM1ServerSecurityMode(String adminHost, String serverName, Locale locale) {
    	// The initial value is replaced on every path that returns normally, by either the cached
    	// or the fetched mode.
    	SecurityMode securityMode = SecurityMode.Distributed; // Assume the value first
    	String adminServerKey = getServerIdKey(adminHost, serverName);
    	SecurityModeMap securityModeMap = sSecurityModeMapTM1.get(adminServerKey);
    	
    	// Same gate scheme as setTM1ServerUserGroups, keyed by host\server. One thread fetches.
    	// Others wait, up to SEC_MODE_GATE_WAIT_TIME seconds, then reread the map, and fetch by
    	// themselves if it is still empty.
    	if (null == securityModeMap) {
    		Gate newGate = new Gate();
    		newGate.close();
    		Gate gate = SEC_MODE_GATE.putIfAbsent(adminServerKey, newGate);
    		if (gate != null) {
    			try {
    				gate.await(SEC_MODE_GATE_WAIT_TIME, TimeUnit.SECONDS);
    			} catch (InterruptedException ignore) {
    			}
                securityModeMap = sSecurityModeMapTM1.get(adminServerKey);
    		}
    		
    		try {
    			if (null == securityModeMap) {
    				// On this path securityModeMap stays null, so the fetched value is returned
    				// and the cached-mode block below is skipped.
    				securityMode = getAPI().getServerSecurityMode(adminHost, serverName);
    				sSecurityModeMapTM1.putIfAbsent(adminServerKey, new SecurityModeMap(securityMode));
    				TM1Log.TM1LogWrapper.log(
    					TM1Log.CONN_SECURITY_MODE,
    					LogLevel.TRACE,
    					"New security mode for the keyed connection [%s] is [%s].",
    					adminServerKey,
    					securityMode.toString());
    			}
    		} catch (TM1Exception e) {
    			TM1Log.TM1LogWrapper.log(
    				TM1Log.CONN_SECURITY_MODE, 
    				LogLevel.ERROR, 
                    "Unable to determine security mode for the keyed connection [%s].", 
                    adminServerKey);
    			// The conversion uses host, server and locale because no connection exists yet.
    			throw TM1ExceptionConverter.convert(e,
    				adminHost, serverName, locale);
    		} finally {
    			// Removes and opens the gate after success or failure, releasing any waiters.
    			gate = SEC_MODE_GATE.remove(adminServerKey);
    			if (gate != null) {
    				gate.open();
    			}
    		}
    	}
    	
    	if (null != securityModeMap) {
    		securityMode = securityModeMap.getMode();
    		TM1Log.TM1LogWrapper.log(
    			TM1Log.CONN_SECURITY_MODE,
    			LogLevel.TRACE,
    			"Cached security mode for the keyed connection [%s] is [%s].",
    			adminServerKey,
    			securityMode.toString());
    	}
    	
		return securityMode;
    }
    
    /**
     * Add user groups to the given parameters
     * @param parameters
     * @return UserClassIDsParameter
     */
    public UserClassIDsParameter addUserGroups(final ConnectionParameters parameters) {
    	UserClassIDsParameter param = null;
    	// Null groups leave the parameters untouched and return null. Otherwise the parameter is
    	// put into the given set and also returned.
    	if (null != mUserGroups) {
    		param = new UserClassIDsParameter(mUserGroups);
            parameters.put(param);
    	}
    	
    	return param;
    }
    
    /**
     * Get user groups of the current TM1 server and then return the parameters
     * @param ConnectionParameters parameters
     * @return UserClassIDsParameter
     */
    public static UserClassIDsParameter addStaticUserGroups(final ConnectionParameters parameters) {
	    // The passport from the request environment is part of the cache key, so the environment
	    // is required.
	    final ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
	    if(null == env) {
	        throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
	    }
	    String serverAdminHost = parameters.valueOf(TM1AdminHostParameter.class, String.class);
   	    String serverName = parameters.valueOf(TM1ServerNameParameter.class, String.class);
	    String camPassport = env.getRequestEnvironment().getCAMPassport();
   	    // A cache hit builds the parameter from the cached string without contacting the server.
   	    String userGroups = getCachedTM1ServerUserGroups(serverAdminHost, serverName, camPassport);

        UserClassIDsParameter userClassIdsParameter = null;
	    if (null == userGroups) {
            // need to call the TM1 server to get the user groups of it and then add the user groups info to the parameters
	        final IDataProvider provider = ProviderManager.getInstance().getProvider("TM");
	        // On a miss, borrowing from the "TM" provider's pool may construct a new
	        // TM1Connection, whose constructor fills the cache. The borrowed connection adds its
	        // own groups, and the connection is then returned to the pool. The result is null if
	        // that connection has no groups.
	        final IPooledConnection connection = provider.borrowConnection(parameters, env);
	        final TM1Connection tm1Connection = (TM1Connection)connection.getConnection();
	        userClassIdsParameter = tm1Connection.addUserGroups(parameters);
	        connection.returnConnection();
	    } else {
    	    userClassIdsParameter = new UserClassIDsParameter(userGroups);
            parameters.put(userClassIdsParameter);
	    }
	    
		return userClassIdsParameter;
	}

    /**
     * Get the cached AttributeDefinition for the required cube attribute
     * @param server server connection
     * @param attributeName Attribute name
     * @return AttributeDefinition
     * @throws TM1Exception
     */
    public static AttributeDefinition getCubeAttributeDefinition(Server server, String attributeName) throws TM1Exception {
       // the cube attribute definitions are cached per TM1 server
       String serverKey = getServerIdKey(server.getAdminHost(), server.getName());
       AttributeDefinition[] definitions = null;
       // The whole definition list is cached per host\server on first use and read from the map
       // afterwards.
       if (sCubeAttributeDefinitionMap.containsKey(serverKey)) {
    	   definitions = sCubeAttributeDefinitionMap.get(serverKey);
       } else {
    	   definitions = server.listCubeAttributeDefinitions();
    	   sCubeAttributeDefinitionMap.put(serverKey, definitions);
       }
       for (AttributeDefinition definition: definitions) {
    	   // Names match case-insensitively. The first match is returned, or null if none matches.
    	   if (definition.getName().equalsIgnoreCase(attributeName)) {
    		   return definition;
    	   }
       }
       return null; // no such attribute definition found
    }
    
    boolean isServerIn102CompatibilityMode() {
    	try {
			// The server counts as being in this mode when the cube attribute is merely defined;
			// its value is not read.
			AttributeDefinition compatibleAttribute = getCubeAttributeDefinition(getServer(),
					"CompatibleWithBI10_2GA");
    		return compatibleAttribute != null;
		} catch (TM1Exception e) {
			// A TM1 error is logged at WARN and the result is treated as not in the mode.
			TM1Log.TM1LogWrapper.log(
			    TM1Log.CONN_VALIDATE,
			    LogLevel.WARN,
			    "[CONNECTION_ID=%d%s%s%s%s%s%d%s%s%s%s%s",
			    mConnectionID, 
			    "] TM1 exception while retrieving the cube attribute definitions for host [", mServerAdminHost,
		        "] and server [", mServerName,
		        "]. Exception is (", e.getErrorCode(), "):(", e.getMessage(), 
		        "). The status of the custom cube attribute ", "CompatibleWithBI10_2GA", " will be ignored.");
		}
    	return false;
    }
    
    /**
     * Method to get server admin host
     */
	public String getServerAdminHost() {
		return mServerAdminHost;
	}

	/**
	 * Method to get server name of TM1 server
	 */
	public String getServerName() {
		return mServerName;
	}

	/**
	 * Get Product Locale on client
	 */
	public Locale getProductLocale1() {
		// Returns the locale cached at construction, unlike getProductLocale, which rereads the
		// parameters.
		return mProductLocale;
	}

	/**
	 * Method to get Connection Details
	 * @return List<XQEMessage> details which needs to be logged
	 */
	public List<XQEMessage> getConnectionDetails() {
		// Passes the API client version and the server version to the inherited
		// checkAndGetDetails. It needs an open session.
		return checkAndGetDetails("TM1ClientVersion",
				String.valueOf(getAPI().getVersion()),
				"TM1ServerVersion",
				String.valueOf(getServer().getVersion()));
	}
	
	/**
	 * Method to get connection black list details.
	 * @return List<XQEMessage> details which needs to be logged
	 */
	public List<XQEMessage> getConnectionBlackListDetails() {
		// The constructor loads user groups only when this list is empty.
		return checkAndGetBlackListDetails(String.valueOf(getAPI().getVersion()),
				String.valueOf(getServer().getVersion()));
		
	}
 
}
