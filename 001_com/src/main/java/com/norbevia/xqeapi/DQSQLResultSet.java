/*
 * Reads the tabular rows produced by running a SQL plan, one row per hasNext call.
 */
package com.norbevia.xqeapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;

/**
 * Runs the plan in the constructor, which pops the pushed data context if the plan fails;
 * otherwise it is popped only by release, so release must be called.
 */
public class DQSQLResultSet extends DQResultSet {
	private XDataContext dataContext;
	private ITabularResultSet resultSet;
	private ITabularIterator tabIt;
	private IRow row;
	
	DQSQLResultSet(DQSession session,IXQEQueryNode plan) {
		super(session);
		dataContext = session.getExecutionEnvironment().pushDataContext();
		try {
			resultSet = (ITabularResultSet) ((XNode)plan).execute(dataContext);
		} catch (RuntimeException e) {
			session.getExecutionEnvironment().popDataContext(dataContext);
			throw e;
		}
	}
	
	@Override
	public boolean hasNext() {
		// The iterator is created on the first hasNext call, so release must allow for it being
		// absent.
		if (tabIt == null) {
			tabIt = resultSet.getTabularIterator();
		}
		// Each hasNext call fetches and caches the next row, and next only returns that cache, so
		// call hasNext exactly once before each next; a null row marks the end.
		row = (IRow) tabIt.next();
		return row != null;
	}

	@Override
    public IRow next()
    {
    	return row;
    }
	
	@Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
	
	@Override
    public DQResultSetMetaData getMetadata()
    {
		return new DQSQLResultSetMetaData(resultSet.getTabularRowsetInfo());
    }
	public ITabularResultSet getTabularResultSet() {
		return resultSet;
	}

	@Override
    public void release()
    {
		if (tabIt !=  null) {
			tabIt.release();
		}
    	resultSet.release();
    	// The data context is popped last, after the iterator and result set that ran in it are
    	// released.
    	session.getExecutionEnvironment().popDataContext(dataContext);
    }
	
}
