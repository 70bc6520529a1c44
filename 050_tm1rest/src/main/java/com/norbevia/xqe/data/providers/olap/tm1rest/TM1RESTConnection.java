package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.connection.parameters.CAMCryptoHandleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProductLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.CMUserIdentity;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.CMUserUniqueSecurityName;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.DataSourceProjectLocales;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.MetadataCacheContext;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTAdminHostParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTOIDCAccessTokenParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTOIDCIdTokenParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTPasswordParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTServerNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTServerPortParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTServerProtocolParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTUserNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTCubeCache;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientConfig;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientFactory;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of {@code DefaultConnection} object for the TM1REST Provider
 * class {@code TM1RESTDataProvider}. The connection talks to the TM1 server
 * through a {@code RESTClient} and holds the metadata cache context and cube
 * cache used by the provider.
 */

@SuppressWarnings("restriction")
public class TM1RESTConnection extends DefaultConnection {

	/**
	 * Default protocol.
	 */
	public static final String DEF_SCHEMA_HTTP = "http";

	/**
	 * Default Admin Port
	 */
	public static final int DEF_PORT = 8001;

	// Constants and Properties
	private static final String UNKNOWN_USER_NAME = "unknown";
	/**
	 * The separator is placed between host, port, cube name, user classes and locales in the cache
	 * keys.
	 */
	private static final String KEY_SEPARATOR = ":"; // Used in caching key identity

	// Internal components.
	private RESTClient mRestClient;
	private int mConnectionID = 0;
	private String mServerAdminHost = null;
	private String mServerName = null;
	private String mServerProtocol = null;
	private int mServerPort = DEF_PORT;
	private String mSessionProperties = null;
	private java.util.Locale mProductLocale = null;
	private String mUserIdentity = null;
	private  java.util.Locale mRunLocale = null;

	private static final String USE_FILLER_MEMBER = "HierarchyUseFillerMember=1";
	private static final String USE_FILLER_MEMBER_KEY = "queryExecution.hierarchyUseFillerMember[@value]";
	/**
	 * Set if the Connection needs validation ahead of use for Connection Pooling
	 */
	private boolean validationReq = false;

	/**
	 * This is set to true and is not changed anywhere in this class.
	 */
	boolean bConnectionStatus = true;
	
    /**
     * Metadata cache used to store retrieved metadata information into
     */
    private final MetadataCacheContext mMetadataCacheContext;

    /**
     * Non transient cube cache, used as an optimization to store cube/model information
     * between query runs.
     */
    private final TM1RESTCubeCache mCubeCache = new TM1RESTCubeCache(this);

    /**
     * Format string for the instance admin server key:
     * {@code String.format(SERVER_ID_KEY, mServerAdminHost, mServerPort, userClassIds);}
     * The escaped {@code %%s} is later filled with the cube name.
     */
    private static final String SERVER_ID_KEY = "%s" + KEY_SEPARATOR + "%s" + KEY_SEPARATOR + "%%s" + KEY_SEPARATOR
        + "%s";

    /**
     * Format string for the instance admin server port: {@code String.format(SERVER_PORT_KEY, mServerAdminHost, mServerPort);}
     */
    private static final String SERVER_PORT_KEY = "%s" + KEY_SEPARATOR + "%s";

    /**
     * The generated admin/server/user class key.
     */
    private final String mAdminServerKey;
    
    /**
     * The generated admin/server key without user classes, can be used as a prefix to catch all user instances of the admin
     * host
     */
    private final String mServerPortKey;

