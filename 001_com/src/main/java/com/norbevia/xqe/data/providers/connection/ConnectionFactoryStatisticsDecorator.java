package com.norbevia.xqe.data.providers.connection;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsManager;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.decoration.ConnectionFactoryDecorator;

/*
**    Description:  
**
**	This class implements a decorator for creation of connections and handles gathering statistics on the connections.
*/
public class ConnectionFactoryStatisticsDecorator extends ConnectionFactoryDecorator
{
    private static final String CONNECTION_PREFIX = "XqeCnx";
    private final String mCreationCounterName;
    private final String mDestructionCounterName;
    
    /*
    **    Description: This constructor initializes the Connection Factory and the metrics.
    **
    **    Inputs:
    **        connectionFactory - the Connection Factory
    **        name - the name of the adapter
    **
    **    Outputs:
    */
    public ConnectionFactoryStatisticsDecorator( IConnectionFactory connectionFactory, String name ) throws XQERuntimeException
    {
        super(connectionFactory);
        
        // The metrics are only recorded here when running in standalone mode.
        XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration( ServiceEnumeration.XQE );
        // Outside standalone mode both counter names stay null, and the hooks below use null as
        // the signal to skip counting.
        if ( xqeConfig.inStandaloneMode() )
        {
            // With name "Foo" the counters are "XqeCnxFooCreation" and "XqeCnxFooDestruction";
            // each adapter name needs to be distinct or decorators share one pair of counters.
            mCreationCounterName = CONNECTION_PREFIX + name + "Creation";
            mDestructionCounterName = CONNECTION_PREFIX + name + "Destruction";
            MetricsManager.createMetric( mCreationCounterName );
            MetricsManager.createMetric( mDestructionCounterName );
        }
        else
        {
            mCreationCounterName = null;
            mDestructionCounterName = null;
        }
    }
    
    /*
    **    Description:  This method increments a counter when a connection is created.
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
        // A null name means the metrics were never created, so incrementing is skipped rather than
        // touching an unregistered counter.
        if ( mCreationCounterName != null )
        {
            MetricsManager.incrementCounter( mCreationCounterName );
        }
    }

    /*
    **    Description:  This method increments a counter when a connection is destroyed.
    **
    **    Inputs:
    **        pooledConnection - the Pooled Connection
    **
    **    Outputs:
    */
    @Override
    protected void afterDestroyConnection( IPooledConnection pooledConnection )
    {
       // Same rule as creation: no metric outside standalone mode.
       if ( mDestructionCounterName != null )
        {
            MetricsManager.incrementCounter( mDestructionCounterName );
        }
    }
}
