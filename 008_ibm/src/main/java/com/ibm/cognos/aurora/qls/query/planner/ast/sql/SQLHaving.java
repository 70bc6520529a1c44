package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

/**
 * HAVING clause, type 3013; its single predicate is the first child.
 */
public class SQLHaving extends SQLQueryNode {

	@Override
	public int getType() {
		return 3013;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	public SQLQueryNode getPredicate() {
		return (SQLQueryNode)getChild(0);
	}

}
