/*
 * Supplies the relational-provider interface for XML data sources by handing out XMLConnection
 * objects through the execution environment's connection pool. The nested factory builds each
 * connection from the data source and run locale carried in the connection parameters and connects
 * it at once. The nested selector accepts any pooled connection. One selector and one factory are
 * shared by all provider instances, and borrowConnection passes both to the pool together with
 * this provider's instance name.
 */
package com.norbevia.xqe.data.providers.relational.xml;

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
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Represents the XML equivalent to a Relational data provider.
 * 
 * Querying and connection testing are not implemented.
 * 
 */
public class XMLDataProvider extends DataProviderBase implements IRelationalDataProvider
{
    /**
     * Stateless, so one static selector and one static factory serve every provider instance.
     */
    private static final XMLConnectionSelector  CONNECTION_SELECTOR = new XMLConnectionSelector();
    private static final XMLConnectionFactory   CONNECTION_FACTORY  = new XMLConnectionFactory();
    public static final String                  TYPE                = "XML";
    
    /**
     * Reports MATCH for every pooled connection, whatever the requested parameters or selector
     * context, so no pooled XML connection is rejected by this selector.
     */
    private static class XMLConnectionSelector implements IConnectionSelector
    {
        @Override
        public IConnectionSelector.ReturnCode selectConnection(ConnectionParameters theParameters,
                                                               ISelectorContext theContext, 
                                                               IPooledConnection theConnection)
        {
            return IConnectionSelector.ReturnCode.MATCH;
        }
    }

    /* XMLConnectionFactory
     * 
     * Creates the XML connections handed out by the connection pool.
     */
    
    private static class XMLConnectionFactory implements IConnectionFactory
    {
        /**
         * Reads the data source and run locale from the parameters and calls connect before
         * returning, so the collation getters of the new connection already return a name when the
         * pool hands it out.
         */
        @Override
        public Object createConnection(ConnectionParameters parameters)
        {
            IDataSource dataSource = 
                parameters.valueOf(DataSourceParameter.class, IDataSource.class);
            Locale runLocale = parameters.valueOf(RunLocaleParameter.class, Locale.class);
            XMLConnection result = new XMLConnection(dataSource);
            result.connect(runLocale);
            return result;
        }

        @Override
        public void destroyConnection(IPooledConnection pooledConnection )
        {
            // nothing to release
        }
    }

    /**
     * The base class receives a fresh empty Properties object, so the properties passed here are
     * not handed on.
     */
    public XMLDataProvider( String id, Properties properties)
    {
        super( id, new Properties() ); 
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
    public ITabularResultSet query(XDataContext xDataContext, SQLQueryArguments theQueryArgument)
    throws XQEException, LogonFailureException
    {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                "IRelationalDataProvider.query");
    }

    @Override
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
    {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                                      "IDataProvider.testConnection");
    }
    
    /**
     * Delegates to the environment's connection pool, keyed by this provider's instance name and
     * using the shared selector and factory, so the pool can reuse a matching connection or ask
     * the factory for a new one.
     */
    @Override
    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters,
                                              IExecutionEnvironment executionEnvironment)
    {
        return executionEnvironment.getConnectionPool().borrowConnection(getProviderInstanceName(), 
                                                                         connectionParameters,
                                                                         getConnectionSelector(), 
                                                                         getConnectionFactory());
    }
}
