/*
 * Turns a data source's connection string and signon into connection parameters, creates SAP
 * connections from those parameters, runs MDX queries on pooled connections and hands out metadata
 * providers. A query takes this path: key date resolution, createConnectionParams,
 * borrowConnection from the execution environment's pool, then an SNWODPMDXHandler that executes
 * the MDX. The inner SNWODPConnectionFactory is shared in two ways: the pool reaches it through
 * statistics and timeout decorators, while testConnection calls it directly for a one-off
 * connection that it destroys itself. releaseImpl frees the SSO cache and the shared SNWODPGlobal
 * instance when the provider is released.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.ICombinedSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IDelegatedCredentialSignon;
import com.norbevia.xqe.data.model.ITicketSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.QueryArguments;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryTimeoutDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.JAASSubjectParameter;
import com.norbevia.xqe.data.providers.connection.parameters.PasswordParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProviderTypeParameter;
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
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.sapbw.LOLAPSAPCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Query Engine Data Provider used to query SAP servers
 */
public class SNWODPDataProvider extends OLAPDataProviderBase {

    /**
     * Undecorated factory, kept so that testConnection can create and destroy a connection without
     * going through the pool or the decorators.
     */
    final SNWODPConnectionFactory mSNWODPConnectionFactory;
    /**
     * Decorated factory handed to the connection pool; statistics are always recorded, and the
     * timeout layer is added or not by decorateIfNecessary, based on the provider properties.
     */
    final IConnectionFactory mConnectionFactory;    

    /**
     * Shared singleton whose BAPI resources are released in releaseImpl, so the provider must not
     * be used after release.
     */
    final SNWODPGlobal mGlobal = SNWODPGlobal.getInstance();

