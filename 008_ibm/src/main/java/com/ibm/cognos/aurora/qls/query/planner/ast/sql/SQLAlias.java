/*
 * Names an expression in the SQL tree. It keeps the alias name and column name as node properties
 * and prints as its alias name.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLAlias extends SQLExpression {

	/**
	 * String property keys; the rowset and original-column keys have no accessors in this class.
	 */
	public static final String PROP_STRING_NAME = "name";
	public static final String PROP_STRING_ROWSETNAME = "rowsetName";
	public static final String PROP_STRING_COLUMNNAME = "columnName";
	public static final String PROP_STRING_ORIGCOLUMNNAME = "origColumnName";

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLALIAS;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	public void setName(String name) {
		setPropertyValue(PROP_STRING_NAME, name );
	}

	public String getName() {
		return (String) getPropertyValue(PROP_STRING_NAME);
	}

	public String getColumnName() {
		return (String)getPropertyValue(PROP_STRING_COLUMNNAME);
	}
	
	public void setColumnName(String columnName) {
		setPropertyValue(PROP_STRING_COLUMNNAME, columnName);
	}

	/**
	 * Printing the node shows only its alias, not the aliased expression.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
