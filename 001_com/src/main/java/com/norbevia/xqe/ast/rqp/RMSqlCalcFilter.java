/*
 * RMSqlQuery node whose only difference is reporting the calculation-filter node type.
 */
package com.norbevia.xqe.ast.rqp;

public class RMSqlCalcFilter extends RMSqlQuery {
	RMSqlCalcFilter() {}

	/**
	 * @see com.norbevia.xqe.ast.rqp.RQPNode#getType()
	 */
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RMSQLCALCFILTER;
	}

}