	/**
	 * This constructor instantiates the {@code TM1RESTConnection}, creates the
	 * REST client for the TM1 server, sets its authorization parameters and the
	 * server's integrated security mode.
	 *
	 * @param theDataProvider The parent data Provider, from which the connection
	 *                         is initiated.
	 * @param parameters       The parameters required for the TM1 REST connection.
	 *
	 * @see DefaultConnection
	 * @see TM1RESTDataProvider
	 * @see TM1RESTServerPortParameter
	 */
	public TM1RESTConnection(TM1RESTDataProvider theDataProvider, ConnectionParameters parameters) {

		super(theDataProvider);

		// The parameters must be set before any getParameter or locale call below, because those
		// calls read them back through getConnectionParameters.
		setConnectionParameters(parameters); // Set for this instance immediately.
		
		int portNumber = parameters.intValueOf(TM1RESTServerPortParameter.class, DEF_PORT);
		
		// The identity hash is used only as an ID that ties the open and close log lines together.
		// It is not guaranteed to be unique.
		mConnectionID = System.identityHashCode(this);
		// Let's get base server's host and port and name.
		mServerName = getParameter(TM1RESTServerNameParameter.class);
		mServerAdminHost = getParameter(TM1RESTAdminHostParameter.class);
		mServerPort = portNumber;
		// Port -2: the admin host is a full URI, take the protocol from it.
		if (( -2 == portNumber) )
		{
			try {
				URI uri = new URI(parameters.valueOf(TM1RESTAdminHostParameter.class, String.class));
				mServerProtocol = uri.getScheme();
			} catch (Exception ex) {
				throw new TM1RESTODPException(ex);
			}
		} else {
			mServerProtocol = getParameter(TM1RESTServerProtocolParameter.class, DEF_SCHEMA_HTTP);
		}
		
		// Locales
		mProductLocale = getProductLocale();
		mRunLocale  = getRunLocale();
		
		// User Identity.
		mUserIdentity = getParameter(CMUserIdentity.class);
		
        // user class ids
        String userClassIds = getParameter(UserClassIDsParameter.class);
        // generate our admin server key
        mAdminServerKey = String.format(SERVER_ID_KEY, mServerAdminHost, mServerPort, userClassIds);
        // This key has no user classes, so it can serve as a prefix that matches every user's key
        // for the same host and port.
        mServerPortKey = String.format(SERVER_PORT_KEY, mServerAdminHost, mServerPort);

		// Init the CacheMetadata context.
        // Without project locales the run locale is used.
        List<String> dsProjectLocales = (List<String>) parameters.valueOf(DataSourceProjectLocales.class);
		// If no project locales are given, the run locale is used as the only one. The run locale
		// must not be null here or toLanguageTag fails.
		if ( null == dsProjectLocales )
        {
            dsProjectLocales = Collections.singletonList(mRunLocale.toLanguageTag());
        }
        mMetadataCacheContext = new MetadataCacheContext( mCubeCache, dsProjectLocales, mRunLocale.toLanguageTag() );

		// The ExecutionEnvironment for the request.
        ExecutionEnvironment execEnv =
        		(ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        // The request environment is needed below for the CAM passport, so construction stops here
        // without one.
        if ( null ==  execEnv ) {
        	// It should be there now by this point.
	       	throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        // Time stamp and connect.
        updateConnectionTime();
		
		// connect creates mRestClient, so it must run before the authorization parameters and the
		// security mode are set on the client.
		connect(parameters);
		
		// Authorization parameters for the RESTClient.
		String userName = getParameter(TM1RESTUserNameParameter.class, UNKNOWN_USER_NAME);
        String userPwd = getParameter(TM1RESTPasswordParameter.class);
        
        // To Support CAM Passport login
        String aCAMPassport = execEnv.getRequestEnvironment().getCAMPassport();

        String aCAMCryptoHandle =  getParameter(CAMCryptoHandleParameter.class);

        String oidcIdToken = getParameter(TM1RESTOIDCIdTokenParameter.class);
        IEncryptedObject<String> oidcAccessToken = null;
        TM1RESTOIDCAccessTokenParameter tm1RestOidcAccessTokenParameter = 
		                   parameters.get(TM1RESTOIDCAccessTokenParameter.class);
		if(tm1RestOidcAccessTokenParameter != null) {
        	oidcAccessToken = tm1RestOidcAccessTokenParameter.value();
		}

        String userIdentityName = ""; 
    	CMUserIdentity userIdentityParameter = parameters.get(CMUserIdentity.class);
        if ( userIdentityParameter != null ) {
			// With port -2, the user name from the execution environment is tried first. If it is
			// null or empty, the parameter's default name is used.
			if (-2 == portNumber) {
				userIdentityName = CMUserIdentity.getUserName(execEnv);
			}
        	if (null == userIdentityName || userIdentityName.isEmpty()) userIdentityName = userIdentityParameter.getDefaultName();
        }

		String userUniqueSecurityName = ""; 
    	CMUserUniqueSecurityName userUniqueSecurityNameParameter = parameters.get(CMUserUniqueSecurityName.class);
        if (userUniqueSecurityNameParameter != null) {
			userUniqueSecurityName = userUniqueSecurityNameParameter.getUniqueSecurityName();
		}

        mRestClient.setAuthorizationParameters(
            userName, userPwd, userIdentityName, aCAMPassport, aCAMCryptoHandle, oidcIdToken, oidcAccessToken, userUniqueSecurityName);

        // Query and Set the target Server Security State.
        TM1RESTServerSecurity.SecurityMode securityMode = TM1RESTServerSecurity.getStaticTM1ServerSecurityMode(parameters);
        // The security mode comes from the shared per-server cache rather than a new server call
        // each time.
        mRestClient.getConfig().setIntegratedSecurityMode(securityMode);
        
        // Time stamp before reporting entry.
        updateConnectionTime();

        // The passport is a credential, only its presence is logged.
        String loggedCAMPassport = (null == aCAMPassport || aCAMPassport.isEmpty()) ? "" : "********";

		// The logged security mode is read from the REST client, so it reflects the mode set just
		// above.
		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_LOG_ON_OFF, LogLevel.TRACE,
				"[CONNECTION_ID=%d] Established a [%s] TM1 connection with host [%s]://[%s]:[%d], '[%s]' user='[%s]' identity='[%s]' CAMPassport='[%s]'. Connection parameters= '[%s]'.",
				mConnectionID, getServer().getSecurityMode().toString(), mServerProtocol, mServerAdminHost, mServerPort, mServerName,
				userName, userIdentityName, loggedCAMPassport, parameters.toString());

	}

	/**
	 * Closes the TM1 session and the REST client of this connection, if any,
	 * and logs the close.
	 */
	public void close() {
		// The null check and the reset to null make close safe to call more than once. Afterwards
		// isValid reports false.
		if (null != mRestClient) {
			// The TM1 session is closed before the client itself is closed.
			mRestClient.closeTM1Session();
			mRestClient.close();
			mRestClient = null;
	 	}

		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_LOG_ON_OFF, LogLevel.TRACE,
				"[CONNECTION_ID=%d] Closed a TM1 REST connection with host [%s] and server [%s].", mConnectionID,
				mServerAdminHost, mServerName);
	}

