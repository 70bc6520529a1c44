/*
 * Rewrites the at clause of a V5 aggregate into the for clauses of the value-summary aggregates
 * nested in the children before it. apply builds one merged expression list from the at clause and
 * the outer for clause. It gives each inner aggregate a for clause, resolving one from the filter
 * or projection scope when none exists. It checks that an existing clause covers the merged list,
 * then replaces its contents with copies of that list. For running or moving outer aggregates it
 * may append sort columns or attach a row-number case expression, and it detaches the at clause
 * last. passesNodeCondition first rejects at clauses under standard aggregates by throwing.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateAtClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Transforms the at clause of a V5 aggregate function into the for clause of its inner aggregate functions.
 * The expressions of the at clause are merged with those of the for clause of the outer aggregate. An existing
 * for clause of an inner aggregate has to contain all of the merged expressions and is then replaced by them;
 * if an inner aggregate has no for clause, its scope is resolved first.
 */

public class TransformTypedInAtClauseToInnerForClause extends RQPTransformation
{


    /**
     * Sets the name, the passes to run in, and the at-clause node type that mTypes lists as the
     * target of this transformation.
     */
    public TransformTypedInAtClauseToInnerForClause(int[] passNumbers)
    {
        mName = "TransformTypedInAtClauseToInnerForClause";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE };
    }


    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // The casts assume the at clause always sits directly under an aggregate function; its
        // child index later bounds which siblings are searched for inner aggregates.
        V5AggregateAtClause atClause = (V5AggregateAtClause)node;
        V5AggregateFunction v5OuterAggregate = (V5AggregateFunction)atClause.getParent();
        int atPosition = v5OuterAggregate.getPositionOfChild(atClause);

        List<IXQEQueryNode> innerAggregates = new ArrayList<IXQEQueryNode>();
        // Both ancestors are looked up because the at clause can sit in a projection data item or
        // in a summary filter; inFilter then picks the scope resolution and the error messages.
        RQPDataItem rqpDataItem = (RQPDataItem)v5OuterAggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        V5SummaryFilter summaryFilter = (V5SummaryFilter)v5OuterAggregate.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER);
        boolean inFilter = false;
        if (summaryFilter != null )
            inFilter = true;

        RQPQuery parentQuery = (RQPQuery)v5OuterAggregate.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        RQPQuery rootQuery = parentQuery.getRootRQPQuery();

        // Starts from the at clause's own child nodes, not copies; only deep copies of this list
        // are ever attached elsewhere.
        List<IXQEQueryNode> mergedAtFor = new ArrayList<IXQEQueryNode>(Arrays.asList(atClause.getChildren()));

        V5AggregateBreakClause outerForClauseNode = v5OuterAggregate.getForClause();
        if (outerForClauseNode != null)
        {
	        // first merge the for clause of the outer aggregate to the at clause
	        for (IXQEQueryNode outerForClauseItem : outerForClauseNode.getChildren())
	        {
	            // Outer for items already present by isSameExpression are skipped, so at [A, B]
	            // with for [B, C] gives the merged list [A, B, C].
	            if (!listContainsSameExpression(mergedAtFor, outerForClauseItem))
	                mergedAtFor.add(nodeFactory.deepCopyNode(outerForClauseItem));
	        }
        }

        // The root query's grouping columns serve as the default scope when an inner aggregate has
        // no for clause and no more specific scope applies.
        List<RQPDataItem> groupingItemsOfDefaultSummaryQuery = rootQuery.getProjectionsMarkedAsGroupingColumns();

        // get all descendant inner aggregate functions of this v5 aggregate function up to the node indicated
        // by the at position. Any encountered aggregate function will be one of the inner aggregate functions.
        for (int i = 0; i < atPosition; i++)
        {
            // Only children before the at clause are searched; with the at clause at position 2,
            // children 0 and 1 are scanned and the at clause itself is not.
            IXQEQueryNode[] descendants = v5OuterAggregate.getChild(i).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
            innerAggregates.addAll(Arrays.asList(descendants));
        }

        // With no inner aggregate the at clause has nothing to retarget, so planning fails with a
        // message naming the filter expression or the data item.
        if (innerAggregates.size() == 0)
        {
        	if (inFilter)
        		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidAtClauseFilter, v5OuterAggregate.getNativeName(),	summaryFilter.getOriginalExpression());
        	else
        		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidAtClause, v5OuterAggregate.getNativeName(),	rqpDataItem.getOriginalName());
        }

        for (IXQEQueryNode innerAggregate : innerAggregates)
        {
            // Each collected node is a value-summary function and is treated as an aggregate
            // function to read and later extend its for clause.
            V5AggregateBreakClause innerForClause = ((V5AggregateFunction)innerAggregate).getForClause();
            if (innerForClause == null)
            {
                // there is no explicit for clause for the inner aggregate, hence the scope has to be determined.
                if (inFilter)
                    innerForClause = resolveScopeOfInnerForClauseInFilter(environment, rootQuery, summaryFilter, (V5AggregateFunction) innerAggregate, groupingItemsOfDefaultSummaryQuery);
                else
                    innerForClause = resolveScopeOfInnerForClauseInProjection(nodeFactory, rqpDataItem, rootQuery, groupingItemsOfDefaultSummaryQuery);
                // The resolved clause is attached right away so the steps below fill and extend
                // the same node.
                innerAggregate.addChild(innerForClause);
            }

            // An empty for clause, including one resolved to no grouping items, skips the check
            // and simply receives the merged list.
            if (innerForClause.getChildren().length != 0)
            {
                // The intersection keeps merged entries that also appear in the inner clause;
                // equal size means every merged expression is present. Merged [A, B] with inner
                // [A, B, C] passes; inner [A, C] yields size 1 and throws.
                List<IXQEQueryNode> intersection = intersection(mergedAtFor, Arrays.asList(innerForClause.getChildren()));
                if (intersection.size() != mergedAtFor.size())
                {
                	if (inFilter)
                		throw new XQERuntimeException(XQEMessageKeys.PLN_AtClauseInconsistentFilter, summaryFilter.getOriginalExpression(), ((V5AggregateFunction)innerAggregate).getNativeName(), v5OuterAggregate.getNativeName());
                	else
                		throw new XQERuntimeException(XQEMessageKeys.PLN_AtClauseInconsistent, rqpDataItem.getOriginalName(), ((V5AggregateFunction)innerAggregate).getNativeName(), v5OuterAggregate.getNativeName());
                }
                // After the check the inner clause's own expressions, including extras such as C
                // above, are dropped and replaced by the merged list.
                innerForClause.detachChildren();
            }
            // Fresh copies per inner aggregate keep each clause owning separate nodes.
            for (IXQEQueryNode child : mergedAtFor)
                innerForClause.addChild(nodeFactory.deepCopyNode(child));

           if (ExpressionAnalyzer.isRunningMovingFunction(v5OuterAggregate))
            {
                RQPDataItem proj = (RQPDataItem)v5OuterAggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
                if (proj != null && proj.isFooterHeaderItem())
                {
                    //Take the sorting from the rqpsortlist and add the sorting columns
                	//at the end, only after the same sorting column in the at clause
                	//has been encountered
                    IXQEQueryNode rqpSortList = rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
                    // pos holds the sort-list index of a sort expression already in the for
                    // clause; -1 means none found yet in the backward walk.
                    int pos = -1;
                    List<IXQEQueryNode> sortItems = new ArrayList<IXQEQueryNode>();
                    RQPQuery rqpQuery = RQPNode.getRQPQuery(proj);
                    // The walk runs from the last sort entry to the first, and starts at -1 when
                    // there is no sort list so the loop body never runs.
                    for (int i = (rqpSortList == null) ? -1 : rqpSortList.getNumberChildren()-1; i >= 0 ;i--)
                    {
                        //Get the sort item discarding the DIR_ASC and DIR_DESC nodes
                        RQPDataItemSelfRef projRef = (RQPDataItemSelfRef)(rqpSortList.getChild(i).getChild(0));
                        IXQEQueryNode sortItemExpr = projRef.getExpression();
                        // Sort expressions with no matching data item in the projection's query
                        // are ignored entirely.
                        if (null != rqpQuery.getRQPDataItemWithSameExpression(sortItemExpr))
                        {
                            sortItems.add(sortItemExpr);
                            //If the same sorting exists as the at clause
                            //then it needs to be the last item in the for clause
                            if (listContainsSameExpression(Arrays.asList(innerForClause.getChildren()), sortItemExpr))
                                pos = i;
                            else
                            {
                                // With sort list [S1, S2, S3] and S3 in the for clause: i=2 sets
                                // pos, then S2 and S1 are appended in that order. If nothing
                                // matches by i=0, every collected sort expression is appended, in
                                // reverse sort order.
                                if (pos != -1)
                                    innerForClause.addChild(nodeFactory.deepCopyNode(sortItemExpr));
                                else if (i == 0)
                                {
                                    //if the last sort column does not match then add all the sort
                                    //columns that have been seen so far
                                    for (int j = 0; j < sortItems.size(); j ++)
                                        innerForClause.addChild(nodeFactory.deepCopyNode(sortItems.get(j)));
                                }
                            }
                        }
                    }
                }
            }
           //For a running or moving outer aggregate at a higher scope, the inner aggregate is
           //computed only for the relevant rows; the other rows get null.
           if (ExpressionAnalyzer.isRunningMovingFunction(v5OuterAggregate) &&
        	   ExpressionAnalyzer.isHigherScope(mergedAtFor, groupingItemsOfDefaultSummaryQuery) &&
        	   !((V5AggregateFunction)innerAggregate).getRollupAggregateNode())
           {
        	   // The case expression is added to the inner aggregate's parent, next to the inner
        	   // aggregate itself.
        	   IXQEQueryNode innerAggregateParent = innerAggregate.getParent();
        	   IXQEQueryNode rqpSortList = rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
        	   List<IXQEQueryNode> sortitems = new ArrayList<IXQEQueryNode>();
        	   // Row numbering uses the first child of each sort entry when a non-empty sort list
        	   // exists, otherwise the merged at/for list itself.
        	   if (rqpSortList != null && rqpSortList.getChildren().length != 0)
        	   {
        		   for (IXQEQueryNode sort : rqpSortList.getChildren())
        			   sortitems.add(sort.getChild(0));
        	   }
        	   else
        		   sortitems = mergedAtFor;

               IXQEQueryNode rowNumberExpr = ExpressionAnalyzer.createRowNumberExpr(nodeFactory, mergedAtFor, sortitems);
               IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(nodeFactory, rowNumberExpr, innerAggregate);
               innerAggregateParent.addChild(caseExpr);
           }
        }
        // The at clause is removed only after every inner aggregate has been processed, since
        // mergedAtFor still refers to its children until then.
        atClause.detach();
    }

    /**
     * Creates an empty break clause and fills it with the grouping expressions of the aggregate's
     * scope within the filter. A scope value not handled by the switch leaves the clause empty,
     * which apply then fills with the merged list without checking.
     */
    private V5AggregateBreakClause resolveScopeOfInnerForClauseInFilter(PlanningEnvironment environment, RQPQuery rootQuery, V5SummaryFilter summaryFilter, V5AggregateFunction innerAggregate, List<RQPDataItem> groupingItemsOfDefaultSummaryQuery)
    {
        V5AggregateBreakClause innerForClause = (V5AggregateBreakClause)(environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE));
        RQPSummaryFilterList.AggregateScope aggScope = DistributeAggregatesInAppropriateSubQueries.determineScopeOfAggregateInFilterExpression(summaryFilter, innerAggregate, environment, innerAggregate);

        switch (aggScope)
        {
            case defaultSummaryScope:
                for (RQPDataItem groupingItem : groupingItemsOfDefaultSummaryQuery)
                    innerForClause.addChild(environment.getNodeFactory().deepCopyNode(groupingItem.getExpression()));
                break;

            case summaryFilterLevelScope:
                // The level comes from the filter's first summary-filter-level child and its
                // referenced data item.
                V5SummaryFilterLevel summaryFilterLevel = (V5SummaryFilterLevel)summaryFilter.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
                String levelRef = summaryFilterLevel.getRefDataItem();
                adjustScopeToLevelRef(environment, innerForClause, rootQuery, levelRef);
                break;

            case contextLevelScope:
                // The context level is read from the inner aggregate's contextLevel property.
                levelRef = (String)innerAggregate.getPropertyValue("contextLevel");
                adjustScopeToLevelRef(environment, innerForClause, rootQuery, levelRef);
                break;
        }

        return innerForClause;
    }

    /**
     * Builds a break clause for an aggregate in a projection: grouping items of the data item's
     * rollup scope when one exists, otherwise the default summary grouping columns.
     */
    private V5AggregateBreakClause resolveScopeOfInnerForClauseInProjection(XQENodeFactory nodeFactory, RQPDataItem rqpDataItem, RQPQuery rootQuery, List<RQPDataItem> groupingItemsOfDefaultSummaryQuery)
    {
        V5AggregateBreakClause innerForClause = (V5AggregateBreakClause)(nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE));
        V5ValueSet v5ValueSet = rqpDataItem.getRollupScope();
        // if the data item has a rollup scope, use the grouping items of that scope
        if (v5ValueSet != null)
        {
            // The rollup value set's V5 grouping items are mapped to root-query data items, and
            // copies of their expressions become the clause.
            List<V5DataItem> groupingItemsOfFooter = ProcessDataItemRefInValueSet.getGroupingItems(v5ValueSet, rootQuery, true);
            List<RQPDataItem> rqpGroupingItems = DistributeProjectionsInFactQueries.convertListV5DataItemToListRQPDataItem(rootQuery, groupingItemsOfFooter);
            for (RQPDataItem rqpGroupingItem : rqpGroupingItems)
                innerForClause.addChild(nodeFactory.deepCopyNode(rqpGroupingItem.getExpression()));
        }
        else
            for (RQPDataItem groupingItem : groupingItemsOfDefaultSummaryQuery)
            	innerForClause.addChild(nodeFactory.deepCopyNode(groupingItem.getExpression()));

        return innerForClause;
    }

    /**
     * Linear scan using isSameExpression with its flag false, the same comparison the intersection
     * uses, so merge and check agree.
     */
    private boolean listContainsSameExpression(List<IXQEQueryNode> list, IXQEQueryNode expression)
    {
        for (IXQEQueryNode element : list)
            if (element.isSameExpression(expression, false))
                return true;
        return false;
    }

    /**
     * Result keeps list1's order and elements; each list1 entry is added at most once, but
     * duplicate entries in list1 are each counted, which affects the size comparison in apply.
     */
    private List<IXQEQueryNode> intersection(List<IXQEQueryNode> list1, List<IXQEQueryNode> list2)
    {
        List<IXQEQueryNode> intersection = new ArrayList<IXQEQueryNode>();
        for (IXQEQueryNode itemList1 : list1)
        {
        	for (IXQEQueryNode itemList2 : list2)
            {
	            if (itemList1.isSameExpression(itemList2, false))
                {
	                intersection.add(itemList1);
                    break;
                }
            }
        }
        return intersection;
    }

    private void adjustScopeToLevelRef(PlanningEnvironment environment, V5AggregateBreakClause innerForClause, RQPQuery rootQuery, String levelRef)
    {
        // Value sets are scanned in order and the first whose referenced data item equals levelRef
        // wins; levelRef is dereferenced for each one, so it must be non-null whenever any value
        // set exists.
        List<IXQEQueryNode> v5VS = rootQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
        List<V5DataItem> v5GroupingItems = null;
        List<RQPDataItem> groupingItems = new ArrayList<RQPDataItem>();
        for (IXQEQueryNode v5vs : v5VS)
        {
            if (levelRef.equals(((V5ValueSet)v5vs).getRefDataItemProperty()))
            {
                v5GroupingItems = ProcessDataItemRefInValueSet.getGroupingItems(v5vs, rootQuery, false);
                groupingItems = DistributeProjectionsInFactQueries.convertListV5DataItemToListRQPDataItem(rootQuery, v5GroupingItems);
                break;
            }
        }
        // If no value set matches, groupingItems stays empty and the clause is returned with no
        // children.
        for (RQPDataItem groupingItem : groupingItems)
          innerForClause.addChild(environment.getNodeFactory().deepCopyNode(groupingItem.getExpression()));
    }


    /**
     * Accepts the at clause when the base condition holds, tracing the decision. At clauses under
     * standard aggregates are not rejected by returning false but by throwing, with the projection
     * message when a data item ancestor exists and the filter message otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();
        V5AggregateAtClause atClause = (V5AggregateAtClause)node;
        if (!super.passesNodeCondition(node, environment))
        {
            traceNodeCondition(false, "The V5AggregateAtClause node is not under a RQP query", xqeTrace);
            return false;
        }

        if (ExpressionAnalyzer.isStandardAggregate(atClause.getParent()))
        {
            V5ValueSummaryFunction parent = (V5ValueSummaryFunction)atClause.getParent();
            RQPDataItem rqpDataItem = (RQPDataItem)(parent.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM));
            if (rqpDataItem != null)
              throw new XQERuntimeException(XQEMessageKeys.PLN_V5AtClauseNotSupportedInStdAggr, rqpDataItem.getOriginalName(), parent.getNativeName());
            V5SummaryFilter summaryFilter = (V5SummaryFilter)parent.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER);
            throw new XQERuntimeException(XQEMessageKeys.PLN_V5AtClauseNotSupportedInStdAggrFilter, summaryFilter.getOriginalExpression(), parent.getNativeName());
        }

        traceNodeCondition(true, "The V5AggregateAtClause will get transformed to the FOR-clause of the inner aggregate", xqeTrace);
        return true;
    }
}
