package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.CapabilitiesKeyParts;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase;
import com.norbevia.xqe.data.providers.olap.TracingOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.ConnectionParameterHelper;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTAdminHostParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTConnectionSelector;
import com.norbevia.xqe.data.providers.olap.tm1rest.connection.TM1RESTServerNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1rest.data.TM1RESTCubeResultSet;
import com.norbevia.xqe.data.providers.olap.tm1rest.data.TM1RESTMDXQuery;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.dom4j.Element;

/**
 * TM1 data provider.
 *
 */
public class TM1RESTDataProvider extends OLAPDataProviderBase {
    private static final String DOT = ".";

	// Identifier to indicate that a native query is being specified.
	private static final String NATIVE_TM1_QUERY = "NativeTM1Query:";

	// Use providerCrossJoinThreshold parameter.
	private static final String USE_PXJ_THRESHOLD = "UseProviderCrossJoinThreshold";
	/**
	 * Threshold used when PXJEnabled is explicitly true but the configuration key is missing.
	 */
	private static final String USE_PXJ_THRESHOLD_VALUE = "10000";
	private static final String USE_PXJ_THRESHOLD_KEY = "queryExecution.useProviderCrossJoinThreshold[@value]";
	private static final String PXJ_NOT_SET_MSG = "UseProviderCrossJoinThreshold will not be set on the mdquery.";

    private static final String INITIAL_CONNECTION_EXPIRATION_THRESHOLD = "initialConnectionExpirationThreshold";
    private static final long DEFAULT_INITIAL_CONNECTION_EXPIRATION_THRESHOLD = 10000;
    public static final int DEFAULT_NGTM1_CONNECTION_EXPIRATION_CHECK_PERIOD = 10000;

    /**
     * Built once per class load from makeDefaultNGTM1Properties, which must not depend on instance
     * state.
     */
    private static final Properties DEFAULT_NGTM1_PROPERTIES = makeDefaultNGTM1Properties();

    /* Capability version numbers. */
    private static final String TM1_VERSION_10_1_CAPABILITY = "10.1";
    private static final String TM1_VERSION_10_1_1_CAPABILITY = "10.1.1";

    // Format of a key made of three colon separated parts.
    public static final String USER_GROUP_KEY = "%s:%s:%s";

    private final TM1RESTConnectionFactory mTM1ConnectionFactory;
    private final IConnectionFactory mConnectionFactory;
    
    /**
     * Constructor for the TM1RESTDataProvider
     * @param instanceName
     *        The name of the sub provider
     * @param properties
     * 		  The properties used by this sub provider
     */
    public TM1RESTDataProvider(String instanceName, Properties properties) {
        super(instanceName, properties, new TM1RESTConnectionSelector());
        
        // The factory receives this provider before the constructor has finished, so it must only
        // store the reference, not call back into it.
        mTM1ConnectionFactory = new TM1RESTConnectionFactory(this);
        // The pool sees the statistics decorator, while direct creation and disposal use the
        // undecorated factory field.
        mConnectionFactory =  new ConnectionFactoryStatisticsDecorator(mTM1ConnectionFactory, instanceName);

   }

    /**
     * Set the default connection parameters for NGTM1
     *
     * @param properties connection parameters
     */
    @Override
    protected Properties getDefaultProperties(Properties properties) {

        // The super defaults are merged with the NGTM1 defaults, but the method returns the
        // argument it was given, not the merged object.
        Properties defaultProperties = super.getDefaultProperties(properties);
        defaultProperties.putAll(DEFAULT_NGTM1_PROPERTIES);
        return properties;
    }

    /**
     * Create the default properties used by NGTM1
     * @return default properties
     */
    protected static Properties makeDefaultNGTM1Properties() {
        Properties properties = new Properties();
        properties.setProperty("connectionExpirationCheckPeriod",
                Integer.toString(DEFAULT_NGTM1_CONNECTION_EXPIRATION_CHECK_PERIOD));
        properties.setProperty("initialConnectionExpirationThreshold",
                Long.toString(DEFAULT_INITIAL_CONNECTION_EXPIRATION_THRESHOLD));
        
        return properties;
    }

