/*
 * Base for SQL function-like nodes whose arguments are the node's children. Each subclass supplies
 * a printf-style pattern with %s placeholders, and the function name is kept as a node property.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

public abstract class SQLAbstractFunction extends SQLExpression {

	public static final String PROP_STRING_FUNCTIONNAME = "name";
	public static final String PROP_OBJECT_FUNCTION = "function";

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	public String getFunctionName() {
		return (String) getPropertyValue(PROP_STRING_FUNCTIONNAME);
	}

	public final void setFunctionName(String functionName) {
		setPropertyValue(PROP_STRING_FUNCTIONNAME, functionName);
	}

	/**
	 * Defaults to the plain function name unless a subclass overrides it.
	 */
	public String getSQLFunctionName() {
		return getFunctionName();
	}

	/**
	 * Counts every child as a parameter; SQLAggregate overrides this to leave out its window
	 * child.
	 */
	public int getNumberParameters() {
		return getNumberChildren();
	}

	public int getMaxArgs() {
		return getNumberChildren();
	}

	public abstract String getPattern();
}
