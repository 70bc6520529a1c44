/*
 * Represents an SQL CAST, whose fixed two-argument pattern puts the first argument before AS and
 * the second after it.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLCast extends SQLAbstractFunction {

	private static final String FUNCTION_NAME = "Cast";

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLCAST;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	/**
	 * Like the pattern, the name is constant and overrides any stored function name.
	 */
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	public String getPattern() {
		return "CAST(%s AS %s)";
	}
}
