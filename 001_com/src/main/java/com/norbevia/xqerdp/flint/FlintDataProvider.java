/*
 * Supplies Flint connections through the execution environment's connection pool and runs SQL
 * queries on them. A query borrows a pooled connection for its data source, registers that
 * connection's collation with the environment, and hands off to FlintConnection.getResultSet. The
 * nested factory builds one FlintConnection per data source and disconnects it when the pool
 * destroys it. The nested selector lets a pooled connection be reused only when data source type
 * and connection string match. One provider-wide slot holds the collation sequence and charset;
 * FlintConnection.connect reads it first and fills it on a miss.
 */
package com.norbevia.xqerdp.flint;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.DataProviderBase;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.Pair;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

public class FlintDataProvider extends DataProviderBase implements IRelationalDataProvider
{
    /**
     * Both objects hold no state and are handed to the pool on every borrowConnection call.
     */
    private final FlintConnectionSelector connectionSelector;
    private final FlintConnectionFactory connectionFactory;

    /** provider type string for the built-in Flint data provider */
    public static final String TYPE = "FLINT";

    /*
     * Cached database collation sequence name and charset, shared by all connections
     * of this provider.
     */
    private final AtomicReference<Pair> cachedCollationSequence = new AtomicReference<>(null);

    public FlintDataProvider(String instanceName, Properties properties)
    {
        super(instanceName, new Properties());
        this.connectionSelector = new FlintConnectionSelector();
        this.connectionFactory = new FlintConnectionFactory();
    }

    /**
     * The provider holds no resources of its own; per-connection cleanup happens in
     * FlintConnectionFactory.destroyConnection.
     */
    @Override
    public void releaseImpl()
    {
    }

    @Override
    public IConnectionFactory getConnectionFactory()
    {
        return connectionFactory;
    }

    @Override
    public IConnectionSelector getConnectionSelector()
    {
        return connectionSelector;
    }

    @Override
    public ITabularResultSet query(XDataContext context, SQLQueryArguments queryArgs)
            throws XQEException
    {
        IExecutionEnvironment env = context.getEnvironment();
        IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(env, queryArgs.getDataSource());
        // The cast relies on the pool having created this connection through
        // FlintConnectionFactory.
        FlintConnection connection = (FlintConnection)pooledConnection.getConnection();
        // Yields null for the database collation if connect never stored one in the connection's
        // properties.
        env.registerDataSourceCollationInformation(connection.getDatabaseCollationSequence(), connection.getConnectionCollationSequence());
        // When a cached result is found, getResultSet returns the pooled connection to the pool at
        // once.
        return connection.getResultSet(context, pooledConnection, queryArgs, context.getNodeId(), this);
    }

    @Override
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
    {
        IDataSource dataSource = theQueryArguments.getDataSource();
        try{
            ConnectionUtil.connect(theQueryArguments.getExecutionEnvironment(), dataSource);
            // A null list means there are no messages to report.
            return null;
        }// attach the data source to the logon failure if it has none
        catch(LogonFailureException e){
            // Only a logon failure is caught; it is given the tested data source if it carries
            // none and then rethrown unchanged.
            if(e.getDataSource() == null){
                e.setDataSource(dataSource);
            }
            throw e;
        }
    }
    @Override
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters, IExecutionEnvironment executionEnvironment)
    {
       // The pool is keyed by the provider instance name; the selector decides whether an idle
       // connection can be reused, and the factory builds a new one otherwise.
       return executionEnvironment.getConnectionPool().borrowConnection(getProviderInstanceName(), connectionParameters, connectionSelector,
               connectionFactory);
    }

    /*
     * Once we have DB Session information create a pair and cache it for use on subsequent
     * PooledConnections of IInstrumentedPooledConnection type.
     */
    public void cacheDBCollationSequenceAndCharset(String connectionStringNoSignon, String userId, String dbCollationSequenceName, String charset)
    {
        // The last call wins, and the connection string and user id are ignored; FlintConnection
        // passes null for the charset.
        Pair p = new Pair(dbCollationSequenceName, charset);
        cachedCollationSequence.set(p);
    }

    /*
     * Return the cached Database Collation Sequence name and charset; the connection
     * string and user id are not used.
     */
    public Pair getDBCollationSequenceAndCharset(String connectionStringNoSignon, String userId)
    {
        Pair p;
        // Null until the first cacheDBCollationSequenceAndCharset call, which makes
        // FlintConnection.connect derive the collation from the capabilities.
        p = cachedCollationSequence.get();
        return p;
    }

    private static class FlintConnectionFactory implements IConnectionFactory
    {
        @Override
        public Object createConnection(ConnectionParameters parameters)
        {
            IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);
            // The connection is not connected yet; connect must run before execute, or
            // assertConnected throws IllegalStateException.
            return new FlintConnection(dataSource);
        }

        @Override
        public void destroyConnection(IPooledConnection pooledConnection)
        {
            // release the result set cache and drop the client pool reference
            FlintConnection flintConnection = (FlintConnection)pooledConnection.getConnection();
            // disconnect releases the result set cache and drops the client pool reference.
            flintConnection.disconnect();
        }
    }

    private static class FlintConnectionSelector implements IConnectionSelector
    {
        @Override
        public ReturnCode selectConnection(ConnectionParameters parameters, ISelectorContext context, IPooledConnection pooledConnection)
        {
            FlintConnection connection = (FlintConnection)pooledConnection.getConnection();
            IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);
            IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();

            IDataSource pooledDataSource = connection.getDataSource();

            // make sure they are the same type of data sources
            if (!dataSource.getType().equals(pooledDataSource.getType()))
            {
                return ReturnCode.NOT_MATCH;
            }
            if (dsConnection.getConnectionString(null) == null)
            {
                return ReturnCode.NOT_MATCH;
            }
            // a pooled connection without a connection string never matches
            if (connection.getConnectionString() == null)
            {
                return ReturnCode.NOT_MATCH;
            }
            // compareTo returns zero only for identical strings, so "Host=A" and "host=a" do not
            // match.
            if (dsConnection.getConnectionString(null).compareTo(connection.getConnectionString()) != 0)
            {
                return ReturnCode.NOT_MATCH;
            }

            return ReturnCode.MATCH;
        }
    }

}
