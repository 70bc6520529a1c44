/*
 * WSDataProvider exposes WSDL-described web services as a relational provider that supports
 * connection creation and connection testing. Its connection factory builds a WSConnection and
 * runs WSDL discovery on it, while query and borrowConnection throw XQERuntimeException. One
 * selector and one factory instance are shared by every provider object. testConnection goes
 * through ConnectionUtil and reports success as an empty message list.
 */
package com.norbevia.xqe.data.providers.relational.ws;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.DataProviderBase;
import com.norbevia.xqe.data.providers.connection.parameters.ConnectionStringParameter;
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
import com.norbevia.xqe.util.ConnectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * WSDataProvider is used by the XDataContext to interact with WSDL files.
 * 
 */
public class WSDataProvider extends DataProviderBase implements IRelationalDataProvider {
    /**
     * Shared by all instances, because neither nested class holds any state; one object of each
     * serves every provider.
     */
    private final static WSConnectionSelector CONNECTION_SELECTOR = new WSConnectionSelector();
    private final static WSConnectionFactory CONNECTION_FACTORY = new WSConnectionFactory();

    /** The TYPE of data provider that is currently only WS. */
    public final static String TYPE = "WS";

    public WSDataProvider(String name, Properties parameters) {
        super(name, new Properties());
    }

    public void releaseImpl() {
    }

    public IConnectionFactory getConnectionFactory() {
        return CONNECTION_FACTORY;
    }

    public IConnectionSelector getConnectionSelector() {
        return CONNECTION_SELECTOR;
    }

    public ITabularResultSet query(XDataContext context, SQLQueryArguments theQueryArgument) throws XQEException,
            LogonFailureException {
        // SQL queries are not supported by this provider
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                "IRelationalDataProvider.query");
    }

    /**
     * Returns an empty list when ConnectionUtil.connect completes. A LogonFailureException is
     * rethrown rather than turned into messages, and any other exception propagates unchanged.
     */
    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments) {
        IDataSource dataSource = theQueryArguments.getDataSource();
        try {
            ConnectionUtil.connect(theQueryArguments.getExecutionEnvironment(), dataSource);
            return new ArrayList<XQEMessage>();

        } catch (LogonFailureException lfe) {
            // The tested data source is attached only when the exception names none, so a data
            // source set deeper in the call is kept.
            if (lfe.getDataSource() == null) {
                lfe.setDataSource(dataSource);
            }
            throw lfe;
        }
    }

    public IPooledConnection borrowConnection(ConnectionParameters connectionParameters,
            IExecutionEnvironment executionEnvironment) {
        // Throws on every call, with the interface method name as the message argument, in the
        // same way as query.
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                "IDataProvider.borrowConnection");
    }

    private static class WSConnectionSelector implements IConnectionSelector {
        public ReturnCode selectConnection(ConnectionParameters connectionParameters, ISelectorContext context,
                IPooledConnection pooledConnection) {
            // Every pooled connection matches whatever parameters are requested, so selection
            // never rejects an existing connection on the basis of its parameters.
            return ReturnCode.MATCH;
        }
    }

    private static class WSConnectionFactory implements IConnectionFactory {
        /**
         * Pulls the data source, connection string and run locale out of the pool parameters.
         * connect then parses the WSDL URI and performs discovery, so creating one pooled
         * connection reads the whole WSDL, and a WSDLException surfaces here as
         * XQERuntimeException.
         */
        public Object createConnection(ConnectionParameters parameters) {
            IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);
            String connectionString = parameters.valueOf(ConnectionStringParameter.class, String.class);
            Locale runLocale = parameters.valueOf(RunLocaleParameter.class, Locale.class);
            WSConnection connection = new WSConnection(dataSource);
            connection.connect(connectionString, runLocale);
            return connection;
        }

        public void destroyConnection(IPooledConnection pooledConnection) {
            // Nothing to release for web service connections.
        }
    }

}
