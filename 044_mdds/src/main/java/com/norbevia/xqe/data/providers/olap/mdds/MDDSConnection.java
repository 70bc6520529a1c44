package com.norbevia.xqe.data.providers.olap.mdds;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.connection.parameters.CAMCryptoHandleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.MissingSecurityContextException;
import com.norbevia.xqe.data.providers.connection.parameters.NamespaceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProductLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.mdds.connection.ConnectionParameterHelper;
import com.norbevia.xqe.data.providers.olap.mdds.connection.MDDSConnectionError;
import com.norbevia.xqe.data.providers.olap.mdds.connection.MetadataCacheContext;
import com.norbevia.xqe.data.providers.olap.mdds.connection.PCSecurityContext;
import com.norbevia.xqe.data.providers.olap.mdds.connection.PCSecurityContext.PCSecurityModeEnum;
import com.norbevia.xqe.data.providers.olap.mdds.connection.TM1AdminHostParameter;
import com.norbevia.xqe.data.providers.olap.mdds.connection.TM1PasswordParameter;
import com.norbevia.xqe.data.providers.olap.mdds.connection.TM1ServerNameParameter;
import com.norbevia.xqe.data.providers.olap.mdds.connection.TM1ServerSecurityModeEnum;
import com.norbevia.xqe.data.providers.olap.mdds.connection.TM1UserNameParameter;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.cache.ParentChildLevelsCache;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSUtils;
import com.norbevia.xqe.data.providers.qfwbridge.QFWConnection;
import com.norbevia.xqe.data.providers.qfwbridge.QFWException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.concurrent.Gate;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Implementation of a connection to the MDDS server.
 * This class is used to store information about a connection between the MDDS Data Provider and the Multi-Dimensional Data Source.
 * 
 */

public class MDDSConnection extends DefaultConnection implements ICancelable {
    
    /******************************************************************************
     *                  Constants, enums and static variables
     ******************************************************************************/
    
    private static final long DEFAULT_WAIT_TIME = 10; // timeout value in seconds
    
    private static final String TERMINATOR = "].";
    private static final String SEPERATOR = "], ";
    private static final String STR_CUBE = "\"; cube: \"";
    private static final String STR_DOT = "\".";
    
    // Log Messages
    private static final String LOG_MSG_LOGON_FAILURE = "MDDSConnection logon failure for user: \"";
    private static final String LOG_MSG_ACQUIRE_USERCLASSIDS = "Acquiring UserClassIDs and reconnect.";
    private static final String LOG_ADMIN_SERVER_PATTERN = "%s\\%s" ;
 
    
    /******************************************************************************
     *                              Variables
     ******************************************************************************/
	
    private boolean connected;
	private QFWConnection qfwconnection = null;
	private TM1ServerSecurityModeEnum serverSecurityMode = TM1ServerSecurityModeEnum.TM1_SECURITY_MODE_UNKNOWN;
	private final ParentChildLevelsCache pcLevelsCache = new ParentChildLevelsCache();
	private String userGroupList = null;
	
	private static ConcurrentHashMap<String, TM1ServerSecurityModeEnum> securityModeMapTM1 = new ConcurrentHashMap <String, TM1ServerSecurityModeEnum> ();
	private MetadataCacheContext metadataCacheContext = new MetadataCacheContext (false);
	//FIXME: Move pcSecurityContext into metadataCacheContext
	private PCSecurityContext pcSecurityContext = null;
	
    //@TODO: Consolidate Security mode issues
    private static final ConcurrentHashMap <String, Gate> SEC_MODE_GATE = new ConcurrentHashMap <String, Gate> ();
	
    /**
     * Timestamp used to record when last validation of the connection was done. 
     */
    private long lastValidationTimestamp;
    
    /**
     * VALIDATION_PERIOD constants define the minimum elapsed time between two consecutive validation checks.
     */
    private static final long VALIDATION_PERIOD = 10*1000; // Validate connection every 10 seconds.

    
    /**
	 * <code>MDDSConnection</code> constructor.
	 * @param theDataProvider The provider that created this connection.
	 */
	public MDDSConnection (IOLAPDataProvider theDataProvider)
	{
		super (theDataProvider);
		this.connected = false;
	}

