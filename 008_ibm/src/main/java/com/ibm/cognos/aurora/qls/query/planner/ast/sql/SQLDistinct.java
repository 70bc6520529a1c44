package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

/**
 * DISTINCT node, type 3007.
 */
public class SQLDistinct extends SQLQueryNode {

	@Override
	public int getType() {
		return 3007;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

}