    /**
     * Executes a query returning a result.
     * 
     * @param theQueryArguments
     *            the query arguments
     * 
     * @return - the result
     * 
     */
    public ICubeResultSet query(XDataContext xDataContext, MDXQueryArguments theQueryArguments) {

        // The environment is cast to the concrete ExecutionEnvironment; any other implementation
        // throws ClassCastException.
        ExecutionEnvironment execEnv = (ExecutionEnvironment) xDataContext.getEnvironment();
        ConnectionParameters connParams = createConnectionParameters(execEnv, theQueryArguments);

        try {
            IPooledConnection pooledConn = borrowConnection(connParams, execEnv);
            TM1RESTConnection tm1Conn = (TM1RESTConnection) pooledConn.getConnection();

            MDXQuery mdxQuery = theQueryArguments.getMDXQuery();
            // Only the first occurrence of the native-query marker is removed; the text is treated
            // as a regular expression, which is harmless here because the marker has no special
            // characters.
            String queryString = mdxQuery.getMDX().replaceFirst(NATIVE_TM1_QUERY, "");

            TM1RESTMDXQuery query;

            // The inner catch returns the connection only if building or running the query fails;
            // on success the result set takes over the pooled connection and must return it.
            try {
                query = new TM1RESTMDXQuery(tm1Conn, execEnv);

                // This is where we actually execute the query against TM1.
                String cellSetID = query.execute(queryString, mdxQuery.getReferencedCube());

                // If the query returns a result, we create a ResultSet to wrapper that result.
                TM1RESTCubeResultSet resultSet = new TM1RESTCubeResultSet(this, pooledConn,
                        xDataContext, theQueryArguments, cellSetID);

                resultSet.initialize(theQueryArguments);
                return resultSet;
            } catch (RuntimeException ex) {
                pooledConn.returnConnection();
                throw ex;
            }
        } catch (LogonFailureException ex) {
            // The data source is filled in only when missing, so a data source already set on the
            // exception is kept.
            if (ex.getDataSource() == null) {
                ex.setDataSource(theQueryArguments.getDataSource());
            }
            IDataSource dataSource = theQueryArguments.getDataSource();
            IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
            // The resolved sign-on is discarded after a logon failure so the next attempt resolves
            // credentials again; the exception is then rethrown unchanged.
            dsConnection.invalidateResolvedSignon();

            throw ex;
        }
    }