	/**
	 * Returns the parent child level cache for this connection.
	 * @return the parent child level cache for this connection.
	 */
	public ParentChildLevelsCache getPCLevelsCache()
	{
		return this.pcLevelsCache;
	}
	
	/**
	 * Sets the parameters for this connection. Does not actually make the connection.
	 * @param params The array of parameters to use to create the connection.
	 */
	public void setConnectionParameter(ConnectionParameters params)
	{
		this.setConnectionParameters (params);
	}


	/**
	 * Connects to a MDDS with the given connection parameters.
	 * @param connectionParameters The set of connection parameters to use to create the connection.
	 */
	void connect(ConnectionParameters connectionParameters) {
		// deep copy of connection parameters for use by mdds layer
		ConnectionParameters mdQuerySpecParams = connectionParameters.duplicate();
		
		// This must be decided on the copy before the placeholder is added. Otherwise the handle
		// would be non-null and the check would always fail.
		boolean useWinImpersonation = isWinImpersonationNeeded(mdQuerySpecParams);
		if(useWinImpersonation) {
		    // CAM Crypto handle is not required for impersonation. Add a dummy value.
		    mdQuerySpecParams.put(new CAMCryptoHandleParameter("0"));
		}
		
		// Include CAM Crypto Handle and User Class IDs
        this.setConnectionParameters (connectionParameters);
		
		if (MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)) {
		    StringBuilder buf = new StringBuilder();
		    buf.append("Connecting with parameters: ");
                buf.append(connectionParameters.toString());
                MDDSLogger.CONN_CREATE.log(LogLevel.TRACE, OperationEnum.START, buf.toString());
	    }
		
		// connect to mdds using the connection parameters specified
		try {
			// initialize the query spec with initial values for connection needs
            StringBuilder strBuf = new StringBuilder();
            strBuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            strBuf.append("<qs:command ");
            strBuf.append("xmlns:qs=\"http://developer.norbevia.com/schemas/qsapi/2/\" ");
            strBuf.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            // The false flag is for the XML sent to the server. The traced copy below is written
            // with true.
            ConnectionParameterHelper.writeXML(mdQuerySpecParams, strBuf, false);
            strBuf.append("</qs:command>");
			
			if (MDDSLogger.CONN_3RDPARTY.isOn(LogLevel.TRACE)) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				buffer.append("<qs:command ");
				buffer.append("xmlns:qs=\"http://developer.norbevia.com/schemas/qsapi/2/\" ");
				buffer.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
				ConnectionParameterHelper.writeXML(mdQuerySpecParams, buffer, true);
				buffer.append("</qs:command>");
				MDDSLogger.CONN_3RDPARTY.log(LogLevel.TRACE, buffer.toString());
			}

			Locale productLocale = connectionParameters.valueOf(ProductLocaleParameter.class, Locale.class);
			
