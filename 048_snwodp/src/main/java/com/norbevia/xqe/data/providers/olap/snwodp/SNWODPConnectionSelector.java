package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.data.providers.olap.DefaultConnectionSelector;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.trace.LogLevel;

class SNWODPConnectionSelector extends DefaultConnectionSelector
{

    /**
     * This selects a connection from the connection pool
     * unless (1) the connection has an active data query in progress
     * or (2) SAP reports the connection as invalid.
     * @param pConnectionParameters
     * @param pContext an ISelectorContext object that stores persistent data for the selector across its calls
     * @param pPooledConnection
     * @return ReturnCode return code from default selector, also may return NOT_MATCH so connection is closed
     */
    @Override
    public IConnectionSelector.ReturnCode selectConnection( ConnectionParameters pConnectionParameters, ISelectorContext pContext, IPooledConnection pPooledConnection )
    {
        // The pool for this provider must hold only SNWODPConnection instances, or this cast
        // fails.
        SNWODPConnection selectedConnection = (SNWODPConnection) pPooledConnection.getConnection();
        // Make sure we aren't going to use a connection 
        // that is already associated with a data query
        if( selectedConnection.getActiveDataQuery() )
        {
            if( SNWODPLog.isOn( "Connection", LogLevel.TRACE ))
            {
                SNWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, "SNWODPConnectionSelector skipping connection already in use for data query" );
            }
            return IConnectionSelector.ReturnCode.NOT_MATCH;
        }

        // Now check if the selected connection is valid through SAP
        if( selectedConnection.getConnect().isValid( false ) )
        {
            //Call default selector to do other pool-based connection selection algorithms for selecting this connection
            return super.selectConnection( pConnectionParameters, pContext, pPooledConnection );
        }
        else
        {
            if( SNWODPLog.isOn( "Connection", LogLevel.WARN ))
            {
                SNWODPLog.getLogger( "Connection" ).log( LogLevel.WARN, "SNWODPConnectionSelector removing connection that SAP BW says is invalid" );
            }
            // The connection is marked not reusable before disconnecting, so the pool drops it
            // even if disconnect throws.
            pPooledConnection.setNotReusable();
            selectedConnection.disconnect();
        }
        return IConnectionSelector.ReturnCode.NOT_MATCH;
    }
}
