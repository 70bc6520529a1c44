/*
 * Models a connection that opens no external session. connect only builds a collation name from
 * the run locale, both collation getters return that name, the charset is null and disconnect does
 * nothing.
 */
package com.norbevia.xqe.data.providers.relational;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Locale;

public class LOCALConnection extends AbstractConnection {
	
	/**
	 * Null until connect runs, so both collation getters return null before then; for the locale
	 * en_US it becomes "en_US:P".
	 */
	protected String collationName;

	public LOCALConnection(IDataSource dataSource) {
		super(dataSource);
	}

	@Override
	public void connect(Locale runLocale) {
		// LOCAL provider assumes "locale:P" as collation
		this.collationName = runLocale.toString() + ":P";
	}	
	
	@Override
	public String getConnectionCollationSequence() {
		return collationName;
	}

	@Override
	public String getDatabaseCollationSequence() {
		return collationName;
	}

	@Override
	public String getDatabaseCharset() {
		return null;
	}

	public ITabularResultSet getResultSet(XDataContext context,
			IPooledConnection pooledConnection, SQLQueryArguments queryArgs,
			Integer nodeId, LOCALDataProvider relationalDataProvider) {
		throw new UnsupportedOperationException(); 
	}

	public void disconnect() {
		return;
	}

}