			// initialize a qfw level connection and use it to create a MDDS connection
			// set product locale in connection.  Stored in connection and needed for mixed mode login.
			qfwconnection = new QFWConnection(productLocale);
			
			
			// an admin host means a TM1 server, otherwise a PowerCube
			if(connectionParameters.contains(TM1AdminHostParameter.class)) {
			    connectToTM1Server(connectionParameters, strBuf, productLocale, useWinImpersonation);

			} else {
			    connectToPowerCube(connectionParameters, strBuf);
			}
			
		} catch (XQERuntimeException ex) {
			// Connection failed, release memory
			if( null != qfwconnection) {
				qfwconnection.release();
			}
			throw ex;
		} catch (Throwable connectThrowable) {
			// A non-null connection means the failure came after creation. It is reported with the
			// user and cube so the message identifies who failed where.
			if( null != qfwconnection) {
				qfwconnection.release();
				// unable to create connection with user, use helpful error message
				throw new MDDSException(
						MDDSMessageKeys.CON_CONNECT_FAILURE_USER_CUBE,
						connectThrowable,
						connectionParameters.valueOf(TM1UserNameParameter.class, String.class),
						connectionParameters.valueOf(CubeParameter.class, String.class));
			} else {
				throw new XQERuntimeException(
						XQEMessageKeys.GEN_UnexpectedException,
						connectThrowable);
			}
		}
		
		if (MDDSLogger.CONN_CREATE.isOn(LogLevel.INFO)) {
			StringBuilder builder = new StringBuilder();
			builder.append("New MDDSConnection established: ");
			builder.append("Cube[").append(connectionParameters.valueOf(CubeParameter.class, String.class)).append(SEPERATOR);
			builder.append("User[").append(connectionParameters.valueOf(TM1UserNameParameter.class, String.class)).append(SEPERATOR);
			builder.append("Handle[").append(qfwconnection.getNativeHandle()).append(TERMINATOR);
			MDDSLogger.CONN_CREATE.log (LogLevel.INFO, builder.toString());
		}
		
		// The connection is marked connected only after a successful connect path. Any exception
		// above leaves it false.
		this.connected=true;
		// Starts the validation window, so needValidation returns false for the first 10 seconds.
		lastValidationTimestamp = System.currentTimeMillis();
	}

    /**
     * Returns whether the TM1 connection must be made with Windows impersonation.
     * 
     * @param params
     * @return true when a non-CAM connection with a namespace targets a WIA or mixed mode server on Windows
     */
	private boolean isWinImpersonationNeeded(ConnectionParameters params) {
	    if(MDDSDataProvider.isWindows()) {
	        // Get CAM Crypto handle
	        String camHandle = params.valueOf(CAMCryptoHandleParameter.class, String.class);
	        
	        // If Crypto handle is null that means this is NOT a CAM connection
	        if (null == camHandle){
	            
	            // If we specified a namespace on the windows platform, we must be impersonating
	            Object namespace = params.valueOf(NamespaceParameter.class, Object.class);
	            // An empty namespace string counts as no namespace.
	            if(namespace != null && namespace.toString().length() > 0) {
	            
	                // Check if server is Mixed or WIA, if not do regular logic
	                String adminHost = params.valueOf(TM1AdminHostParameter.class, String.class);
	                String serverName = params.valueOf(TM1ServerNameParameter.class, String.class);
	                // This goes through the shared cache, so it may contact the admin server
	                // before any connection exists.
	                TM1ServerSecurityModeEnum mode = MDDSConnection.getStaticTM1ServerSecurityMode( adminHost, serverName);
	                if(mode == TM1ServerSecurityModeEnum.TM1_SECURITY_MODE_WIA || mode == TM1ServerSecurityModeEnum.TM1_SECURITY_MODE_MIXED){
	                    return true;    
	                }
	            }
	        }
	    }
	    return false;
	}


    /**
     * Connects to a TM1 server and gathers the user groups.
     * 
     * @param connectionParameters
     * @param strBuf
     * @param productLocale
     * @param useWinImpersonation
     * @throws Throwable
     */
	private void connectToTM1Server(ConnectionParameters connectionParameters, StringBuilder strBuf, Locale productLocale, boolean useWinImpersonation) throws Throwable {
	    // create the TM1 connection
        try {
            qfwconnection.createTM1Connection(strBuf.toString());
        } catch(QFWException ex) {
            handleQFWConnectException(connectionParameters, ex);
        }

        // get TM1 server security mode (needed for mixed mode login)
        if( MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)) {
            MDDSLogger.CONN_CREATE.log (LogLevel.TRACE, "Retrieving TM1 server security mode during connect.");
        }
        // This must run between creating the TM1 connection and logging on, since logon uses the
        // mode set here.
        getTM1ServerSecurityMode(qfwconnection);

        int runLocaleLCID=Integer.valueOf(LocaleConverter.toLCID(productLocale));
        // connect to TM1
        try {
            if(useWinImpersonation) {
                String username = connectionParameters.valueOf(TM1UserNameParameter.class, String.class); 
                if (username == null){
                    throw new QFWException(true);
                }
                String[] parts = username.split("\\\\");
                if( parts.length != 2){
                    throw new QFWException(true);
                }

                String domain = parts[0];
                username = parts[1];
                String password = connectionParameters.valueOf(TM1PasswordParameter.class, String.class);
                qfwconnection.connectToTM1WithWinImpersonate(domain, username, password,runLocaleLCID);
            } else {
                String ssoDelegationHandle = connectionParameters.valueOf(CAMCryptoHandleParameter.class, String.class);
                if(null != ssoDelegationHandle){
                    if( MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)){
                        MDDSLogger.CONN_CREATE.log (LogLevel.TRACE,
                                "Delegation handle found.");
                    }
                }

                // A null delegation handle is passed on as is. The logon then proceeds without
                // single sign-on delegation.
                qfwconnection.connectToTM1(ssoDelegationHandle,runLocaleLCID);
            }
        } catch(QFWException ex) {
            handleQFWConnectException(connectionParameters, ex);
        }
        
        // Gather User Groups into connection parameters for use in ExecutionContext identifiers
        if( MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)){
            MDDSLogger.CONN_CREATE.log (LogLevel.TRACE, "Retrieving User Groups during connect.");
        }

        // Get User Groups: run locale is set because of QFWConnection
        getTM1UserGroups(connectionParameters, this);
    }

    /**
     * Connects to a PowerCube and stores the user groups.
     * 
     * @param connectionParameters
     * @param strBuf
     */
	private void connectToPowerCube(ConnectionParameters connectionParameters,
            StringBuilder strBuf)
    {
        try {
            // connect to PowerCube.
        	qfwconnection.connect (strBuf.toString());
            
        } catch (QFWException ex){
            handleQFWConnectException( connectionParameters, ex);
        }
        
        // Store Cube Users and User Classes
        // PC - Namespace, UserClasses, Account.
        // Series 7 - User classes.
        String namespace = MDDSUtils.getNamespace(connectionParameters);
        // LDAP is the default when no PowerCube security context was set. The context is set only
        // by the user class reconnect path.
        PCSecurityModeEnum mode = PCSecurityModeEnum.LDAP;
        Object[] ctx = this.getContext();
        if(ctx != null){
            for(Object c : ctx) {
                if (c instanceof PCSecurityContext) {
                    mode = ((PCSecurityContext) c).getSecurityMode();
                } 
            }
        }
        
        String userGroups = MDDSConnection.getPCUserGroups(namespace, mode);
        setUsergroupList(userGroups);
        // The groups are stored on the data source connection as well, so later connections to the
        // same data source can reuse them.
        IDataSource ds = connectionParameters.get(DataSourceParameter.class).value();
        IDataSourceConnection dsConn = ds.getDataSourceConnection();
        dsConn.setUserGroups(userGroups);
    }

    /**
     * Handles a failed connect: reconnects with user class ids when they are needed, otherwise throws.
     * 
     * @param connectionParameters
     * @param ex
     * @throws LogonFailureException
     * @throws MDDSException
     */
    private void handleQFWConnectException(
            ConnectionParameters connectionParameters, QFWException ex) throws LogonFailureException, MDDSException
    {
        MDDSConnectionError error = new MDDSConnectionError(ex);
        IDataSource dataSource = connectionParameters.valueOf(DataSourceParameter.class, IDataSource.class);
        if (error.isPasswordNeeded())
        {
            if (MDDSLogger.CONN_CREATE.isOn(LogLevel.ERROR))
            {
                StringBuilder buf = new StringBuilder();
                buf.append(LOG_MSG_LOGON_FAILURE)
                        .append(connectionParameters.valueOf(TM1UserNameParameter.class, String.class)).append(
                                STR_CUBE).append(
                                connectionParameters.valueOf(CubeParameter.class, String.class)).append(STR_DOT);
                MDDSLogger.CONN_CREATE.log (LogLevel.ERROR, buf.toString());
            }
            IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
            dsConnection.invalidateResolvedSignon();

            throw new LogonFailureException(dataSource,
                    LogonFailureException.SubCodeEnum.INVALID_CUBE_PWD);
        }
        else if (error.isUserClassNeeded()
                && !connectionParameters.contains(UserClassIDsParameter.class))
        {
            // acquire user class ids and reconnect
            MDDSLogger.CONN_CREATE.log (LogLevel.INFO, LOG_MSG_ACQUIRE_USERCLASSIDS);
            
            PCSecurityModeEnum mode = PCSecurityModeEnum.LDAP;
            if( error.userSeries7Security() ){
                mode = PCSecurityModeEnum.SERIES7;
            }
            // The security context is kept on the connection so getContext exposes it.
            // connectToPowerCube reads the mode from there after the reconnect.
            pcSecurityContext = new PCSecurityContext(mode);
            // Get Account and User Classes into the connection parameters
            getPCUserAccountAndUserClasses(connectionParameters, mode);
            // Release the failed connection before reconnecting with a new one
            qfwconnection.release();
            qfwconnection = null;
            // Reconnect
            connect(connectionParameters);
            // The recursive connect has already finished the whole connection, including its own
            // connected flag, so nothing more may run for this failure.
            return;
            
        }
        else if (ex.isLogonFailure())
        {
            IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
            dsConnection.invalidateResolvedSignon();

            throw new LogonFailureException(dataSource,
                    LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
        }

        // Reached for any failure that is not a password, user class or logon problem.
        throw new MDDSException(MDDSMessageKeys.CON_CONNECT_FAILURE,
                error.getErrorMessage());
    }

    /**
     * The method returns the TM1 server security mode for the TM1 Server being connected
     * @param qfwConn
     * @return
     */
    public TM1ServerSecurityModeEnum getTM1ServerSecurityMode(QFWConnection qfwConn) {
        
        // The mode is resolved once per connection. Later calls neither consult the static cache
        // nor set the mode on the native connection again.
        if (serverSecurityMode != TM1ServerSecurityModeEnum.TM1_SECURITY_MODE_UNKNOWN){
            return serverSecurityMode;
        }
        
        String adminHost = getConnectionParameters().valueOf(TM1AdminHostParameter.class, String.class);
        String serverName = getConnectionParameters().valueOf(TM1ServerNameParameter.class, String.class);
        serverSecurityMode = MDDSConnection.getStaticTM1ServerSecurityMode(adminHost, serverName);
        // The native connection needs the mode before logon, because mixed mode login depends on
        // it.
        qfwConn.setSecurityMode(serverSecurityMode.toTM1Type());
        return serverSecurityMode;      
    }
    
    
    /**
     * Returns the enumerated TM1TServerSecurityModeEnum associated with the server identified by the 
     * <code>adminHost</code> and <code>serverName</code> parameters.
     * 
     * @param adminHost
     * @param serverName
     * @return
     */
    public static TM1ServerSecurityModeEnum getStaticTM1ServerSecurityMode(String adminHost, String serverName) {

        int serverMode = 0;
        // The cache key joins admin host and server name with a backslash, so host "h1" and server
        // "s1" give "h1\s1". Modes are cached per host and server pair for the life of the process
        // and are shared by every connection.
        String adminServerKey = String.format(LOG_ADMIN_SERVER_PATTERN, adminHost, serverName);
        TM1ServerSecurityModeEnum securityMode = TM1ServerSecurityModeEnum.TM1_SECURITY_MODE_UNKNOWN;

        // A miss in the mode cache means this server has not been asked yet. Only one caller
        // should query it while the others wait.
        if ( !MDDSConnection.securityModeMapTM1.containsKey(adminServerKey)) {
            // Locks connections for servers that have not been contacted yet.
            Gate newGate = new Gate();
            // The gate is closed before it is published, so any thread that finds it in the map
            // blocks until the querying thread opens it.
            newGate.close();

            // putIfAbsent: if not in map, puts the new gate and returns null;
            // otherwise returns the gate already in the map.
            Gate gate = MDDSConnection.SEC_MODE_GATE.putIfAbsent(adminServerKey, newGate);
            if (gate != null) {
                try {
                    // The wait is bounded by DEFAULT_WAIT_TIME (10 seconds). An interrupt or a
                    // timeout just ends the wait, and the caller checks the cache again.
                    gate.await(MDDSConnection.DEFAULT_WAIT_TIME, TimeUnit.SECONDS);
                } catch(InterruptedException e) {
                    // Do nothing.
                }
                // If the querying thread finished in time, reuse its result. Otherwise this thread
                // falls through and queries the server itself.
                if (MDDSConnection.securityModeMapTM1.containsKey(adminServerKey)) {
                    return MDDSConnection.securityModeMapTM1.get(adminServerKey);
                }
            }
            try {
                // A returned mode of zero is treated as the server not running. It raises an
                // error, and nothing is cached, so a later call asks again.
                serverMode = QFWConnection.getSecurityMode(adminHost, serverName);
                
                if(0 == serverMode) {
                    throw new MDDSException(MDDSMessageKeys.CON_CONNECT_FAILURE_SERVER_NOT_STARTED, adminServerKey);
                }
                
                // put in hashmap and return the security mode
                securityMode = TM1ServerSecurityModeEnum.valueOf(serverMode);
                // putIfAbsent keeps the first stored mode when several threads query at once, so
                // the cached value never changes once set.
                MDDSConnection.securityModeMapTM1.putIfAbsent(adminServerKey, securityMode);
            } finally {

                // Remove gate, Open and unlock gate.
                gate = MDDSConnection.SEC_MODE_GATE.remove(adminServerKey);
                if (null != gate) {
                    gate.open();
                }
            }
        } else {
            // Retrieve previous value.
            securityMode = MDDSConnection.securityModeMapTM1.get(adminServerKey);
        }

        return securityMode;
    }

    /**
     * Returns a single UserClassIDsParameter.
     * If connection does not have parameter, get User Groups from DataSourceConnection.
     * If no cached value and TM1 connection, get User Groups from TM1 server.
     * 
     * Gets User Groups and stores them in connection and data source.
     * 
     * @param params
     * @param currConn
     * @return
     */
    public static UserClassIDsParameter getTM1UserGroups(ConnectionParameters params, MDDSConnection currConn) {

        ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        if( env == null ){
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        // Sources are tried in order: the data source connection cache, then this connection's
        // cached list, then the TM1 server.
        String userGroups = null;
        
        // Gets cached groups from the data source connection.
        IDataSource ds = params.get(DataSourceParameter.class).value();
        IDataSourceConnection dsConn = ds.getDataSourceConnection();
        if( null == dsConn ) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "DataSource missing." );
        }
        userGroups = dsConn.getUserGroups();
        if( null != userGroups ){
            if( MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)) {
                StringBuilder buf = new StringBuilder();
                buf.append("Retrieved Cached User Groups=");
                buf.append(userGroups);
                MDDSLogger.CONN_CREATE.log (LogLevel.TRACE, buf.toString());
            }
        } else {
            // A server lookup needs a live connection. Without one, the caller lacks the security
            // context to resolve groups.
            if( null == currConn ){
                throw new MissingSecurityContextException();
            }
            // Get User groups from server.
            // Use any cached value.
            if( currConn.serverHasUserGroups() ) {
                userGroups = currConn.getUsergroupList();
                if( null == userGroups ){
                    if( MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)) {
                        MDDSLogger.CONN_CREATE.log (LogLevel.TRACE, "Retrieving User Groups with an existing connection.");
                    }
                    QFWConnection qfwConn = currConn.getConnection();
                    userGroups = qfwConn.getUserGroups();
                    // The result is cached on the connection, so repeated calls make at most one
                    // server round trip while the list is non-null.
                    currConn.setUsergroupList(userGroups);
                } else {
                    if( MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)) {
                        MDDSLogger.CONN_CREATE.log (LogLevel.TRACE, "Retrieving Cached User Groups from an existing connection.");
                    }
                }
                // A null result is not cached on the data source, so later calls will try again.
                if( null != userGroups ) {
                    dsConn.setUserGroups(userGroups);
                }
            } else {
                if( MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)) {
                    MDDSLogger.CONN_CREATE.log (LogLevel.TRACE,
                            "Not retrieving User Groups due to security mode.");

                }
            }

            if( MDDSLogger.CONN_CREATE.isOn(LogLevel.TRACE)) {
                StringBuilder buf = new StringBuilder();
                buf.append("Retrieved User Groups=");
                buf.append(userGroups);
                MDDSLogger.CONN_CREATE.log (LogLevel.TRACE, buf.toString());
            }
        }

        // Null is returned, and no parameter is added, when no groups are available, for example
        // when the security mode provides none.
        UserClassIDsParameter param = null;
        if( null != userGroups ) {
            param = new UserClassIDsParameter(userGroups);
            params.put(param);
        }

        return param;
    }

    public static String getPCUserGroups(String namespace, PCSecurityModeEnum mode) {
        List<String> filter = new ArrayList<String>();
        // User groups here are filtered to the "account" identity type only.
        filter.add("account");
        return getPCUserIdentities(namespace, mode, filter);
    }
    
    /**
     * Retrieves the user's account and user class identities, stores them in
     * <code>params</code> as a UserClassIDsParameter and returns that parameter.
     * 
     * @param params
     * @param mode
     * @return
     */
    public static UserClassIDsParameter getPCUserAccountAndUserClasses(ConnectionParameters params, PCSecurityModeEnum mode) {
        // An empty filter asks for all identity types: account and user classes.
        List<String> filter = new ArrayList<String>();

        // PC Metadata security
        // If namespace specified then get namespace, else get unfiltered.
        String namespace = MDDSUtils.getNamespace(params);
        String identities = MDDSConnection.getPCUserIdentities(namespace, mode, filter);
        UserClassIDsParameter param = new UserClassIDsParameter(identities);
        params.put(param);

        return param;
    }

    public static String getPCUserIdentities( String namespace, PCSecurityModeEnum mode, List<String> filter) {

        ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        if( env == null ){
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        // PC Metadata security
        // If namespace specified then get namespace, else get unfiltered.
        String identities = null;
        IRequestEnvironment reqEnv = env.getRequestEnvironment();
        // Series 7 always requires a namespace. For LDAP, a namespace is required only when
        // namespace filtering is enabled in the "PC" configuration.
        if ( mode == PCSecurityModeEnum.SERIES7){
            // Series 7
            if( namespace == null ){
                // Series 7 requires a namespace so throw an exception if it is missing.
                throw new MDDSException(MDDSMessageKeys.CON_MISSING_NAMESPACE);
            }

            // The final argument differs by mode: true for Series 7 and false for LDAP.
            identities = ContentManager.getUserClassIDs(reqEnv, filter, true);
        } else {
            // PC + LDAP
            if( MDDSConfigManager.instance().getConfig("PC").isNamespaceFilteringEnabled() ){
                // Filter at namespace level
                if( namespace == null ){
                    throw new MDDSException(MDDSMessageKeys.CON_MISSING_NAMESPACE);
                }

                identities = ContentManager.getUserClassIDs(reqEnv, namespace, filter, false);
            } else {
                // Don't filter at namespace level
                identities = ContentManager.getUserClassIDs(reqEnv, filter, false);
            }
        }

        return  identities;
    }

    /**
	 * Returns the actual MDDS connection object 
	 * @return
	 */
	public QFWConnection getConnection()
	{
		return qfwconnection;
	}

	/****************************************************************
	 * User Group access
	 ****************************************************************/
	/**
	 * Get User Group List if stored in the connection.
	 * @return
	 */
    public String getUsergroupList() {
        return userGroupList;
    }

    /**
     * Stores the User Group List in the connection.
     * @param sUserGroupList
     */
    public void setUsergroupList(String sUserGroupList) {
        this.userGroupList = sUserGroupList;
    }

	public TM1ServerSecurityModeEnum getServerMode()
	{
	    return serverSecurityMode;
	}
	
	/**
	 * Disconnect an existing MDDS Connection. This method releases the MDDS connection as well.
	 */
	public void disconnect() {
		// Only a connected native connection is released. The flag is cleared in every case, so a
		// second call does nothing.
		if (qfwconnection != null && this.connected) {
			if (MDDSLogger.CONN_RELEASE.isOn(LogLevel.INFO))
			{
				StringBuilder builder = new StringBuilder();
				builder.append("Disconnecting MDDSConnection: ");
				builder.append("Handle[ ");
				builder.append(qfwconnection.getNativeHandle()).append(SEPERATOR);
				builder.append("Parameters[").append(getConnectionParameters().toString()).append(TERMINATOR);
				MDDSLogger.CONN_RELEASE.log (LogLevel.INFO, builder.toString());
			}
			
			qfwconnection.release();
		}
		this.connected = false;
		
	}

	/**
	 * Cancels the connection and throws a cancel unsuccessful exception
	 */
	public void cancel() throws CancelUnsuccessfulException {

		// Log this cancel attempt.
		if( MDDSLogger.CONN_CANCEL.isOn(LogLevel.TRACE) ) {
			if( qfwconnection != null ){
				MDDSLogger.CONN_CANCEL.log (LogLevel.TRACE, "Cancelling MDDSConnection with handle " + qfwconnection.getNativeHandle());
			}
		}
		// Throw an exception to indicate that cancel is not implemented
		throw new CancelUnsuccessfulException();
	}

	/**
	 * Throws an exception just to support the ICancelable interface properly
	 */
	public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException {
		// Throw an exception to indicate that cancel is not implemented, we do not need to check for the native handle since cancel is not implemented
		throw new CancelUnsuccessfulException();
	}

	public boolean isConnected() {
		return this.connected;
	}
	
	/**
	 * Sets whether a cube is loaded or not
	 * @param isCubeLoaded
	 */
	public void setCubeLoaded(boolean isCubeLoaded)
	{
	    metadataCacheContext.setCubeLoaded(isCubeLoaded);
	}
	
	/**
	 * Returns whether a cube is loaded or not
	 * @return
	 */
	public boolean isCubeLoaded()
	{
		return metadataCacheContext.isCubeLoaded();
	}
	
    @Override
    public Object[] getContext()
    {
    	// The security context is included only after the PowerCube user class reconnect path has
    	// created it.
    	if(null != pcSecurityContext) {
    		return new Object [] { metadataCacheContext, pcSecurityContext };
    	}
        return new Object [] { metadataCacheContext };
    }

	
	public void checkForInvalidTM1Connection(QFWException ex) {

		boolean isValid = true;
		// Is this a tm1 connection?
		if( getConnectionParameters().contains(TM1AdminHostParameter.class)){
			
			// check the validation, it may be disconnected
			try {
				isValid = qfwconnection.validate();
			} catch(QFWException exc){
				isValid = false;
			}
			
			if(! isValid){
				this.invalidate();
			}
		}
	}
	
	/**
	 * Returns whether the server has user groups.
	 * Determine whether the server will provide user group data based on the security type.
	 * @return
	 */
	public boolean serverHasUserGroups() {
		
		// In mixed mode the user's identity, and so the groups, come only with a delegation
		// handle. In other modes the server's own TM1 security decides.
		if( serverSecurityMode.isMixedMode() ) {
			// In mixed mode, identity is defined by whether
			// or not the CAM Crypto parameter exists.
			String ssoDelegationHandle = this.getConnectionParameters().valueOf(CAMCryptoHandleParameter.class, String.class);
			if( ssoDelegationHandle != null) {
				return true;
			}
		} else {
			if( getServerMode().hasTM1Security() ) {
			    return true;
			}
		}

		return false;
	}

	/**
	 *  Validates the current connection
	 */
    @Override
    public boolean isValid()
    {
        // A connection with no native connection is never valid. This calls the server every time,
        // without the time check in needValidation.
        return ((qfwconnection != null) && qfwconnection.validate());
    }

    /**
     * Checks if connection requires validation. This is true only if the VALIDATION_PERIOD has expired
     * since the last validation.
     */
	public boolean needValidation()
	{
	    long current = System.currentTimeMillis();
	    // Calling this resets the window when it returns true. Two quick calls give true and then
	    // false, so the caller that gets true must do the validation.
	    if((current - lastValidationTimestamp) >= VALIDATION_PERIOD) {
	        lastValidationTimestamp = current;
	        return true;
	    }
	    return false;
	}

}
