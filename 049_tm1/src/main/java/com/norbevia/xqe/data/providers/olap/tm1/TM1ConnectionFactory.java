/*
 * Builds and tears down TM1Connection objects for a connection pool on behalf of one
 * TM1DataProvider. createConnection constructs a connection, then rejects it if it reports
 * blacklist details, closing it before throwing so the rejected connection is not left open. Both
 * destroy paths end in TM1Connection.close; the pooled variant unwraps the pooled object first.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.trace.LogLevel;

import java.util.List;

public class TM1ConnectionFactory implements IConnectionFactory {
	
	private TM1DataProvider dataProvider;

	public TM1ConnectionFactory(TM1DataProvider provider) {
		dataProvider = provider;
		TM1Log.TM1LogWrapper.log(TM1Log.CONN_FACTORY, LogLevel.TRACE, "TM1ConnectionFactory(): constructed");
	}

	public void destroyConnection(IPooledConnection aPooledConnection) {
		// The pooled object must wrap a TM1Connection; any other type fails the cast with
		// ClassCastException.
		destroyConnection( (TM1Connection)(aPooledConnection.getConnection()) );
	}
	
	public void destroyConnection(TM1Connection connection) {
		if(null == connection){
			TM1Log.TM1LogWrapper.log(TM1Log.CONN_FACTORY, LogLevel.TRACE, "TM1ConnectionFactory.destroyConnection(): There is no connection to destroy.");
			return;
		}
		TM1Log.TM1LogWrapper.log(TM1Log.CONN_FACTORY, LogLevel.TRACE, "TM1ConnectionFactory.destroyConnection(): %s.", connection.toString());
		connection.close();
	}

	public Object createConnection(ConnectionParameters connectionParameters) {

		TM1Connection connection = null;
		try {
			TM1Log.TM1LogWrapper.log(TM1Log.CONN_FACTORY, LogLevel.TRACE, "TM1ConnectionFactory.createConnection(): attempting to create a connection.");
		    connection = new TM1Connection(dataProvider, connectionParameters);
		} finally {
		    // The finally block also runs when the constructor throws. In that case connection is
		    // still null, so only the failure is logged and the constructor's exception
		    // propagates. Throwing from the other branch cannot mask an exception, because
		    // reaching that branch means construction succeeded.
		    if(null == connection){
		    	TM1Log.TM1LogWrapper.log(TM1Log.CONN_FACTORY, LogLevel.TRACE, "TM1ConnectionFactory.createConnection(): failed.");
		    } else {
		    	TM1Log.TM1LogWrapper.log(TM1Log.CONN_FACTORY, LogLevel.TRACE, "TM1ConnectionFactory.createConnection(): passed %s.", connection.toString());
		    	List<XQEMessage> connectionBlackListDetails = connection.getConnectionBlackListDetails();
				if (!connectionBlackListDetails.isEmpty()) {
					destroyConnection(connection);
			    	connection = null;
			    	// Only the first blacklist message decides which exception is thrown. Both
			    	// blacklist exceptions pass parameters 0 and 1 along, but the log lines read
			    	// parameter 0 as the driver version and parameter 1 as the server version. Any
			    	// other key becomes an internal error.
			    	XQEMessage blMessage = connectionBlackListDetails.get(0);
					if (XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI == blMessage.getMessageKey()) {
						TM1Log.TM1LogWrapper.log(TM1Log.CONN_FACTORY, LogLevel.ERROR, "TM1ConnectionFactory.createConnection(): The driver version %s is black listed.", blMessage.getParams()[0]);
						throw new XQERuntimeException(XQEMessageKeys.DS_DriverBlacklistedTestConnectionUI, blMessage.getParams()[0], blMessage.getParams()[1]);
					} else if (XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2 == blMessage.getMessageKey()) {
						TM1Log.TM1LogWrapper.log(TM1Log.CONN_FACTORY, LogLevel.ERROR, "TM1ConnectionFactory.createConnection(): The server version %s is black listed.", blMessage.getParams()[1]);
						throw new XQERuntimeException(XQEMessageKeys.DS_ServerBlacklistedTestConnectionUI2, blMessage.getParams()[0], blMessage.getParams()[1]);
					} else {
						throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL);
					}						
				}
		    }
		}
		
		return connection;
	}
	
}
