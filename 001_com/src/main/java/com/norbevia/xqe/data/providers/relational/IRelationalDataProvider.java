/*
 * Extends the generic data provider contract for relational sources. It adds a query entry point
 * that turns SQL query arguments into a tabular result set, plus the connection selector and
 * factory that a provider hands to the connection pool when borrowing connections.
 */
package com.norbevia.xqe.data.providers.relational;

import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;

public interface IRelationalDataProvider extends IDataProvider {

	/**
	 * LogonFailureException is declared separately from XQEException, so callers can treat a
	 * rejected logon differently from other query failures.
	 */
	ITabularResultSet query(XDataContext context, SQLQueryArguments queryArgs)
			throws XQEException, LogonFailureException;

	IConnectionSelector getConnectionSelector();

	IConnectionFactory getConnectionFactory();

}
