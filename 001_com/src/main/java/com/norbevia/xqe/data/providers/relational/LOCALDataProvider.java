/*
 * Supplies an in-process relational provider that borrows its connections from the execution
 * environment's pool. It uses a selector that accepts any pooled connection and a factory that
 * wraps the requested data source in a LOCALConnection. testConnection only checks that
 * ConnectionUtil can connect to the data source, and it attaches that data source to any logon
 * failure before rethrowing it. One selector and one factory are created per provider and passed
 * to every borrow call.
 */
package com.norbevia.xqe.data.providers.relational;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.DataProviderBase;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.ISelectorContext;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ConnectionUtil;

import java.util.List;
import java.util.Properties;

public class LOCALDataProvider extends DataProviderBase implements IRelationalDataProvider {

	/**
	 * Neither nested class keeps state, so this single selector and factory are reused for every
	 * borrowConnection call on this provider.
	 */
	private final LOCALConnectionSelector connectionSelector = new LOCALConnectionSelector();
	private final LOCALConnectionFactory connectionFactory = new LOCALConnectionFactory();

	
	public LOCALDataProvider(String instanceName, Properties properties) {
		super(instanceName, new Properties());
	}

	@Override
	public void releaseImpl() {
		//nothing to do here.
	}

	@Override
	public IConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	@Override
	public IConnectionSelector getConnectionSelector() {
		return connectionSelector;
	}

	@Override
	public ITabularResultSet query(XDataContext context, SQLQueryArguments queryArgs) throws XQEException, LogonFailureException {
		throw new UnsupportedOperationException(); //TODO: implement
	}	
	
	@Override
	public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments) {
		IDataSource dataSource = theQueryArguments.getDataSource();
		try {
			// A successful connection is reported by returning null instead of a message list;
			// failures only surface as exceptions.
			ConnectionUtil.connect(theQueryArguments.getExecutionEnvironment(), dataSource);
		} catch (LogonFailureException e) {
			// The exception is tagged with the tested data source only when it carries none, so a
			// data source already set by a deeper layer is kept; it is then rethrown unchanged.
			IDataSource datasource = e.getDataSource();
			if (datasource == null) {
				e.setDataSource(dataSource);
			}
			throw e;
		}
		
		// exception already thrown if connection fails
		return null;		
	}	
	
	@Override
	public IPooledConnection borrowConnection(ConnectionParameters connectionParameters,
			IExecutionEnvironment executionEnvironment) {
		// The pool receives this provider's instance name, the parameters, the selector and the
		// factory; this selector accepts every candidate it is shown.
		IPooledConnection connection = executionEnvironment.getConnectionPool().borrowConnection(getProviderInstanceName(), connectionParameters, connectionSelector, connectionFactory);
		return connection;
	}	
	
	private static class LOCALConnectionSelector implements IConnectionSelector {
		@Override
		public ReturnCode selectConnection(ConnectionParameters connectionParameters, ISelectorContext context,
				IPooledConnection pooledConnection) {
			// Returns MATCH regardless of the parameters, so any pooled connection offered for
			// this provider is accepted as it is.
			return IConnectionSelector.ReturnCode.MATCH;
		}
	}
	
	private static class LOCALConnectionFactory implements IConnectionFactory {

		@Override
		public Object createConnection(ConnectionParameters parameters) {
			// The data source is read from the DataSourceParameter entry. The new connection is
			// not connected here, so its collation getters return null until connect is called.
			IDataSource dataSource = parameters.valueOf(DataSourceParameter.class, IDataSource.class);
			return new LOCALConnection(dataSource);
		}

		/**
		 * Nothing to release, because a LOCALConnection holds no external resources and its
		 * disconnect is empty.
		 */
		@Override
		public void destroyConnection(IPooledConnection pooledConnection) {
		}		
	}
}
