package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPFooterQuery;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Move footer items to footer query.
 */
public class MoveFooterItemsToFooterQuery extends RQPTransformation {

    public MoveFooterItemsToFooterQuery() {
        mName = "Move footer items to footer query.";
        mPassNumbers = new int[] { 45 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPPROJECTIONLIST };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        final RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        // The grouping items of each value set are computed once, before any item is moved.
        final HashMap<V5ValueSet,List<V5DataItem>> footerScopes = getGroupingItemsOfEachValueSetLevel(rqpQuery);
        for (final IXQEQueryNode child : node.getChildren()) {
            RQPDataItem projection = (RQPDataItem)child;
            if (projection.isFooterHeaderItem() || projection.isGroupBodyItemOfNonLastValueSet()) {
                // skip items that contain a descendant of type 801009
                if (projection.hasDescendantOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false)) {
                    continue;
                }
                // The map holds an entry for every value set of the root query, and an empty list
                // when a value set has no grouping items; it returns null for a rollup scope that
                // is not one of them.
                List<V5DataItem> footerScope = footerScopes.get(projection.getRollupScope());
                if (needToBeMovedToFooterQuery(environment, rqpQuery, projection, footerScope)) {
                    moveFooterItemToFooterQuery(environment, rqpQuery, projection, footerScope);
                }
            }
        }
    }
    
    private HashMap<V5ValueSet, List<V5DataItem>> getGroupingItemsOfEachValueSetLevel(final RQPQuery rqpQuery) {
        RQPQuery rootQuery = rqpQuery.getRootRQPQuery();
        List<IXQEQueryNode> valueSets = rootQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
        HashMap<V5ValueSet, List<V5DataItem>> footerScopes = new HashMap<V5ValueSet, List<V5DataItem>>();
        for (IXQEQueryNode vs : valueSets) {
            V5ValueSet valueSet = (V5ValueSet)vs;
            List<V5DataItem> groupingItems = ProcessDataItemRefInValueSet.getGroupingItems(valueSet, rootQuery, true);
            // An empty list is stored as it is, and it is never filtered.
            if (groupingItems.size() > 0) {
                // A fact query keeps only the grouping items it projects, so its footer scope can
                // be smaller than the value set's.
                if (rqpQuery.isFactQuery()) {
                    // For a fact query, keep only the grouping items that this query projects
                    groupingItems = filterOutGroupingItemsNotInScope(rqpQuery, groupingItems);
                    footerScopes.put(valueSet, groupingItems);
                } else {
                    footerScopes.put(valueSet, groupingItems);
                }
            } else {
                // no grouping items, add anyway
                footerScopes.put(valueSet, groupingItems);
            }
        }
        return footerScopes;
    }

    private List<V5DataItem> filterOutGroupingItemsNotInScope(RQPQuery factStreamQuery,
            List<V5DataItem> groupingItems) {
        List<V5DataItem> retGroupingItems = groupingItems;
        for (V5DataItem di : groupingItems) {
            // The projection list is looked up again on each pass; it does not change inside this
            // loop.
            RQPProjectionList projList = factStreamQuery.getProjectionList();
            // if the grouping item is not in the proj list, 
            // then it need not be in the new scope. 
            boolean found = false;
            for (int i = 0; i < projList.getNumberChildren(); i++) {
                RQPDataItem projection = (RQPDataItem)projList.getChild(i);
                // The match is by name only: the projection must be a grouping item and its
                // original name must equal the data item's name property.
                if (isSameGroupingItem(di, projection)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // The input list is copied only when the first item has to be dropped, so the
                // caller's list is never changed; if every grouping item is projected, the same
                // list instance is returned.
                if (retGroupingItems == groupingItems) {
                    retGroupingItems = new ArrayList<V5DataItem>();
                    retGroupingItems.addAll(groupingItems);
                }
                // remove() drops only the first equal element, once per entry of the input list,
                // so duplicates in the input are removed as many times as they occur.
                retGroupingItems.remove(di);
            }
        }
        return retGroupingItems;
    }

    private boolean isSameGroupingItem(V5DataItem di, RQPDataItem projection) {
        if (!projection.isGroupingItem()) {
            return false;
        }
        return di.getNameProperty().equals(
                projection.getOriginalName());
    }

    private void moveFooterItemToFooterQuery(PlanningEnvironment env, RQPQuery rqpQuery, RQPDataItem item, 
        List<V5DataItem> groupingItems) {
        IXQEQueryNode aggregates[] = ExpressionAnalyzer.getAggregateNodes(item);
        for (int i = 0; i < aggregates.length; i++) {
            V5AggregateFunction aggregate = (V5AggregateFunction) aggregates[i];
            // Aggregates that have no ancestor of type 801008 are not moved.
            IXQEQueryNode di = aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
            if (di != null) {
                if (aggregate.getRollupAggregateNode()
                    || ExpressionAnalyzer.isAnalyticFunction(aggregate)
                    || ExpressionAnalyzer.isRunningMovingFunction(aggregate)) {
                    // There are cases where an analytic or running/moving aggregate with default scope, when summary filters are
                    // present, should be normalized to the default summary query. We want to prevent those analytic/running moving
                    // aggregates from being moved into the footer query in those cases.
                    if (analyticOrRMFunctionWithDefaultScopeAndSummaryFilter(env, rqpQuery, item, aggregate, groupingItems)) {
                        // Aggregates that should go to the default summary query are left where
                        // they are.
                        continue;
                    }
                    // skip aggregates that already sit under a footer query or under a node of type 801024
                    if (aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPFOOTERQUERY) != null) {
                        continue;
                    }
                    if (aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPSUMMARYQUERY) != null) {
                        continue;
                    }
                    // A standard aggregate with an automatic for clause is moved to the footer
                    // query of the item's rollup scope.
                    if (ExpressionAnalyzer.isStandardAggregateWithAutoForClause(aggregate)) {
                        // If the aggregate contains analytic, moving or running functions, only footer queries are
                        // searched; otherwise matching summary queries are searched as well.
                        if (ExpressionAnalyzer.hasAnalyticMovingRunningFunctions(aggregate)) {
                           // Passing false limits the search to footer queries, so a matching
                           // summary query is not reused.
                           moveFooterExpressionToFooterQueryMatchingQRDLevel(env, rqpQuery, item, aggregate, groupingItems, false);
                        }
                        else {
                            moveFooterExpressionToFooterQueryMatchingQRDLevel(env, rqpQuery, item, aggregate, groupingItems, true);
                        }
                    }
                    // This check is not an else branch, so an aggregate that matched the check
                    // above can also be handled here.
                    if (ExpressionAnalyzer.isAnalyticOrRunningMovingFunction(aggregate)) {
                        V5AggregateFunction analyticFunctionOperand = ExpressionAnalyzer.getStdAggregateOperandOfAnalyticFunction(aggregate);
                        if (analyticFunctionOperand != null) {
                            // if we have a _max() or _min() with a rollup scope, then we want the _total_ or _running_total_ 
                            // operand of it to be moved to a footer with the same QRDLevel as the rollup scope.  
                            if (analyticFunctionOperand.getRollupAggregateNode() 
                                    && ExpressionAnalyzer.isStandardAggregateWithAutoForClause(analyticFunctionOperand)) {
                                // Passing true lets a summary query with the same grouping items
                                // be reused before a footer query is created.
                                moveFooterExpressionToFooterQueryMatchingQRDLevel(env, rqpQuery, item, aggregate, groupingItems, true);
                            }
                            else {
                                // if _total_ or _running_total_ has an arbitrary scope
                                // the whole argument has to go to a summary which has the same scope 
                                // as the for clause of its operand
                                moveFooterExpressionToSummaryQueryMatchingOperandForClause(env, rqpQuery, item, 
                                        aggregate, analyticFunctionOperand);
                            }
                        }
                    }
                }
            }
        }
    }
    

    private boolean analyticOrRMFunctionWithDefaultScopeAndSummaryFilter(PlanningEnvironment env, RQPQuery rqpQuery, RQPDataItem item, V5AggregateFunction aggregate,
            List<V5DataItem> groupingItems) {
        if (ExpressionAnalyzer.isAnalyticFunction(aggregate) || ExpressionAnalyzer.isRunningMovingFunction(aggregate)) {
            // The footer query is only looked up when summary filters exist; the lookup can create
            // a new footer query as a side effect.
            if (rqpQuery.getRQPSummaryFilterList() != null && footerQueryOfLevelIsDefaultSummaryQuery(env, rqpQuery, item, aggregate, groupingItems)) {
                
                return true;
            }
        }
        return false;
    }

    private boolean footerQueryOfLevelIsDefaultSummaryQuery(PlanningEnvironment env, RQPQuery rqpQuery, RQPDataItem item, V5AggregateFunction aggregate, List<V5DataItem> groupingItems) {
        V5ValueSet valueSetOfItem = item.getRollupScope();
        // Check whether the footer query for the value set of the item would be the
        // default summary query. If so we donot wish to move this item to the footer query.
        RQPSummaryQuery footerQuery = getFooterQueryOfLevel(env, rqpQuery, valueSetOfItem, groupingItems, true);
        // The comparison is by identity with the query's default summary query.
        if (footerQuery == rqpQuery.getDefaultSummaryQuery()) {
            return true;
        }
        return false;
    }

    private void moveFooterExpressionToFooterQueryMatchingQRDLevel(PlanningEnvironment env, RQPQuery rqpQuery, RQPDataItem item,
                                                                   V5AggregateFunction aggregate, 
                                                                   List<V5DataItem> groupingItems, boolean searchSummaryQueries) {
        V5ValueSet valueSetOfItem = item.getRollupScope();
        RQPSummaryQuery footerQuery = getFooterQueryOfLevel(env, rqpQuery, valueSetOfItem, groupingItems, searchSummaryQueries);
        // normalize the aggregate into the footer query
        MoveGroupingItemsToSubQuery.createRQPDataItemInSubQueryAndRefInParentQuery(env, footerQuery, aggregate, item.getName(), false);
    }

    /* 
     * This method is for the part which has _total_ or _running_total_ with an arbitrary scope: 
     * the whole argument goes to a summary query whose scope matches the for clause of the operand.
     * If the operand is a standard rollup aggregate, its for clause is detached afterwards.
     */       
    private void moveFooterExpressionToSummaryQueryMatchingOperandForClause(PlanningEnvironment env, RQPQuery rqpQuery,
                                                                            RQPDataItem item, V5AggregateFunction aggregate, 
                                                                            V5AggregateFunction analyticFunctionOperand) {
        // The summary query is chosen from the operand's for clause, not from the item's rollup
        // scope.
        RQPQuery summaryQuery = RQPSummaryQuery.getSummaryQueryMatchingAggregateForClause(env, analyticFunctionOperand, 
                new int[] {RQPNodeTypeEnum.RQPSUMMARYQUERY});
        // normalize the aggregate into the summary query
        MoveGroupingItemsToSubQuery.createRQPDataItemInSubQueryAndRefInParentQuery(env, summaryQuery, aggregate, item.getName(), true);
        // The for clause is detached only after the aggregate has been moved, so the summary query
        // is chosen using that for clause.
        if (ExpressionAnalyzer.isStandardAggregate(analyticFunctionOperand) && analyticFunctionOperand.getRollupAggregateNode()) {
            V5AggregateBreakClause forClause = analyticFunctionOperand.getForClause();
            if (forClause != null) {
                forClause.detach();
            }
        }
    }

    private boolean needToBeMovedToFooterQuery(PlanningEnvironment env, RQPQuery rqpQuery, RQPDataItem item,
            List<V5DataItem> groupingItems) {
        boolean needToGenerateExplicitForClauseOnRollupAggs = false;
        List<IXQEQueryNode> outermostAggs = ExpressionAnalyzer.getOutermostAggregates(item);
        // An item with no aggregates has nothing to move.
        if (outermostAggs.size() == 0) {
            return false; 
        }
        for (final IXQEQueryNode outermostAgg : outermostAggs) {
            IXQEQueryNode aggregates[] = ExpressionAnalyzer.getAggregateNodes(outermostAgg);
            for (int i = 0; i < aggregates.length; i++) {
                V5AggregateFunction aggregate = (V5AggregateFunction) aggregates[i];
                // Check whether this item has an analytic or running/moving node
                // with default scope, when summary filters are present.
                // If so we want to retain the item in the main query, rather than a footer query.
                if (analyticOrRMFunctionWithDefaultScopeAndSummaryFilter(env, rqpQuery, item, aggregate, groupingItems)) {
                    // The property marks the item so that it stays in the main query; this returns
                    // false before any other aggregate of the item is examined.
                    item.setPropertyValue("containsAnalyticOrRunningMovingWithDefaultScopeAndSummaryFilter", true);
                    return false;
                }
                // Only nested aggregates are compared; the outermost aggregate is also returned in
                // its own aggregate list.
                if (aggregate != outermostAgg) {
                    if (ExpressionAnalyzer.isStandardAggregate(aggregate) && ExpressionAnalyzer.isStandardAggregate(outermostAgg)) {
                        // if the nested standard aggregate is at a higher scope, explicit for clauses
                        // are generated on the rollup aggregates below
                        if (nestedAggregateAtHigherScope((V5AggregateFunction)outermostAgg, aggregate, env)) {
                            needToGenerateExplicitForClauseOnRollupAggs = true;
                            // One nested aggregate at a higher scope is enough; the break leaves
                            // only the inner loop, and the check after it leaves the outer loop.
                            break;
                        }
                    }
                }
            }
            if (needToGenerateExplicitForClauseOnRollupAggs) {
                break;
            }
            if (ExpressionAnalyzer.isAnalyticOrRunningMovingFunction(outermostAgg)) {
                V5AggregateFunction operand = ExpressionAnalyzer.getStdAggregateOperandOfAnalyticFunction(outermostAgg);
                // if we have a _max() or _min() with a rollup scope or a for clause, then we want the _total_ or
                // _running_total_ operand of it to be moved to a summary with the matching scope.  
                if (operand != null && (operand.getRollupAggregateNode() || operand.getForClause() != null) ) {
                    return true;
                }
            }
            // Any outermost aggregate that is not a rollup aggregate keeps the whole item out of
            // the footer query, even if earlier outermost aggregates qualified.
            if (!ExpressionAnalyzer.isRollupAggregateNode(outermostAgg)) {
                return false;
            }
        }
        // The explicit for clauses are added only after the scan of every outermost aggregate has
        // finished, so the rollup flags are not removed while later aggregates are still being
        // checked.
        if (needToGenerateExplicitForClauseOnRollupAggs) {
            for (final IXQEQueryNode outermostAgg : outermostAggs) {
                // The conversion depends only on the query and the grouping items, so it gives the
                // same list on every pass of this loop.
                List<RQPDataItem> rqpGroupingItems = 
                    DistributeProjectionsInFactQueries.convertListV5DataItemToListRQPDataItem(
                            rqpQuery, groupingItems);
                List<IXQEQueryNode> rollupAggregates = ExpressionAnalyzer.getRollupAggregates(outermostAgg);
                for (final IXQEQueryNode rollupAggregate : rollupAggregates) {
                    // The rollup flag is removed before the for clause is added, so the aggregate
                    // is scoped by the explicit grouping items rather than by the rollup scope.
                    rollupAggregate.removeProperty("rollupAggregateNode");
                    DistributeProjectionsInFactQueries.addForClause(env, 
                            (V5AggregateFunction)rollupAggregate, rqpGroupingItems);
                }
            } 
        }
        return true;
    }

    private boolean nestedAggregateAtHigherScope(V5AggregateFunction outerAggregate,
            V5AggregateFunction nestedAggregate, final PlanningEnvironment env) {
        final IXQEQueryNode outerGroupingItems[] = DetectNoOpAggregates.getScope(outerAggregate,
                env);
        final IXQEQueryNode innerGroupingItems[] = DetectNoOpAggregates.getScope(nestedAggregate, env);
        // if both arrays are null or empty return false
        if ((innerGroupingItems == null || innerGroupingItems.length == 0) &&
                (outerGroupingItems == null || outerGroupingItems.length == 0))
            return false;
        // An inner aggregate with no scope and an outer one with a scope is treated as a higher
        // scope for the inner one.
        if (innerGroupingItems == null || innerGroupingItems.length == 0)
            return true;
        if (outerGroupingItems == null || outerGroupingItems.length == 0)
            return false;
        // Scopes of equal length never count as higher, whatever their contents; for example, two
        // scopes of two grouping items each return false even if they differ.
        if (outerGroupingItems.length == innerGroupingItems.length) {
            // Scopes of equal size are not treated as a higher scope
            for (final IXQEQueryNode oScope : outerGroupingItems) {
                boolean same = false;
                for (final IXQEQueryNode iScope : innerGroupingItems) {
                    if (oScope.isSameExpression(iScope, true))
                        same = true;
                }
            }
            return false;
        }
        // in this case we know the outer grouping items and the inner grouping items contain at least one element
        // Return true if the innerGroupingItems set is a subset of the outerGroupingItems set
        return RQPSummaryQuery.groupingItemsAreSubsetOf(innerGroupingItems, outerGroupingItems);
        
    }

    /**
     * Search for the footer query matching the set of grouping items.
     * If not found, creates the footer query
     * 
     * @param rqpQuery Current RQP query
     * @param valueSet aggregation level of the desired footer query
     * @param groupingItems the set of grouping items for the desired footer query
     * @return Returns the footer query matching the input query, or create one.
     */
    private RQPSummaryQuery getFooterQueryOfLevel(PlanningEnvironment env, RQPQuery rqpQuery, V5ValueSet valueSet, List<V5DataItem> groupingItems, boolean searchSummaryQueries) {
        IXQEQueryNode subQueryList = rqpQuery.getSubqueryList();
        for (final IXQEQueryNode subQuery : subQueryList.getChildren()) {
            // Only children of type 801012 are cast to RQPFooterQuery, so other subqueries are
            // skipped.
            if (subQuery.getType() == RQPNodeTypeEnum.RQPFOOTERQUERY) {
                RQPFooterQuery footerQuery = (RQPFooterQuery)subQuery;
                // Footer queries are matched by identity of the value set, not by an equal one.
                if ((footerQuery.getV5ValueSet() == valueSet)) {
                    return footerQuery;
                }
            }
        }
        // No matching footer, search for summary subQueries
        RQPQuery summaryQuery = null;
        if (searchSummaryQueries) {
            // Each slot is filled before the summary search, so the array has exactly one
            // expression per grouping item.
            IXQEQueryNode gpItems[] = new IXQEQueryNode[groupingItems.size()];
            for (int i = 0; i < groupingItems.size(); i++) {
                
                V5DataItem valueSetRefDataItem = groupingItems.get(i);
                // Aggregate grouping items in an auto-summary query are matched by their aggregate
                // expression; all others are matched by their detail expression.
                if (valueSetRefDataItem.isAggregate() && rqpQuery.isAutoSummaryTRUE() && 
                        (RQPUtilities.containsAnalyticOrMovingRunningOnDetailExpr(valueSetRefDataItem) ||
                        valueSetRefDataItem.isAggregate("calculated"))) {
                    // For valueSetRefDataItems which contain analytic/moving/running expressions that are based on
                    // measures, we would want to match any summary queries at the same grouping item levels.
                    // Use the aggregate expression instead of the detail expression here.
                    gpItems[i] = valueSetRefDataItem.getAggregateExpression();
                }
                else
                    gpItems[i] = valueSetRefDataItem.getDetailExpression();
            }
            summaryQuery = RQPSummaryQuery.getSummaryQueryMatchingGroupingItems(rqpQuery, gpItems,
                    new int[] {RQPNodeTypeEnum.RQPSUMMARYQUERY}, env);
        }
        // if no summary query is found, create a footer query
        if (summaryQuery == null) {
            return RQPFooterQuery.create(env, rqpQuery, groupingItems, valueSet);
        }
        return (RQPSummaryQuery)summaryQuery;
    }

    public  boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        final IXQEQueryNode parentQuery = node.getParent();
        // Only children of a node of type 801017 are considered.
        if (parentQuery.getType() != RQPNodeTypeEnum.RQPQUERY) {
            traceNodeCondition(false, "The parent query is not the main query", trace);
            return false;
        }
        // Multi-fact and bridge wrapper queries are left unchanged.
        if (((RQPQuery)parentQuery).isMultiFactQuery() || ((RQPQuery)parentQuery).isBridgeWrapperQuery()) {
            traceNodeCondition(false, "The RQPDataItem node is under a multi-fact RQP query", trace);
            return false;
        }
        final RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        // Scopes are computed in the same way as in apply, so this check and apply agree on which
        // items qualify.
        final HashMap<V5ValueSet,List<V5DataItem>> footerScopes = getGroupingItemsOfEachValueSetLevel(rqpQuery);
        final IXQEQueryNode projections[] = node.getChildren();
        for (final IXQEQueryNode child : projections) {
            RQPDataItem item = (RQPDataItem)child;
            if (item.isFooterHeaderItem() || item.isGroupBodyItemOfNonLastValueSet()) {
                // skip items that contain a descendant of type 801009
                if (item.hasDescendantOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false)) {
                    continue;
                }
                List <V5DataItem> footerScope = footerScopes.get(item.getRollupScope());
                // needToBeMovedToFooterQuery can set properties and add for clauses, so this check
                // can change the tree before apply runs.
                if (needToBeMovedToFooterQuery(environment, rqpQuery, item, footerScope)) {
                    traceNodeCondition(true, "There are footer items that need to be moved to the footer query", trace);
                    return true;
                } 
            }
        }
        traceNodeCondition(false, "There are no footer items that need to be moved to the footer query", trace);
        return false;
    }
}
