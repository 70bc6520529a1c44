/*
 * Gives the query engine access to Essbase. The constructor fails fast when the Essbase client
 * classes are missing, then wraps an inner connection factory in a statistics decorator and,
 * depending on the provider properties, a timeout decorator. A query runs through
 * createConnectionParameters, borrowConnection from the environment's pool and executeMDX. On
 * success the pooled connection passes to the EssbaseResultSet; on failure the finally block
 * returns it to the pool. Connection parameters come from the data source's connection string, are
 * completed from explicit names, the referenced cube or metadata properties, and get credentials
 * from a username/password signon. A volatile metadata marker, set through
 * setMetadataUpdateMarkerValue, is compared with each borrowed connection's marker so that stale
 * connections reconnect.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.QueryArguments;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryTimeoutDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.data.providers.connection.parameters.AttributeRepresentationType;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.NamespaceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.PasswordParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ServerParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserIDParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase;
import com.norbevia.xqe.data.providers.olap.TracingOLAPMetadataProvider;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.essbase.api.dataquery.IEssMdDataSet;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EssbaseDataProvider extends OLAPDataProviderBase {
    /**
     * Raw factory without decorators; testConnection uses it directly, so test connections bypass
     * the pool, the statistics and any timeout.
     */
    private final EssbaseConnectionFactory mEssbaseConnectionFactory;
    /**
     * Decorated factory handed to the pool on each borrow and returned by getConnectionFactory.
     */
    private final IConnectionFactory mConnectionFactory;
    private static final String STR_CATALOG = "catalog";
    private static final String STR_CUBE = "cube";
    /**
     * Raw "connectionPoolingDisabled" property value, null when the property is absent, passed
     * unchanged to every borrowed connection.
     */
    private final String       mPoolDisabled;

    // metadata marker for members caches.
    private volatile String    metadataUpdateMarkerValue             = null;  

    /**
     * Suffix for the blacklist log lines written in createConnection.
     */
    private static final String IS_BLACK_LISTED = " is black listed."; //$NON-NLS-1$

    /**
     * Connection logger at INFO; createConnection checks isOn() before building its messages,
     * except for the blacklist lines.
     */
    protected final XQELogger logConnect = XQELog.getLogger(ServiceEnumeration.XQEODP, "Essbase", "Connection", LogLevel.INFO); //$NON-NLS-1$ //$NON-NLS-2$
    
    /**
     * Creates the Essbase data provider.
     * 
     * @param instanceName
     *            provider instance name
     * @param properties
     *            provider properties
     */
    public EssbaseDataProvider(String instanceName, Properties properties) {
        super(instanceName, properties);

        try {
            // Loading a known Essbase API class turns a missing client library into
            // ERR_DATASOURCE_CLIENT_NOT_FOUND at construction time, instead of an error at the
            // first connection.
            Class.forName("com.essbase.api.datasource.IEssCube"); //$NON-NLS-1$
        } catch (ClassNotFoundException e) {
            throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_DATASOURCE_CLIENT_NOT_FOUND);
        }

        mPoolDisabled  = properties.getProperty("connectionPoolingDisabled"); //$NON-NLS-1$
        mEssbaseConnectionFactory = new EssbaseConnectionFactory();
        // The statistics decorator wraps the raw factory first; decorateIfNecessary then adds a
        // timeout layer only when the provider properties ask for one.
        mConnectionFactory = ConnectionFactoryTimeoutDecorator.decorateIfNecessary(
                               new ConnectionFactoryStatisticsDecorator(mEssbaseConnectionFactory, instanceName), getProperties());
    }

    @Override
    public IConnectionFactory getConnectionFactory() {
        return mConnectionFactory;
    }

    @Override
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters, IExecutionEnvironment executionEnvironment) {

		// The pool is keyed by provider instance name plus the parameters, so a caller may get an
		// existing connection whose metadata marker is stale.
		IPooledConnection essbasePooledConnection = executionEnvironment.getConnectionPool().borrowConnection(
				getProviderInstanceName(), connectionParameters, selector, mConnectionFactory);
		EssbaseConnection connection = (EssbaseConnection) essbasePooledConnection.getConnection();
		// Stays false until setup completes, so an exception from reconnect or the later setup
		// steps makes the finally block give the connection back.
		boolean handedOut = false;
		try {

        //Check marker value. If it has been changed, then connect again 
        if (!EssbaseUtil.isEmpty( metadataUpdateMarkerValue)) {
            // Reconnects only when both markers are non-empty and differ. With provider marker "B"
            // and connection marker "A" it reconnects; with an empty connection marker or an unset
            // provider marker it does not.
            String connectionMarker = connection.getMetadataUpdateMarkerValue();
            if (!EssbaseUtil.isEmpty( connectionMarker) && !metadataUpdateMarkerValue.equals( connectionMarker)) {
                 connection.reconnect();
            }
        }
                
		// Pool-disabled flag and cancel manager are set on every borrow, because a pooled
		// connection may last have served another request.
		connection.setPoolDisabled(mPoolDisabled);
		// Pass CancelManager down to Essbase connection
		connection.getMetadataCache().setCancelManager(executionEnvironment.getCancelManager());
		// Set only after every step that can throw, so reaching here means the caller owns the
		// connection.
		handedOut = true;
		return essbasePooledConnection;
		} finally {
			// If setup failed, the caller never receives the connection, so return it here.
			if (!handedOut) {
				// An invalid connection is marked not reusable so the pool discards it. The
				// connection is returned in either case.
				if (null != connection && ! connection.isValid()) {
					essbasePooledConnection.setNotReusable();
				}
				essbasePooledConnection.returnConnection();
			}
		}
	}

    @Override
	public ICubeResultSet query(XDataContext xDataContext, MDXQueryArguments theQueryArguments) throws EssbaseRuntimeException {    	
		// Non-null only while this method owns the connection; the finally block relies on that.
		IPooledConnection pooledConnection = null;
		ExecutionEnvironment environment = (ExecutionEnvironment) xDataContext.getEnvironment();
		try { 
			// Starts the named metric on the request environment before parameters are built, so
			// the metric also covers the borrow.
			MetricsService.startCollectingMetric(environment.getRequestEnvironment(), "executeMDXPopulateHResult"); //$NON-NLS-1$

			ConnectionParameters connectionParameters = createConnectionParameters(environment, theQueryArguments);
			pooledConnection = borrowConnection( connectionParameters, environment);

			EssbaseResultSet result = executeMDX(pooledConnection, xDataContext, theQueryArguments, connectionParameters);

			// Clearing the reference hands ownership to the result set, which got the pooled
			// connection. The finally block then won't return a connection that is still being
			// read.
			pooledConnection = null;
			return result;

		} catch (LogonFailureException  e) {
		    // Keeps a data source the exception already carries and fills in the query's only when
		    // none is set.
		    if ( e.getDataSource() == null) {
	                e.setDataSource( theQueryArguments.getDataSource());
		    }    
		        
                    // Sign off on the ds connection before throwing the exception
		    IDataSource dataSource = theQueryArguments.getDataSource();
		    IDataSourceConnection connection = dataSource.getDataSourceConnection();
		    // Clears the resolved signon before the logon exception is rethrown unwrapped.
		    connection.invalidateResolvedSignon();
		    throw e;
		} catch ( Throwable e ) {
			// Logon failures were caught above and keep their type. Every other Throwable,
			// including EssbaseRuntimeException from executeMDX and Errors, is wrapped as
			// ERR_EXECUTE_ERROR.
			throw new EssbaseRuntimeException( EssbaseMessageKeys.ERR_EXECUTE_ERROR, e );
		} finally {
			/**
			 * If the query failed, the connection is still held here: return it to the pool,
			 * and mark it as not reusable when it is no longer valid.
			 */
			if (null != pooledConnection) {
				// Reached only when the query failed after the borrow; the same reusability rule
				// as in borrowConnection applies.
				EssbaseConnection essConnection = (EssbaseConnection) pooledConnection.getConnection();

				if (null != essConnection && ! essConnection.isValid()) {
					pooledConnection.setNotReusable(); 
				}
				
				pooledConnection.returnConnection();
			}
		}
	}

    /*
     * Set up things necessary for creating Essbase connection
     */
    public ConnectionParameters createConnectionParameters(IExecutionEnvironment env, MDXQueryArguments queryArgs) {
        MDXQuery mdxQuery = queryArgs.getMDXQuery();
        // The referenced cube is the fallback for catalog and cube when the connection string
        // names neither; no explicit names are passed.
        ICube icube = mdxQuery.getReferencedCube();
        return createConnectionParms( queryArgs, icube, null,  null);
    }

    /*
     * Execute MDX with connection and query arguments
     */
    public EssbaseResultSet executeMDX(IPooledConnection pooledConnection, XDataContext xDataContext, MDXQueryArguments theQueryArguments, ConnectionParameters connectionParameters) {

        EssbaseConnection essConnection = (EssbaseConnection) pooledConnection.getConnection();

        // Either value may be null when neither the connection string nor the cube supplied it.
        String catalogName = connectionParameters.valueOf(CatalogParameter.class, String.class);
        String cubeName = connectionParameters.valueOf(CubeParameter.class, String.class);
        MDXQuery mdxQuery = theQueryArguments.getMDXQuery();
        String mdxString = mdxQuery.getMDX();

        // Retry after reconnecting when the connection has been logged out.
        while (true) {
            try {
                // Each logged-out error triggers a reconnect and another attempt on the same
                // connection. Any other EssbaseRuntimeException propagates, and other exception
                // types are not caught here.
                IEssMdDataSet mddata = essConnection.getMdDataSet(catalogName, cubeName, mdxString);
                return new EssbaseResultSet(this, pooledConnection, xDataContext, theQueryArguments, mddata);
            } catch (EssbaseRuntimeException e) {
                if (EssbaseUtil.isLoggedOutError(e)) {
                    essConnection.reconnect();
                } else {
                    throw e;
                }
            }
        }
    }
    
    /*
     * Test the connection of created Essbase connection
     * @return List of connection details
     */
    @Override
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments) {

        // Set only if the connection is created and queried; every failure path throws, so null is
        // not returned through those paths.
        List<XQEMessage> connectionDetails = null;

        EssbaseConnection essbaseConnection = null;
        // No cube is passed, so catalog and cube come only from the connection string or the
        // "catalog"/"cube" metadata properties.
        ConnectionParameters parameters     = createConnectionParms( theQueryArguments, null, null, null);
        try {
            // This bypasses the pool. A blacklisted driver or server makes createConnection throw,
            // and the connection it creates is disconnected there.
            essbaseConnection = (EssbaseConnection) mEssbaseConnectionFactory.createConnection( parameters);
            connectionDetails = essbaseConnection.getConnectionDetails();
        } catch (LogonFailureException e) {
            if ( e.getDataSource() == null) {
                    e.setDataSource( theQueryArguments.getDataSource());
            }    
                
                // Sign off on the ds connection before throwing the exception
            IDataSource dataSource = theQueryArguments.getDataSource();
            IDataSourceConnection connection = dataSource.getDataSourceConnection();
            connection.invalidateResolvedSignon();
            throw e;
        } finally {
            if (null != essbaseConnection) {
                // Test connections are never pooled, so each created one is disconnected here, on
                // success and on failure alike.
                mEssbaseConnectionFactory.destroyConnection(essbaseConnection);
            }
        }
        return connectionDetails;
    }

    /*
     * Set the connection parameters based on Norbevia datasource.
     */
    protected ConnectionParameters createConnectionParms(QueryArguments theQueryArguments, ICube icube, String theCatalogName, String theCubeName) {
        IDataSource dataSource = theQueryArguments.getDataSource();
        Map<String, Object> metadataProperties = dataSource.getMetadataProperties();

        // Use values from the data source connection object.
        IDataSourceConnection connection = dataSource.getDataSourceConnection();
        // The connection string is parsed into key/value tokens below; the signon is read
        // separately for credentials.
        String connectionString = connection.getConnectionString(null);
        IDataSourceConnectionSignon signon = connection.getSignon();

        final ConnectionParameters connectionParams = new ConnectionParameters();

        // Only the keys SERVER, CATALOG and CUBE are kept, compared case-sensitively; other keys
        // and simple tokens add no parameter.
        ConnectionStringParser.parse(connectionString, new ConnectionStringParser.TokenHandler() {
            @Override
            public void onKeyValueToken(String key, String value) {
                if ("SERVER".equals(key)) {
                    connectionParams.put(new ServerParameter(value));
                } else if ("CATALOG".equals(key)) {
                    connectionParams.put(new CatalogParameter(value));
                } else if ("CUBE".equals(key)) {
                    connectionParams.put(new CubeParameter(value));
                }
            }

            @Override
            public void onSimpleToken(String value) {
                // Simple tokens are ignored.
            }

        });

        // Catalog precedence runs: explicit name, connection string, cube's catalog, then metadata
        // "catalog". With CATALOG=A in the string and theCatalogName "B", the result is B. With
        // neither name present and a cube in catalog "Sample", the result is Sample. If all
        // sources are null, no catalog parameter is added.
        String catalogName = connectionParams.valueOf(CatalogParameter.class, String.class);
        if (theCatalogName != null) {
            if (! theCatalogName.equals(catalogName)) {
                connectionParams.put(new CatalogParameter(theCatalogName));
            }
        } else if (catalogName == null) {
            if (icube != null) {
                catalogName = icube.getCatalog().getName();
            } else {
                catalogName = (String) metadataProperties.get(STR_CATALOG);
            }
            if (catalogName != null) {
                connectionParams.put(new CatalogParameter(catalogName));
            }
        }

        // Cube name follows the same precedence, with icube.getName() and the metadata "cube"
        // property as the fallbacks.
        String cubeName = connectionParams.valueOf(CubeParameter.class, String.class);
        if (theCubeName != null) {
            if (! theCubeName.equals(cubeName)) {
                connectionParams.put(new CubeParameter(theCubeName));
            }
        } else if (cubeName == null) {
            if (icube != null) {
                cubeName = icube.getName();
            } else {
                cubeName = (String) metadataProperties.get(STR_CUBE);
            }
            if (cubeName != null) {
                connectionParams.put(new CubeParameter(cubeName));
            }
        }

        // Only username/password signons add user, password and namespace parameters; a null or
        // other signon adds none.
        if ( signon != null && signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
            IUsernamePasswordSignon userPwdSignon = (IUsernamePasswordSignon)signon;
            connectionParams.put( new UserIDParameter( userPwdSignon.getUserName()));
            connectionParams.put( new PasswordParameter( userPwdSignon.getPassword()));
            connectionParams.put( new NamespaceParameter( connection.getNamespace()));
        }

        // what representation to present attributes in
        // allowed types are 
        // "dimension" or "property" with property being the default
        //
        String attributeRepresentation = (String) metadataProperties.get("attribute");
        // The value must be exactly "dimension" to get the Dimension representation. Null, any
        // other value or a different case ("Dimension") yields Property.
        if ((attributeRepresentation != null) && ("dimension".equals(attributeRepresentation))) {
            connectionParams.put(new AttributeRepresentationType("Dimension"));
        } else {            
            connectionParams.put(new AttributeRepresentationType("Property"));
        }
        return connectionParams;
    }
    
    /**
     * Get OLAP metadata provider for the specified MetadataQueryArguments.
     * 
     * @param theQueryArguments
     *            MetadataQueryArguments object.
     * @return IOLAPMetadataProvider for the specified query arguments.
     * @throws LogonFailureException, EssbaseRuntimeException
     */
    @Override
    public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments theQueryArguments)
        throws LogonFailureException, EssbaseRuntimeException {
        
        // Built without a cube, so the metadata provider gets only the connection-string and
        // metadata-property catalog and cube.
        ConnectionParameters defaultConnectionParameters = createConnectionParms(theQueryArguments, null, null, null);
        try {
            // The constructor can raise LogonFailureException, handled below the same way as in
            // query. A successful provider is wrapped for tracing under the "Essbase" label.
            IOLAPMetadataProvider provider = new EssbaseMetadataProvider(this, theQueryArguments, defaultConnectionParameters);
            provider = new TracingOLAPMetadataProvider(provider,"Essbase");
            return provider;
        } catch (LogonFailureException e) {
            if ( e.getDataSource() == null) {
                e.setDataSource( theQueryArguments.getDataSource());
            }    
                
            // Sign off on the ds connection before throwing the exception
            IDataSource dataSource = theQueryArguments.getDataSource();
            IDataSourceConnection connection = dataSource.getDataSourceConnection();
            connection.invalidateResolvedSignon();
            throw e;
        }
    }

    /**
     * Nothing to release at provider level; the pool destroys pooled connections through the
     * factory.
     */
    @Override
    public void releaseImpl() {
    }

    /**
     * An inner class, so it can use logConnect and pass the enclosing provider to each new
     * EssbaseConnection.
     */
    private final class EssbaseConnectionFactory implements IConnectionFactory {

        @Override
        public Object createConnection(ConnectionParameters connectionParameters) {
            EssbaseConnection connection = null;
            // There is no catch: constructor failures propagate after the finally block logs
            // "failed", since connection is still null.
            try {
                // don't catch any exceptions!
                if (logConnect.isOn()) {
                    logConnect.log("EssbaseConnectionFactory.createConnection: " + "Attempting to create a new connection with parameters " + connectionParameters.toString()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                connection = new EssbaseConnection(EssbaseDataProvider.this, connectionParameters);
            } finally {
                if (null == connection) {
                    if (logConnect.isOn()) {
                        logConnect.log("EssbaseConnectionFactory.createConnection: " + "failed. Parameters " + connectionParameters.toString()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    if (logConnect.isOn()) {
                        logConnect.log("EssbaseConnectionFactory.createConnection: " + "passed. Parameters " + connectionParameters.toString()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // The connection succeeded, but check if the driver is blacklisted. 
                    List<XQEMessage> blackList = connection.getConnectionBlackListDetails();
                    // A non-empty blacklist disconnects and discards the new connection before
                    // throwing. Only the first message picks the exception: for the driver key the
                    // log shows params[0], for the server key it shows params[1], and both
                    // parameters go into the exception. Any other key gives a generic internal
                    // error.
                    if ( ! blackList.isEmpty()) {
                        destroyConnection(connection);
                        connection = null;  
                        XQEMessage message = blackList.get(0);
                        if (XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI == message.getMessageKey()) {
                            logConnect.log("EssbaseConnectionFactory.createConnection: " + "The driver version "+message.getParams()[0]+IS_BLACK_LISTED); //$NON-NLS-1$  //$NON-NLS-2$
                            throw new XQERuntimeException(XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI, message.getParams()[0], message.getParams()[1]);
                        } else if (XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2 == message.getMessageKey()) {
                            logConnect.log("EssbaseConnectionFactory.createConnection: " + "The server version "+message.getParams()[1]+IS_BLACK_LISTED); //$NON-NLS-1$  //$NON-NLS-2$
                            throw new XQERuntimeException(XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2, message.getParams()[0], message.getParams()[1]);                            
                        } else {
                            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
                        }
                    }
                }
            }
            return connection;
        }


        /**
         * Pool-side teardown unwraps the pooled connection and disconnects it.
         */
        @Override
        public void destroyConnection(IPooledConnection pooledConnection) {
            ((EssbaseConnection) pooledConnection.getConnection()).disconnect();
        }


        /**
         * Overload for connections never placed in a pool, used by the blacklist path and
         * testConnection.
         */
        private void destroyConnection(EssbaseConnection connection) {
            connection.disconnect();
        }
    }

    /**
     * The field is volatile, so borrowers on other threads see the new value. After the change,
     * any borrowed connection with a different non-empty marker reconnects before use.
     */
    public void setMetadataUpdateMarkerValue(String updateMarker) {
        metadataUpdateMarkerValue = updateMarker;
    }
}
