package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DetectNoOpAggregates;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces Max or Min or Sum with lowest level maxMinSum if such an expression
 * already exists or if the aggregate referenced in the subexpression of the nested aggregates
 * are at the scope of the lowest level summary query.
 * 
 */

public class RewriteNestedMaxMinSum extends RewriteMaxMinSumInTermsOfLowestScope
{

    public RewriteNestedMaxMinSum()
    {
        mName = "Rewrite nested Max/Min/Sum expressions that are at a higher scope that lowest level scope";
        mPassNumbers = new int[] { 91 };

        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if(!super.superPassesNodeCondition(node, environment))
        {
            return false;
        }
    	
        XQETrace xqeTrace = environment.getTrace();
        V5AggregateFunction aggregate = (V5AggregateFunction)node;

        // A childless aggregate, or one whose first child has type 201014, has no nested operand
        // to rewrite.
        if ((node.getNumberChildren() == 0) || 
        	 (V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP == node.getChild(0).getType()))
        {
            traceNodeCondition( false, "The MAX/MIN/SUM aggregate is not directly over a nested aggregate.", xqeTrace);
            return false;
        }

        if (!isApplicableForAggregate(aggregate))
        {
            traceNodeCondition(false, "The aggregate expression is not one of: MAX/MIN/SUM.", xqeTrace);
            return false;
        }
        
        // Conditions run cheapest first; later checks assume the aggregate has children and is
        // MAX, MIN or SUM.
        if (aggregateExpressionIsFromLowestLevelSummaryQuery(aggregate))
        {
            traceNodeCondition( false, "The MAX/MIN/SUM aggregate is already at the lowest scope.", xqeTrace);
            return false;
        }
        
        if (!containsNestedAggregateCandidateForRewrite(aggregate))
        {
            traceNodeCondition( false, "The MAX/MIN/SUM aggregate does not contain a nested aggregate.", xqeTrace);
            return false;
        }

        // check that the child and parent aggregate are the same sub_type.
        if (!nestedAggregateIsSameSubType(aggregate))
        {
            traceNodeCondition( false, "The MAX/MIN/SUM aggregate is not the same aggregate.", xqeTrace);
            return false;
        }

        // check that the child aggregate is not on an aggregate query
        if (!innerAggregateBasedOnDetailData(aggregate))
        {
            traceNodeCondition( false, "The nested MAX/MIN/SUM aggregate is based on summarized query.", xqeTrace);
            return false;
        }

        // check that the inner aggregate grouping supports the grouping of the current query
        if (!innerAggregateGroupingCanBeSkipped(aggregate))
        {
            traceNodeCondition( false, "The nested aggregate grouping does not support the current aggregate grouping.", xqeTrace);
            return false;
        }
        
        traceNodeCondition( true, "Nested MAX/MIN/SUM or reference to it will be replaced with lowest level aggregate.", xqeTrace);
        return true;
    }
    
    // verify that child aggregate is not based on any data item 
    // that comes from a summarized query 
    
    private boolean innerAggregateBasedOnDetailData(V5AggregateFunction aggregate)
    {
        // The query checked against is the default tabular query of the parent of the aggregate's
        // query, so inner references must all resolve to that one detail-level source.
        RQPQuery tabularQuery = RQPNode.getRQPQuery(aggregate).getParentRQPQuery().getDefaultTabularQuery();
        IXQEQueryNode[] dataItemRefs = aggregate.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
        // With no data item references there is nothing to prove detail-based, so the rewrite is
        // refused.
        if (dataItemRefs.length == 0)
        {
            return false;
        }
        
        for (int i = 0; i < dataItemRefs.length; i++)
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)dataItemRefs[i];
            RQPDataItem referencedItem = dataItemRef.getNextReferencedItem();
            
            // check that all dataItemRefs under the referenced dataItem are in context of the default tabular query
            
