/*
 * Represents a BETWEEN predicate with a fixed three-argument pattern: the tested value, then the
 * lower and upper bounds.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLBetween extends SQLAbstractFunction {

	private static final String FUNCTION_NAME = "Between";

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLBETWEEN;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	/**
	 * The name is fixed and ignores any name stored with setFunctionName.
	 */
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	public String getPattern() {
		return "%s BETWEEN %s AND %s";
	}

}
