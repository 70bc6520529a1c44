package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

/**
 * List of grouping expressions, type 3012, one child per expression.
 */
public class SQLGroupByList extends SQLExpression {

	@Override
	public int getType() {
		return 3012;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	
}
