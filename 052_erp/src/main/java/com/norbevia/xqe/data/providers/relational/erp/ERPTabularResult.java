/*
 * Base for ERP result sets. It passes the provider, data context, run locale and node id to
 * ProviderResultSetBase, and keeps a caching flag that starts false and changes only through
 * setIsCaching.
 */
package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSetManager;
import com.norbevia.xqe.runtree.XDataContext;

public abstract class ERPTabularResult extends ProviderResultSetBase
	implements ITabularResultSet, CachedResultSetManager.IPooledConnectionDelegator 
{
	private boolean isCaching = false;

	public ERPTabularResult(XDataContext theDataContext, IPooledConnection thePooledConnection, SQLQueryArguments theQueryArgs, Integer aNodeId, ERPDataProvider theDataProvider) {
		// The run locale is taken from the query arguments, not from the data context.
		super(theDataProvider, theDataContext, theQueryArgs.getRunLocale(), aNodeId);
	}
	
	public void setIsCaching(boolean isCaching)
	{
		this.isCaching = isCaching;
	}
	
	public boolean isCaching() {
		return isCaching;
	}

	// No borrow time is tracked at the result set level
	public long getPooledConnectionBorrowedTimeBegin() {
		return -1;
	}
}
