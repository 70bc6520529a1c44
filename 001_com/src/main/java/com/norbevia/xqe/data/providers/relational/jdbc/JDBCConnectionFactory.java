/*
 * Builds and tears down pooled JDBC connections. createConnection reads the data source, run
 * locale and JDBC trace path from the pool's connection parameters. It picks a vendor-specific
 * connection class by data source type or, for generic JDBC sources, by the sub-protocol in the
 * connection string, then sets the trace file and connects. A failed connect is turned into the
 * exception the caller gets and, when the content manager caches that data source, is recorded on
 * the cached entry. destroyConnection disconnects, and logs disconnect errors rather than
 * propagating them.
 */
package com.norbevia.xqe.data.providers.relational.jdbc;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMDataSource;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.JDBCTracePathParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.db2.Db2Connection;
import com.norbevia.xqe.data.providers.relational.jdbc.oracle.OracleConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.sqlserver.SqlServerConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.teradata.TeradataConnection;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JDBCConnectionFactory implements IConnectionFactory
{    
    /**
     * Used only to record the disconnect failures that destroyConnection swallows.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR); //$NON-NLS-1$ //$NON-NLS-2$

    static {
        // Touching DriverManager when this class loads makes it run its driver loading once,
        // before any connection is created.
        DriverManager.getDrivers();
    }

    @Override
    public Object createConnection(ConnectionParameters parameters)
    {
        IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);

        Locale locale = parameters.valueOf(RunLocaleParameter.class, Locale.class);

        String jdbcTracePath = (String) parameters.valueOf(JDBCTracePathParameter.class);

        String dbType = dataSource.getType();
        // Stays empty for non-JDBC types, so the sub-protocol checks below can then only match
        // through the data source type.
        String jdbcType = "";
        if(dbType.equalsIgnoreCase("JDBC"))    //$NON-NLS-1$
        {            
            IDataSourceConnection conn = dataSource.getDataSourceConnection();
            IDataSourceConnectionSignon signon = conn.getSignon();
            // keep only the sub-protocol of the "jdbc:" URL
            jdbcType = conn.getConnectionString(signon).replaceAll("(^.*URL=jdbc:)|(:.*$)", "");    //$NON-NLS-1$
        }

        // pick the connection class matching the database type
        AbstractConnection connection;
        // Any type or sub-protocol not named in these checks falls back to the plain
        // JDBCConnection.
        if (DataSourceTypeEnum.isSQLServer(dbType) || ("sqlserver".equals(jdbcType)))
        {
            connection = new SqlServerConnection(dataSource);
        } else if(DataSourceTypeEnum.isDB2(dbType) || ("db2".equals(jdbcType))) {    //$NON-NLS-1$
            connection = new Db2Connection(dataSource);
        } else if (DataSourceTypeEnum.isOracle(dbType) || ("oracle".equals(jdbcType))) {    //$NON-NLS-1$
        	connection = new OracleConnection(dataSource);
        } else if (DataSourceTypeEnum.isTeradata(dbType) || ("teradata".equals(jdbcType))) {    //$NON-NLS-1$
        	connection = new TeradataConnection(dataSource);
        } else {
            connection = new JDBCConnection(dataSource);
        }
        
        // Set only in the catch blocks, so the finally block reports a failure to the content
        // manager only for LogonFailureException or XQEException.
        boolean connectionFailed = false;
        try {      
            ((JDBCConnection)connection).setCurrentJDBCTraceFileName(jdbcTracePath);            
            connection.connect(locale);
        } catch (LogonFailureException e) {  
            connectionFailed = true;
            throw e; 
        } catch (XQEException e) {
            connectionFailed = true;
            List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
            // A bad connection string is reported with the content manager data source name, the
            // connection name and an empty query-node context. Every other XQEException keeps its
            // key and arguments but is rethrown unchecked.
            if (e.getMessageKey().equals(XQEMessageKeys.JDB_BadConnectionString)) {
                    XQEMessage message = new XQEMessage(XQEMessageKeys.JDB_BadConnectionString, dataSource
                                                .getCMDataSourceName(), dataSource.getDataSourceConnection()
                                                .getName(), messageContext);

               throw new XQERuntimeException(message);                                  
            }else
            {
                throw new XQERuntimeException(e.getMessageKey(), e.getArguments());
            }
        } finally {
            // Runs in finally so the cached data source is marked while the exception is still on
            // its way out. Whenever the content manager is enabled, it needs an execution
            // environment on the current context.
            if(connectionFailed){
                XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
                if (ContentManager.isEnabled()) {
                    ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();           
                    if(ContentManager.isDataSourceCached(env.getRequestEnvironment(), dataSource.getCMDataSourceName()))
                    {
                        ICMDataSource ds = ContentManager.getDataSource(env.getRequestEnvironment(), dataSource.getCMDataSourceName());
                        ds.setConnectionFailed();
                    }
                  }          
            }
        }


                
        return connection;
    }

    @Override
    public void destroyConnection(IPooledConnection pooledConnection)
    {
        // A disconnect failure is logged and not rethrown, so destroying a pooled connection never
        // fails with JDBCException.
        try {
            destroyConnection((JDBCConnection)pooledConnection.getConnection());
        } catch (JDBCException e) {
            mErrorLogger.log(e);
        }
    }
    
    public void destroyConnection(JDBCConnection jdbcConnection) throws JDBCException
    {
        jdbcConnection.disconnect();
    }
    
}
