/*
 * Data provider of type PARQUET that supplies pooled ParquetConnection objects but does not run
 * queries itself; query throws UnsupportedOperationException. borrowConnection asks the execution
 * environment's connection pool for a connection under this provider's instance name and passes it
 * one selector and one factory. The selector accepts a pooled connection when its data source name
 * equals the requested one, and the factory builds new connections from the data source parameter.
 * testConnection only checks that a connection can be made.
 */
package com.norbevia.xqerdp.parquet;

import com.norbevia.xqe.data.model.IDataSource;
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

import java.util.List;
import java.util.Properties;

public class ParquetDataProvider extends DataProviderBase implements
        IRelationalDataProvider {
    /**
     * Each provider instance owns a single selector and factory, and every borrow reuses this same
     * pair.
     */
    private final ParquetConnectionSelector connectionSelector = new ParquetConnectionSelector();
    private final ParquetConnectionFactory connectionFactory = new ParquetConnectionFactory();

    public static final String TYPE = "PARQUET";

    public ParquetDataProvider(String instanceName, Properties properties) {
        // The properties argument is discarded; the base class always receives a new, empty
        // Properties object.
        super(instanceName, new Properties());
    }

    @Override
    public ITabularResultSet query(XDataContext context, SQLQueryArguments queryArgs) throws XQEException, LogonFailureException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments) {
        IDataSource ds = theQueryArguments.getDataSource();
        try {
            // Success is signalled only by returning without an exception, and the method then
            // returns null instead of a message list.
            ConnectionUtil.connect(theQueryArguments.getExecutionEnvironment(), ds);
        } catch (LogonFailureException lfe) {
            // A logon failure that carries no data source is tagged with the source under test
            // before it is rethrown, so callers can tell which source failed.
            if (lfe.getDataSource() == null) {
                lfe.setDataSource(ds);
            }
            throw lfe;
        }
        return null;
    }

    @Override
    public void releaseImpl() { }
    @Override
    public IConnectionFactory getConnectionFactory() { return connectionFactory; }
    @Override
    public IConnectionSelector getConnectionSelector() { return connectionSelector; }

    @Override
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters, IExecutionEnvironment executionEnvironment) {
        IPooledConnection pooledConnection = executionEnvironment.getConnectionPool().borrowConnection(
                getProviderInstanceName(), connectionParameters, connectionSelector, connectionFactory);
        return pooledConnection;
    }

    private static class ParquetConnectionFactory implements IConnectionFactory {
        public ParquetConnectionFactory() {}

        @Override
        public Object createConnection(ConnectionParameters parameters) {
            // The data source comes from the DataSourceParameter entry, and the new connection
            // parses its URL from that source in its constructor.
            IDataSource ds = parameters.valueOf(DataSourceParameter.class, IDataSource.class);
            return new ParquetConnection(ds);
        }

        @Override
        public void destroyConnection(IPooledConnection pooledConnection) {
            // nothing to do here
        }

    }

    private static class ParquetConnectionSelector implements IConnectionSelector {
        public ParquetConnectionSelector() { }

        @Override
        public ReturnCode selectConnection(
                ConnectionParameters parameters,
                ISelectorContext context,
                IPooledConnection pooledConnection) {
            // The cast assumes each pooled connection is a ParquetConnection; within this
            // provider, the selector is passed to the pool only together with the factory that
            // creates those connections.
            ParquetConnection pooledRelationalConn = (ParquetConnection) pooledConnection.getConnection();
            IDataSource ds = parameters.valueOf(DataSourceParameter.class,
                    IDataSource.class);
            IDataSource pooledDS = pooledRelationalConn.getDataSource();
            // Matching uses the data source name alone, so two requests for a source named "sales"
            // can share a pooled connection even if their connection strings differ.
            if (ds.getName().equals(pooledDS.getName()))
                return ReturnCode.MATCH;
            return ReturnCode.NOT_MATCH;
        }

    }

}