            IXQEQueryNode[] diRefs = referencedItem.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
            for (IXQEQueryNode diRef : diRefs)
            {
                RQPQuery rqpQuery = ((RQPDataItemRef)diRef).getQuery();
                if (rqpQuery != tabularQuery)
                {
                    // if aggregate references any data items from any other query
                    // then rewrite can not be applied for given aggregate
                    
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Example of inner nested aggregate:  SUM(SUM(A+ SUM(B)) for aggregate query Q1
     * And the grouping of Q1 :  GROUP C,D
     * Find out if all data items referenced by inner aggregates can be grouped by
     * the current query grouping.
     * 
     * Current query is represented by given outerAggregate.
     * 
     */
    public static boolean innerAggregateGroupingCanBeSkipped(V5AggregateFunction outerAggregate)
    {
        RQPQuery parentOfouterAggregate = RQPNode.getRQPQuery(outerAggregate);
        
        IXQEQueryNode[] currentQueryGroupingItems = parentOfouterAggregate.getGroupingItems();
        
        // No grouping in the current query means any inner grouping is acceptable.
        if (currentQueryGroupingItems == null || currentQueryGroupingItems.length == 0)
        {
            return true; // current query has no grouping
        }
        
        // retrieve all references to data items under all aggregate childen
        IXQEQueryNode[] dataItemRefs = outerAggregate.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
        
        for (int i = 0; i < dataItemRefs.length; i++)
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)dataItemRefs[i];
            RQPDataItem referencedItem = dataItemRef.getNextReferencedItem();
            // Assumes a data item's grandparent is its owning query; a different tree shape would
            // make this cast fail.
            RQPQuery referencedQuery = (RQPQuery)referencedItem.getParent().getParent();
            IXQEQueryNode[] referencedQueryGrouping = referencedQuery.getGroupingItems();
            
            // An ungrouped referenced query cannot support a grouped current query.
            if (referencedQueryGrouping == null || referencedQueryGrouping.length == 0)
            {
                return false;
            }
            
            // A shorter referenced grouping cannot contain every current grouping column, so the
            // column-by-column match is skipped.
            if (referencedQueryGrouping.length < currentQueryGroupingItems.length)
            {
                return false;
            }
           
            // If referencedQueryGrouping "matches" the currentQueryGrouping 
            // then nested aggregate is possible
            
            if (!currentQueryGroupingSupportedByReferencedQuery(currentQueryGroupingItems,
                                                                referencedQueryGrouping))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Subset test: each current grouping column must match some referenced column; order does not
     * matter. Example: current (C,D) against referenced (D,E,C) passes, against (C,E) fails.
     */
    public static boolean currentQueryGroupingSupportedByReferencedQuery(IXQEQueryNode[] currentQueryGrouping,
                                                                           IXQEQueryNode[] referencedQueryGrouping)
    {
        for (int i = 0; i < currentQueryGrouping.length; i++)
        {
            boolean supported = false;
            
            // Stops scanning at the first match for the current column.
            for (int j = 0; j < referencedQueryGrouping.length && !supported; j++)
            {
                supported = RQPSummaryQuery.isSameGroupingColumnExpression(currentQueryGrouping[i], referencedQueryGrouping[j]);
                
            }
            
            if (!supported)
            {
                return false;
            }   
        }
        return true; // all grouping columns of current query are matched by the referenced query grouping
    }
    
    // find out if the child is the same aggregate subtype as the parent
    // e.g.  sum(sum(A))   both sums are the same
    
    private boolean nestedAggregateIsSameSubType(V5AggregateFunction aggregate)
    {
        // Every reference must resolve to a data item whose expression is an aggregate of the same
        // subtype; one mismatch rejects the whole aggregate, and no references at all gives true.
        IXQEQueryNode[] dataItemRefs = aggregate.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);

        for (int i = 0; i < dataItemRefs.length; i++)
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)dataItemRefs[i];
            IXQEQueryNode refExpression = dataItemRef.getNextReferencedItem();
            
            if (refExpression.getType() != RQPNodeTypeEnum.RQPDATAITEM) 
            {
                // if it's not a dataItem it's not a candidate
                return false;
            }
            
            refExpression = ((RQPDataItem)refExpression).getExpression();
            if (refExpression.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) 
            {
                // if it's not an aggregate function it's not a candidate
                return false;
            }
            
            V5AggregateFunction nestedAggregate = (V5AggregateFunction)refExpression;
            
            if (nestedAggregate.getSubType() != aggregate.getSubType())
            {
                return false;
            }  
        }
        
        return true;
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // References are collected before any exchange, so replacements made in the loop do not
        // change the set being iterated.
        IXQEQueryNode[] dataItemRefs = node.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
        
        List<IXQEQueryNode> aggregates = new ArrayList<IXQEQueryNode>();
        // Only references whose target is one of the top aggregates directly under this node are
        // redirected; others stay as they are.
        DetectNoOpAggregates.getTopAggregatesOfType( node.getChildren(), V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, aggregates);
        RQPQuery lowestLevelSQ = RQPNode.getRQPQuery(node).getLowestLevelSummaryQuery();
        
        // replace each reference to a top aggregate with a reference to the lowest level summary query aggregate
        for ( IXQEQueryNode iter : dataItemRefs)
        {
            RQPDataItemRef dataItemRef = (RQPDataItemRef)iter;
            // Assumes each reference resolves to a data item whose expression is an aggregate,
            // which passesNodeCondition checked through nestedAggregateIsSameSubType.
            V5AggregateFunction aggregate = (V5AggregateFunction)dataItemRef.getNextReferencedItem().getExpression();
            if ( aggregates.contains(aggregate) )
            {
                // The reference keeps its original name so enclosing expressions still resolve it
                // after the exchange.
                RQPDataItemRef refToLLSQ = getOrCreateAggregateInLowestLevelSQ(environment, node, lowestLevelSQ, aggregate, dataItemRef.getName());
                dataItemRef.exchange(refToLLSQ);
            }
        }      
    }
}
