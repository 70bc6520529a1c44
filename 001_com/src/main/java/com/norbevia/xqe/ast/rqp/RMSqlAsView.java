package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * SQL-based query subject used as a view; filters are not pushed into it.
 */
public class RMSqlAsView extends RMSqlQuery {
	RMSqlAsView() {}

	/**
	 * @see com.norbevia.xqe.ast.rqp.RQPNode#getType()
	 */
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RMSQLASVIEW;
	}

	/**
	 * @see com.norbevia.xqe.ast.rqp.RMQuery#populateFilterList(PlanningEnvironment)
	 */
	@Override
	public void populateFilterList(
	PlanningEnvironment environment) {
		// No filter list is populated for SQL views.
	}

}
