/*
 * Marks a DISTINCT step in the SQL tree; it adds no state, only its node type and emitter
 * dispatch.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLDistinct extends SQLQueryNode {

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLDISTINCT;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

}
