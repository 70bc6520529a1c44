package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.providers.olap.DefaultConnectionSelector;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.trace.LogLevel;

/**
 * <p>
 * <b>DESCRIPTION:</b> The SAP BW connection selection manager that looks for
 * connections and reuses them if available.  However, it will only re-use a
 * connection that is NOT currently being used for a data query.
 * </p>
 */
class SBWODPConnectionSelector extends DefaultConnectionSelector {

	@Override
	public IConnectionSelector.ReturnCode selectConnection(ConnectionParameters connectionParameters, ISelectorContext context, IPooledConnection pooledConnection) {
		
		SBWODPConnection connection = (SBWODPConnection)pooledConnection.getConnection();
		// A connection busy with a data query is never shared, even if it otherwise matches. Its
		// per-connection state, such as the data set ID and key date, belongs to that query.
		if(connection.getActiveDataQuery()){
			// If the connection is currently being used for an active query,
			// do NOT attempt to reuse this connection
			if(SBWODPLog.isOn("Connection", LogLevel.TRACE)){
				SBWODPLog.getLogger("Connection").log(LogLevel.TRACE, "SBWODPConnectionSelector skipping connection already in use for data query");
			}
			return IConnectionSelector.ReturnCode.NOT_MATCH;
		}
		else{
			// Use the default connection selector method to determine
			// if there is a compatible connection
			if(connection.getClient().isValid()){
				return super.selectConnection(connectionParameters, context, pooledConnection);
			}
			else{
				// If connection is stale, remove it from the pool
				// and force disconnection so that a new connection can be made
				if(SBWODPLog.isOn("Connection", LogLevel.WARN)){
					SBWODPLog.getLogger("Connection").log(LogLevel.WARN, "SBWODPConnectionSelector removing connection that SAP BW says is invalid");
				}
				// A connection that SAP reports as invalid is marked not reusable and
				// disconnected, then reported as NOT_MATCH so the pool opens a new one.
				pooledConnection.setNotReusable();
				connection.disconnect();
			}
		}
		
		return IConnectionSelector.ReturnCode.NOT_MATCH;
	}
}
