package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Move Analytic Function from Lowest Level Summary Query to new Summary Query
 * 
 * This transformation is applied when the analytic function is in the lowest level summary query,
 * its FOR clause (if any) contains an aggregate, and it references items of other summary queries.
 * The references to the data item are redirected to a new summary query with the same scope,
 * and the data item is removed from the lowest level summary query.
 */
public class MoveAnalyticFromLLSQ extends RQPTransformation {


	// RQPQuery property name defined here for setting and referencing on MoveAnalyticFromLLSQ
	private static final String PROP_NEW_QUERY_FOR_ANALYTIC_FUNCTION = "newQueryForAnaylyticFunction";

	public MoveAnalyticFromLLSQ() {
            mName = "MoveAnalyticFunctionFromLowestLevelSummaryQuery.";
            mPassNumbers = new int[] {74};
            mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN };
            mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        }
 
    /**
     * Reuses one marked summary query per root query for every moved analytic, so repeated
     * applications do not create a new query each time.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        RQPQuery rootQuery = (RQPQuery)node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);

        RQPSummaryQuery newSumQuery = null;

        // find existing RQPSQ if already created, else create one
        IXQEQueryNode subqueryList = rootQuery.getSubqueryList();
        // Nodes of type 801025 are skipped because they are not summary queries and would fail the
        // cast.
        for (IXQEQueryNode subquery : subqueryList.getChildren()) {
            if (subquery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY) {
                continue;
            }
            // If several subqueries carry the marker, the last one found wins.
            if (null != subquery.getPropertyValue(PROP_NEW_QUERY_FOR_ANALYTIC_FUNCTION)) {
                newSumQuery = (RQPSummaryQuery)subquery;
            }
        }

        if (newSumQuery == null) {
            
        	// The new query copies the scope of the lowest level summary query, so the moved
        	// analytic keeps its grouping.
        	newSumQuery = RQPQuery.createSummaryQueryWithSameScope(environment, rqpQuery);
            newSumQuery.setPropertyValue(PROP_NEW_QUERY_FOR_ANALYTIC_FUNCTION, Boolean.TRUE);

        }

        // move Analytic Function node to above Summary Query
        RQPDataItem dataItem = (RQPDataItem)node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        
        // References are grouped by item name because updateReferences takes one item's references
        // at a time.
        List<RQPDataItemRef> diRefs = rootQuery.getReferencesMatchingName(rqpQuery.getName(), dataItem.getName());
        HashMap<String, List<RQPDataItemRef>> itemNameToReferenceObject = new HashMap<String, List<RQPDataItemRef>>();
        List<RQPDataItemRef> references = null;

        for (RQPDataItemRef diRef : diRefs) {
            String itemName = diRef.getName();

            if (!itemNameToReferenceObject.containsKey(itemName)) {
                itemNameToReferenceObject.put(itemName, new ArrayList<RQPDataItemRef>());
            }
            references = itemNameToReferenceObject.get(itemName);
            references.add(diRef);
        }

        // Change the RQPDataItemRefs to point to the newly created summary query
        for (String itemName : itemNameToReferenceObject.keySet()) {
            SplitSummaryQueryToAvoidCircularReference.updateReferences(environment, itemNameToReferenceObject.get(itemName), rqpQuery, newSumQuery, rqpQuery.getName());
        }

        // Detaching happens only after every reference has been redirected, so no reference is
        // left pointing at a missing item.
        dataItem.detach();
    }

    @Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        
    	if (!super.passesNodeCondition(node, environment)) {
    		traceNodeCondition(false, "The analytic function node is not under a RQP query", xqeTrace);
    		return false;
    	}
    	
    	RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
    	RQPQuery rootQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);

    	// RQPAnalyticFunction should be under lowest level summary query
        RQPSummaryQuery summaryQuery = (RQPSummaryQuery) rootQuery.getLowestLevelSummaryQuery();
        // Anything outside the lowest level summary query is left in place.
        if (summaryQuery != rqpQuery) {
    		traceNodeCondition(true, "Analytic is not in lowest level summary query", xqeTrace);
    		return false;
        }
        
    	// RQPAnalyticFunction's For Clause should contain aggreagte
        V5AggregateFunction agg = (V5AggregateFunction) node;
        V5AggregateBreakClause forClause = agg.getForClause();
        // A missing FOR clause does not block the move; only a FOR clause without any aggregate
        // does.
        if (forClause != null
            && ExpressionAnalyzer.exprOrRefExprHasAggregate(forClause) == false)
        {
    		traceNodeCondition(false, "The FOR clause of analytic function does not contain aggregate", xqeTrace);
        	return false;
        }
        
        // RQPDataItemRefs inside RQPAnalyticFunction should refer to other summary queries
        boolean result = false;
        IXQEQueryNode subqueryList = rootQuery.getSubqueryList();
        // The move is needed as soon as any reference inside the analytic names another summary
        // query; references to this same query also count, since it is also in the subquery list.
        for( IXQEQueryNode diRef : node.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false) )
        {
        	RQPDataItemRef rqpDataItemRef = (RQPDataItemRef)diRef;
        	String refQuery = rqpDataItemRef.getQueryName();
        	
            for (IXQEQueryNode subquery : subqueryList.getChildren()) {
                if (subquery.getType() != RQPNodeTypeEnum.RQPTABULARQUERY) {
                    RQPSummaryQuery sumQuery = (RQPSummaryQuery) subquery;
                    if( sumQuery.getName().equals(refQuery) )
                    {
                    	result = true;
                    	break;
                    }
                }
            }
        }
        
        if(!result) {
        	traceNodeCondition(false, "No need to move analytic function from lowest level summary query", xqeTrace);
        } else {
        	traceNodeCondition(true, "Analytic function will be moved from lowest level summary query", xqeTrace);
        }
        return result;
    }
}
