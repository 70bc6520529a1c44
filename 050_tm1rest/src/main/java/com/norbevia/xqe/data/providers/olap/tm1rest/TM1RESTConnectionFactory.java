/*
 * Creates and closes TM1RESTConnection objects on behalf of a connection pool, and owns the
 * lifecycle of the shared RESTClientFactory. The constructor loads the default key store, then
 * starts the REST client with connection limits read from the XQE configuration; dispose shuts
 * that client down, so it belongs after the last connection is used. createConnection builds a
 * connection from the given parameters and, in its finally block, closes any connection that
 * reports black-list messages and throws instead of returning it. Both destroyConnection overloads
 * end in TM1RESTConnection.close.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientFactory;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.TrustKnownSelfSignedStrategy;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.trace.LogLevel;

import java.security.KeyStoreException;
import java.util.List;

/**
 * TM1REST Connection factory class
 *      Destroys a connection to free up connection space.
 *      Creates a connection based on the properties.
 */
public class TM1RESTConnectionFactory implements IConnectionFactory {

    /**
     * Reference to the TM1RESTDataProvider object
     */
    private TM1RESTDataProvider dataProvider;

    /**
     * Constructor
     * 
     * @param provider
     *          Reference to the TM1RESTDataProvider object
     */
    public TM1RESTConnectionFactory(TM1RESTDataProvider provider) {
        dataProvider = provider;

        // A KeyStoreException is only logged, not rethrown, so construction goes on and the REST
        // client is still started without the loaded certificates.
        try {
            TrustKnownSelfSignedStrategy.loadDefaultKeyStore();
        } catch (KeyStoreException kse) {
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.ERROR,
                    "TM1ConnectionFactory(): failed to load certificates. %s", kse.getLocalizedMessage());
        }

        // The getters return a primitive long that is boxed here; intValue keeps only the low 32
        // bits, so a configured value above Integer.MAX_VALUE does not reach startup unchanged.
        Long maxHttpConnections = getMaxHttpConnections();
        Long maxPerRouteHttpConnections = getMaxPerRouteHttpConnections();
        RESTClientFactory.getInstance().startup(maxHttpConnections.intValue(), maxPerRouteHttpConnections.intValue());

        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.TRACE,
                "TM1RESTConnectionFactory(): constructed with maximum number of connections %d", maxHttpConnections);

    }
    
    /**
     * @see com.norbevia.xqe.pool.connection.IConnectionFactory#destroyConnection(IPooledConnection)
     */
    @Override
    public void destroyConnection(IPooledConnection pooledConnection) {
        // The cast requires the pooled connection to wrap a TM1RESTConnection; any other type
        // raises ClassCastException before anything is closed.
        destroyConnection((TM1RESTConnection) pooledConnection.getConnection());
    }
    
    /**
     * Closes a connection.
     * 
     * @param connection
     *          The TM1 connection to close.
     */    
    public void destroyConnection(TM1RESTConnection connection) {
        
        // A null connection is accepted and only traced, so callers can pass whatever they hold,
        // for example a connection variable left null after a failed create.
        if (null == connection) {
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.TRACE,
                    "TM1RESTConnectionFactory.destroyConnection(): There is no connection to destroy.");
        } else {
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.TRACE,
                    "TM1RESTConnectionFactory.destroyConnection(): %s.", connection.toString());
            connection.close();
        }

    }
    
    /**
     * Creates a connection to TM1 using the connection descriptor 
     * 
     * @param connectionParameters
     *          Descriptor used to create the connection to TM1
     * @return The TM1RESTConnection
     * 
     * @see com.norbevia.xqe.pool.connection.IConnectionFactory#createConnection
     * (com.norbevia.xqe.pool.connection.ConnectionParameters)
     */
    public Object createConnection(ConnectionParameters connectionParameters) {
        
        TM1RESTConnection connection = null;
        // There is no catch clause: if the constructor throws, connection stays null, the finally
        // block logs the failure, and the original exception propagates to the caller.
        try {
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.TRACE,
                    "TM1RESTConnectionFactory.createConnection(): attempting to create a connection.");
            connection = new TM1RESTConnection(dataProvider, connectionParameters);
            
        } finally {
            
            if (null == connection) { 
                TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.TRACE,
                        "TM1ConnectionFactory.createConnection(): failed.");
            } else { 
                TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.TRACE,
                        "TM1ConnectionFactory.createConnection(): passed %s.", connection.toString());

                //--------------------------------------------------------------------------------
                // Check to see if there are any black list messages for the connection.
                // If so, destroy the connection and report the first message.
                //--------------------------------------------------------------------------------
                List<XQEMessage> blackList = connection.getConnectionBlackListDetails();
                // A null list and an empty list both count as not black-listed, and the connection
                // is returned normally.
                if ((blackList != null) && (!blackList.isEmpty())) {
                    // The rejected connection is closed before the exception is thrown so it is
                    // not left open, and the variable is cleared so it cannot be returned.
                    destroyConnection(connection);
                    connection = null;
                    
                    // Only the first message decides which exception is thrown; any later messages
                    // are ignored.
                    XQEMessage message = blackList.get(0);
                    
                    // Keys are compared by identity. Both black-list branches read params[0] and
                    // params[1], so such a message needs at least two parameters or an
                    // ArrayIndexOutOfBoundsException replaces the intended error.
                    if (XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI == message.getMessageKey()) {
                        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.ERROR,
                                        "TM1ConnectionFactory.createConnection(): The driver version %s is black listed."
                                        , message.getParams()[0]);
                        throw new XQERuntimeException(XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI,
                                        message.getParams()[0], message.getParams()[1]);
                        
                    } else if (XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2 == message.getMessageKey()) {
                        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_FACTORY, LogLevel.ERROR,
                                        "TM1ConnectionFactory.createConnection(): The server version %s is black listed."
                                        , message.getParams()[1]);
                        throw new XQERuntimeException(XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2,
                                        message.getParams()[0], message.getParams()[1]);

                    } else {
                        // A black-list message with any other key is reported as a generic
                        // internal error, without its parameters.
                        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
                    }
                }
            }
        }
        // This line is reached only with a constructed connection that has no black-list messages,
        // because every failure path throws instead.
        return connection;
    }

    /**
     * Queries the configuration file for the maximum number of TM1REST connections
     * 
     * @return long - maxTM1RESTHttpConnections
     */
    private long getMaxHttpConnections() {
        // The configuration is looked up on every call, so the value reflects the configuration at
        // the moment the factory is constructed.
        XQEConfiguration xqeConfiguration = XQEConfigurationManager
                .getInstance().getConfiguration(ServiceEnumeration.XQE);

        // When the key is absent, the total HTTP connection limit defaults to 256.
        return xqeConfiguration.getLongProperty(
                "queryExecution.maxTM1RESTHttpConnections[@value]", 256L);
    }

    /**
     * Queries the configuration file for the maximum number of TM1REST Per Route connections
     * 
     * @return long - maxPerRouteTM1RESTHttpConnections
     */
    private long getMaxPerRouteHttpConnections() {
        XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        // When the key is absent, -1 is returned and passed unchanged to RESTClientFactory.startup
        // as the per-route limit.
        return xqeConfiguration.getLongProperty("queryExecution.maxPerRouteTM1RESTHttpConnections[@value]", -1L);
    }


    /**
     * dispose of the factory tasks
     */
    public void dispose() {
        // This reverses the startup call made in the constructor, which is this class's only call
        // to startup.
        RESTClientFactory.getInstance().shutdown();
    }
}
