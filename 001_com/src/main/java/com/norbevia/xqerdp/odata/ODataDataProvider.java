/*
 * Serves ODATA queries through the engine's connection pool. borrowConnection hands the pool this
 * provider's static selector and factory: the factory builds an ODataConnection for the requested
 * data source and connects it with the run locale, and the selector allows reuse of a pooled
 * connection only for that same data source object. query gets a pooled connection through
 * ConnectionUtil, registers its collation with the execution environment, and lets the connection
 * build a cancelable tabular result. testConnection only checks that a connection can be opened.
 */
package com.norbevia.xqerdp.odata;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.DataProviderBase;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ConnectionUtil;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class ODataDataProvider extends DataProviderBase implements IRelationalDataProvider
  {

    /**
     * Neither class has fields, so one shared instance of each serves every provider instance and
     * every pool request.
     */
    private static final ODataConnectionSelector CONNECTION_SELECTOR = new ODataConnectionSelector();
    private static final ODataConnectionFactory CONNECTION_FACTORY = new ODataConnectionFactory();

    public static final String TYPE = "ODATA";

    public ODataDataProvider(String instanceName, Properties properties)
      {
        super(instanceName, new Properties());
      }

    private static class ODataConnectionSelector implements IConnectionSelector
      {

        @Override
        public ReturnCode selectConnection(ConnectionParameters connectionParameters,
                ISelectorContext context, IPooledConnection pooledConnection)
          {
            // A pooled connection keeps the data source it was made for, with that source's URI
            // and signon, so only a request for the same data source may reuse it.
            ODataConnection connection = (ODataConnection) pooledConnection.getConnection();
            IDataSource dataSource = connectionParameters.valueOf(DataSourceParameter.class, IDataSource.class);
            // This is a reference comparison, so a different IDataSource object that describes the
            // same source gives NOT_MATCH and a new connection is made for it.
            return connection.getDataSource() == dataSource ? ReturnCode.MATCH : ReturnCode.NOT_MATCH;
          }

      }

    private static class ODataConnectionFactory implements IConnectionFactory
      {

        @Override
        public Object createConnection(ConnectionParameters parameters)
          {
            final IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);
            // The run locale may be null, in which case connect keeps the default collation
            // "en:P".
            Locale runLocale = parameters.valueOf(RunLocaleParameter.class, Locale.class);

            final ODataConnection connection = new ODataConnection(dataSource);
            // Connecting before the connection is returned means the URI from the connection
            // string and the collation are set by the time query reads them.
            connection.connect(runLocale);

            return connection;
          }

        /**
         * ODataConnection keeps only its URI, collation and response budget, and its disconnect is
         * empty, so nothing is closed here.
         */
        @Override
        public void destroyConnection(IPooledConnection pooledConnection)
          {
            // Nothing to do here.
          }

      }

    @Override
    public void releaseImpl()
      {

      }

    @Override
    public IConnectionFactory getConnectionFactory()
      {
        return CONNECTION_FACTORY;
      }

    @Override
    public IConnectionSelector getConnectionSelector()
      {
        return CONNECTION_SELECTOR;
      }

    @Override
    public ITabularResultSet query(XDataContext context, SQLQueryArguments queryArgs)
            throws XQEException, LogonFailureException
      {
        final ExecutionEnvironment env = (ExecutionEnvironment) context.getEnvironment();

        IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(env, queryArgs.getDataSource());

        ODataConnection connection = (ODataConnection) pooledConnection.getConnection();

        // Both values come from the same collation field of the connection: "en:P" by default, or
        // the run locale's text followed by ":P".
        env.registerDataSourceCollationInformation(connection.getDatabaseCollationSequence(),
                connection.getConnectionCollationSequence());

        // getResultSet also registers a cancel handler for the new result with the environment's
        // cancel manager; this provider instance is passed along to the result.
        ITabularResultSet resultSet = connection.getResultSet(context, pooledConnection, queryArgs,
                context.getNodeId(), this);

        return resultSet;
      }

    @Override
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
      {
        IDataSource dataSource = theQueryArguments.getDataSource();

        try
          {
            ConnectionUtil.connect(theQueryArguments.getExecutionEnvironment(), dataSource);
            // A null list means no messages; success is shown only by connect returning without an
            // exception.
            return null;
          }
        catch (LogonFailureException e)
          {
            // The exception is tagged with the tested data source only when the thrower left it
            // unset, then rethrown rather than turned into a message.
            if (e.getDataSource() == null)
              {
                e.setDataSource(dataSource);
              }
            throw e;
          }
      }

    @Override
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters,
            IExecutionEnvironment executionEnvironment)
      {
        // The pool is given this provider's instance name together with the selector and factory
        // above.
        return executionEnvironment.getConnectionPool().borrowConnection(getProviderInstanceName(),
                connectionParameters, getConnectionSelector(), getConnectionFactory());
      }
  }