	/**
	 * Adds new RESTClient property HierarchyUseFillerMember=1 to session properties
	 * if configuration property queryExecution.hierarchyUseFillerMember[@value] is
	 * on for the server.
	 */
	private void addHierarchyUseFillerMember() {
		XQEConfiguration cfg = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		if (cfg.getBooleanProperty(USE_FILLER_MEMBER_KEY, false)) {
			// The property is appended to the current string, which connect has just reset to "",
			// so it is not added twice.
			mSessionProperties = mSessionProperties + USE_FILLER_MEMBER;
		}
	}

	/**
	 * Invoked from the constructor of this class. Resets the session properties
	 * and obtains the {@code RESTClient} for the configured protocol, host, port
	 * and locales from the {@code RESTClientFactory}.
	 *
	 * @param parameters - the connection parameters passed on to the
	 *                   {@code RESTClientConfig}.
	 */
	protected void connect(ConnectionParameters parameters) {
		// Any mandatory parameters are pre set at the time of the call.
		mSessionProperties = "";

		addHierarchyUseFillerMember();

		// The protocol, host, port and locales must already be set by the constructor before this
		// point.
		RESTClientConfig restConfig = new RESTClientConfig(mServerProtocol, mServerAdminHost, mServerPort,
				mRunLocale, mProductLocale, parameters);
		mRestClient = RESTClientFactory.getInstance().getClient(restConfig);

	}

	/**
	 * Returns the connection parameter as a String.
	 *
	 * @param parameterType - the parameter whose String value is to be obtained.
	 * @param def - the value returned when the parameter is not defined.
	 * @return the String value for the parameter. If it is not
	 *         defined or is a zero length String returns the specified default.
	 */
	final String getParameter(Class<? extends IConnectionParameter<?>> parameterType, String def) {
		ConnectionParameters parameters = getConnectionParameters();
		String value = parameters.valueOf(parameterType, String.class);

		// A null value and an empty value are treated the same way, and both return the default.
		if (value == null || value.length() == 0) {
			value = def;
		}
		return value;
	}

	/**
	 * Returns the connection parameter as a String. If not defined returns an
	 * empty String.
	 *
	 * @param parameterType - the parameter whose String value is to be obtained.
	 * @return the String value for the parameter. If it is not
	 *         defined or is a zero length String returns an empty String.
	 */
	final String getParameter(Class<? extends IConnectionParameter<?>> parameterType) {
		return (getParameter(parameterType, ""));
	}

