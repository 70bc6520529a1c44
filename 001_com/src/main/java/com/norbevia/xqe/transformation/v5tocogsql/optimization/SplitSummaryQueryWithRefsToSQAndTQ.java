/*
 * Decides when a summary or footer query that is not the lowest-level summary query should be
 * split, and leaves the split itself to the inherited
 * SplitSummaryQueryToAvoidJoiningWithTabularQuery logic. passesNodeCondition requires one
 * non-grouping projection whose aggregates reference only summarized queries. Some aggregate in
 * the query must also reference a tabular query. conditionToMoveProjection selects the projections
 * whose aggregates reference a tabular query, and apply only delegates to the parent.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SplitSummaryQueryToAvoidJoiningWithTabularQuery;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class SplitSummaryQueryWithRefsToSQAndTQ extends SplitSummaryQueryToAvoidJoiningWithTabularQuery {
	
	public SplitSummaryQueryWithRefsToSQAndTQ() {
		super();
		mName = "SplitSummaryQueryWithRefsToSQAndTQ"; //$NON-NLS-1$
		mPassNumbers = new int[] {93};
		mTypes = new int[] {RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}
	
	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		super.apply(node, planningEnvironment);
	}
    
	@Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment) {

        if(!super.superPassesNodeCondition(node, planningEnvironment)) {
        	return false;
        }

        RQPQuery query = (RQPQuery) node;
    	// The lowest-level summary query is never accepted by this transformation.
    	if (query.isLowestLevelSummaryQuery()) {
    		return false;
    	}
    	return containsAggregatesToSQAndTQ(query);
	}

    private boolean containsAggregatesToSQAndTQ(RQPQuery query) {
    	RQPProjectionList projList = query.getProjectionList();
    	if (projList == null) {
    		return false;
    	}

    	boolean containsRefToTQ = false;
    	boolean containsStandaloneRefToSQ = false;

    	// Grouping items are skipped, and only references inside aggregate nodes are counted, so a
    	// reference outside any aggregate changes neither flag.
    	for (int i = 0; i < projList.getNumberChildren(); i++) {
    		RQPDataItem projection = (RQPDataItem) projList.getChild(i); 
    		if (projection.isGroupingItem()) {
    			continue;
    		}

    		IXQEQueryNode[] aggregates = ExpressionAnalyzer.getAggregateNodes(projection.getExpression());
    		boolean projContainsRefToSQ = false;
    		boolean projContainsRefToTQ = false;
            for(IXQEQueryNode a : aggregates) {
    	    	IXQEQueryNode[] refs = a.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
            	for (IXQEQueryNode r : refs) {
    		    	RQPDataItemRef ref = (RQPDataItemRef) r;
    		    	RQPQuery refQuery = ref.getQuery();
    		    	// A reference to a summarized query marks only the current projection. A
    		    	// tabular reference also sets the query-wide flag, which stays set across
    		    	// later projections.
    		    	if (refQuery.isSummarizedQuery()) {
    		    		projContainsRefToSQ = true;
    		    	} else if (refQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY) {
    		    		containsRefToTQ = true;
    		    		projContainsRefToTQ = true;
    		    	}
            	}
            }
            
            // A projection that references both kinds counts only toward the tabular flag, not as
            // a standalone summarized-query reference.
            if (projContainsRefToSQ && !projContainsRefToTQ) {
            	containsStandaloneRefToSQ = true;
            }
            // This is checked after every projection, so order does not matter. With A an
            // aggregate over a summarized-query reference and B an aggregate over a tabular
            // reference, the method returns true once the later of A and B is processed.
            if (containsStandaloneRefToSQ && containsRefToTQ) {
            	return true;
            }
    	}
    	// Reached when either kind of reference is missing, including when the projection list is
    	// empty.
    	return false;
    }

	@Override
	protected boolean conditionToMoveProjection(RQPDataItem projection, RQPSummaryQuery originalSummaryQuery) {
    	// Overrides the parent's per-projection test with tabular-reference detection.
    	return projectionHasReferenceToTQ0(projection, originalSummaryQuery);	
	}

    private boolean projectionHasReferenceToTQ0(RQPDataItem projection, RQPSummaryQuery originalSummaryQuery) {
    	IXQEQueryNode[] aggregates = ExpressionAnalyzer.getAggregateNodes(projection.getExpression());
        for(IXQEQueryNode a : aggregates) {
	    	IXQEQueryNode[] refs = a.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        	for (IXQEQueryNode r : refs) {
		    	RQPDataItemRef ref = (RQPDataItemRef) r;
		    	// Only the type of the referenced query matters: the first tabular reference
		    	// inside any aggregate returns true, and originalSummaryQuery is not consulted.
		    	if (ref.getQuery().getType() == RQPNodeTypeEnum.RQPTABULARQUERY) {
		    		return true;
		    	}
	    	}
        }
    	return false;
    }
}
