package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DistributeProjectionsInFactQueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;

/**
 * Projection processing for root queries that use a bridge,
 * pushed by using the rqpFactManager.
 */
public class DistributeProjectionsInBridgeFactQueries extends DistributeProjectionsInFactQueries {

    public DistributeProjectionsInBridgeFactQueries() {
        mName = "DistributeProjectionsInBridgeFactQueries";        
    }

    /**
     * Process the main root query's list over the bridge query of a bridge report.
     */
    @Override
    protected void addProjectionInSupportingFactQueries(PlanningEnvironment environment, RQPFactManager factManager,
            RQPDataItem mainProjectionItem) {

    	// The projection is checked for unsupported aggregates before anything is pushed, so a
    	// rejected item leaves no partial changes in the fact queries.
    	IXQEQueryNode projectionExpression = mainProjectionItem.getExpression();
        String projectionName = mainProjectionItem.getName();
        
        // check to see if it is a nonsupported solve aggregate
   		IXQEQueryNode[] aggrNodes = ExpressionAnalyzer.getAggregateNodes(mainProjectionItem);
        for (IXQEQueryNode aggrNode : aggrNodes) {
		    // Prefilter aggregates are rejected because the order of filtering and aggregation
		    // cannot be kept once rows are repeated across the bridge.
		    if(((V5AggregateFunction)aggrNode).getPrefilter()){
   			    throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgePreFilterAggregate, RQPNode.getRQPQuery(factManager).getName(),
   			                                  projectionName);
		    }
		    
		    int type = aggrNode.getType();
			if(type == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN){
				// A summary of subtype 1 is allowed only when it is a rollup aggregate node;
				// otherwise it is rejected.
				if(((V5ValueSummaryFunction)aggrNode).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_AVERAGE 
				   && !((V5ValueSummaryFunction)aggrNode).getRollupAggregateNode()){
                    throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgeAverageAggregate, RQPNode.getRQPQuery(factManager).getName(),
                                                  projectionName);
   				}
	        }
			if(type == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN){
				// Subtype 14 is the only analytic function allowed; any other analytic subtype is
				// rejected.
				if(((V5ValueAnalyticFunction)aggrNode).getSubType() != V5AggregateFunctionSubtype.SUBTYPE_RANK){
                    throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgeAnalyticAggregate, RQPNode.getRQPQuery(factManager).getName(),
                                                  projectionName);
   				}
	        }
			// Running aggregates (type 201035) are always rejected over a bridge.
			if(type == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN){
                throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgeRunningAggregate, RQPNode.getRQPQuery(factManager).getName(),
                                              projectionName);
	        }
        }
        
        // check to see if it is a rank function
        boolean rankFunction = false;
        if(projectionExpression.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN){ 
        	rankFunction = true;
        }        

        // Plain detail items go through the shared logic, and they are split only when no fact
        // stream supports them.
        if(!isFooterHeaderOrRollup(mainProjectionItem) && !rankFunction){
            // if supporting streams are found then delegate to the parent class
            List<String> supportingStreams = factManager.getSupportingStreams(mainProjectionItem, null);
            if(supportingStreams.size() == 0) {
                // if there are no supportingStreams then we don't know what query to push the mainProjection expression
                // in so we split it up instead
                splitProjectionExpression(environment, factManager, projectionExpression, projectionName); 
                return;
            }
            else {
                super.addProjectionInSupportingFactQueries(environment, factManager, mainProjectionItem);
                return;
            }
        }
        
        // For example, an automatic-scope aggregate wrapping a standard aggregate that has no
        // automatic scope is replaced by the inner aggregate, so only the inner one is pushed.
        if(ExpressionAnalyzer.isStandardAggregateWithAutoForClause((projectionExpression))&&
           ExpressionAnalyzer.isStandardAggregate(projectionExpression.getChild(0))&&
           !ExpressionAnalyzer.isStandardAggregateWithAutoForClause(projectionExpression.getChild(0))){
        	// an aggregate with an automatic for clause that wraps a standard aggregate without one
        	// is replaced by the internal aggregate
        	projectionExpression = projectionExpression.getChild(0);
        } 

        // for a rank function, process its break clause and continue with the
        // grandchild expression
        if(rankFunction){
        	processBreakClause(environment, factManager, projectionExpression);
        	// The rank's first child is assumed to wrap the ranked value, so the grandchild is
        	// taken as the value expression.
        	projectionExpression = projectionExpression.getChild(0).getChild(0);
        }
        
        // Any top-level expression that is not a summary aggregate is treated as a custom footer,
        // which always throws.
        if(projectionExpression.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN){
            for (IXQEQueryNode child : projectionExpression.getChildren()) {  
                processCustomFooterExpressionForBridgeQuery(environment, factManager, child, projectionName); 
            }            	
        }
        else{
            // remember whether the main projection item was added by automatic rollup
            boolean automaticRollup = false;

            if (mainProjectionItem.getAutomaticRollup()) {
                automaticRollup = true;
            }
            
            IXQEQueryNode expression = projectionExpression.getChild(0);

            List<String> supportingStreams = factManager.getSupportingStreams(expression, null);
            List<RQPQuery> rqpQueries = factManager.getRQPQueries(supportingStreams);
            // if there are no supportingStreams then we don't know what query to push the aggregate expression in
            if(rqpQueries.size() != 0){
                if(expression.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN){                    
                    // if we did not have a dataItem with the aggregate as an expression, just push the 
                    // child and create a single valued aggregate in the root query
                    V5ValueSummaryFunction parentAggFunc = (V5ValueSummaryFunction)projectionExpression;
                    V5ValueSummaryFunction aggFunc = (V5ValueSummaryFunction)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
                    aggFunc.setSubType(parentAggFunc.getSubType());
                    // Subtype 2 on the outer aggregate becomes 9 once the inner aggregate holds
                    // subtype 2 in the fact queries.
                    if(parentAggFunc.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_COUNT){
                        parentAggFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_TOTAL); 
                    }
                    // A bare child is wrapped in a copy of the aggregate so that each fact query
                    // aggregates it before the outer query combines the results.
                    expression.insertParent(aggFunc);
                    expression = aggFunc;                        
                }
                else{
                    if(!automaticRollup){
                        // Mark the expression as being explicit if we had a simple aggregate and not automatically added
                        projectionExpression.setPropertyValue("isExplicitAggregate", Boolean.TRUE);
                    }
                }
                // Pushing rewrites the expression into a reference in the outer query; the break
                // clause is processed afterwards so that its items are pushed as well.
                factManager.pushExpressionInQueriesAndCreateRefInOuterQuery(environment, rqpQueries, expression, projectionName, false);
            }
            else{
                splitProjectionExpression(environment, factManager, expression, projectionName);  
            }        
            processBreakClause(environment, factManager, projectionExpression);
        }
    }
    
    /**
     * Custom footers over a bridge query are not supported.
     */
    private void processCustomFooterExpressionForBridgeQuery(PlanningEnvironment environment, RQPFactManager factManager,
            IXQEQueryNode projectionExpression, String projectionName){
        
        throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedCustomFooterOverBridgeQuery);
    }
    
    private boolean isFooterHeaderOrRollup(RQPDataItem rqpDataItem){
		if(rqpDataItem.isFooterHeaderItem()){
			return true;
		}
        if(rqpDataItem.getPropIsRollupExpression()){
            return true;
        }
        // an aggregate with a break by clause is also treated as a footer
		IXQEQueryNode[] aggrNodes = ExpressionAnalyzer.getAggregateNodes(rqpDataItem);
        for (IXQEQueryNode aggrNode : aggrNodes) {
	        // Any aggregate carrying a break clause (201037) makes the item follow the footer
	        // path.
	        if(aggrNode.hasChildOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE)){
        		return true;
        	}
        }
        return false;
    }
    
    /*
     *  This method processes the break clause in order to push it around single fact queries supporting the query
     */
    private void processBreakClause(PlanningEnvironment environment, RQPFactManager factManager, IXQEQueryNode projectionExpression){

		IXQEQueryNode forClause = projectionExpression.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
		if(forClause != null){
			for (IXQEQueryNode node : forClause.getChildren()) {

	            List<String> supportingStreams = factManager.getSupportingStreams(node, null);
	            List<RQPQuery> rqpQueries = factManager.getRQPQueries(supportingStreams);
	            // A break item with no supporting stream is left in place and not pushed.
	            if(rqpQueries.size() != 0) {
	            	factManager.pushExpressionInQueriesAndCreateRefInOuterQuery(environment, rqpQueries, node, RQPUtilities.getExpressionName(node), true);
	            }
				
			}
        }
    }

    /**
     * Apply the transformation only for the Bridge query
     */
    @Override
    protected boolean passesBridgeCondition(RQPQuery rootQuery){

        return rootQuery.isUsingBridge();
    
    }
        
}
