/*
 * Holds a selection whose predicate is the child at index 1.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/*
 * Generic Filter node for any Rel operator Sel(expr)
 */
public class SQLFilter extends SQLQueryNode {

	public static final String PROP_INTEGER_SUBTYPE = "subType";	
	
	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLFILTER;
	}
	
	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	/**
	 * Expects at least two children, with an SQLExpression at index 1; otherwise the cast fails.
	 */
	public SQLExpression getPredicate() {
		return (SQLExpression)getChild(1);
	}

}