 	/**
     * Get the Product Locale for the connection.
     * @return Locale - the value of the product locale parameter.
     */
 	final Locale getProductLocale() {
 		ConnectionParameters parameters = getConnectionParameters();
 		Locale locale  = parameters.valueOf(
 				ProductLocaleParameter.class, Locale.class);
 		return locale;
    }
 	
 	/**
     * Get the Runtime Locale for the connection.
     * @return Locale - the value of the run locale parameter.
     */	
 	final Locale getRunLocale() {
 		ConnectionParameters parameters = getConnectionParameters();
 		Locale locale  = parameters.valueOf(
 				RunLocaleParameter.class, Locale.class);
 		return locale;
    }
 	
	/**
	 * Returns the REST client of this connection.
	 * 
	 * @return a live reference to the RESTClient object.
	 */
	public RESTClient getServer() {
		return mRestClient;
	}

    @Override
    public Object[] getContext() 
    {
        return new Object[] { mMetadataCacheContext };
    }

	/**
     * Used to check connection validation for pooling. 
     * The TM1RESTConnection is only reported as valid if mRestClient is valid.
     * This also clears off the validationReq flag.
	 * @return true if connection is valid and false if not valid. 
 	 **/
    @Override
	public boolean isValid()
	{
		// Validity depends only on whether a client exists, so a closed connection is reported as
		// invalid.
		boolean isValid = ( null != mRestClient );
		// The flag is cleared whether or not the check passes.
		validationReq = false; // Always turn off the validation required flag.
		return isValid;
	}

    /**
     * Marks the connection as needing validation.
     */
	public void setValidationOn(){
		validationReq = true;
	}
	
	/**
    * Used for a connection state reset back to active.
    * @return a Boolean value of true or false as to whether some reset action would need to be performed/invoked against this connection.
    */
	public boolean needValidation(){
		return validationReq;
	}

	/**
	 * Checks to see if a cube for the TM1RESTConnection object has been completely
	 * fetched and initialized. This is a check off the meta data cube cache.
	 * 
	 * @return <code>true</code> if, the cube for the connection has been loaded.
	 *         <code>false</code> if, the cube for the connection has not been
	 *         loaded.
	 */
	public boolean isCubeLoaded() {
		return (this.mMetadataCacheContext.isCubeLoaded());
	}

    /**
     * Used to query the server host on a test connection.
     * @return String value of the TM1 Server Admin host.
     */
    public String getServerAdminHost(){
    	return mServerAdminHost;
    }

    /**
     * Used to query the alias / server name for the TM1Instance.
     * @return String value of the TM 1 Server.
     */
    public String getServerName(){
    	return mServerName;
    }

    /**
     * Used to query the used admin port for the TM1 Instance to connect with REST.
     * @return Integer value of the port on the admin host and port combination
     */
    public int getmServerPort(){
    	return mServerPort;
    }
    
    /**
     * Used to query the user selected Product translation.  
     * @return Locale value of the test connect.
     */
    public Locale  getProductLocale1(){
    	return mProductLocale;
    }
    
    /**
     * Used to query the user identity parameter.  
     * @return String value of the user identity.
     */
    public String  getUserIdentity(){
    	return mUserIdentity;
    }

    /**
     * This method is used to test connection and return connection details read
     * from the server's Configuration entity.
     *
     * @return the details of the server: the server name, the admin host and
     *         the TM1 server version.
     */
public List<XQEMessage> getConnectionDetails() {
    	
        ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
    	// This uses the REST client without a null check, so it fails if the connection has
    	// already been closed.
    	ODataUriBuilder		 oDataUriBuilder = mRestClient.getUriBuilder();
        oDataUriBuilder.entity("Configuration");
    	IJsonObject aJsonObject = mRestClient.getJsonResource(oDataUriBuilder.toString(), execEnv);
    	
    	String displayName = aJsonObject.getStringValue("ServerName");
    	String hostName = aJsonObject.getStringValue("AdminHost");
    	String version = aJsonObject.getStringValue("ProductVersion");

    	// The version is passed for both details: one about the server name and one about the
    	// admin host.
    	return checkAndGetDetails("TM1 Server Name: " + displayName, version, "TM1 Admin Host: " + hostName, version);
    }
    
    /**
    * For the TM1 REST Data Provider, currently Connection blacklist details are not supported. 
    * @return an empty list
    */
    public List<XQEMessage> getConnectionBlackListDetails(){
    	return Collections.emptyList();
    }
    
