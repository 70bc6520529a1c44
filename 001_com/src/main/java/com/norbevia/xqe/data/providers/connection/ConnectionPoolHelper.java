package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.poolfactory.ConnectionPoolFactory;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;

import java.util.Map;
import java.util.Set;
import java.util.Timer;

/*
**    Description:  
**
**	This class holds the connectionPool, acts on all requests and forwards them on to the connectionPool. 
*/
public class ConnectionPoolHelper
{
    private final IConnectionPool mGlobalConnectionPool;
    private final Timer mTimer;
    private final ConnectionPoolFactory mConnectionPoolFactory;
    
    /*
    **    Description:  This method stores the timer and creates the connectionPoolFactory and the globalConnectionPool.
    **
    **    Inputs:
    **        timer - the timer.
    **
    **    Outputs:
    **        mTimer - the timer.
    **        mConnectionPoolFactory - the connectionPoolFactory.
    **        mGlobalConnectionPool.
    */
    public ConnectionPoolHelper( Timer timer )
    {
        mTimer = timer;
        
        mConnectionPoolFactory = new ConnectionPoolFactory();
        mGlobalConnectionPool = mConnectionPoolFactory.createPool( new ProviderConnectionPoolFactory( mTimer ) );
    }

    /*
    **    Description:  This method sets the connectionPool.
    **
    **    Inputs:
    **        executionEnvironment - the executionEnvironment.
    **
    **    Outputs:
    */
    public void setConnectionPool( IExecutionEnvironment executionEnvironment )
    {
        // An environment that already has a pool, such as a contextual one, keeps it; only an
        // empty slot gets the global pool.
        if ( executionEnvironment.getConnectionPool() == null )
        {
            executionEnvironment.setConnectionPool( wrapPoolForLogging( mGlobalConnectionPool, executionEnvironment ) );
        }
    }
    
    /*
    **    Description:  This method sets the connectionPool for a multiRequestContext.
    **
    **    Inputs:
    **        executionEnvironment - the executionEnvironment.
    **        multiRequestContext - the multiRequestContext.
    **
    **    Outputs:
    */
    public void setMultiRequestConnectionPool( IExecutionEnvironment executionEnvironment, MultiRequestContext multiRequestContext )
    {
        // Always set the MultiRequestContext in the ExecutionEnvironment.
        executionEnvironment.setMultiRequestContext( multiRequestContext );
        
        // Create a contextual pool the first time this context is used.
        IConnectionPool newConnectionPool = multiRequestContext.getConnectionPool();
        if ( null == newConnectionPool )
        {
            // A contextual pool is layered over the global pool and stored in the context, so
            // later requests sharing the context reuse it.
            newConnectionPool = mConnectionPoolFactory.createPool( new ProviderContextualConnectionPoolFactory( mGlobalConnectionPool ) );
            newConnectionPool = wrapPoolForLogging( newConnectionPool, executionEnvironment );
            
            multiRequestContext.setConnectionPool( newConnectionPool );
        }
        
        // Set even when reused so every environment in the context points at the same pool.
        executionEnvironment.setConnectionPool( newConnectionPool );
    }
    
    /*
    **    Description:  This method destroys all the connections.
    **
    **    Inputs:
    **
    **    Outputs:
    **        mGlobalConnectionPool - the global connection pool
    */
    public void release()
    {
        // Borrowed counts are read before release, because release destroys the connections the
        // report would describe.
        final Map<String, Integer> finalNumberOfBorrowedConnections = getBorrowedConnectionStatistics();
        // An empty map means every connection was returned and nothing is printed.
        if ( finalNumberOfBorrowedConnections.size() != 0 )
        {
            XQEDebugLog.err.println( "*** The following connections have not been returned to the pool, \n\tplease investigate: " + finalNumberOfBorrowedConnections );
            XQEDebugLog.err.println();
        }
        
        // Destroy all the connections
        mGlobalConnectionPool.release();
    }

    /*
    **    Description:  This method recuperates statistics about the used connections
    **
    **    Inputs:
    **
    **    Outputs:
    **        map - the map from the global connection pool
    */
    public Map<String, Integer> getBorrowedConnectionStatistics()
    {
        return mGlobalConnectionPool.getBorrowedConnectionStatistics();
    }
    
    /*
    **    Description:  This method recuperate statistics about the idle connections
    **
    **    Inputs:
    **
    **    Outputs:
    **        map - the map of the connection pool
    */
    public Map<String, Integer> getIdleConnectionStatistics()
    {
        return mGlobalConnectionPool.getIdleConnectionStatistics();
    }

    /*
    **    Description:  This method gets all the stastistics for all the connections in the global connection pool.
    **
    **    Inputs:
    **
    **    Outputs:
    **        --The map of all the caching statistics from the global connection pool
    */
    public Map<String, Map<IPooledConnection, Set<Object>>> getCachingStatistics()
    {
        return mGlobalConnectionPool.getCachingStatistics();
    }
    
    /*
    **    Description:  returns all borrowed connections to the global connection pool
    **
    **    Inputs:
    **
    **    Outputs:
    */
    public void returnAllBorrowedConnections()
    {
        mGlobalConnectionPool.returnAllBorrowedConnections();
    }

    /*
    **    Description:  This method closes the idle connections in all providers.
    **
    **    Inputs:
    **
    **    Outputs:
    */
    public void closeAllIdleConnections()
    {
        mGlobalConnectionPool.closeAllIdleConnections();
    }
    
    /*
    **    Description:  This method closes all the idle connections for a particular provider
    **
    **    Inputs:
    **        providerName - the name of the provider
    **
    **    Outputs:
    */
    public void closeAllIdleConnectionsForProvider( String providerName )
    {
        // Asking for a provider that has no pool creates an empty one, so this never fails on an
        // unknown name.
        mGlobalConnectionPool.getOrCreateProviderConnectionPool( providerName ).closeAllIdleConnections();
    }

    /*
    **    Description:  Wraps the connection pool so logic can be added for logging
    **
    **    Inputs:
    **        connectionPool - the connection pool
    **        executionEnvironment - where the execution of the query resides
    **
    **    Outputs:
    */
    private static IConnectionPool wrapPoolForLogging( IConnectionPool connectionPool, IExecutionEnvironment executionEnvironment )
    {
        final IConnectionPool returnedConnectionPool;

        // Any one of the three loggers being on wraps the pool; the check happens only when a pool
        // is assigned, so loggers enabled later do not wrap existing pools.
        if ( XQELog.getLogger( ServiceEnumeration.XQE, "XQE", ConnectionPoolLogger.CONNECTION_POOL_EVENT_GROUP, ConnectionPoolLogger.LOGGING_LEVEL ).isOn() ||
             XQELog.getLogger( ServiceEnumeration.XQE, "XQE", ConnectionPoolLogger.CONNECTION_FACTORY_EVENT_GROUP, ConnectionPoolLogger.LOGGING_LEVEL ).isOn() ||
	         XQELog.getLogger( ServiceEnumeration.XQE,
	                           "XQE",
	                           "QueryService.Connection",
                               ConnectionPoolLogger.LOGGING_LEVEL ).isOn() )
        {
            // Pool with logging
            returnedConnectionPool = new ConnectionPoolLogger( connectionPool, executionEnvironment );
        }
        else
        {
            // Pool without logging
            returnedConnectionPool = connectionPool;
        }
        
        // When no logger is on, the pool is returned unwrapped and no logging cost is paid.
        return returnedConnectionPool;
    }
}
