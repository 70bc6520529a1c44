/*
 * Runs a SQL plan, as a DQQuery whose result set reads tabular rows.
 */
package com.norbevia.xqeapi;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;

public class DQSQLQuery extends DQQuery {

	DQSQLQuery(DQSession theSession, XNode thePlan) {
		super(theSession, thePlan);
	}

	@Override
    public DQResultSet getResultSet() {
        return new DQSQLResultSet(session,plan);
	}

	@Override
    public IValue execute ()
    {
		// The data context is popped in finally, so a failed execute still leaves the context
		// stack as it was.
		XDataContext context = executionEnv.pushDataContext();
		try {
			return ((XNode)plan).execute(context);
		} finally {
			executionEnv.popDataContext(context);
		}
    }
}
