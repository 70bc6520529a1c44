/*
 * Node that SQLGroupBy looks up by type as its grouping list; it adds only its node type and
 * emitter dispatch.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLGroupByList extends SQLExpression {

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLGROUPBYLIST;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

	
}
