package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
**    Description:  
**
**	This class implements a decorator for creation of connections and handles timeouts 
**             while the connection is in the connecting state.
*/
public final class ConnectionFactoryTimeoutDecorator implements IConnectionFactory
{
    private final IConnectionFactory factory;
    private final Timer timer;
    private final int timeout;
    private final int checkPeriod;
    private final XQELogger errorLogger;

    /*
    **    Description:  This method decorates the factory, if necessary.
    **
    **    Inputs:
    **        aFactory - the factory to decorate
    **        properties - the pool properties
    **
    **    Outputs:
    */
    public static IConnectionFactory decorateIfNecessary( IConnectionFactory aFactory, Properties properties )
    {
        // The property must be present and numeric; a missing value or text makes parseInt throw
        // here.
        int timeout = Integer.parseInt( properties.getProperty( "connectionAttemptTimeout" ) );
        if ( timeout == -1 )
        {
            // The timeout has been turned off, no need to decorate
            return aFactory;
        }
        // Any value other than -1, including zero, installs the decorator and its periodic check.
        return new ConnectionFactoryTimeoutDecorator( aFactory, properties );
    }

    private final ConcurrentLinkedQueue<ConnectionAttemptRecord> connectingQueue = new ConcurrentLinkedQueue<ConnectionAttemptRecord>();
    
    /*
    **    Description:  This constructor takes in the factory and properties and calls the other constructor.
    **
    **    Inputs:
    **        aFactory - the factory to decorate
    **        properties - the pool properties
    **
    **    Outputs:
    */
    private ConnectionFactoryTimeoutDecorator( IConnectionFactory aFactory, Properties properties )
    {
        // only critical errors
        this( aFactory, properties, XQELog.getLogger( ServiceEnumeration.XQE, "XQE", "QueryService", LogLevel.CRITICAL ) );
    }
    
    /*
    **    Description:  This constructor takes in a timer from the factory, the timer, the timeout, and
    **             the error logger.
    **
    **    Inputs:
    **        aFactory - the factory to decorate
    **        properties - the pool properties
    **        logger - the errorLogger
    **
    **    Outputs:
    */
    public ConnectionFactoryTimeoutDecorator( IConnectionFactory aFactory, Properties properties, XQELogger logger )
    {
        this.factory = aFactory;

        // The pool properties must carry a Timer under "timer"; it is shared, so this decorator
        // schedules onto it and never cancels it.
        this.timer = (Timer)properties.get( "timer" );
        this.timeout = Integer.parseInt( properties.getProperty( "connectionAttemptTimeout" ) );
        this.checkPeriod = Integer.parseInt( properties.getProperty( "connectionAttemptCheckPeriod" ) );
        // The check runs every checkPeriod milliseconds, first after one period; a zero or
        // negative period makes schedule throw.
        timer.schedule( new CheckConnectionAttemptTask(), checkPeriod, checkPeriod );
        
        errorLogger = logger;
    }

    /*
    **    Description:  This method creates a connection, tracking the attempt while it is in progress.
    **
    **    Inputs:
    **        connectionParameters - the connection parameters
    **
    **    Outputs:
    */
    @Override
    public Object createConnection( ConnectionParameters connectionParameters )
    {
        ConnectionAttemptRecord rec = new ConnectionAttemptRecord( connectionParameters );
        // The record is queued before the delegate call so the timer can see a hung attempt while
        // it is still blocking.
        connectingQueue.add( rec );

        try
        {
            return factory.createConnection( connectionParameters );
        }
        finally
        {
            // Removal happens in finally so failed attempts leave the queue too; removing a record
            // the timer already dropped is harmless.
            connectingQueue.remove( rec );
        }
    }

    /*
    **    Description:  This method destroys the connection.
    **
    **    Inputs:
    **        pooledConnection - the Pooled Connection
    **
    **    Outputs:
    */
    @Override
    public void destroyConnection( IPooledConnection pooledConnection )
    {
        factory.destroyConnection( pooledConnection );
    }
    
    // Periodically logs and drops connection attempts that have exceeded the timeout.
    class CheckConnectionAttemptTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Anything created at or before this instant has run at least timeout ms; e.g. now
            // 10000 with timeout 3000 gives 7000.
            final long timestamp = System.currentTimeMillis() - timeout;
            
            // The queue's iterator is weakly consistent, so attempts added or removed concurrently
            // do not break the loop.
            for ( final ConnectionAttemptRecord record : connectingQueue )
            {
                if ( record.createdBefore( timestamp ))
                {
                    errorLogger.log( record.toString() );
                    // Dropping the record only stops repeat reports; the blocked attempt itself
                    // keeps running.
                    connectingQueue.remove( record );
                }
            }
        }
    }
    
    class ConnectionAttemptRecord
    {
        final long creation = System.currentTimeMillis();
        final ConnectionParameters params;
        
        /*
        **    Description:  This constructor stores the connection parameters.
        **
        **    Inputs:
        **        connParams - the connection parameters
        **
        **    Outputs:
        */
        ConnectionAttemptRecord( ConnectionParameters connParams )
        {
            params = connParams;
        }
        
        /*
        **    Description:  This method returns the string format of the connection parameters.
        **
        **    Inputs:
        **
        **    Outputs:
        **        String.format( "The connection %1$s has been trying to connect for %2$d (ms)", params.toString(), System.currentTimeMillis() - creation )
        **                - the output of the string format of the connection parameters
        */ 
        @Override
        public String toString()
        {
            // The duration is measured when the message is built, so it may exceed the timeout by
            // up to one check period.
            return String.format( "The connection %1$s has been trying to connect for %2$d (ms)", params.toString(), System.currentTimeMillis() - creation );
        }
        
        /*
        **    Description:  This method tells whether the attempt started at or before the given time.
        **
        **    Inputs:
        **        timestamp - the time to compare against, in milliseconds
        **
        **    Outputs:
        */
        public boolean createdBefore( long timestamp )
        {
            return creation <= timestamp;
        }
    }
}