    /**
     * Compute the useProviderCrossJoinThreshold value to use on the mdquery
     * string.
     *
     * No value is set on the mdquery when: 1. PXJEnabled is set to false
     * on the MDXQuery node; or 2. PXJEnabled is not set AND
     * nullSuppressionAcrossEdges == false in the MDXQuery node;
     * or 3. There is no entry for
     * queryExecution.useProviderCrossJoinThreshold[@value] in XQE's
     * configuration file; or 4. The mdquery does not contain a
     * <code>&lt;suppressNulls&gt;</code> element.
     *
     *@param mdxQuery
     *                      The MDXQuery node we are currently processing.
     *
     *@param mdquery
     *                      The mdquery string.
     * @return The value to be used as the value of the Use Provider Cross Join
     *         Threshold on the mdquery string or null if none should be used.
     */
    private static String getPXJThresholdValue(MDXQuery mdxQuery, final String mdquery) {
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(
                ServiceEnumeration.XQE);

        // Null means the property is absent, which is distinct from explicitly false; the
        // three-way check below depends on that.
        Boolean pxjEnabledProperty = mdxQuery.getBooleanPropertyValue("PXJEnabled");

        if (pxjEnabledProperty != null) {
            // PXJEnabled is set on the MDXQuery node.
            if (pxjEnabledProperty) {
                // It's set to "true"
                String pxjSetting = config.getStringProperty(USE_PXJ_THRESHOLD_KEY, USE_PXJ_THRESHOLD_VALUE);

                if (TM1RESTLog.DATA_SUPPRESS_PXJ.isOn(LogLevel.INFO)) {
                    StringBuilder sb = new StringBuilder("PXJEnabled is set to \"true\" on the MDXQuery node. ");
                    sb.append("Setting ").append(USE_PXJ_THRESHOLD);
                    sb.append(" on the mdquery to ").append(pxjSetting).append(".");
                    TM1RESTLog.DATA_SUPPRESS_PXJ.log(LogLevel.INFO, sb.toString());
                }

                return pxjSetting;
            } else {
                // It's set to "false"
            	TM1RESTLog.DATA_SUPPRESS_PXJ.log(LogLevel.TRACE, "PXJEnabled is set to \"false\" on the MDXQuery node. " + PXJ_NOT_SET_MSG);

                return null;
            }
        } else if (Boolean.FALSE.equals(mdxQuery.getNullSuppressionQueryHint())) {
            // PXJEnabled is not set for this query
            // nullSuppressionAcrossEdges attribute is set to "false" on the MDXQuery node.
        	TM1RESTLog.DATA_SUPPRESS_PXJ.log(LogLevel.TRACE, "The property 'nullSuppressionAcrossEdges' is set to \"false\" "
                    + "on the MDXQuery node. " + PXJ_NOT_SET_MSG);

            return null;
        }

        // PXJEnabled is not set for this query
        // nullSuppressionAcrossEdges attribute is either unset or set to "true" on the MDXQuery node,
        // which means we have to check the value of the configuration key.
        String pxjThresholdSetting = config.getStringProperty(USE_PXJ_THRESHOLD_KEY, null);

        if (pxjThresholdSetting == null) {
            if (TM1RESTLog.DATA_SUPPRESS_PXJ.isOn(LogLevel.TRACE)) {
                StringBuilder sb = new StringBuilder("There is no entry for ");
                sb.append(USE_PXJ_THRESHOLD_KEY).append(" in XQE's configuration file. ");
                sb.append(PXJ_NOT_SET_MSG);

                TM1RESTLog.DATA_SUPPRESS_PXJ.log(LogLevel.TRACE, sb.toString());
            }

            return null;
        }

        // A plain substring test: any text containing "<suppressNulls", including inside other
        // content, counts as present.
        if (!mdquery.contains("<suppressNulls")) {
            // No <suppressNulls> element in the mdquery.
            TM1RESTLog.DATA_SUPPRESS_PXJ.log(LogLevel.TRACE, "There is no <suppressNulls/> clause in the mdquery. " + PXJ_NOT_SET_MSG);

            return null;
        }

        if (TM1RESTLog.DATA_SUPPRESS_PXJ.isOn(LogLevel.INFO)) {
            StringBuilder sb = new StringBuilder(USE_PXJ_THRESHOLD);
            sb.append(" will be set to ").append(pxjThresholdSetting).append(" on the mdquery.");

            TM1RESTLog.DATA_SUPPRESS_PXJ.log(LogLevel.INFO, sb.toString());
        }

        return pxjThresholdSetting;
    }

    /**
     * Builds up a connection parameters object to allow for easy lookup of
     * properties from the connection element, the data source and the run locale.
     *
     * @param theexecutionEnvironment
     *            holds main properties and the connection element
     * @param queryArguments
     *            the query arguments
     * @return the connection parameters
     */
    protected static ConnectionParameters createConnectionParams(
            IExecutionEnvironment theexecutionEnvironment, MDXQueryArguments queryArguments) {
        Element connectionElement = theexecutionEnvironment.getConnectionElement();
        ConnectionParameters connParameters = ConnectionParameterHelper.constructConnectionParameters(
                (ExecutionEnvironment) theexecutionEnvironment,
                connectionElement, queryArguments.getDataSource(), queryArguments.getRunLocale());
        return connParameters;
    }

    /**
     * Constructs the connection parameters for a query.
     * 
     * @param theexecutionEnvironment
     *            the execution environment
     * @param queryArguments
     *            the query arguments
     * @return the connection parameters
     */
    public ConnectionParameters createConnectionParameters(
            IExecutionEnvironment theexecutionEnvironment, MDXQueryArguments queryArguments) {
        // Delegates to the static run-locale builder; kept as an instance method so callers can
        // use the provider object.
        ConnectionParameters connParameters = createConnectionParams(theexecutionEnvironment, queryArguments);

        return connParameters;
    }
    
