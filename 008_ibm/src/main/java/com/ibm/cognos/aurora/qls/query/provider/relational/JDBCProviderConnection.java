package com.ibm.cognos.aurora.qls.query.provider.relational;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.query.provider.IDataProvider;
import com.ibm.cognos.aurora.qls.query.provider.connection.AbstractProviderConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pooled provider connection over a JDBC connection. Subclasses say which connection
 * parameters must match for the connection to be reused.
 */
public abstract class JDBCProviderConnection extends AbstractProviderConnection
{
	/** Seconds a validation may take. */
	private static final int VALIDATION_TIMEOUT = 5;

	private final Connection mConnection;

	public JDBCProviderConnection(IDataProvider provider, IConnectionSpec connSpec, Connection connection)
	{
		super(provider, connSpec);
		mConnection = connection;
	}

	public Connection getJDBCConnection()
	{
		return mConnection;
	}

	@Override
	protected boolean validateImpl()
	{
		try {
			// isClosed short-circuits a closed connection before isValid, which may wait up to 5
			// seconds.
			return !mConnection.isClosed() && mConnection.isValid(VALIDATION_TIMEOUT);
		} catch (SQLException ex) {
			// Any error while checking counts as invalid.
			return false;
		}
	}

	@Override
	protected void closeImpl()
	{
		try {
			mConnection.close();
		} catch (SQLException ex) {
			// the connection is dropped either way
		}
	}
}
