/*
 * Gathers the security filters of an embedded filter list into one new SQL filter placed under the
 * query's existing embedded SQL filter node. passesNodeCondition admits a list only when three
 * conditions hold: that node already exists below the list's parent, the list carries no
 * embeddedFilterApply mark, and at least one descendant embedded filter has type
 * securityFilterDefinition. apply then builds the new filter with
 * RMEmbeddedFilter.processSecurityFilters and places it under the embedded SQL filter node.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This class implements the transformation that copies the security filters of a filter list
 * into a new SQL filter under the RMEmbeddedSqlFilter node.
 * @see {@link RMEmbeddedFilter}
 */
public class CopySecurityFilterNodes extends RQPTransformation {

	/**
	 * Class constructor
	 */
	public CopySecurityFilterNodes() {
		mName = "Copy Security filters to SQLFilter node"; //$NON-NLS-1$
		mPassNumbers = new int[] {9};
		mTypes = new int[] {RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode n, PlanningEnvironment environment) {
		XQENodeFactory factory = environment.getNodeFactory();
		IXQEQueryNode rmQuery = null;
		rmQuery = n.getParent();
		IXQEQueryNode[] rmEmbeddedSqlFilter = rmQuery.getDescendantsOfType(RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER, false);
		// The first embedded SQL filter in the query is used. passesNodeCondition has already
		// checked that one exists, so the array is not empty here.
		IXQEQueryNode rmEmbeddedSqlFilterNode = rmEmbeddedSqlFilter[0];
		IXQEQueryNode newSqlFilter = factory.createNode(SQLNodeTypeEnum.SQLFILTER);
		
		// The new filter starts empty and is handed to processSecurityFilters together with the
		// whole filter list.
		RMEmbeddedFilter.processSecurityFilters(n, environment, factory,
				newSqlFilter);
		// The new filter is moved relative to the embedded SQL filter's first child, then
		// insertParent places the embedded SQL filter node above it.
		rmEmbeddedSqlFilterNode.getChild(0).move(newSqlFilter, 0);
		newSqlFilter.insertParent(rmEmbeddedSqlFilterNode);
	}
	
	public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment env) {
		
		if (!super.passesNodeCondition(n, env)) {
			return false;
		}
		XQETrace xqeTrace = env.getTrace();

		IXQEQueryNode rmQuery = n.getParent();
		if (!rmQuery.hasDescendantOfType(RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER, false)){
			traceNodeCondition(false, "There is no rmEmbeddedSqlFilter node created yet.", xqeTrace);
			return false;
		}
		// This is the same property key that CopyEmbeddedFilter sets on nodes it has processed.
		if (n.getPropertyValue("embeddedFilterApply") != null) {
			traceNodeCondition(false, "This embedded filter or join path node have been applied", xqeTrace);
			return false;
		}
		//Filter out non security nodes.
		Boolean status = false;
		// One securityFilterDefinition among the list's embedded filters is enough, so the scan
		// stops at the first one found.
		IXQEQueryNode[] securityFilters = n.getDescendantsOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER, false);
		for(int i=0;i<securityFilters.length;i++){
			String filterType = ((RMEmbeddedFilter)securityFilters[i]).getFilterType();
			if(null!=filterType && (filterType.equals("securityFilterDefinition"))){
				status = true;
				break;
			}
		}
		if(!status){
			traceNodeCondition(false, "The Filter list does not contains any Security filter", xqeTrace);
			return false;
		}
		
		traceNodeCondition(true, "The Filter list contains a Security filter; applied the transformation", xqeTrace);
		return true;

	}

}
