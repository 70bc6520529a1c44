/*
 * Node that points at another query through its referenceOf property and takes that query's V5
 * query name as its correlation name.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.ICorrelationName;
import com.norbevia.xqe.ast.v5.query.V5Query;

public class RQPQueryRef extends RQPNode implements ICorrelationName
{


	public static final String PROP_REF_QUERY = "referenceOf";
	
	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPQUERYREF;
	}

	public void setReferenceOf(IXQEQueryNode inputQuery)
	{
		setPropertyValue(PROP_REF_QUERY, inputQuery);
	}
	
	/**
	 * setReferenceOf accepts any node, but this read casts to V5Query, so the stored node must be
	 * one; null when the property is unset.
	 */
	public V5Query getReferenceOf()
	{
		IXQEQueryNode query = (IXQEQueryNode) getPropertyValue(PROP_REF_QUERY);
		if(query == null)
		{
			return null;
		}
		return (V5Query)query;
	}
	
	/**
	 * Requires referenceOf to be set: unset, getReferenceOf returns null and this call throws
	 * NullPointerException.
	 */
	@Override
	public String getCorrelationName()
	{
		return getReferenceOf().getV5QueryName();
	}
}
