package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Aggregates in a group-by need to be marked with the breaking query.
 * (the 'for clause')
 *
 * NOTE:  if at least one aggregate has a for clause all aggregates
 *        need them.
 * 
 * Aggregates are fully nested in expressions, so we need to track to leaf
 * nodes from the top.
 */

public class ProcessStdAggregatesInGroupBy extends RQPTransformation
{

	/**
	 * Runs in three separate passes so aggregates created or moved by later passes are still given
	 * for clauses.
	 */
	public ProcessStdAggregatesInGroupBy()
	{
		mName = "ProcessStdAggregatesInGroupBy";
		mPassNumbers = new int[] {44,
				51, 
				60};
		mTypes = new int[] {RQPNodeTypeEnum.RQPDATAITEMSELFREF};
	}

	@Override
	public void apply(IXQEQueryNode pNode, PlanningEnvironment pEnv)
	{
		RQPDataItemSelfRef dataItem = (RQPDataItemSelfRef) pNode;
		IXQEQueryNode expr = dataItem.getRefProjection().getExpression();
		
		IXQEQueryNode[] aggs = ExpressionAnalyzer.getAggregateNodes(expr);
		// When every aggregate is standard with no for clause and no case or if wraps them, the
		// self reference is dropped from the group by instead of adding for clauses.
		if (allAggregatesAreStdWithAutoForClause(aggs) && ! ExpressionAnalyzer.exprContainsCaseOrIfExpression(expr))
		{	// all aggregates are standard aggregates with an auto for clause and no case or if expr
		    // remove the self ref node and the group by list if it becomes empty
		    IXQEQueryNode groupByList = pNode.getParent();
		    pNode.extract();
		    // An emptied group by list is removed as well, so no empty list is left on the query.
		    if (groupByList.getNumberChildren() == 0)
		        groupByList.extract();
		    
		    return;
		}
		addForClauseToForAutoAggregates(pEnv, expr, aggs);
	}

    /**
     * Returns false for no aggregates, so an expression without aggregates is never removed from
     * the group by.
     */
    private boolean allAggregatesAreStdWithAutoForClause(IXQEQueryNode[] aggs)
    {
        if (aggs == null || aggs.length == 0)
            return false;
        for (IXQEQueryNode a : aggs)
        {
            // Any non-standard aggregate, or one that already has a for clause, keeps the self
            // reference in place.
            if (a.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
                return false;
            V5AggregateFunction aggr = (V5AggregateFunction) a;
            if (aggr.getForClause() != null)
                return false;
        }
        return true;
    }

    /**
     * Only aggregates without a for clause get one; existing for clauses are left as they are.
     */
    private void addForClauseToForAutoAggregates(PlanningEnvironment pEnv, IXQEQueryNode expr, IXQEQueryNode[] aggs)
    {
        for (IXQEQueryNode a : aggs)
            {
            V5AggregateFunction aggr = (V5AggregateFunction) a;
            if (aggr.getForClause() == null)
                addForClause(pEnv, expr, aggr);
            }
        
    }

    /**
     * Add a for clause an aggregate expression by looking into the summary for 
     * this aggregate.
     *  
     * use the grouping items of the summary as forgroups.
     * Filter out the aggregates.
     * 
     * @param pEnv
     * @param aggr
     */
    private void addForClause(PlanningEnvironment pEnv,
						 IXQEQueryNode expr,
						 V5AggregateFunction aggr)
    {
        V5AggregateBreakClause forClause = (V5AggregateBreakClause) pEnv.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
        // The summary query matching the aggregate supplies the grouping items that become the for
        // clause.
        RQPQuery summaryQuery = RQPSummaryQuery.getSummaryQueryMatchingAggregateForClause(pEnv, aggr, new int [] { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY });
        IXQEQueryNode[] forClauseItems = summaryQuery.getGroupingItems();
        IXQEQueryNode forClauseItem;
        
        // With no grouping items an empty for clause is still attached, so later checks see the
        // aggregate as having one.
        if ( forClauseItems != null )
        {
        	for ( int i=0; i<forClauseItems.length; i++ )
        	{
        	    forClauseItem= forClauseItems[i];
        		
        		IXQEQueryNode itemExpr = forClauseItem;
        		// A self reference is replaced by its expression so the for clause holds the
        		// grouped expression itself.
        		if (itemExpr.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF)
        			itemExpr = ((RQPDataItemSelfRef)forClauseItem).getExpression();
        		
        		// don't add aggregates to for clause items
        		if (! ExpressionAnalyzer.exprOrRefExprHasAggregate(itemExpr))
        			forClause.addChild(pEnv.getNodeFactory().deepCopyNode(itemExpr));
        	}
        }
		aggr.addChild(forClause);
    }

	
    /**
     * 
     * @param aggs
     * @return true if all aggregates have a for clause defined.
     */
    private boolean allAggregatesHaveForClause(IXQEQueryNode[] aggs)
    {
        for (IXQEQueryNode a : aggs)
        {
            V5AggregateFunction aggr = (V5AggregateFunction) a;
            if (aggr.getForClause() == null)
                return false;
        }
        return true;
    }
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode pNode, PlanningEnvironment pEnv)
	{
        if (!super.passesNodeCondition(pNode, pEnv))
            return false;
        
        // Only self references inside a group by are handled.
        if (pNode.getAncestorOfType(RQPNodeTypeEnum.RQPGROUPBYLIST) == null)
        	return false;
        RQPDataItemSelfRef dataItem = (RQPDataItemSelfRef) pNode;
        RQPDataItem projection = dataItem.getRefProjection();
        // Nothing to do when the projection holds no standard aggregates or every one already has
        // a for clause.
        IXQEQueryNode[] standardAggregates = projection.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
        if (standardAggregates.length == 0)
            return false;
        // if all aggregates have for clauses, then there is no work for us to do
        if (allAggregatesHaveForClause(standardAggregates))
        	return false;
        else
        	return true;
	}
}