    /**
     * Constructor
     * 
     * @param providerInstanceName
     *            name of provider instance
     * @param providerConfigProperties
     *            Properties used to configure this particular provider
     */
    public SNWODPDataProvider(String providerInstanceName, Properties providerConfigProperties) {

        // The selector passed here is read back as super.selector in borrowConnection, so that
        // pooled connections are matched by it.
        super(providerInstanceName, providerConfigProperties, new SNWODPConnectionSelector());
        SNWODPGlobal.writeBAPILog(4, "SNWODPDataProvider", "Initialize SAP Provider - Run 1");

        // The factory is an inner class because each connection it builds receives this provider
        // instance (SNWODPDataProvider.this).
        mSNWODPConnectionFactory = new SNWODPConnectionFactory();
        mConnectionFactory = ConnectionFactoryTimeoutDecorator
                .decorateIfNecessary(new ConnectionFactoryStatisticsDecorator(
                        mSNWODPConnectionFactory, providerInstanceName), getProperties());
        
        if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) { //$NON-NLS-1$
        	SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Constructing SNWODPDataProvider"); //$NON-NLS-1$
        }
    }    
    

    @Override
    public IConnectionFactory getConnectionFactory() {
        return mConnectionFactory;
    }
    
    @Override
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters,
            IExecutionEnvironment executionEnvironment) {
         // Connections are pooled per execution environment and keyed by this provider's instance
         // name, so two provider instances never share a pool entry even with equal parameters.
         return executionEnvironment.getConnectionPool().borrowConnection(
                getProviderInstanceName(),connectionParameters,super.selector, mConnectionFactory);
    }
    
    
    /**
     * On success the handler and its result set go back to the caller without being released here;
     * on an SNWODPException, LogonFailureException or RuntimeException the handler is released (if
     * it was built) and the same exception is rethrown.
     */
    public ICubeResultSet query(XDataContext context, MDXQueryArguments queryArguments)
            throws SNWODPException, LogonFailureException {
        SNWODPMDXHandler mdxHdlr = null;

        try {
            if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) { //$NON-NLS-1$
            	SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "SNWODPDataProvider.query called"); //$NON-NLS-1$
            }
            // If the context holds some other IExecutionEnvironment, this cast throws
            // ClassCastException, which the RuntimeException branch rethrows while mdxHdlr is
            // still null.
            ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) context.getEnvironment();

            Integer nodeId = context.getNodeId();
            MetricsService.startCollectingMetric(executionEnvironment.getRequestEnvironment(),"executeMDXPopulateHResult"); //$NON-NLS-1$

            /** Get the MDX query. */
            MDXQuery query = queryArguments.getMDXQuery();
            String mdx = query.getMDX();
            String keyDate = null;
            ICube cube = query.getReferencedCube();
            // The key date comes from the referenced cube when it is a LOLAPSAPCube, even when
            // that cube's value is null; only for other cubes is the query arguments' key date
            // used.
            if (cube instanceof LOLAPSAPCube)
            {
                LOLAPSAPCube lolapCube = (LOLAPSAPCube)cube;
                keyDate = lolapCube.getKeyDate();
            }
            else
            {
                keyDate = queryArguments.getKeyDate();
            }

            // A missing key date becomes today's local date in SAP format, so executeMDX always
            // receives a non-null date string.
            if (keyDate != null)
            	keyDate = SNWODPUtility.DateUtils.convertDateToSAPDateFormat(keyDate);
            else
            	keyDate = SNWODPUtility.DateUtils.getLocalDateInSAPFormat(); 
            	

            /** Get the connection. */
            ConnectionParameters connectionParameter = createConnectionParameters(
                    executionEnvironment, queryArguments);
            // The connection is flagged as running a data query before the handler is built, so
            // the flag is already set while the MDX executes.
            IPooledConnection pooledConnection = borrowConnection(connectionParameter,
                    executionEnvironment);
            ((SNWODPConnection) pooledConnection.getConnection()).setActiveDataQuery(true);

            /** Create the handler object. */
            mdxHdlr = new SNWODPMDXHandler(pooledConnection, queryArguments, mdx, nodeId,
                    executionEnvironment.getCancelManager());
           
            /** Run the query. */
            ICubeResultSet result = mdxHdlr.executeMDX(this, context, keyDate);
            MetricsService.endCollectingMetric(executionEnvironment.getRequestEnvironment(),
                    "executeMDXPopulateHResult"); //$NON-NLS-1$
            return result;
        } catch (SNWODPException se) {
            if (mdxHdlr != null) {
                mdxHdlr.release();
            }
            throw se;
        } catch (LogonFailureException lfe) {
            if (mdxHdlr != null) {
                mdxHdlr.release();
            }
            throw lfe;
        } catch (RuntimeException e) {
            if (mdxHdlr != null) {
                mdxHdlr.release();
            }
            throw e;
        }
    }
    
    /**
     * Creates a connection parameters collection using the SNWODP connection
     * keys from <code>queryArguments</code>. Only certain keys are relevant.
     * 
     * @param executionEnvironment
     *            The execution environment
     * @param queryArguments the query arguments
     * @return The connection parameters.
     */
    public ConnectionParameters createConnectionParameters(
    		IExecutionEnvironment executionEnvironment,MDXQueryArguments queryArguments) {
        
        // Thin public wrapper around the protected createConnectionParams, with the argument type
        // narrowed to MDX query arguments.
        ConnectionParameters params = createConnectionParams(executionEnvironment, queryArguments);
        
        return params;
    }
    
    /**
     * Opens a fresh connection straight from the raw factory, outside the pool, to collect its
     * details, and destroys it in finally whether or not that succeeds; if createConnection
     * throws, connection stays null and the destroy call only logs that there was nothing to
     * destroy.
     */
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments queryArguments) {
        List<XQEMessage> connectionDetails = null;
        SNWODPConnection connection = null;
        try {
            // Blacklist checks in createConnection still apply here, so a blacklisted driver or
            // server makes this method throw XQERuntimeException rather than return messages.
            connection = (SNWODPConnection) mSNWODPConnectionFactory
                    .createConnection(createConnectionParams(queryArguments
                            .getExecutionEnvironment(), queryArguments));
            connectionDetails = connection.getConnectionDetails();
        } finally {
            mSNWODPConnectionFactory.destroyConnection(connection);
        }
        return connectionDetails;
    }    

    /**
     * Builds the parameters in three steps: connection-string tokens, then the data source and its
     * type plus a locale, then signon credentials chosen by signon type.
     */
    protected ConnectionParameters createConnectionParams(
            IExecutionEnvironment executionEnvironment,
             QueryArguments queryArguments) {
        if (SNWODPLog.isOn("Function", LogLevel.TRACE)) { //$NON-NLS-1$
        	SNWODPLog.getLogger("Function").log(LogLevel.TRACE, "SNWODPDataProvider.createConnectionParams called"); //$NON-NLS-1$
        }

        IDataSource ds = queryArguments.getDataSource();
        IDataSourceConnection dsConnection = ds.getDataSourceConnection();
        // The connection string is fetched with a null argument and passed to
        // ConnectionStringParser, which reports each key/value pair to the handler below.
        String connectString = dsConnection.getConnectionString(null);
        
        final ConnectionParameters connectionParams = new ConnectionParameters();
          
    	// Initialize the connection parameters based on the connection string
    	ConnectionStringParser.parse(connectString,
    		new ConnectionStringParser.TokenHandler()
            {
                // Keys are compared case-insensitively and any key not listed is ignored; for
                // example both "SERVER" and "Data Source" produce a SAPServerParameter holding the
                // value.
                public void onKeyValueToken(String key, String value)
                {
                	if (key.equalsIgnoreCase("serverType") ) //$NON-NLS-1$
                	{
                		connectionParams.put(new ServerTypeParameter(value));
                	}
                	else if (key.equalsIgnoreCase("server") || key.equalsIgnoreCase("Data Source") ) //$NON-NLS-1$ //$NON-NLS-2$
                	{
                		connectionParams.put(new SAPServerParameter(value));
                	}
                	else if (key.equalsIgnoreCase("sysid") ) //$NON-NLS-1$
                	{	
                		connectionParams.put(new SystemIDParameter(value));
                	}
                	else if (key.equalsIgnoreCase("sysnr") ) //$NON-NLS-1$
                	{
                		connectionParams.put(new SystemNumberParameter(value));
                	}
                	else if (key.equalsIgnoreCase("logonGroup") ) //$NON-NLS-1$
                	{
                		connectionParams.put(new LogonGroupParameter(value));
                	}
                	else if (key.equalsIgnoreCase("client") ) //$NON-NLS-1$
                	{
                		connectionParams.put(new ClientParameter(value));
                	}
					else if (key.equalsIgnoreCase("codePage") ) //$NON-NLS-1$
					{
						connectionParams.put(new CodePageParameter(value));
					}
                	else if (key.equalsIgnoreCase("routerString") ) //$NON-NLS-1$
                	{
                		connectionParams.put(new RouteParameter(value));
                	}
                }
                // Tokens without a key are dropped, so only key/value pairs affect the parameters.
                public void onSimpleToken(String token) {}
            });
    	
        // The data source is stored so that SNWODPConnectionFactory.createConnection can reach it
        // and invalidate its resolved signon after a logon failure.
        connectionParams.put(new DataSourceParameter(ds));        
        connectionParams.put(new ProviderTypeParameter(ds.getType()));
        
        // Metadata requests connect with the design locale; every other request type uses the run
        // locale.
        if(queryArguments instanceof MetadataQueryArguments) {
            connectionParams.put(new RunLocaleParameter(LocaleConverter.toString(queryArguments.getDesignLocale())));
        }
        else {
            connectionParams.put(new RunLocaleParameter(LocaleConverter.toString(queryArguments.getRunLocale())));
        }                
        IDataSourceConnectionSignon signon = dsConnection.getSignon();
        RequestEnvironment reqEnv = (RequestEnvironment)executionEnvironment.getRequestEnvironment();

        // Only one branch runs, picked by signon type; a null signon or an unlisted type falls
        // through to the request environment's SAP logon ticket.
        if(null != signon && signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
            IUsernamePasswordSignon userPwdSignon = (IUsernamePasswordSignon) signon;
            connectionParams.put(new UserIDParameter(userPwdSignon.getUserName()));
            connectionParams.put(new PasswordParameter(userPwdSignon.getPassword()));
        } else if(null != signon && signon.getType() == IDataSourceConnectionSignon.SignonType.COMBINED) {
            // For a combined signon the user ID is always set, and every TICKET member with a
            // non-empty ticket is put as an SSOTicketParameter in array order, while other member
            // types and null members are skipped.
            connectionParams.put(new UserIDParameter(((ICombinedSignon)signon).getUserID()));
            IDataSourceConnectionSignon[] signons = ((ICombinedSignon)signon).getSignons();
            for(IDataSourceConnectionSignon currentSignon : signons){
                if(null != currentSignon && currentSignon.getType() == IDataSourceConnectionSignon.SignonType.TICKET){
                    String ticket = ((ITicketSignon)currentSignon).getTicket();
                    if(null != ticket && ticket.length() > 0) {
                    	connectionParams.put(new SSOTicketParameter(ticket));
                    }
                }
            }
        } else if(null != signon && signon.getType() == IDataSourceConnectionSignon.SignonType.TICKET) {
            // An empty or null ticket adds no credential parameter, so the connection is then
            // built from the connection-string values alone.
            String ssoTicket = ((ITicketSignon)signon).getTicket();

            if(null != ssoTicket && ssoTicket.length() > 0) {
            	connectionParams.put(new SSOTicketParameter(ssoTicket));
            }       
        } else if(null != signon && signon.getType() == IDataSourceConnectionSignon.SignonType.JAASSUBJECT) {
            // Delegated credentials are passed on as the JAAS subject instead of a user name or
            // ticket.
            IDelegatedCredentialSignon sn = (IDelegatedCredentialSignon) signon;
            connectionParams.put(new JAASSubjectParameter(sn.getDelegatedCredential().getSubject()));
        } else {
            // get the ticket from request environment
            String ssoTicket = reqEnv.getSAPLogonTicket();
            // The ticket from the request environment is used only when it is non-empty; otherwise
            // no credential parameter is added.
            if(null != ssoTicket && ssoTicket.length() > 0) {
            	connectionParams.put(new SSOTicketParameter(ssoTicket));
                                
                if(null != signon && signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD) {
                    IUsernamePasswordSignon userPwdSignon = (IUsernamePasswordSignon) signon;
                    connectionParams.put(new UserIDParameter(userPwdSignon.getUserName()));
                }
            } 
        }
        
        return connectionParams;
    }

    /**
     * The connection parameters use the design locale, because the arguments are
     * MetadataQueryArguments, while the provider itself gets the request's run locale.
     */
    public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments queryArguments)
            throws LogonFailureException, SNWODPException {
        if (SNWODPLog.isOn("Metadata", LogLevel.TRACE)) { //$NON-NLS-1$
        	SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE, "SNWODPDataProvider.getMetadataProvider called"); //$NON-NLS-1$
        }
      
        ConnectionParameters connectionParams = createConnectionParams(queryArguments
                .getExecutionEnvironment(), queryArguments);
        IExecutionEnvironment executionEnvironment = queryArguments.getExecutionEnvironment();
        Locale locale = executionEnvironment.getRequestEnvironment().getRunLocale();
        IOLAPMetadataProvider olapMetadataProvider = 
            new SNWODPMetadataProvider(this,connectionParams,locale);

        // The SNWODP provider is wrapped in a tracing decorator, so callers always get the tracing
        // wrapper and never the bare provider.
        olapMetadataProvider= new TracingOLAPMetadataProvider(olapMetadataProvider, "SNWODP");//$NON-NLS-1$        

        return olapMetadataProvider;
    }
    /**
     * <p> This class encapsulates the ability to create connections.
     * Connections are created by providing a parameter collection. </p>
     *
     * @see com.norbevia.xqe.pool.connection.ConnectionParameters
     */
    private class SNWODPConnectionFactory implements IConnectionFactory
    {

        /**
         * Creates a new connection using the provided parameter collection.
         *
         * @param connectionParameters The parameters.
         *
         * @return An object that represents the connection.
         *
         */
        public Object createConnection(ConnectionParameters connectionParameters)
        {
        	// Stays null until the constructor returns, and the finally block uses that to tell
        	// failure from success.
        	SNWODPConnection connection = null;
        	try
            {
				if (SNWODPLog.isOn("Connection", LogLevel.TRACE)) { //$NON-NLS-1$
					SNWODPLog.getLogger("Connection").log(LogLevel.TRACE, "SNWODPDataProvider.createConnection: attempting to create a connection."); //$NON-NLS-1$
				}
                
                // The connection gets the enclosing provider along with the parameters; logon
                // errors from this constructor are handled by the catch below.
                connection = new SNWODPConnection( SNWODPDataProvider.this, connectionParameters );
                
            }
			catch(LogonFailureException e) 
			{			
				// clear the signon cache
				DataSourceParameter dsParam = connectionParameters.get(DataSourceParameter.class);
				// After a logon failure the data source's resolved signon is invalidated so the
				// next attempt resolves credentials again, and the exception gets the data source
				// attached if it has none; without a DataSourceParameter the exception is rethrown
				// unchanged.
				if(dsParam != null)
				{
					IDataSource ds = dsParam.getDataSource();
					IDataSourceConnection dsConnection = ds.getDataSourceConnection();    				
			    	dsConnection.invalidateResolvedSignon();
			    	
			    	// attach the data source to the exception if it has none
			    	if(e.getDataSource() == null)
			    		e.setDataSource(ds);
				}
				throw e;
            } 
			finally {
                // The finally block runs on both paths: after an exception connection is null and
                // only FAILED is traced, while on success the blacklist is checked before the
                // connection is returned.
                if(null == connection) {
                	if (SNWODPLog.isOn("Connection", LogLevel.TRACE)) { //$NON-NLS-1$
                		SNWODPLog.getLogger("Connection").log(LogLevel.TRACE, "SNWODPDataProvider.createConnection: FAILED"); //$NON-NLS-1$
                	}
                } else {
                	if (SNWODPLog.isOn("Connection", LogLevel.TRACE)) { //$NON-NLS-1$
                		SNWODPLog.getLogger("Connection").log(LogLevel.TRACE, "SNWODPDataProvider.createConnection: OK SAPKernelVersion: " + connection.getSAPKernelVersion() + " SAPSystemVersion: " + connection.getSAPSystemVersion()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                	}
                	// check the black list
                	List<XQEMessage> messages = connection.getConnectionBlackListDetails();
                	// A blacklisted connection is disconnected and nulled before any throw, so no
                	// connection escapes; only the first message decides which error is raised.
                	if (!messages.isEmpty()) {
                		destroyConnection(connection);
                		connection = null;

                		XQEMessage xqeMessage = messages.get(0);
                		// Message keys are compared by reference; the driver case logs params[0]
                		// and the server case logs params[1], and both pass the first two params
                		// to the exception.
                		if (XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI == xqeMessage.getMessageKey())
                		{
                			if (SNWODPLog.isOn("Connection", LogLevel.ERROR)) { //$NON-NLS-1$
                				SNWODPLog.getLogger("Connection").log(LogLevel.ERROR, "SNWODPDataProvider.createConnection: The driver version " + xqeMessage.getParams()[0] + " is black listed."); //$NON-NLS-1$ //$NON-NLS-2$
                			}
                			throw new XQERuntimeException(XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI, xqeMessage.getParams()[0], xqeMessage.getParams()[1]);
                		}
                		else if (XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2 == xqeMessage.getMessageKey())
                		// check the server
                		{
                			if (SNWODPLog.isOn("Connection", LogLevel.ERROR)) { //$NON-NLS-1$
                				SNWODPLog.getLogger("Connection").log(LogLevel.ERROR, "SNWODPDataProvider.createConnection: The server version " + xqeMessage.getParams()[1] + "  is black listed."); //$NON-NLS-1$ //$NON-NLS-2$
                			}
                			throw new XQERuntimeException(XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2, xqeMessage.getParams()[0], xqeMessage.getParams()[1]);
                		}
                		else
                		{
                			// Nobody is supposed to see this
                			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
                		}
                	}
                }
            }
            // Reached only when the constructor succeeded and the blacklist list was empty.
            return connection;
        }
        
        /**
         * Pool-facing entry point that unwraps the pooled wrapper and delegates to the private
         * overload.
         */
        public void destroyConnection(IPooledConnection pooledConnection) {
        	destroyConnection((SNWODPConnection)pooledConnection.getConnection());
        }
        
        /**
         * destroyConnection
         * 
         * @param connection
         *            The connection to destroy.
         */
        private void destroyConnection(SNWODPConnection connection) {   
        
            // Null is accepted so that callers such as testConnection can call this from finally
            // even when creation failed.
            if(null == connection) {
            	if (SNWODPLog.isOn("Connection", LogLevel.TRACE)) { //$NON-NLS-1$
            		SNWODPLog.getLogger("Connection").log(LogLevel.TRACE, "SNWODPDataProvider.destroyConnection: There is no connection to destroy."); //$NON-NLS-1$
            	}
            } else {
            	try {
            		if (SNWODPLog.isOn("Connection", LogLevel.TRACE)) { //$NON-NLS-1$
            			SNWODPLog.getLogger("Connection").log(LogLevel.TRACE, "SNWODPDataProvider.destroyConnection: OK"); //$NON-NLS-1$
            		}
            		// Disconnect failures are logged, not rethrown, so destroying a connection
            		// never throws SNWODPException to the pool or to testConnection.
            		connection.disconnect(); 
            	} catch (SNWODPException e) {
            		SNWODPLog.getLogger("Exception").log(LogLevel.ERROR, "Error Destroying Connection: ", e); //$NON-NLS-1$
            	}
            }
        }
        
    }
    
    /**
     * Releases the SSO cache singleton first and the shared SNWODPGlobal BAPI state last.
     */
    @Override
    public void releaseImpl() {
        SNWODPSSOCache.releaseInstance();
        if (SNWODPLog.isOn("DataQuery", LogLevel.TRACE)) { //$NON-NLS-1$
            SNWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "releasing SNWODPDataProvider");        //$NON-NLS-1$
        }
        mGlobal.releaseBAPINW();
        
    }
    	
}
