/*
 * Serves relational data sources through JDBC connections. The constructor builds a selector and a
 * factory chain: the raw JDBC factory, wrapped for statistics and, when the provider properties
 * call for it, for timeouts. Queries and borrows go through the execution environment's connection
 * pool using that chain. Connection tests use the raw factory directly and bypass the pool. The
 * provider also keeps two shared caches that keep the first value stored for a key: collation
 * sequence and charset per connection string and user, and database user per credential.
 * releaseImpl clears only the first of these.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.DataProviderBase;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryTimeoutDecorator;
import com.norbevia.xqe.data.providers.connection.parameters.ForceConnectionCreationParameter;
import com.norbevia.xqe.data.providers.connection.parameters.JDBCTracePathParameter;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.Pair;
import com.ibm.cognos.jdbc.adaptor.IAdaptorConnection;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.SimpleFormatter;

/**
 * The JDBC Data provider handles all the relational data sources. It queries the database via the SQL
 * Adapter. 
 * 
 */
public class JDBCDataProvider extends DataProviderBase implements IRelationalDataProvider
{
    private final static String FOR_UID = "_for_uid_";
    private final IConnectionSelector connectionSelector;
    private final IConnectionFactory connectionFactory;
    private final JDBCConnectionFactory jdbcConnectionFactory;
    /**
     * Keyed by connection string (without signon) + FOR_UID + user id; each value pairs the
     * database collation sequence name with the charset.
     */
    private final ConcurrentMap<String, Pair> cachedCollationSequence = new ConcurrentHashMap<String, Pair>();
    /**
     * Maps a credential to the database user name first registered for it; this map is not cleared
     * by releaseImpl.
     */
    private final ConcurrentMap<String, String> cachedCredentialToDBUser = new ConcurrentHashMap<String, String>();
        
    /**
     * Creates a new JDBCDataProvider instance.
     * 
     * @param instanceName The instance name of this provider.
     * @param properties The properties that were used to define the provider.
     */
    public JDBCDataProvider(String instanceName, Properties properties)
    {
        super(instanceName, properties);
        connectionSelector = new JDBCConnectionSelector();
        jdbcConnectionFactory = new JDBCConnectionFactory();
        // jdbcConnectionFactory is also kept undecorated so that testConnection can create and
        // destroy a connection without statistics, timeouts or the pool.
        connectionFactory =  ConnectionFactoryTimeoutDecorator.decorateIfNecessary(new ConnectionFactoryStatisticsDecorator(jdbcConnectionFactory, getProviderInstanceName()), getProperties());
    }

	/**
     * Queries the datasource.
     * 
     * 
     * @throws XQEException if create the query was not possible.
     */
    @Override
    public  ITabularResultSet query(XDataContext context, SQLQueryArguments queryArgs) throws XQEException
    {
   	  	IExecutionEnvironment env = context.getEnvironment();
    	// The cast on the next line assumes the pooled connection came from this provider's JDBC
    	// factory.
    	IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(env, queryArgs.getDataSource());
    	JDBCConnection connection = (JDBCConnection) pooledConnection.getConnection();
    	// Collation information is registered with the environment before the result set is built,
    	// so it is in place for whatever the query does next.
    	env.registerDataSourceCollationInformation(connection.getDatabaseCollationSequence(), connection.getConnectionCollationSequence());
        ITabularResultSet resultSet = connection.getResultSet(context, pooledConnection, queryArgs, context.getNodeId(), this);
        return resultSet;
    }
        
    @Override
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
    {
        IDataSource dataSource = theQueryArguments.getDataSource();

        List<XQEMessage> connectionDetails = null;
        try
        {
            Locale runLocale = theQueryArguments.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
            ConnectionParameters connectionParameters = ConnectionUtil.createConnectionParameters(runLocale, dataSource);
            
            // The connection comes straight from the raw factory, not from the pool, so pool
            // limits and the decorators' statistics and timeouts do not apply here.
            JDBCConnection jdbcConnection = (JDBCConnection)jdbcConnectionFactory.createConnection(connectionParameters);
            connectionDetails = jdbcConnection.getConnectonDetails();
            // destroy the connection that was just used to test the connection since it isn't actually supposed to be part of the connection pool
            jdbcConnectionFactory.destroyConnection(jdbcConnection);
            return connectionDetails;
        }
        catch (LogonFailureException e)
        {
            // The data source is filled in only when the exception lacks one, so the caller can
            // tell which source refused the logon; the same exception is rethrown.
            if (e.getDataSource() == null)
            {
                e.setDataSource(dataSource);
            }
            throw e;
        }
        catch (JDBCException e)
        {
            // The method declares no checked exceptions, so JDBC failures are wrapped in the
            // unchecked XQERuntimeException.
            throw new XQERuntimeException(e);
        }
    }

    @Override
    public String norbeviaUNToNativeUN(String providerType, IHierarchy hierarchy, String norbeviaUN)
    {
        // providerType is ignored; for example, hierarchy unique name "Sales" and norbeviaUN
        // "Region" give "Sales.Region".
        String nativeUniqueName = hierarchy.getUniqueName() + "." + norbeviaUN;
        return nativeUniqueName;
    }

    @Override
    public IConnectionSelector getConnectionSelector()
    {
        return connectionSelector;
    }

