package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove a query that is not referenced by another query.
 */
public final class RemoveUnreferencedQueries extends Transformation {
	
	public RemoveUnreferencedQueries(){
		mName = "Remove unreferenced queries.";
		mPassNumbers = new int[]{25};
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
	}
	
	/**
	 * Base class method
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment){
		// Siblings of the query are collected first, since every referencing query must drop its
		// reference before this query is detached.
		IXQEQueryNode[] queries = node.getParent().getChildrenOfType(V5NodeTypeEnum.QUERY);
		removeQueryReferences(queries, (V5Query)node, environment);
		node.detach();
	}
	
	
	/**
	 * Removes references to the given query from every referenced query:
	 * either from the source expression, or by detaching the query operation
	 * that refers to it. A warning is reported for each removal.
	 * 
	 * @param queries
	 *          - all the query node from the whole query
	 * @param query
	 *          - the query node that need to be checked if removed
	 * @param environment
	 */
	void removeQueryReferences(IXQEQueryNode[] queries, V5Query query, PlanningEnvironment environment) {
		for (int i = 0; i < queries.length; i++) {
			IXQEQueryNode current = queries[i];
			V5Query currentQuery = (V5Query) current;
			
			// Only queries that are themselves referenced are cleaned; unreferenced ones are
			// handled when this transformation visits them.
			if (currentQuery.isReferenced()) {
				V5Source v5Source = currentQuery.getV5Source();
				// remove refs from expression
				if (v5Source.removeQueryReference(query.getV5QueryName())) {
					ResponseMessage responseMsg = new ResponseMessage( 
							1,
							ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
							XQEMessageKeys.WRN_ReferencedQueryWithoutProjectedDataItems,
							currentQuery.getRootQueryName(), query.getRootQueryName());
					environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
				}
				
				// detach the queryOperation that refers to the query
				else if (v5Source.isQueryReferencedInQueryOperation(query)) {
					// The first query operation under the source is detached, and a warning lists
					// the queries it referred to, for example "a, b".
					V5QueryOperation queryOpNode = (V5QueryOperation)v5Source.getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION);
					queryOpNode.detach();
					
					StringBuffer sb = new StringBuffer();
					IXQEQueryNode[] queryRefsOfQueryOp = queryOpNode.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
					for (int j = 0; j < queryRefsOfQueryOp.length; j++) {
						if (j > 0) {
							sb.append(", ");
						}
						V5QueryRef queryRef = (V5QueryRef)queryRefsOfQueryOp[j];
						sb.append(queryRef.getRefQuery());
					}
					
					ResponseMessage responseMsg = new ResponseMessage(
							1,
							ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
							XQEMessageKeys.WRN_ReferencedQueryOperationWithoutProjectedDataItems,
							currentQuery.getV5QueryName(), queryOpNode.getName(), sb.toString());
					environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
				}
			}
		}
	}

	

	/**
	 * Base class method
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		V5Query query = (V5Query) node;
		if (query.isReferenced()) {
			traceNodeCondition(false, "The query is referenced.", trace);
			return false;
		} 
		
		traceNodeCondition(true, "The query is not referenced.", trace);
		return true;
	}
}
