/*
 * Wraps a V5SqlQuery as an RQP node: the V5 query is kept as its definition property, and the node
 * takes that query's name.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.IXQEReference;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;

public class RQPSQLQuery extends RQPNode implements IXQEReference {

	public static final String PROPERTY_V5SQLQUERY_REF = "definition";
	
	RQPSQLQuery() {
	}

	@Override
	public int getType() {
		return RQPNodeTypeEnum.RQPSQLQUERY;
	}

	/**
	 * Builds the node through the given factory instead of the package-private constructor.
	 * setDefinition runs its V5SqlQuery type check before the name is copied from refNode.
	 */
	public static RQPSQLQuery create(IXQENodeFactory factory, V5SqlQuery refNode) {

		RQPSQLQuery sqlQuery = (RQPSQLQuery)factory.createNode(RQPNodeTypeEnum.RQPSQLQUERY);
		sqlQuery.setDefinition(refNode);
		sqlQuery.setName(refNode.getName());
		
		return sqlQuery;
	}

	@Override
	public IXQEQueryNode getDefinition() {
		return (IXQEQueryNode) this.getPropertyValue(PROPERTY_V5SQLQUERY_REF);	
	}
	
	public V5SqlQuery getV5SqlQueryDefinition() {
		return (V5SqlQuery)this.getDefinition();
	}

	/**
	 * Any value that is not a V5SqlQuery goes to throwInternalError before the property write.
	 * Null is included, since instanceof is false for null.
	 */
	@Override
	public void setDefinition(IXQEQueryNode v5SqlQuery) {
		if (!(v5SqlQuery instanceof V5SqlQuery))
			throwInternalError("Definition is not a V5SqlQuery node");

		  setPropertyValue(PROPERTY_V5SQLQUERY_REF, v5SqlQuery);	

	}
}
