/*
 * Grouping step built on the projection node. Its grouping list and HAVING clause are each found
 * as the first child of their node type, and its column count is the number of output-list
 * entries.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLGroupBy extends SQLProject {

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLGROUPBY;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}
	
	public SQLGroupByList getGroupByList() {
		return (SQLGroupByList)getFirstChildByType(QueryNodeTypeEnum.SQLGROUPBYLIST);
	}
	
	public SQLHaving getHavingClause() {
		return (SQLHaving)getFirstChildByType(QueryNodeTypeEnum.SQLHAVING);
	}

	@Override
	public int getNumberColumns() {
		return getOutputList().getNumberChildren();
	}

}
