/*
 * Moves a window (analytic) aggregate whose FOR clause does not match the grouping of its inner
 * standard aggregates into separate summary subqueries. passesNodeCondition accepts analytic
 * function nodes in a non-grouping projection that have an explicit FOR clause free of aggregates
 * and at least one inner summary function. It then requires that FOR clause to be incompatible
 * with the inner aggregates' FOR clauses or with the query's grouping items. apply moves each
 * inner aggregate into a summary query matching its grouping and wraps the reference left behind
 * in MIN. It then moves the window aggregate into a summary query grouped by the union of its own
 * and the inner FOR items, and redirects parent references when an existing summary query was
 * reused.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public class CreateSubQueryForWindowAggrWithIncompatibleForClause extends RQPTransformation
{
    /**
     * Registers the transformation for pass 58 on analytic value function nodes, in top-down fast
     * mode.
     */
    public CreateSubQueryForWindowAggrWithIncompatibleForClause()
    {
        mName = "createSubQueryForWindowAggrWithIncompatibleForClause.";
        mPassNumbers = new int[] { 58 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPQuery originalQuery = RQPNode.getRQPQuery(node);

        IXQEQueryNode parent = node.getParent();

        // The projection holding the window aggregate; passesNodeCondition has already checked
        // that it exists.
        RQPDataItem oldProjection = (RQPDataItem)node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

        //According to the scenario in this transformation, inner aggregates can not be window aggregates.
        List<IXQEQueryNode> aggregates = node.getChild(0).getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);

        // Collects the distinct FOR items of all inner aggregates; addForClauseItem drops items
        // that are the same expression as one already held.
        List<IXQEQueryNode> forClauseOfInnerAggs = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode[] arrayForClause = null;

        boolean updateOuterReferences = false;

        for(IXQEQueryNode aggregate: aggregates)
        {
            V5AggregateFunction aggr = (V5AggregateFunction)aggregate;
            V5AggregateBreakClause forClause = aggr.getForClause();
            // Reset for each aggregate so that one aggregate's grouping is never carried over to
            // the next.
            arrayForClause = null;
            if (forClause != null && forClause.getNumberChildren() > 0)
            {
                for(IXQEQueryNode forClauseItem : forClause.getChildren())
                {
                    addForClauseItem(forClauseItem, forClauseOfInnerAggs);
                }

                arrayForClause = forClause.getChildren();
            }
            else if (originalQuery.isSummarizedQuery())
            {
                // With no FOR clause, a summarized query groups by its own grouping items. These
                // are self references, so their projection expressions are what gets collected. A
                // non-summarized query with no FOR clause passes null to the matcher.
                arrayForClause = originalQuery.getGroupingItems();
                if( arrayForClause != null && arrayForClause.length > 0)
                {
                    for(IXQEQueryNode gc : arrayForClause)
                    {
                        addForClauseItem(((RQPDataItemSelfRef)gc).getRefProjection().getExpression(), forClauseOfInnerAggs);
                    }
                }
            }

            // for inner aggregate, match the grouping items in the FOR clause with
            // an existing RQPSummaryQuery.
            RQPSummaryQuery newSumQueryForInnerAggr = (RQPSummaryQuery)RQPSummaryQuery.getSummaryQueryMatchingGroupingItems(
                                                     originalQuery.getRootRQPQuery(), arrayForClause,
                                                     new int[] { RQPNodeTypeEnum.RQPSUMMARYQUERY },
                                                     environment);

            // A matching summary query is kept only when the window aggregate sits directly under
            // an RQPDATAITEM; otherwise a new summary query with the same scope is used even if a
            // match existed. Once set, updateOuterReferences stays true for later aggregates.
            if (newSumQueryForInnerAggr != null && parent.getType() == RQPNodeTypeEnum.RQPDATAITEM)
            {
                updateOuterReferences = true;
            }
            else
                newSumQueryForInnerAggr = RQPSummaryQuery.createSummaryQueryWithSameScope(environment, originalQuery);

            IXQEQueryNode aggrParent = aggr.getParent();
            int aggrPosition = aggrParent.getPositionOfChild(aggr);
            MoveGroupingItemsToSubQuery.createRQPDataItemInSubQueryAndRefInParentQuery(
                    environment,
                    newSumQueryForInnerAggr,
                    aggr,
                    V5AggregateFunctionSubtype.getName(aggr.getSubType()),
                    true);
            V5ValueSummaryFunction minFunction = ExpressionAnalyzer.createV5SummaryFunctionMin(environment);

            IXQEQueryNode refDI = aggrParent.getChild(aggrPosition); //reference that replaced the inner aggregate
            // insertParent puts the MIN function above the reference, so the window aggregate's
            // operand becomes MIN of the moved aggregate's value.
            refDI.insertParent(minFunction);
        }


        // move grouping items from FOR clause of window aggregate
        // and all FOR clauses of internal aggregates, to a new RQPSummaryQuery containing the
        // window aggregate

        List<IXQEQueryNode> newForClause = new ArrayList<IXQEQueryNode>();

        V5AggregateBreakClause forClauseOfOuterAggr = ((V5AggregateFunction)node).getForClause();
        // Outer FOR items come first and inner ones follow, in first-seen order without
        // duplicates. Example: outer {Region} and inner {Region, Year} give {Region, Year}.
        for(IXQEQueryNode forClauseItem : forClauseOfOuterAggr.getChildren())
        {
            addForClauseItem(forClauseItem, newForClause);
        }

        for(IXQEQueryNode forClauseItem : forClauseOfInnerAggs)
        {
            addForClauseItem(forClauseItem, newForClause);
        }

        RQPSummaryQuery newSumQueryForOuterAggr = (RQPSummaryQuery)RQPSummaryQuery.getSummaryQueryMatchingGroupingItems(
                                                   originalQuery.getRootRQPQuery(), 
                                                   newForClause.toArray(new IXQEQueryNode[0]),
                                                   new int[] { RQPNodeTypeEnum.RQPSUMMARYQUERY },
                                                   environment);

        if (newSumQueryForOuterAggr == null)
        {
            // With no matching summary query, a new one is created under the root query, with deep
            // copies of the merged FOR items as its grouping columns in list order.
            newSumQueryForOuterAggr = originalQuery.getRootRQPQuery().createSummaryQuery(environment);
            for(int i=0;i<newForClause.size();i++)
            {
                newSumQueryForOuterAggr.createGroupingColumn(
                        environment,
                        environment.getNodeFactory().deepCopyNode(newForClause.get(i)));
            }
        }

        RQPDataItem newDI =  MoveGroupingItemsToSubQuery.createRQPDataItemInSubQueryAndRefInParentQuery(
                environment, newSumQueryForOuterAggr, node, 
                V5AggregateFunctionSubtype.getName(((V5AggregateFunction)node).getSubType()),true);

        // References in the parent query that point at the old projection by query and item name
        // are moved to the new data item. References inside the new summary query itself are left
        // alone, and the old projection is then detached. getParentRQPQuery must not return null
        // here.
        if (updateOuterReferences == true)
        {
            String projectionName = oldProjection.getName();
            String originalQueryName = originalQuery.getName();
            IXQEQueryNode[] diRefs = originalQuery.getParentRQPQuery().getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
            for(IXQEQueryNode diRef : diRefs)
            {
                RQPDataItemRef ref = (RQPDataItemRef)diRef;
                if (ref.getQueryName().equals(originalQueryName) && ref.getName().equals(projectionName))
                {
                    RQPQuery q = RQPNode.getRQPQuery(ref);
                    if (q != newSumQueryForOuterAggr)
                    {
                        ref.setQueryName(newSumQueryForOuterAggr.getName());
                        ref.setName(newDI.getName());
                    }
                }

            }
            oldProjection.detach();
        }
    }

    /*
     * If forClauseItem is not in the forClauseOfInnerAggs, then it is added
     */
    private void addForClauseItem(IXQEQueryNode forClauseItem, List<IXQEQueryNode> forClauseOfInnerAggs)
    {
        // Linear scan with isSameExpression, so the first occurrence of an expression is kept and
        // later equivalents are ignored.
        for(IXQEQueryNode fc : forClauseOfInnerAggs)
        {
           if (forClauseItem.isSameExpression(fc, false))
                return;
        }
        forClauseOfInnerAggs.add(forClauseItem);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        // Rejections are traced with false, and only the incompatible case is traced with true;
        // the result is the negation of isCompatible.
        if (super.passesNodeCondition(node, environment) == false)
        {
            traceNodeCondition(false, "The window aggregate is not under a RQP query", xqeTrace);
            return false;
        }

        RQPDataItem di = (RQPDataItem) node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        if (di == null)
        {
            traceNodeCondition(false, "The window aggregate is not in a projection expression", xqeTrace);
            return false;
        }

        if (di.isGroupingItem())
        {
            traceNodeCondition(false, "Cannot split when the dataItem is a grouping item.", xqeTrace);
            return false;
        }
        
        //Check if FOR clause is specified and compatible with FOR clause of internal aggregates
        V5AggregateBreakClause forClause = ((V5AggregateFunction) node).getForClause();

        // if not specified, we don't need to check for compatibility
        if (forClause == null || forClause.getNumberChildren() == 0)
        {
            traceNodeCondition(false, "The window aggregate does not have explicit FOR clause", xqeTrace);
            return false;
        }

        if(ExpressionAnalyzer.exprOrRefExprHasAggregate(forClause))
        {
            traceNodeCondition(false, "The FOR clause of analytic function contains another window aggregate", xqeTrace);
            return false;
        }

       //Get standard aggregates included in window aggregate
       IXQEQueryNode[] aggregates = node.getChild(0).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN , true);

       // Only standard summary functions inside the operand are considered; a window aggregate
       // without them has nothing to split out.
       if (aggregates.length == 0)
       {
           traceNodeCondition(false, "The window aggregate does not have standard aggregates as operand", xqeTrace);
           return false;
       }

       RQPQuery parentQuery = RQPNode.getRQPQuery(node);

       boolean isCompatible = true;

       // In a non-summarized query, each inner aggregate needs its own FOR clause compatible with
       // the outer one; an inner aggregate without a FOR clause makes the pair incompatible. A
       // summarized query is compared against its grouping items instead.
       if(! parentQuery.isSummarizedQuery())
       {
            for(IXQEQueryNode aggr : aggregates)
            {
                V5AggregateBreakClause forClauseOfInnerAggr = ((V5AggregateFunction)aggr).getForClause();
                 if ( forClauseOfInnerAggr == null || ! isCompatible(forClause, forClauseOfInnerAggr.getChildren()))
                 {
                    isCompatible = false;
                    break;
                 }
            }
       }
       else
       {
           isCompatible = isCompatible(forClause,parentQuery.getGroupingItems());
       }

       if(! isCompatible)
       {
           traceNodeCondition(true, "The window aggregate needs to be moved to a new subquery", xqeTrace);
       }
       else
       {
           traceNodeCondition(false, "The FOR clause of window aggregate is compatible with FOR clause of inner aggregate", xqeTrace);
       }

        return (!isCompatible);
    }

     //Check compatibility between the FOR clause and the groupingItems
    private boolean isCompatible(V5AggregateBreakClause forClause, IXQEQueryNode[] groupingItems)
    {

        // With no grouping items, any FOR clause counts as incompatible.
        if(groupingItems == null || groupingItems.length == 0)
            return false;

        // Each FOR item must match some grouping item, and self references are resolved to their
        // projection expression first. Extra grouping items are allowed. Example: FOR {Region}
        // against {Region, Year} is compatible, but FOR {Region, Product} against {Region} fails
        // on Product.
        for(IXQEQueryNode forClauseItem : forClause.getChildren())
        {
            int i=0;
            for(i=0;i<groupingItems.length;i++)
            {
                 IXQEQueryNode groupingItem = groupingItems[i];

                 if(groupingItem.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF)
                 {

                     groupingItem = ((RQPDataItemSelfRef)groupingItem).getRefProjection().getExpression();
                 }
                 if(RQPSummaryQuery.isSameGroupingColumnExpression(forClauseItem,groupingItem))
                     break;
            }

            if(i == groupingItems.length)
                return false;
        }
        return true;
    }
}