    /**
     * TestConnection the Source.
     * 
     * @param theQueryArguments
     *            the query arguments
     * @return the connection test results
     */
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments) {
        List<XQEMessage> connectionDetails = null;
        TM1RESTConnection connection = null;
        
        try {
            ConnectionParameters connectionParams = createConnectionParams(theQueryArguments);
            // A connection is created directly from the factory, bypassing the pool, so the test
            // never reuses a pooled connection and never leaves one behind.
            connection = (TM1RESTConnection) mTM1ConnectionFactory.createConnection(connectionParams);
            connectionDetails = connection.getConnectionDetails();
            
        } finally { 
            // Always destroys the connection, including when creation failed and it is still null,
            // which destroyConnection accepts.
            mTM1ConnectionFactory.destroyConnection(connection);
        }
        return connectionDetails;
    }

    /**
     * Builds up a connection parameters object to allow for easy lookup of
     * properties from the connection element, the data source and the design locale.
     * 
     * @param queryArguments
     *            The query arguments
     * @return the connection parameters
     */
    protected static ConnectionParameters createConnectionParams(
            MetadataQueryArguments queryArguments) {
        // Metadata parameters use the design locale, while query and connection-test parameters
        // use the run locale.
        ExecutionEnvironment env = (ExecutionEnvironment) queryArguments.getExecutionEnvironment();
        Element connectionElement = env.getConnectionElement();
        ConnectionParameters connParameters = ConnectionParameterHelper.constructConnectionParameters(
                env,
                connectionElement, queryArguments.getDataSource(), queryArguments.getDesignLocale());
        return connParameters;
    }

    /**
     * Builds up a connection parameters object to allow for easy lookup of
     * properties from the connection element, the data source and the run locale.
     * 
     * @param queryArguments
     *            The query arguments
     * @return the connection parameters
     */
    protected static ConnectionParameters createConnectionParams(
            ConnectionTestQueryArguments queryArguments) {
        ExecutionEnvironment env = (ExecutionEnvironment) queryArguments.getExecutionEnvironment();
        Element connectionElement = env.getConnectionElement();
        ConnectionParameters connParameters = ConnectionParameterHelper.constructConnectionParameters(
                env,
                connectionElement, queryArguments.getDataSource(), queryArguments.getRunLocale());
        return connParameters;
    }
    
    /**
     * Creates a traced TM1 REST metadata provider for the given arguments.
     *
     * @param theQueryArguments
     *            the metadata query arguments
     * @return the metadata provider
     */
    public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments theQueryArguments) {
        IOLAPMetadataProvider resultProvider = null;

        Locale metadataLocale = theQueryArguments.getDesignLocale();

        try {
            resultProvider = new TM1RESTMetadataProvider(this, metadataLocale,
                createConnectionParams(theQueryArguments));

            // Wrapping happens only after successful construction, so a logon failure never
            // produces a partly traced provider.
            resultProvider = new TracingOLAPMetadataProvider(resultProvider, "TM1REST");

        } catch (LogonFailureException ex) {
            if (ex.getDataSource() == null) {
                ex.setDataSource(theQueryArguments.getDataSource());
            }
            throw ex;
        }

        return resultProvider;
    }
    
    /**
     * @return the connection factory wrapped for statistics
     */
    public IConnectionFactory getConnectionFactory() {
        return mConnectionFactory;
    }
    
    /**
     * @see com.norbevia.xqe.data.providers.DataProviderBase#
     * getConnectionSelector(java.lang.String, java.lang.Object)
     */
    @Override
    public IConnectionSelector getConnectionSelector(String providerType, Object securityContext) {
        // The same selector is returned for every provider type and security context.
        return selector;
    }

    /**
     * Borrow a connection from the pool that is valid.  
     * 
     * If the borrowed connection is invalid, it is invalidated and
     * returned to the pool and another connection is borrowed.
     * 
     * @param connectionParameters
     *            the requested connection parameters
     * @param executionEnvironment
     *            the execution environment of the current run
     * @return A connection to TM1
     */
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters,
            IExecutionEnvironment executionEnvironment) {
        
        // We can't borrow from the pool if we have no execution environment
        // ... the pool lies in there
        if (null == executionEnvironment) {
            // The connection pool is reached through the environment, so no borrow is possible
            // without one.
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        //--------------------------------------------------------------------------------
        // If the security mode requires CAM, use the cached user groups of the user,
        // if any, in the connection parameters. Otherwise make the CAM passport
        // parameter matchable.
        //--------------------------------------------------------------------------------
        if (TM1RESTServerSecurity.securityModeRequiresCAM(connectionParameters)) {
            // Cached groups, when present, replace the passport as the matching key so connections
            // can be shared across users with the same groups.
            String cachedUserGroups = TM1RESTServerSecurity.getCachedTM1ServerUserGroups(connectionParameters, executionEnvironment);
            if (null != cachedUserGroups) {
                connectionParameters.put((IConnectionParameter) new UserClassIDsParameter(cachedUserGroups, true));
            } else {
                CAMPassportParameter camPassport = connectionParameters.get(CAMPassportParameter.class);
                if (null != camPassport) {
                    // A non-matchable passport is replaced by a matchable copy with the same
                    // value; the original parameter object is left unmodified.
                    if (!camPassport.isMatchable()) {
                    	camPassport = new CAMPassportParameter(camPassport.value(), true);
                        connectionParameters.put((IConnectionParameter) camPassport);
                    }
                }
            }
        }


        IConnectionPool pool = executionEnvironment.getConnectionPool();
        String providerName = getProviderInstanceName();
        IConnectionFactory factory = getConnectionFactory();
        IPooledConnection pooledConnection = null;
        TM1RESTConnection connection = null;

        boolean connectionNotFound = true;
        // Loops until a valid connection is obtained; there is no retry limit, so a server whose
        // connections always fail validation keeps this thread looping.
        while(connectionNotFound) {
            pooledConnection = pool.borrowConnection(
                    providerName, 
                    connectionParameters,
                    selector,
                    factory);
            
            connection = (TM1RESTConnection) pooledConnection.getConnection();
            boolean isValid = true;
            boolean validationExecuted = false;

            // Validate the connection before using it, if it needs validation.
            if (connection.needValidation()) {
                // Validation runs only when the connection reports it needs it; otherwise the
                // connection is trusted as valid.
                isValid = connection.isValid();
                validationExecuted = true;
            }
            
            // The identity hash only tags log lines; it is not a unique connection id.
            Integer connectionId = System.identityHashCode(connection);
            if (!isValid) {
                // Validation failed.
                // 1.Invalidate the connection.
                // 2.Return it to the pool 
                // 3.Try another connection.
                connection.invalidate();
                // An invalidated connection is returned before the next borrow so the pool can
                // discard it instead of handing it out again.
                connection.returnToPool();
               
                TM1RESTLog.TM1RESTLogWrapper.log(
                        TM1RESTLog.CONN_SELECTOR, 
                        LogLevel.WARN,
                        "[CONNECTION_ID=%d] Validation failed connnect invalidated",
                        connectionId);
            } else {
                connectionNotFound = false;
                if (validationExecuted) {
                    TM1RESTLog.TM1RESTLogWrapper.log(
                            TM1RESTLog.CONN_SELECTOR, 
                            LogLevel.INFO,
                            "[CONNECTION_ID=%d] Validation passed connnect validated",
                            connectionId);
                }
            }
        }

        // Successful borrow of a valid connection from the pool.
        connection.setPooledConnection(pooledConnection);
        return pooledConnection;
    }
    
    /**
     * Disposes the connection factory.
     */
    protected void releaseImpl()  {
        // Shutting down the factory stops the shared REST client used by all TM1 REST providers in
        // the process.
        mTM1ConnectionFactory.dispose();
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.INIT_TERM_TM1PROVIDER, LogLevel.WARN, "Disposed the TM1 REST data provider.");
        boolean doNothing = true;
        if (doNothing) {
            return;
        }
    }
    
    /**
     * Modifies the datasource adding the corresponding capabilities for it.
     * A connection is borrowed and returned before the capabilities are resolved.
     *
     * @param executionEnv the execution environment
     * @param dataSource the data source
     * @param designLocale the locale.
     */
    public void resolveDataSourceCapabilities(IExecutionEnvironment executionEnv,
                                              IDataSource dataSource,
                                              Locale designLocale) {
        MetadataQueryArguments queryArgs = new MetadataQueryArguments(dataSource, executionEnv, designLocale);
        ConnectionParameters connParams = createConnectionParams(queryArgs);
        // A connection is borrowed and given back below; this runs validation and the CAM
        // parameter handling even though the capability version itself does not depend on the
        // connection.
        IPooledConnection pooledConnection = borrowConnection(connParams, executionEnv);

        String version = null;
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        boolean forceDatabaseOnlyForPA = false;
        if (config != null) {
            // When the configuration is unavailable the flag stays false.
            forceDatabaseOnlyForPA = config.getBooleanProperty("ForceDatabaseOnlyForPA", false);
        }

        boolean bDataBaseOnly = executionEnv.getMultiRequestContext().getRequestProcessing() == 
                            MultiRequestContext.RequestProcessing.DATABASEONLY;
	    
        // Either the configuration flag or database-only request processing selects the 10.1
        // capability set; otherwise 10.1.1 is used.
        if (forceDatabaseOnlyForPA || bDataBaseOnly) {
            version = TM1_VERSION_10_1_CAPABILITY;            
        } else {    
            version = TM1_VERSION_10_1_1_CAPABILITY;
        }
        // Returned before the capability lookup, so a failure during the lookup cannot leak it;
        // any exception thrown earlier in this method does leak it.
        pooledConnection.returnConnection();
        CapabilitiesKey key = ProviderCapabilites.createCapabilitiesKey(dataSource, version);
        IDataSourceCapabilities dataSourceCapabilities = ProviderCapabilites.getInstance().getCapabilities(key);
        // The cached value is set even when it is null; the created capabilities replace it below.
        dataSource.setCapabilities(dataSourceCapabilities);

        if (null == dataSourceCapabilities) {
            dataSourceCapabilities = dataSource.createCapabilities(new CapabilitiesKeyParts(version), null);
            // New capabilities are cached under the key before the test-environment changes are
            // applied, so those changes apply to the cached object that later lookups also
            // receive.
            ProviderCapabilites.getInstance().addCapabilities(key, dataSourceCapabilities);

            TestEnvironmentOptions testEnvironmentOptions = executionEnv.getTestEnvironmentOptions();
            if (testEnvironmentOptions != null) {
                IDataSourceCapabilities modifiableCapabilities =
                        testEnvironmentOptions.getModifiableCapabilities();

                if (modifiableCapabilities != null) {
                    modifiableCapabilities.modify(dataSourceCapabilities);
                }
            }
        }
        return;
    }

    /**
     * Implement getCubeUniqueId for NGTM1 Connected Meta data
     *
     * @param params - Connection parameters to retrieve host and server name
     *                  for unique id
     * @param args -  MDXQueryArguments to retrieve cube name for unique id
     * @return the unique cube id or null if parameters are insufficient to
     *         construct a unique id
     */
    @Override
    public Object getCubeUniqueId(ConnectionParameters params,
            MDXQueryArguments args) {
        
        TM1RESTAdminHostParameter adminHost =  params.get(TM1RESTAdminHostParameter.class);
        // The key needs the admin host; without it null is returned. The server parameter is not
        // checked and must be present when the admin host is.
        if (adminHost != null) {
            TM1RESTServerNameParameter server =  params.get(TM1RESTServerNameParameter.class);
            String cubeName = args.getCube().getName();
            // The key is admin host, server name, cube name in that order, so equal lists identify
            // the same cube on the same server.
            List<String> key = new LinkedList<String>();
            key.add(adminHost.value());
            key.add(server.value());
            key.add(cubeName);
            return key;
        }
        return null;
    }

    /**
     * Implement getSecurityContext for NGTM1 Security caching
     *
     * @param params - connection Parameters to retrieve security context
     *                  if present
     * @return the security context or null if there is none
     */
    @Override
    public Object getSecurityContext(ConnectionParameters params){
        // A security context exists only in modes that use user groups; null means no per-user
        // security caching.
        if (TM1RESTConnection.securityModeHasUserGroups(params)) {
            return TM1RESTConnection.addStaticUserGroups(params);
        }

        return null;
    }

}
