package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.decoration.ConnectionFactoryDecorator;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/*
**    Description:  
**
**	This class implements a decorator for creation of connections and handles logging of connections
*/
public class ConnectionFactoryLogDecorator extends ConnectionFactoryDecorator
{
    private final IExecutionEnvironment mExecutionEnvironment;
    private final XQELogger mLogger;
    private final XQELogger ipfConnectionLogger;
    
    /*
    **    Description: This constructor initializes the members.
    **
    **    Inputs:
    **        connectionFactory - the Connection Factory
    **        logger - the log
    **        executionEnvironment - Where the execution of the query resides.
    **
    **    Outputs:
    **
    */
    public ConnectionFactoryLogDecorator( IConnectionFactory connectionFactory, XQELogger logger, IExecutionEnvironment executionEnvironment )
    {
        super( connectionFactory );

        mExecutionEnvironment = executionEnvironment;

        mLogger = logger;
        // This second logger is fixed at TRACE level and is checked independently of the injected
        // logger, so connection events can be traced even when the caller's logger is off.
        ipfConnectionLogger = XQELog.getLogger( ServiceEnumeration.XQE,
	                                            "XQE",
	                                            "QueryService.Connection",
                                                LogLevel.TRACE );
    }
    
    /*
    **    Description: This method writes to the log after a connection is created. 
    **
    **    Inputs:
    **        connectionParameters - the connection parameters
    **        connection - the connection
    **
    **    Outputs:
    */    
    @Override
    protected void afterCreateConnection( ConnectionParameters connectionParameters, Object connection )
    {
        // The message is built once when either logger is on and written to both; each logger's
        // log call is left to decide whether it actually records it at its own level.
        if ( mLogger.isOn() || ipfConnectionLogger.isOn() )
        {
            StringBuilder buffer = new StringBuilder( "created (" );
            buffer.append( connectionParameters.toString() ).append( ")=" );
            buffer.append( connection.toString() );
            String msg = buffer.toString();
           
            mLogger.log( msg );
            ipfConnectionLogger.log( msg );
        }
    }
    
    /*
    **    Description:  This method writes to the log after a connection is destroyed. 
    **
    **    Inputs:
    **        pooledConnection - the Pooled Connection
    **
    **    Outputs:
    */
    @Override
    protected void afterDestroyConnection( IPooledConnection pooledConnection )
    {
        // Destruction is logged from the underlying raw connection, so the message matches the
        // object printed at creation.
        if ( mLogger.isOn() || ipfConnectionLogger.isOn() )
        {
            StringBuilder buffer = new StringBuilder( "destroyed " );
            buffer.append( pooledConnection.getConnection().toString() );
            String msg = buffer.toString();
           
            mLogger.log( msg );
            ipfConnectionLogger.log( msg );
        }
    }
    
    /*
    **    Description:  This method returns the execution environment.
    **
    **    Inputs:
    **
    **    Outputs:
    **        mExecutionEnvironment - the execution environment.
    */
    public IExecutionEnvironment getExecutionEnvironment()
    {
        // Exposed so callers can relate a logged connection to the environment that created this
        // decorator.
        return mExecutionEnvironment;
    }
}
