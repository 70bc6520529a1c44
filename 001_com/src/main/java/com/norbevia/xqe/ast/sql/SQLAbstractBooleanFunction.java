/*
 * Base for predicate-like functions: each reports itself as a boolean expression and is
 * projectable only outside WHEN, summary filter, filter, join and HAVING contexts.
 */
package com.norbevia.xqe.ast.sql;

public abstract class SQLAbstractBooleanFunction extends SQLAbstractFunction {
	@Override
	public boolean isProjectable() {
		// Every ancestor lookup passes SQLQUERYBLOCK as the anchor; finding any of the five clause
		// types makes the function non-projectable.
		return this.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLWHEN, SQLNodeTypeEnum.SQLQUERYBLOCK) == null
				&& this.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLSUMMARYFILTER, SQLNodeTypeEnum.SQLQUERYBLOCK) == null
				&& this.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLFILTER, SQLNodeTypeEnum.SQLQUERYBLOCK) == null
				&& this.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLJOIN, SQLNodeTypeEnum.SQLQUERYBLOCK) == null
				&& this.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLHAVING, SQLNodeTypeEnum.SQLQUERYBLOCK) == null;
	}

	@Override
	public boolean isBooleanExpression() {
		return true;
	}
}