    /**
    * Convenience helper to return the connection's cube cache.
    * @return reference cube cache reference.
    */
    public final TM1RESTCubeCache getCubeCache()
    {
    	return mCubeCache;
    }

    /**
     * Convenience helper that will check a TM1 {@code ConnectionParameters} for the required values of {@code TM1RESTAdminHostParameter} and the {@code TM1RESTServerPortParameter}
     * as well as the response of the {@code getStaticTM1ServerSecurityMode} and and {@code securityModeHasUserGroups} to see is TM1 User Group class calls are applicable.
     * @param connectionParameters TM1 {@code ConnectionParameters} instance.
     *
     * @return true if User groups can be Obtained else false.
     */
	public static boolean securityModeHasUserGroups(ConnectionParameters connectionParameters) {

		TM1RESTServerSecurity.SecurityMode securityMode = TM1RESTServerSecurity
				.getStaticTM1ServerSecurityMode(connectionParameters);

		return securityModeHasUserGroups(securityMode, connectionParameters);
	}

	/**
	 * Convenience method to create a key from the host / port / user classes, cube name and locales
	 * @param aCubeName the cube name for the key
	 * @param aCubeCanonicalNameLocales the locales appended to the key
	 * @return the key
	 */
    public final String getAdminServerKey(String aCubeName, List<String> aCubeCanonicalNameLocales)
    {
        StringBuilder bld = new StringBuilder(String.format(mAdminServerKey, aCubeName));
        // Locales are joined after the cube part. For example, ["en","fr"] gives
        // "...:Sales:ids:en:fr". An empty list still adds a trailing separator.
        bld.append(KEY_SEPARATOR).append(String.join(KEY_SEPARATOR, aCubeCanonicalNameLocales));
        return bld.toString();
    }
    
    /**
     * Convenience method to return the key for the admin server and server port
     * @return the key
     */
    public final String getServerPortKey()
    {
        return mServerPortKey;
    }
    
	private static boolean securityModeHasUserGroups(TM1RESTServerSecurity.SecurityMode securityMode, ConnectionParameters connectionParameters) {
		String debugHost = connectionParameters.valueOf(TM1RESTAdminHostParameter.class, String.class);
		Integer debugPort = connectionParameters.intValueOf(TM1RESTServerPortParameter.class, TM1RESTConnection.DEF_PORT);

		// BASIC and OAUTH2 never support user groups. The mixed modes support them only when a CAM
		// crypto handle is present. All other modes support them.
		switch (securityMode) {
		case BASIC:
		case OAUTH2:
			TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE,
					"User groups for the host [%s] and port [%d] mode [%s] is not supported.", debugHost, debugPort,
					securityMode.toString());

			return false;
		case MIXED_BASIC:
		case MIXED_WIA:
			String ssoDelegationHandle = connectionParameters.valueOf(CAMCryptoHandleParameter.class, String.class);
			// Only a null handle is rejected here; an empty string still counts as present.
			if (null == ssoDelegationHandle) {
				TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE,
						"User groups for the host [%s] and port [%d] mode [%s] is unsupported.", debugHost, debugPort,
						securityMode.toString());

				return false;
			}
			break;
		default:
			break;
		}

		TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_USER_GROUPS, LogLevel.TRACE,
				"User groups for the host [%s] and port [%d] mode [%s] is supported.", debugHost, debugPort,
				securityMode.toString());

		return true;
	}
	
	/**
	 * Convenience static helper to add in 'real' User Groups into the specified
	 * {@code ConnectionParameters}
	 * 
	 * @param parameters
	 *            the {@code ConnectionParameters} into which to add user groups
	 * @return The set {@code UserClassIDsParameter} or null if no user groups can
	 *         be determined.
	 */
	public static UserClassIDsParameter addStaticUserGroups(ConnectionParameters parameters) {
        ExecutionEnvironment execEnv =
                (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        if(null ==  execEnv){
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }
		
		String staticUserClasses = TM1RESTServerSecurity.getCachedTM1ServerUserGroups(parameters, execEnv);
		
		UserClassIDsParameter staticUserClassIdsParameter = null;
		// The parameters are changed only when a non-empty group string is found. Otherwise null
		// is returned and the parameters are left unchanged.
		if (null != staticUserClasses && !staticUserClasses.isEmpty()) {
			staticUserClassIdsParameter = new UserClassIDsParameter(staticUserClasses);
			parameters.put(staticUserClassIdsParameter);
		}

		return staticUserClassIdsParameter;
	}
}