    @Override
    public IConnectionFactory getConnectionFactory()
    {
        return connectionFactory;
    }

    @Override
    public void releaseImpl()
    {
        cachedCollationSequence.clear();
    }
    
	 /**
     * Borrows a connection from the connection pool.
     * 
     * @param connectionParameters parameters for building a connection.
     * @param executionEnvironment the current execution environment. Should not be null.
     * @return connection pooled connection that was borrowed.
     */
    @Override
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters, IExecutionEnvironment executionEnvironment)
    {

        // get connection from connection pool
        XDataContext context = executionEnvironment.getDataContext();
        // The property counts only when it is the Boolean.TRUE constant itself, since == compares
        // references; a null data context means no forced creation.
        boolean forceNewConnection = context != null && context.getProperty("forceNewConnection") == Boolean.TRUE;
        if (forceNewConnection)
        {
            // The marker is added to the caller's own parameters object so the pool creates a
            // fresh connection; it is removed again after the borrow so those parameters are left
            // as they were.
            connectionParameters.put(new ForceConnectionCreationParameter());
        }
        if (QueryEngineLoggingUtils.isJDBCTraceEnabled())
        {
            // The trace file name travels with the parameters into the pool and factory; unlike
            // the force marker it is not removed afterwards.
            connectionParameters.put(new JDBCTracePathParameter(executionEnvironment.getRequestEnvironment().getJDBCTraceFileName()));
        }
        IPooledConnection connection = 
            executionEnvironment.getConnectionPool().borrowConnection(getProviderInstanceName(), connectionParameters, connectionSelector, connectionFactory);
        AbstractConnection conn = (AbstractConnection) connection.getConnection();
        if (QueryEngineLoggingUtils.isJDBCTraceEnabled())
        {
        	String fName = executionEnvironment.getRequestEnvironment().getJDBCTraceFileName();
        	// A trace starts only when the request's file name differs, ignoring case, from the
        	// one this connection already traces to, so repeated borrows do not restart it.
        	if (fName != null && !fName.equalsIgnoreCase(((JDBCConnection)conn).getCurrentJDBCTraceFileName()))
        	{
            	IAdaptorConnection aConnection = (IAdaptorConnection) ((JDBCConnection) conn).getConnection();
            	// A wrapped connection is unwrapped so that tracing starts on the underlying
            	// adaptor connection.
            	if (aConnection instanceof XQEConnectionWrapper)
            	{
                	aConnection = (IAdaptorConnection) ((XQEConnectionWrapper)aConnection).getJDBCConnection();
                }
            	FileOutputStream fStream;
        		try {
        			// The stream opens in append mode, so earlier trace output in the same file is
        			// kept.
        			fStream = new FileOutputStream(fName, true);
        			aConnection.startTrace(new JDBCTraceStreamHandler(fStream, new SimpleFormatter()), true, ".*");
        			((JDBCConnection)conn).setCurrentJDBCTraceFileName(fName);
        		} catch (FileNotFoundException e) {
        		}
        	}
        }
        if (forceNewConnection)
        {
            connectionParameters.remove(ForceConnectionCreationParameter.class);
        }
        
        return connection;
    }
    
    @Override
    public void resolveDataSourceCapabilities(IExecutionEnvironment executionEnv, IDataSource dataSource, Locale designLocale)
    {
        Locale runLocale = executionEnv.getRequestEnvironment().getRunLocale();
        ConnectionParameters connectionParameters = ConnectionUtil.createConnectionParameters(runLocale, dataSource);
        // The method's only work is to borrow a connection built from the run locale and hand it
        // straight back to the pool; designLocale is not used.
        IPooledConnection pooledConnection = borrowConnection(connectionParameters, executionEnv);
        pooledConnection.returnConnection();
    }
    
    public void cacheDBCollationSequenceAndCharset(String connectionStringNoSignon, String userId, String dbCollationSequenceName, String charset)
    {
    	// For example, "conn" and user "bob" give the key "conn_for_uid_bob"; a null user id
    	// becomes the text "null" in the key.
    	String key = connectionStringNoSignon + FOR_UID + userId;
    	Pair pair = new Pair(dbCollationSequenceName, charset);
    	// putIfAbsent keeps the first pair stored for a key, and ConcurrentHashMap rejects a null
    	// collation name or charset with a NullPointerException.
    	cachedCollationSequence.putIfAbsent(key, pair);
    }
    
    public Pair getDBCollationSequenceAndCharset(String connectionStringNoSignon, String userId)
    {
    	String key = connectionStringNoSignon + FOR_UID + userId;
    	// Returns null when nothing has been cached for this connection string and user.
    	return cachedCollationSequence.get(key);
    }
    
	 /**
	  * Caches the database user name for a credential, keeping the first mapping registered.
	  */
	 public void registerCredentialToDBUser(String credential, String dbUser)
	 {
	 	// A null credential or user name raises a NullPointerException from ConcurrentHashMap.
	 	cachedCredentialToDBUser.putIfAbsent(credential, dbUser);
	 }

	    public String getDBUserFromCredential(String credential)
	    {
	    	// Returns null when the credential has no registered user.
	    	return cachedCredentialToDBUser.get(credential);
	    }
}
