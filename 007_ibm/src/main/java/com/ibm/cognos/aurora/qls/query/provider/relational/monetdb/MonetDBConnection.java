package com.ibm.cognos.aurora.qls.query.provider.relational.monetdb;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.qls.query.provider.relational.JDBCProviderConnection;

import java.sql.Connection;

/**
 * Represents a <a href='http://monetdb.cwi.nl/'>MonetDB</a> connection.
 * <p>
 * Adds a 'matches' method which will compare two connections based on the connection spec properties.
 */
public class MonetDBConnection extends JDBCProviderConnection
{
	public MonetDBConnection(MonetDBDataProvider provider, Connection conn, IConnectionSpec connSpec)
	{
		// The superclass takes the spec before the JDBC connection, the reverse of this
		// constructor's parameter order.
		super(provider, connSpec, conn);
	}

	/**
	 * Compare previous connection with new connection, based on the spec.
	 * @param thatConnSpec The new connection spec to compare against.
	 */
	public boolean matches(IConnectionSpec thatConnSpec)
	{
		IConnectionSpec thisConnSpec = getConnectionSpec();
		// All three properties must match; the && chain stops at the first mismatch, so later
		// properties are not compared once one differs.
		return matchString(thisConnSpec, thatConnSpec, "jdbcConnectionString")
			&& matchString(thisConnSpec, thatConnSpec, "user")
			&& matchString(thisConnSpec, thatConnSpec, "password");
	}
}
