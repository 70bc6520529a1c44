package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Map;
import java.util.Set;

/*
**    Description:  
**
**	This class handles logging connection pool events.
*/
public class ConnectionPoolLogger implements IConnectionPool
{
    public static final LogLevel LOGGING_LEVEL = LogLevel.INFO;
    public static final String CONNECTION_POOL_EVENT_GROUP = "Connection.Pool";
    public static final String CONNECTION_FACTORY_EVENT_GROUP = "Connection.Factory";

    private static final String OPEN = "(";
    private static final String CLOSE = ")";
    private static final String CLOSE_OPEN = ")(";

    private final IConnectionPool mConnectionPool;
    private final IExecutionEnvironment mExecutionEnvironment;
    private final XQELogger mConnectionPoolLogger;
    private final XQELogger mConnectionFactoryLogger;
    private final XQELogger ipfConnectionLogger;

    /*
    **    Description: This method is the constructor which takes in the connectionPool and executionEnvironment.
    **
    **    Inputs:
    **        connectionPool
    **        executionEnvironment
    **
    **    Outputs:
    **        mConnectionPool
    **        mExecutionEnvironment
    **        mConnectionPoolLogger
    **        mConnectionFactoryLogger
    */
    public ConnectionPoolLogger( IConnectionPool connectionPool, IExecutionEnvironment executionEnvironment )
    {
        mConnectionPool = connectionPool;
        mExecutionEnvironment = executionEnvironment;


        mConnectionPoolLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", CONNECTION_POOL_EVENT_GROUP, LOGGING_LEVEL );
        mConnectionFactoryLogger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", CONNECTION_FACTORY_EVENT_GROUP, LOGGING_LEVEL );
        // TRACE level here, unlike the INFO groups, matches the logger used in the factory log
        // decorator so both write to the same channel.
        ipfConnectionLogger = XQELog.getLogger( ServiceEnumeration.XQE, 
                                                "XQE", 
                                                "QueryService.Connection", 
                                                LogLevel.TRACE );
    }

    /*
    **    Description:  This method borrows (checks out) a connection from the connection pool.  Returns the connection.
    **
    **    Inputs:
    **        adapterName - the name of the adapter
    **        connectionParameters - the connection parameters
    **        connectionSelector - the connection selector
    **        connectionFactory - the factory used to create new connections
    **
    **    Outputs:
    */
    @Override
    public IPooledConnection borrowConnection( String adapterName, ConnectionParameters connectionParameters, IConnectionSelector connectionSelector, IConnectionFactory connectionFactory )
    {
        final IPooledConnection pooledConnection;

        // The factory is always wrapped so creations and destructions done by the pool on this
        // borrow are logged with this environment.
        ConnectionFactoryLogDecorator connectionFactoryLogDecorator = new ConnectionFactoryLogDecorator( connectionFactory, mConnectionFactoryLogger, mExecutionEnvironment );

        if ( mConnectionPoolLogger.isOn() || ipfConnectionLogger.isOn() )
        {
            StringBuilder buffer = new StringBuilder( "borrowConnection in" );
            // The message reads like "borrowConnection in(adapter)(params)".
            buffer.append( OPEN ).append( adapterName ).append( CLOSE_OPEN ).append( connectionParameters.toString() ).append( CLOSE );
            String msg = buffer.toString();
            
            mConnectionPoolLogger.log( msg );
            ipfConnectionLogger.log( msg );
        }

        // Exceptions from the pool pass straight through, so no "out" message is written for a
        // failed borrow.
        pooledConnection = mConnectionPool.borrowConnection( adapterName, connectionParameters, connectionSelector, connectionFactoryLogDecorator );

        if ( mConnectionPoolLogger.isOn() || ipfConnectionLogger.isOn() )
        {
            StringBuilder buffer = new StringBuilder( "borrowConnection out" );
            buffer.append( OPEN ).append( adapterName ).append( CLOSE_OPEN ).append( connectionParameters.toString() )
	              .append( CLOSE ).append( pooledConnection );
            String msg = buffer.toString();
            
            mConnectionPoolLogger.log( msg );
            ipfConnectionLogger.log( msg );
        }

        // The returned connection is wrapped so its later use is logged too; callers get the
        // decorator, not the pool's own object.
        return new PooledConnectionLogDecorator( pooledConnection, mExecutionEnvironment );
    }

    /*
    **    Description:  This method gets or creates the provider's connection pool.  The provider name is the keyName for the map.
    **
    **    Inputs:
    **        providerName - the name of the provider
    **
    **    Outputs:
    */
    @Override
    public IProviderConnectionPool getOrCreateProviderConnectionPool( String providerName )
    {
        return mConnectionPool.getOrCreateProviderConnectionPool( providerName );
    }

    /*
    **    Description:  This method has the main functionality to call the connection pool to release the connection.
    **
    **    Inputs:
    **
    **    Outputs:
    */
    @Override
    public void release()
    {
        // These calls use only the pool logger, so they are not traced by the TRACE channel.
        mConnectionPoolLogger.log( "release in" );
        mConnectionPool.release();
        mConnectionPoolLogger.log( "release out" );
    }

    /*
    **    Description: This method retrieves statistics about the borrowed connections.
    **
    **    Inputs:
    **
    **    Outputs:
    */    
    @Override
    public Map<String, Integer> getBorrowedConnectionStatistics()
    {
        return mConnectionPool.getBorrowedConnectionStatistics();
    }

    /*
    **    Description:  This method retrieves statistics about the idle connections.
    **
    **    Inputs:
    **
    **    Outputs:
    */
    @Override
    public Map<String, Integer> getIdleConnectionStatistics()
    {
        return mConnectionPool.getIdleConnectionStatistics();
    }

    /*
    **    Description:  This method retrieves all the statistics for all the connections.
    **
    **    Inputs:
    **
    **    Outputs:
    */    
    @Override
    public Map<String, Map<IPooledConnection, Set<Object>>> getCachingStatistics()
    {
        return mConnectionPool.getCachingStatistics();
    }

    /*
    **    Description:  This method has the main functionality that returns all the borrowed connections
    **
    **    Inputs:
    **
    **    Outputs:
    */
    @Override
    public void returnAllBorrowedConnections()
    {
        mConnectionPoolLogger.log( "returnAllBorrowedConnections in" );
        mConnectionPool.returnAllBorrowedConnections();
        mConnectionPoolLogger.log( "returnAllBorrowedConnections out" );
    }

    /*
    **    Description:  This method gets and closes all the idle connections.
    **
    **    Inputs:
    **
    **    Outputs:
    */
    @Override
    public void closeAllIdleConnections()
    {
        mConnectionPoolLogger.log( "closeAllIdleConnections in" );
        mConnectionPool.closeAllIdleConnections();
        mConnectionPoolLogger.log( "closeAllIdleConnections out" );
    }
}
