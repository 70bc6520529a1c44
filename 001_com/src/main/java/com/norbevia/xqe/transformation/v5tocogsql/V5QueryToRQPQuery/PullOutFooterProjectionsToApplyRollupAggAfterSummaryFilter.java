package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Query-planning pass that relocates footer projections of fact queries and of the summary-filter
 * subquery into the outermost query, so rollup aggregates are computed after the summary filter is
 * applied.
 */
public class PullOutFooterProjectionsToApplyRollupAggAfterSummaryFilter extends
        RQPTransformation {

    public PullOutFooterProjectionsToApplyRollupAggAfterSummaryFilter() {
        mName = "PullOutFooterProjectionsToApplyRollupAggAfterSummaryFilter.";
        mPassNumbers = new int[] { 122 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    /*
     * Footer projections are typical projections with the footerHeaderItem
     * property set to true. This method pulls out the footer projections of
     * the fact queries and of the subquery for summary filters whose
     * expression has aggregates with a scope higher than the lowest level of
     * grouping of the main query. Their expression is moved to the outermost
     * query, referencing the subquery for summary filters, and footer items
     * that are no longer referenced by their parent query are removed.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        RQPQuery rootQuery = (RQPQuery) node;
        // move footer projections from factQueries to the outermost query
        RQPFactManager factManager = rootQuery.getFactManager();
        List<RQPQuery> factQueries = factManager
                .getRQPQueriesOriginatedFromRQPFactQueries();

        // Fact queries are processed before the summary-filter subquery, so refs rewritten by the
        // first pass can still be matched when the second pass looks for projections with the same
        // expression.
        for (RQPQuery factQuery : factQueries) {
            pullOutFooterProjections(env, rootQuery, factQuery);
        }

        // Pruning runs after each pull-out phase, so footers orphaned by the fact-query phase are
        // gone before the summary-filter subquery is examined.
        removeUnreferencedFooterProjections(rootQuery);

        RQPQuery subQueryForSummaryFilters = rootQuery
                .getSubqueryForSummaryFilters();
        // move footer projections from RQPSF to the outermost query
        pullOutFooterProjections(env, rootQuery, subQueryForSummaryFilters);

        removeUnreferencedFooterProjections(rootQuery);
        
        /*
         * Mark that query has already been processed, so
         * we don't try to process it again.
         */
        rootQuery.setPropertyValue("pullOutFooter", true);

    }

    /*
     * Remove footer items from RQPQueries under the root query if the footer
     * item is not referenced by its parent query
     */
    private void removeUnreferencedFooterProjections(RQPQuery rootQuery) {
        // The walk does not search inside nested query scopes, and each query is checked only
        // against its immediate parent.
        List<IXQEQueryNode> rqpQueries = rootQuery.getDescendantsOfTypeOrdered(
                RQPNodeTypeEnum.RQPQUERY, false);
        for (IXQEQueryNode node : rqpQueries) {
            RQPQuery rqpQuery = (RQPQuery) node;
            List<RQPDataItem> footerProjections = getFooterProjections(rqpQuery);
            List<RQPDataItem> footersToBeDeleted = new ArrayList<RQPDataItem>();
            for (RQPDataItem footerProjection : footerProjections) {
                if (isNotReferencedInParentQuery(rqpQuery, footerProjection)) {
                    footersToBeDeleted.add(footerProjection);
                }
            }
            // Deletion is deferred to a second loop so the projection list is not changed while it
            // is being scanned.
            for (RQPDataItem footerProjection : footersToBeDeleted) {
                footerProjection.detach();
            }
        }
    }

    /*
     * Verify if the footer item is referenced in parent query
     */
    private boolean isNotReferencedInParentQuery(RQPQuery rqpQuery,
            RQPDataItem footerProjection) {
        RQPQuery parentRQPQuery = RQPNode.getRQPQuery(rqpQuery);
        String footerProjectionName = footerProjection.getName();
        // parent query is referencing data item by its name
        // check the lists of the parent query that may hold such references
        int[] listsToCheck = { RQPNodeTypeEnum.RQPPROJECTIONLIST, RQPNodeTypeEnum.RQPDETAILFILTERLIST };
        for (int listType : listsToCheck) {
            IXQEQueryNode list = parentRQPQuery.getFirstChildByType(listType);
            if (list != null) {
                for (int i = 0; i < list.getNumberChildren(); i++) {
                    IXQEQueryNode childNode = list.getChild(i);
                    // look for dataItemRef referencing a dataItem named as footerProjectionName
                    IXQEQueryNode refsToSubqueries[] = childNode
                            .getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
                    for (IXQEQueryNode r : refsToSubqueries) {
                        RQPDataItemRef ref = (RQPDataItemRef) r;
                        if (ref.getQueryName().equals(rqpQuery.getName())
                                && ref.getName().equals(footerProjectionName)) {
                            // found reference to the subquery dataItem
                            return false;
                        }
                    }
                }
            }
        }
        // When the parent has neither list, no reference can be found, so the footer counts as
        // unreferenced and will be removed.
        return true;
    }

    /*
     * Fetch footer projections - they are typical projections that have their
     * footerHeaderItem property set to true.
     */
    private List<RQPDataItem> getFooterProjections(RQPQuery rootQuery) {
        RQPProjectionList projectionList = rootQuery.getProjectionList();
        IXQEQueryNode[] projections = projectionList.getChildren();
        List<RQPDataItem> footerProjections = new ArrayList<RQPDataItem>();
        for (IXQEQueryNode child : projections) {
            // Every child of the projection list is assumed to be an RQPDataItem; any other node
            // type would throw ClassCastException.
            RQPDataItem projection = (RQPDataItem) child;
            if (projection.isFooterHeaderItem()) {
                footerProjections.add(projection);
            }
        }
        return footerProjections;
    }

    /*
     * This is to use in node condition to check if a top level query has any
     * footer items
     */
    private boolean hasFooterProjections(RQPQuery rootQuery) {
        RQPProjectionList projectionList = rootQuery.getProjectionList();
        IXQEQueryNode[] projections = projectionList.getChildren();
        for (IXQEQueryNode child : projections) {
            RQPDataItem projection = (RQPDataItem) child;
            if (projection.isFooterHeaderItem()) {
                return true;
            }
        }
        return false;
    }

    /*
     * Pull out the footer projections from the subQuery if they have aggregates
     * whose scope is higher than lowest level grouping
     */
    private void pullOutFooterProjections(PlanningEnvironment env,
            RQPQuery rootQuery, RQPQuery subQuery) {
        List<RQPDataItem> footerProjections = getFooterProjections(subQuery);
        List<RQPDataItem> groupingItemsOfMainQuery = rootQuery
                .getProjectionsMarkedAsGroupingColumns();
        for (RQPDataItem footerProjection : footerProjections) {
            if (dataItemHasAggregateWithHigherScopeThanLowestLevelSummary(
                    footerProjection, groupingItemsOfMainQuery)) {
                pullOutFooterProjection(env, rootQuery, footerProjection);
            }
        }
    }

    /*
     * Pull out the footer projection from its subQuery: if the outermost query
     * has a projection with the same name that does not involve multiple
     * facts, its expression is replaced with the updated footer expression;
     * otherwise the footers referencing it are updated.
     */
    private void pullOutFooterProjection(PlanningEnvironment env,
            RQPQuery rootQuery, RQPDataItem footerProjectionInSubQuery) {
        String footerProjectionName = footerProjectionInSubQuery.getName();
        RQPDataItem footerProjectionInOuterMostQuery = rootQuery
                .findProjection(footerProjectionName);

        // The new expression is built before the branch, so both the direct replacement and the
        // multi-fact path use the same rewritten copy.
        IXQEQueryNode newFooterExpr = updateFooterExpression(env, rootQuery,
                footerProjectionInSubQuery);

        // A same-named outer projection is overwritten only when it does not involve multiple
        // facts; otherwise it is left as is, and the footers that reference the summary-filter
        // subquery are rewritten instead.
        if (footerProjectionInOuterMostQuery != null && footerProjectionInOuterMostQuery.getPropertyValue("involvesMultiFact") == null) {
            // replace the expression of this footer item with newFooterExpr
            footerProjectionInOuterMostQuery.getExpression().detach();
            footerProjectionInOuterMostQuery.addChild(newFooterExpr);
        } else {
            updateFooterInvolvingMultiFacts(env, rootQuery,
                    footerProjectionInSubQuery, newFooterExpr);
        }

    }

    /*
     * Replace dataItemRefs in footers referencing the projection of the
     * subquery for summary filters that matches footerInFactQuery with a new
     * copy of the updated expression
     */
    private void updateFooterInvolvingMultiFacts(PlanningEnvironment env,
            RQPQuery rootQuery, RQPDataItem footerInFactQuery,
            IXQEQueryNode newExpr) {
        RQPDataItemRef diRef = RQPDataItemRef.create(env, footerInFactQuery);
        RQPQuery subqueryForSummaryFilter = rootQuery
                .getSubqueryForSummaryFilters();
        RQPDataItem matchingProjection = rootQuery
                .getSubqueryForSummaryFilters()
                .getRQPDataItemWithSameExpression(diRef);
        // When the summary-filter subquery has no projection with the same expression, nothing is
        // rewritten and the isFooterItem flag is not set.
        if (matchingProjection == null) {
            return;
        }
        String queryName = subqueryForSummaryFilter.getName();
        String projName = matchingProjection.getName();

        List<RQPDataItem> allFooters = getFooterProjections(rootQuery);

        for (RQPDataItem footer : allFooters) {
            IXQEQueryNode refsInFooter[] = footer.getDescendantsOfType(
                    RQPNodeTypeEnum.RQPDATAITEMREF, false);
            for (IXQEQueryNode refNode : refsInFooter) {
                RQPDataItemRef ref = (RQPDataItemRef) refNode;
                if (ref.getQueryName().equals(queryName)
                        && ref.getName().equals(projName)) {
                    IXQEQueryNode parent = ref.getParent();
                    // If the ref sits directly inside a standard aggregate whose scope matches
                    // newExpr, the whole wrapper is replaced so the same aggregate is not nested
                    // twice. For example, total(ref for X) with newExpr total(... for X) becomes
                    // total(... for X).
                    if (nestedSummaryFunctionWithSameScope(newExpr, parent)) {
                        IXQEQueryNode gParent = parent.getParent();
                        int pos = gParent.getPositionOfChild(parent);
                        parent.detach();
                        // The copy is inserted at the old position so operand order in the
                        // grandparent is kept.
                        gParent.addChild(env.getNodeFactory().deepCopyNode(newExpr), pos);
                    } else {
                        // Each replacement gets its own deep copy, because one node cannot sit
                        // under several parents.
                        ref.exchange(env.getNodeFactory().deepCopyNode(newExpr));
                    }
                }
            }
        }

        // reflect the fact that this is now a footer header item
        matchingProjection.setPropertyValue("isFooterItem", true);
    }

    /*
     * 1. Check if newExpr is a standard aggregate.
     * 2. Check if the parent of the dataitem ref is a standard aggregate.
     * 3. Check if the scope of newExpr and the parent is same
     */
    private boolean nestedSummaryFunctionWithSameScope(IXQEQueryNode newExpr,
            IXQEQueryNode parent) {
        if (!ExpressionAnalyzer.isStandardAggregate(newExpr)) {
            return false;
        }

        if (!ExpressionAnalyzer.isStandardAggregate(parent)) {
            return false;
        }

        //check if the scope of parent(footer's parent) is same as the scope of newExpr
        return hasSameScope(newExpr, parent);
    }

    /*
     * Return true if the for clauses of two given aggregate functions are
     * equivalent, comparing their children in order.
     */
    private boolean hasSameScope(IXQEQueryNode func1, IXQEQueryNode func2) {
        // 1. Get the for clauses of both functions
        IXQEQueryNode innerForClause = ((V5AggregateFunction) (func1))
                .getForClause();
        IXQEQueryNode outerForClause = ((V5AggregateFunction) (func2))
                .getForClause();
        // Missing and empty for clauses are treated as the same scope. A null clause compared with
        // a non-empty one ends in the count check and returns false.
        if (null == innerForClause && null == outerForClause) {
            return true;
        }
        int nbChildren1 = innerForClause == null ? 0 : innerForClause.getNumberChildren();
        int nbChildren2 = outerForClause == null ? 0 : outerForClause.getNumberChildren();

        if (nbChildren1 == 0 && nbChildren2 == 0) {
            return true;
        }
        if (nbChildren1 != nbChildren2) {
            return false;
        }
        for (int i = 0; i < nbChildren1; i++) {
            // deep compare children
            if (!innerForClause.getChild(i).isSameExpression(
                    outerForClause.getChild(i), false)) {
                return false;
            }
        }
        return true;
    }

    /*
     * Make a deep copy of the footerProjectionInSubQuery's expression and then
     * update any RQPDataItemRef to point to the subquery for summary filters of
     * the rootQuery, and the rollup aggregate operand to avoid double counting.
     */
    private IXQEQueryNode updateFooterExpression(PlanningEnvironment env,
            RQPQuery rootQuery, RQPDataItem footerProjectionInSubQuery) {
        // The subquery's expression is copied, not moved. It stays valid until its projection is
        // pruned and is also used as the original in the double-counting check below.
        IXQEQueryNode newFooterExpr = env.getNodeFactory().deepCopyNode((footerProjectionInSubQuery.getExpression()));
        RQPQuery subQueryForSF = rootQuery.getSubqueryForSummaryFilters();
        String subQueryForSFName = subQueryForSF.getName();
        // get the dataItemRefs in the deepCopy of the expression so that they can be updated accordingly
        IXQEQueryNode refItems[] = newFooterExpr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
        for (IXQEQueryNode refItem : refItems) {
            RQPDataItemRef rqpRefItem = (RQPDataItemRef) refItem;
            /*
             * The referenced dataItem is resolved to a dataItem in
             * subQueryForSF with the same expression - if not found there,
             * the fact item is cloned into subQueryForSF when possible. The
             * ref is then updated to point to subQueryForSF.
             */
            RQPQuery parentQuery = footerProjectionInSubQuery
                    .getParentRQPQuery();

            RQPDataItem refDataItem = rqpRefItem
                    .getReferencedItem(parentQuery);
            // Refs are redirected to whichever summary-filter item has an equivalent expression,
            // so the item name can differ from the original ref name.
            RQPDataItem dataItemInRQ0 = subQueryForSF
                    .getRQPDataItemWithSameExpression(refDataItem);

            if (dataItemInRQ0 == null) {
                dataItemInRQ0 = cloneFactItems(env, subQueryForSF, rqpRefItem,
                        refDataItem, parentQuery);
            }
            if (dataItemInRQ0 != null) {
                rqpRefItem.setName(dataItemInRQ0.getName());
            }
            // The query name is always redirected, even when no matching item was found or cloned,
            // in which case the old item name is kept.
            rqpRefItem.setQueryName(subQueryForSFName);
        }
        updateOperandExpressionToAvoidDoubleCounting(env,
                footerProjectionInSubQuery.getExpression(), rootQuery,
                newFooterExpr);

        return newFooterExpr;
    }

    private RQPDataItem cloneFactItems(PlanningEnvironment env,
            RQPQuery subQueryForSF, RQPDataItemRef rqpRefItem,
            RQPDataItem refDataItem, RQPQuery parentQuery) {
        RQPDataItem dataItemInRQ0;
        IXQEQueryNode parent = rqpRefItem.getParent();

        // A clone is made only when the ref is the first operand of a summary function; otherwise
        // the caller keeps the ref's old item name.
        if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN
                && parent.getPositionOfChild(rqpRefItem) == 0) {

            // Two items are created: one in the fact query that holds a copy of the ref, and one
            // in the summary-filter subquery that references it by name. This chains the value up
            // one level.
            RQPDataItem clonedItemInFS = parentQuery.createRQPDataItem(env,
                    refDataItem.getName());
            clonedItemInFS.addChild(env.getNodeFactory()
                    .deepCopyNode(rqpRefItem));

            RQPDataItem clonedItemInRSF = subQueryForSF.createRQPDataItem(env,
                    clonedItemInFS.getName());
            RQPDataItemRef ref = RQPDataItemRef.create(env,
                    parentQuery.getName(), clonedItemInFS.getName());
            clonedItemInRSF.addChild(ref);

            dataItemInRQ0 = clonedItemInRSF;
        } else {
            dataItemInRQ0 = null;
        }
        return dataItemInRQ0;
    }

    /*
     * Avoid double counting: get the operandScope (the grouping items of the
     * fact query the operand comes from). If the operand has fewer grouping
     * items than the grouping of the mainQuery, the operand will create double
     * countings if it is summarized. We use row_number to get a unique number
     * so summarization does not double count the values.
     */
    private void updateOperandExpressionToAvoidDoubleCounting(
            PlanningEnvironment env, IXQEQueryNode originalFooterExpr,
            RQPQuery rootQuery, 
            IXQEQueryNode footerExprToBeUpdated) {
        // Despite the name, this continues only for standard rollup aggregates whose subtype is
        // not 4 or 6. For the other cases there is nothing to rewrite.
        if(!rollupAggIsMinOrMax(originalFooterExpr)){
            return;
        }
        //The expression has the form of rollupAggregate(operand)
        IXQEQueryNode operand = originalFooterExpr.getChild(0);
        IXQEQueryNode operandGroupingItems[] = getOperandScope(operand);
        List<RQPDataItem> groupingItemsOfMainQuery = rootQuery
                .getProjectionsMarkedAsGroupingColumns();


        // A row-number guard is needed only when the operand is grouped more coarsely than the
        // main query, meaning its value repeats across several main-query rows. For example, with
        // 1 operand grouping item and 3 main grouping items, each operand value repeats per finer
        // row.
        if (operandGroupingItems != null
                && operandGroupingItems.length < groupingItemsOfMainQuery
                        .size()) {
            // substitute operand grouping items with corresponding RQ grouping items
            List<IXQEQueryNode> operandScope = new ArrayList<IXQEQueryNode>();
            for (IXQEQueryNode gi : operandGroupingItems) {
                RQPDataItemSelfRef operandGroupingItem = (RQPDataItemSelfRef) gi;
                for (RQPDataItem item : groupingItemsOfMainQuery) {
                    if (operandGroupingItem.getName().equals(item.getName())) {
                        operandScope.add(item.getExpression());
                        break;
                    }
                }
            }
            // The guard is partitioned by the main-query expressions that match the operand's
            // grouping. If any operand grouping item has no match by name, a partial partition
            // could merge distinct groups, so nothing is rewritten.
            if(operandScope.size() <  operandGroupingItems.length){
                //Some operand grouping items have no matching grouping item
                //in the main query, so bailing out...
                return;
            }
            IXQEQueryNode operandInFooterExprToBeUpdated = footerExprToBeUpdated.getChild(0);
            IXQEQueryNode caseExpr = createCaseStmOnRowIDForFooterExpr(env,rootQuery, operandScope,operandInFooterExprToBeUpdated);
            // The case expression is inserted as child 0. It wraps the operand, which is passed
            // into it and used as the sort item, so the summary sees each value only once per
            // partition.
            footerExprToBeUpdated.addChild(caseExpr, 0);
        }
    }

    /*
     * The method returns the operand grouping items Currently only operand has
     * been moved to factQuery (but no summary filters) is supported
     */
    private IXQEQueryNode[] getOperandScope(IXQEQueryNode operand) {
        // only an operand that is a reference to a dataItem is supported
        if (!(operand instanceof RQPDataItemRef)) {
            return null;
        }
        RQPDataItemRef operandRef = (RQPDataItemRef) operand;
        RQPQuery subQuery = RQPNode.getRQPQuery(operand).getSubquery(
                operandRef.getQueryName());
        if (null == subQuery) {
            return null;
        }
        // When the ref points at the summary-filter subquery or at a query other than type 801024,
        // it is followed one more level to the query that owns the item. Only that query's
        // grouping items are used.
        if (subQuery.isSubqueryForSummaryFilters()
                || subQuery.getType() != RQPNodeTypeEnum.RQPSUMMARYQUERY) {
            RQPDataItem operandItem = operandRef.getReferencedItem();
            if (null == operandItem) {
                return null;
            }
            subQuery = RQPNode.getRQPQuery(operandItem);
            if (subQuery == null || subQuery.getType() != RQPNodeTypeEnum.RQPSUMMARYQUERY) {
                // unsupported for now
                return null;
            }
        }
        return subQuery.getGroupingItems();
    }

    /*
     * Check if we are getting the operand from a rollup aggregate function and
     * the rollup aggregate is not max and not min
     */
    private boolean rollupAggIsMinOrMax(IXQEQueryNode originalFooterExpr) {
        if(!ExpressionAnalyzer.isRollupAggregateNode(originalFooterExpr)){
            return false;
        }
        if(ExpressionAnalyzer.isStandardAggregate(originalFooterExpr)){
            int subType = ((V5ValueSummaryFunction)originalFooterExpr).getSubType();
            if(subType == V5AggregateFunctionSubtype.SUBTYPE_MINIMUM || subType == V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM){
                return false;
            }
            return true;
        }
        return false;
    }

    /*
     * Returns true if an aggregate in the expression of the dataItem, or in
     * any dataItem it references (checked recursively), has a scope higher
     * than the lowest level grouping of the mainQuery. Terminates early on
     * the first such aggregate.
     */
    private boolean dataItemHasAggregateWithHigherScopeThanLowestLevelSummary(
            RQPDataItem dataItem, List<RQPDataItem> groupingItemsOfMainQuery) {
        boolean hasAggregateWithHigherScope = false;
        // get all aggregate nodes in the expression of the DataItem node
        IXQEQueryNode expr = dataItem.getExpression();
        IXQEQueryNode[] aggrNodes = ExpressionAnalyzer.getAggregateNodes(expr);

        for (IXQEQueryNode aggrNode : aggrNodes) {
            // Get the aggregate scope
            IXQEQueryNode[] aggrScope = ExpressionAnalyzer
                    .getAggregateScope((V5AggregateFunction) aggrNode);
            List<IXQEQueryNode> aggrScopeList = Arrays.asList(aggrScope);
            if (ExpressionAnalyzer.isHigherScope(aggrScopeList,
                    groupingItemsOfMainQuery, true)) {
                hasAggregateWithHigherScope = true;
                // early termination of the loop
                break;
            }

        }
        // Referenced items are searched only when the item's own expression has no higher-scope
        // aggregate. The search is depth-first and stops at the first hit.
        if (!hasAggregateWithHigherScope) {
            // recursively check if the dataItems in the expression of the dataItem have a higher scope too.
            IXQEQueryNode[] diRefs = dataItem.getDescendantsOfType(
                    RQPNodeTypeEnum.RQPDATAITEMREF, false);
            for (IXQEQueryNode diRef : diRefs) {
                // Recursion assumes every ref resolves to an item. A cycle of refs between items
                // would not terminate.
                RQPDataItem refItem = ((RQPDataItemRef) diRef)
                        .getReferencedItem();
                if (dataItemHasAggregateWithHigherScopeThanLowestLevelSummary(
                        refItem, groupingItemsOfMainQuery)) {
                    hasAggregateWithHigherScope = true;
                    break;
                }
            }
        }
        return hasAggregateWithHigherScope;
    }

    /*
     * Wrap the operand in a case expression on a row number partitioned by
     * rowNumberPartition and sorted by the operand.
     */
    private IXQEQueryNode createCaseStmOnRowIDForFooterExpr(
            PlanningEnvironment env, RQPQuery rootQuery, List<IXQEQueryNode> rowNumberPartition,
            IXQEQueryNode operandExpr) {

        List<IXQEQueryNode> sortItems = new ArrayList<IXQEQueryNode>();
        sortItems.add(operandExpr);
        // create for ROW_NUMBER().

        IXQEQueryNode rowNumberExpr = ExpressionAnalyzer.createRowNumberExpr(
                env.getNodeFactory(), rowNumberPartition, sortItems);
        IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(
                env.getNodeFactory(), rowNumberExpr, operandExpr);
        return caseExpr;

    }

    

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        if (!super.passesNodeCondition(node, env)) {
            return false;
        }

        XQETrace trace = env.getTrace();
        /*
         * We should have a node to add the footer items to, so we should have
         * summary filter which has already been pulled out
         */
        if(node.getBooleanPropertyValue("hasSummaryFilterAfterStitch")==null){
            traceNodeCondition(false, "The multi-fact query doesn't have summary filter after the stitch.", trace);
            return false;
            
        }
        RQPQuery rootQuery = (RQPQuery) node;
        /*
         * if there is no footer projection, then no need to pull out any
         * projections
         */
        if (!hasFooterProjections(rootQuery)) {
            traceNodeCondition(false,
                    "The multi-fact query doesn't have footer projections.",
                    trace);
            return false;
        }

        traceNodeCondition(true,
                "The footer projections will be pulled from fact streams to outermost query.",
                trace);
        return true;
    }

}
