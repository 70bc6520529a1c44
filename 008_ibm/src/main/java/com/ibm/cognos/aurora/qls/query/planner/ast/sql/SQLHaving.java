/*
 * HAVING clause node whose predicate is its first child.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLHaving extends SQLQueryNode {

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLHAVING;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	/**
	 * Expects at least one child; the result is cast only to SQLQueryNode, broader than the
	 * SQLExpression a filter returns.
	 */
	public SQLQueryNode getPredicate() {
		return (SQLQueryNode)getChild(0);
	}

}
