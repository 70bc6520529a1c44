package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPFactQuery;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSortItem;
import com.norbevia.xqe.ast.rqp.RQPSortList;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.CreateRQPSubqueryForSummaryFilters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Distributes the projection expressions in the root query to the appropriate fact queries for evaluation. Once all
 * projections have been handled, the footer expressions are converted to their OLAP aggregate form.
 */
public class DistributeProjectionsInFactQueries extends RQPTransformation
{

    /**
     * Constructor
     */
    public DistributeProjectionsInFactQueries()
    {
        // Runs only in planning pass 35 and only on nodes of type 801044; apply() casts the node
        // to RQPNode and passesNodeCondition casts it to RQPFactQuery.
        mName = "DistributeProjectionsInFactQueries";

        mPassNumbers = new int[]
        { 35 };
        mTypes = new int[]
        { RQPNodeTypeEnum.RQPFACTQUERY };
    }

    /**
     * The current node will always be a fact query. The fact queries and bridge queries of the root query are
     * initialized, then each projection of the root query is pushed down to its supporting fact queries or split
     * between them where necessary, else an error is issued. Finally, the footer expressions get their OLAP aggregate
     * form.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        RQPQuery rootQuery = ((RQPNode) node).getParentRQPQuery();
        RQPFactManager factManager = rootQuery.getFactManager();
        // Fact and bridge queries are initialized before any projection is pushed down, because
        // the push-down calls below look up supporting streams and RQP queries through this
        // manager.
        factManager.initializeFactQueries(env);
        factManager.initializeBridgeQueries(env);
        RQPProjectionList mainProjectionList = rootQuery.getProjectionList();
        // Projections are handled in projection-list order, and every one is handled before the
        // footers are rewritten. The footer rewrite reads properties such as "aggrOnSharedDim"
        // that the projection pass sets.
        for (IXQEQueryNode projection : mainProjectionList.getChildren())
        {
            addProjectionInSupportingFactQueries(env, factManager, (RQPDataItem) projection);

        }
        generateOlapAggregateFormForFooterExpr(env, factManager, rootQuery);

    }

    /**
     * In some cases, query item projection's expression have to stay in the outermost query and not be pushed down to a
     * supporting fact; this includes measures from a dimension that is shared with the root query. In some other cases,
     * expressions can be pushed to more than one supporting fact. So we analyze the expression to know if is can be
     * pushed down (all or part of it) for evaluation or if it has to stay in the outermost query.
     *
     * @param env
     * @param factManager
     * @param mainProjectionItem
     */
    protected void addProjectionInSupportingFactQueries(PlanningEnvironment env, RQPFactManager factManager,
        RQPDataItem mainProjectionItem)
    {
        IXQEQueryNode projectionExpression = mainProjectionItem.getExpression();
        // This is computed before any splitting, because splitting rewrites the expression and
        // could remove the aggregate this test looks for.
        boolean expressionAggregatesItemFromSharedDimension = factManager
            .exprContainsAggrOnSharedDimItemToBeAppliedAfterStitch(projectionExpression);
        String projectionName = mainProjectionItem.getName();
        if (factManager.needToStayInOuterQuery(projectionExpression, RQPFactManager.Context.PROJECTION))
        {
            // The expression that must stay outside is still split, so any sub-expression that can
            // be evaluated in a fact query goes down, and the rest remains in the outer query.
            splitProjectionExpression(env, factManager, projectionExpression, projectionName);

            // if projectionExpression was split or if it was empty then we are done.
            throwErrorIfCanNotSplitExpression(mainProjectionItem, false);
            // Scope adjustment happens only after the split, so it works on the aggregates left in
            // the outer expression.
            if (expressionAggregatesItemFromSharedDimension)
            {
                adjustScopeAggregateOnSharedDimension(env, factManager, mainProjectionItem, projectionExpression);
            }
            return;

        }
        // With no 201116 node in the expression, there are no fact query references to route by.
        if (!projectionExpression.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true))
        {
            if (ExpressionAnalyzer.containsNonSQL99Function(projectionExpression))
            {
            	// If projectionExpression contains a non sql99 compliant function we need to push it down
            	List<RQPQuery> supportingFactQueries = factManager.getFactQueries();
            	// The expression is pushed into every fact query of the manager, not only the ones
            	// it references.
            	factManager.pushExpressionInQueriesAndCreateRefInOuterQuery(env,
                		supportingFactQueries, projectionExpression, projectionName, false);
            } else {
            	// the projection doesn't have reference to any subquery, so it needs to stay in the outermost query.
            	mainProjectionItem.setPropertyValue("stayInOuterQuery", true);
            }
            return;

        }

        // Other than a projection from a shared dimension item (too complex, we don't know how to push it down)
        // where the aggregate needs to be applied on stitch, everything is good for push down!
        // We need to get all the supporting streams of the item (not only those found within the expression).
        List<String> supportingStreams = factManager.getSupportingStreams(mainProjectionItem, null);
        // No supporting stream was found, so the expression is split piece by piece. If any 201116
        // reference survives the split, the check below throws.
        if (supportingStreams.size() == 0)
        {
            DistributeFiltersInFactQueries.checkForAnyForAllClause(factManager, mainProjectionItem, true);
            splitProjectionExpression(env, factManager, mainProjectionItem.getExpression(), projectionName);
            // if projectionExpression was split or could not be split then we are done.
            throwErrorIfCanNotSplitExpression(mainProjectionItem, false);
        }
        else
        {
            // Split the item expression to have a distinct expression for each supporting fact query.
            List<RQPQuery> rqpQueries = factManager.getRQPQueries(supportingStreams);
            // Each supporting fact query receives its own copy of the expression, and the outer
            // query keeps a reference to it.
            factManager.pushExpressionInQueriesAndCreateRefInOuterQuery(env, rqpQueries, projectionExpression,
                projectionName, false);

        }
    }

    /**
     * A projection measure from an dimension shared with outer query needs to have this aggregate applied on stitch at
     * the level specified within this aggregate. In the outer query we need to adjust the scope of aggregates to make
     * sure that they are applied to the proper level.
     *
     * @param env
     * @param factManager
     * @param mainProjectionItem
     * @param projectionExpression
     */
    private void adjustScopeAggregateOnSharedDimension(PlanningEnvironment env, RQPFactManager factManager,
        RQPDataItem mainProjectionItem, IXQEQueryNode projectionExpression)
    {
        // A null rollup scope means the item is a plain summary measure, not a footer; the branch
        // inside the loop depends on this.
        V5ValueSet v5ValueSet = mainProjectionItem.getRollupScope();
        mainProjectionItem.setPropertyValue("aggrOnSharedDim", true);
        IXQEQueryNode[] aggregateNodes = ExpressionAnalyzer.getAggregateNodes(projectionExpression);
        RQPQuery rootQuery = mainProjectionItem.getRootRQPQuery();
        List<RQPDataItem> groupingItemsOfDefaultSummaryQuery = rootQuery.getProjectionsMarkedAsGroupingColumns();
        List<V5DataItem> groupingItemsOfFooter = new ArrayList<V5DataItem>();
        if (v5ValueSet != null)
        {
            // Footer grouping items are resolved only when a scope exists; otherwise the list
            // stays empty.
            groupingItemsOfFooter = ProcessDataItemRefInValueSet.getGroupingItems(v5ValueSet, rootQuery, true);
        }
        for (IXQEQueryNode aggregate : aggregateNodes)
        {
            // The cast assumes getAggregateNodes returns only V5AggregateFunction nodes.
            V5AggregateFunction aggFunc = (V5AggregateFunction) aggregate;
            if (v5ValueSet == null)
            {
                // it's a measure but not in footer so it is part of the summary using the same grouping items
                // as the default summary query.
                addForClauseSelfRef(env, aggFunc, groupingItemsOfDefaultSummaryQuery);
            }
            else
            {
                // this measure is in a footer.
                if (aggFunc.getRollupAggregateNode())
                {
                    // the rollup scope valueSet is the for grouping item.
                    addForClause(env, rootQuery, aggFunc, groupingItemsOfFooter);

                }
                else
                {
                    // this aggregate is for the summary using the same grouping items as default summary query, except
                    // if the scope is footer only.
                    addForClauseSelfRef(env, aggFunc, groupingItemsOfDefaultSummaryQuery);
                    // "aggregateOnlyOnFirstRow" is set by addForClauseSelfRef just above, when the
                    // explicit for clause is a higher scope than the summary grouping.
                    RQPDataItem rqpDataItem = (RQPDataItem) aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
                    if (rqpDataItem.getBooleanPropertyValue("aggregateOnlyOnFirstRow") != null)
                    {
                        // The CASE expression takes the aggregate's place in the parent; the
                        // aggregate itself is passed to it as the operand.
                        replaceAggOnSharedDimensionWithCaseStmtOnRowID(env.getNodeFactory(), aggFunc.getParent(),
                            aggFunc);
                    }
                }
            }

        }

    }

    /**
     * Replace this footer summary measure with the equivalent expression: case when row_number() over() = 1 then
     * <measure> else null end
     *
     * @param nodeFactory
     * @param parentNode
     * @param aggregate
     */

    private void replaceAggOnSharedDimensionWithCaseStmtOnRowID(IXQENodeFactory nodeFactory, IXQEQueryNode parentNode,
        V5AggregateFunction aggregate)
    {
        List<IXQEQueryNode> partitionByClause = new ArrayList<IXQEQueryNode>();
        V5AggregateBreakClause forClause = aggregate.getForClause();
        if (forClause != null)
        {
            // The partition-by list shares the for clause's children; they are not copied.
            for (int i = 0; i < forClause.getNumberChildren(); i++)
            {
                partitionByClause.add(forClause.getChild(i));
            }
        }
        List<IXQEQueryNode> sortItems = new ArrayList<IXQEQueryNode>();
        // The row number is ordered by the aggregate value itself, so within a partition row 1 is
        // the row the CASE keeps.
        sortItems.add(aggregate);
        IXQEQueryNode rowNumberExpr = ExpressionAnalyzer.createRowNumberExpr(nodeFactory, partitionByClause, sortItems);
        int position = parentNode.getPositionOfChild(aggregate);
        IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(nodeFactory, rowNumberExpr, aggregate);
        parentNode.addChild(caseExpr, position);
    }

    /**
     * Throws an error if forAll is set or if the projection item still contains a fact query reference.
     *
     * @param mainProjectionItem
     * @param forAll
     */
    public static void throwErrorIfCanNotSplitExpression(RQPDataItem mainProjectionItem, boolean forAll)
    {
        // If the function is for all, we don't want to do any more processing for this scope.
        // If the function is not for all, we will split or throw an error in the parent.
        if (forAll || mainProjectionItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false).length > 0)
        {
            // Issue an error saying that we cannot push down this expression.
            throw new XQERuntimeException(XQEMessageKeys.PLN_CanNotPushProjectionExpressionToMultiFactQuery,
                mainProjectionItem.getName());
        }
    }

    /**
     * An aggregate in a summary query aggregates the detail items using all supporting fact queries group-by items;
     * self ref will handle the ones that has been objectified and the others will be objectified. This is true also for
     * a footer aggregate referring to a detail item; in this case it aggregates the detail items using all group-by
     * items. To do (*): currently we insert the self ref of all the groupingItems as for items in aggregates not
     * containing any explicit for clause. This condition has to be removed as soon as the footer grouping items scope
     * are known early; normally when the footer expression is given in the model and applied to the right scope
     *
     * @param env
     * @param aggregate
     * @param groupingItems
     */
    public static void addForClauseSelfRef(PlanningEnvironment env, V5AggregateFunction aggregate,
        List<RQPDataItem> groupingItems)
    {
        // Create the for clause if one does not exist. If the footer expression is given and applied to the right
        // scope, we need to compare the scopes of the summary and the footer aggregates.
        // To do (*): process the footer aggregate differently and then get rid of this if.
        V5AggregateBreakClause forClause = aggregate.getForClause();
        // An existing for clause is never extended here. Self refs are added only when the
        // aggregate had no for clause at all.
        if (forClause == null)
        {
            // 201037 is the same node type that convertStandardAggToOlapAgg searches for as an
            // explicit for clause.
            forClause = (V5AggregateBreakClause) env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            aggregate.addChild(forClause);
            for (RQPDataItem groupingItem : groupingItems)
            {
                // An empty groupingItems list produces an empty for clause.
                forClause.addChild(RQPDataItemSelfRef.create(env, groupingItem.getName()));
            }
        }
        else
        {
            // if the scope of this aggregate is higher than the summary level, set property to check later if can
            // restrict aggregate accordingly.
            int aggSubType = aggregate.getSubType();
            // aggregates of subtypes 6 and 4 cannot be restricted using the first row restrict.
            List<IXQEQueryNode> forClauseChildren = Arrays.asList(forClause.getChildren());
            // Subtypes 6 and 4 are never marked. For the rest, the flag is set only when the
            // explicit for clause is a higher scope than the summary grouping items.
            if (aggSubType != V5AggregateFunctionSubtype.SUBTYPE_MINIMUM
                && aggSubType != V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM
                && ExpressionAnalyzer.isHigherScope(forClauseChildren, groupingItems))
            {
                // The cast fails if the aggregate has no 801008 ancestor. The flag goes on that
                // enclosing data item, not on the aggregate.
                RQPDataItem rqpDataItem = (RQPDataItem) aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
                rqpDataItem.setPropertyValue("aggregateOnlyOnFirstRow", true);
            }
        }
    }

    /**
     * In the mainProjectionItem expression, push the whole expression down to its supporting fact queries if
     * possible. Else each child determines if it pushes its whole expression or its children.
     *
     * @param env
     * @param factManager
     * @param node
     * @param preferredName
     */
    protected void splitProjectionExpression(PlanningEnvironment env, RQPFactManager factManager, IXQEQueryNode node,
        String preferredName)
    {
        boolean pushedDownToFactStream = false;
        // The whole node is tried first. Only if it cannot be pushed, or has no supporting query,
        // does the recursion descend into its children.
        if (canPushDownToFactQuery(node, factManager, false))
        {
            List<String> supportingStreams = factManager.getSupportingStreams(node, null);
            List<RQPQuery> supportingQueries = factManager.getRQPQueries(supportingStreams);
            // Support with zero queries counts as not pushed, so the children are tried next.
            if (supportingQueries.size() > 0)
            {
                factManager.pushExpressionInQueriesAndCreateRefInOuterQuery(env, supportingQueries, node,
                    preferredName, false);
                pushedDownToFactStream = true;
            }

        }
        // The expression can be split.
        if (!pushedDownToFactStream)
        {
            // split the children.
            for (IXQEQueryNode child : node.getChildren())
            {
                // A leaf that cannot be pushed stays in place. The caller then detects any
                // remaining 201116 reference and throws.
                splitProjectionExpression(env, factManager, child, preferredName);
            }
        }
    }

    /**
     * Returns whether this node (items or filters) can be pushed down to a fact query.
     *
     * @param node
     * @param factManager
     * @param contextFilter
     *
     * @return true if the node is not boolean, is not of an excluded aggregate or break clause type, has no aggregate
     *         on a shared dimension item to apply after stitch and, for filters, has no fact null check
     */
    public static boolean canPushDownToFactQuery(IXQEQueryNode node, RQPFactManager factManager, boolean contextFilter)
    {
        // The node is a boolean expression; this result placed in projection list; this boolean might not be used.
        // We should not push this expr down; it is ambiguous to which subquery it belongs to.
        if (((V5SimpleNode) node).getDataType() instanceof BooleanType)
        {
            // The cast requires every node visited here to be a V5SimpleNode, including the
            // children reached through the recursive split.
            return false;
        }
        int nodeType = node.getType();
        // Aggregate and break clause node types are never pushed as a whole; 201037 is the for
        // clause and 201035 the running, moving or analytic aggregate. Their children may still be
        // pushed.
        if (nodeType == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE || nodeType == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE
            || nodeType == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE || nodeType == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN)
        {
            return false;
        }
        if (factManager.exprContainsAggrOnSharedDimItemToBeAppliedAfterStitch(node))
        {
            return false;
        }
        // If the item is a fact null check, we should not push it to any fact subquery.
        if (contextFilter && factManager.containsFactNullCheck(node))
        {
            return false;
        }
        return true;
    }

    /**
     * Process footer expressions and generate the OLAP AGGREGATE form expected by QTE. A footer item whose expression
     * is an aggregate function is converted to its OLAP form; otherwise, when the fact queries have grouping items, a
     * min() with a for clause is added around each item reference of the footer expression that is not already
     * contained in an aggregate.
     *
     * @param env
     * @param factManager
     * @param rqpQuery
     */

    protected void generateOlapAggregateFormForFooterExpr(PlanningEnvironment env, RQPFactManager factManager,
        RQPQuery rqpQuery)
    {
        List<RQPDataItem> footerItems = getFooterItems(rqpQuery);
        for (RQPDataItem footerItem : footerItems)
        {
            // Only the top-level expression is tested. An aggregate nested inside a larger footer
            // expression goes through the min() path instead.
            if (ExpressionAnalyzer.isAggregateFunction(footerItem.getExpression()))
            {
                // All aggregate functions: standard or olap.
                convertStandardAggToOlapAgg(env, factManager, rqpQuery, footerItem, footerItem.getExpression());

            }
            else
            {
                // Without grouping items in the fact queries no min() wrapper is added, and the
                // footer expression is left unchanged.
                if (factManager.hasGroupingItemsInFactQueries())
                {
                    generateOlapMinAroundFooterExpr(env, rqpQuery, footerItem);
                }
            }
        }
    }

    /**
     * A header or footer summary item is an aggregate formula. Unless the aggregate is of type 201033 or 201035, a
     * for() clause is added from the rollup valueset of the item, or, for a rollup expression, the grouping items of
     * its explicit for clause that have a single supporting query are moved into that query. An aggregate of type
     * 201033 and subtype 14 in a footer item over a multi-fact expression is set to distinct.
     *
     * @param env
     * @param factManager
     * @param rqpQuery
     * @param footerItem
     * @param outermostAggregate
     */
    private void convertStandardAggToOlapAgg(PlanningEnvironment env, RQPFactManager factManager, RQPQuery rqpQuery,
        RQPDataItem footerItem, IXQEQueryNode outermostAggregate)
    {
        // 201033 and 201035 aggregates get no for clause here; only the subtype 14 distinct rule
        // below can apply to them.
        if (outermostAggregate.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN
            && outermostAggregate.getType() != V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN)
        {
            V5ValueSet v5ValueSet = footerItem.getRollupScope();
            if (v5ValueSet != null)
            {
                // A footer valueset specification resolved to an explicit group-by. Use it to break the measures.
                List<V5DataItem> groupingItems = ProcessDataItemRefInValueSet.getGroupingItems(v5ValueSet, rqpQuery,
                    true);
                // Add those grouping items in the outermost aggregate.
                addForClause(env, rqpQuery, (V5AggregateFunction) outermostAggregate, groupingItems);
                // An explicit rollup scope takes precedence over a rollup expression, so the
                // grouping-item move below is skipped.
                return;
            }
            if (!footerItem.getPropIsRollupExpression())
            {
                // There is no explicit rollup valueset.
                return;
            }
            // This valueset resolves to an explicit group-by list; it is only one (else query is invalid).
            List<IXQEQueryNode> explicitForClauses = footerItem.getDescendantsOfTypeOrdered(
                V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false);
            // More than one explicit for clause makes the query invalid, and an exception is
            // thrown.
            if (explicitForClauses.size() > 1)
            {
                throw new XQERuntimeException(); // Invalid query, need to be marked
            }
            // This throws if the item is marked as a rollup expression but contains no 201037
            // node.
            V5AggregateBreakClause forClause = (V5AggregateBreakClause) explicitForClauses.get(0);
            // A grouping item supported by a single query is moved into that supporting query; the others stay in
            // the outer query.
            for (IXQEQueryNode groupingItem : forClause.getChildren())
            {
                List<String> supportingStreams = factManager.getSupportingStreams(groupingItem, null);
                List<RQPQuery> rqpQueries = factManager.getRQPQueries(supportingStreams);
                // A grouping item supported by zero queries or by several queries stays in the
                // outer query.
                if (rqpQueries.size() == 1)
                {
                    MoveGroupingItemsToSubQuery.createRQPDataItemInSubQueryAndRefInParentQuery(env, rqpQueries.get(0),
                        groupingItem, "c", true);
                }
            }

            return;

        }
        // An aggregate of subtype 14 in a footer over a multi-fact expression is made distinct.
        if (outermostAggregate.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN
            && ((V5AggregateFunction) outermostAggregate).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_RANK)
        {
            // Counting distinct values avoids counting repeated rows when the operand spans
            // several facts.
            if (comeFromFooterInvolvingMultiFact(outermostAggregate, rqpQuery))
            {
                ((V5AggregateFunction) outermostAggregate).setDistinct(true);
            }
        }
    }

    /**
     * Return if this outer aggregate is in a footer expression and it involves an expression referencing a multi-facts.
     *
     * @param aggregate
     * @param rqpQuery
     *
     * @return true if the aggregate is under a footer or header item and its operand involves multiple facts.
     */

    private boolean comeFromFooterInvolvingMultiFact(IXQEQueryNode aggregate, RQPQuery rqpQuery)
    {
        IXQEQueryNode proj = aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        if (proj == null)
        {
            return false;
        }
        RQPDataItem footerProj = (RQPDataItem) proj;
        if (!footerProj.isFooterHeaderItem())
        {
            return false;
        }
        // Only the first child, the aggregate operand, is examined.
        if (!CreateRQPSubqueryForSummaryFilters.exprInvolvesMultiFacts(aggregate.getChild(0)))
        {
            return false;
        }
        return true;
    }

    /**
     * Generate a min() around each item reference of the footer item expression that is not already contained in an
     * aggregate, with a for clause on the footer grouping items, and add those grouping items to the overall sort.
     *
     * @param env
     * @param rqpQuery
     * @param footerItem
     */
    private void generateOlapMinAroundFooterExpr(PlanningEnvironment env, RQPQuery rqpQuery, RQPDataItem footerItem)
    {
        V5ValueSummaryFunction minFunc = (V5ValueSummaryFunction) env.getNodeFactory().createNode(
            V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        // Subtype 6 is treated as min in this wrapper. addForClauseSelfRef also excludes subtype 6
        // from the first-row restriction.
        minFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MINIMUM);
        // Look first at the property to avoid creating a temporary rollupExpression that will be removed.
        List<V5DataItem> groupingItems = (List<V5DataItem>) footerItem
            .getPropertyValue("rollupGroupingItems");
        // The rollup scope is resolved only when no cached grouping items exist; that avoids
        // creating a temporary rollup expression.
        if (groupingItems == null)
        {
            V5ValueSet v5ValueSet = footerItem.getRollupScope();
            groupingItems = ProcessDataItemRefInValueSet.getGroupingItems(v5ValueSet, rqpQuery, true);
        }
        IXQEQueryNode[] refs = footerItem.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        if (refs != null && refs.length > 0)
        {
            for (IXQEQueryNode ref : refs)
            {
                if (!ExpressionAnalyzer.hasAggregateAncestor(ref))
                {
                    // Each reference gets its own deep copy of the min template, so the wrappers
                    // do not share nodes.
                    ref.insertParent(env.getNodeFactory().deepCopyNode(minFunc));
                    // The parent is now the inserted min, so the cast to V5AggregateFunction
                    // holds.
                    List<RQPDataItem> rqpGroupingItems = addForClause(env, rqpQuery,
                        (V5AggregateFunction) ref.getParent(), groupingItems);
                    // Grouping items are added to the sort for every wrapped reference;
                    // existInSortList prevents duplicates.
                    addGroupingItemsInOverallSort(env, rqpQuery, rqpGroupingItems);
                }
            }
        }

    }

    /**
     * Add a for clause to the aggregate using the query items matching the given grouping items.
     *
     * @param env
     * @param rqpQuery
     * @param aggregate
     * @param groupingItems
     *
     * @return the list of groupingItems that needs to be appended to the overall sort
     */
    public static List<RQPDataItem> addForClause(PlanningEnvironment env, RQPQuery rqpQuery,
        V5AggregateFunction aggregate, List<V5DataItem> groupingItems)
    {
        List<RQPDataItem> rqpGroupingItems = convertListV5DataItemToListRQPDataItem(rqpQuery, groupingItems);
        addForClause(env, aggregate, rqpGroupingItems);
        return rqpGroupingItems;
    }

    /**
     * Convert a list of V5DataItem to a list of RQPDataItem
     *
     * @param rqpQuery,
     * @param groupingItems
     *
     * @return rqpGroupingItems
     */
    public static List<RQPDataItem> convertListV5DataItemToListRQPDataItem(RQPQuery rqpQuery,
        List<V5DataItem> groupingItems)
    {
        List<RQPDataItem> rqpGroupingItems = new ArrayList<RQPDataItem>();
        for (V5DataItem groupingItem : groupingItems)
        {
            V5DataItem v5DataItem = groupingItem;
            // Names are looked up in the given query. A name with no match adds whatever
            // getRQPDataItemByName returns for it.
            rqpGroupingItems.add(rqpQuery.getRQPDataItemByName(v5DataItem.getNameProperty()));
        }
        return rqpGroupingItems;
    }

    /**
     * Set a for clause for the aggregate function using the items passed in.
     *
     * @param env
     * @param aggregate
     * @param groupingItems
     */
    public static void addForClause(PlanningEnvironment env, V5AggregateFunction aggregate,
        List<RQPDataItem> groupingItems)
    {
        // Create the for clause if one does not exist. If the footer expression is given and applied to the right
        // scope, we need to compare the scopes of the summary and the footer aggregates.
        // To do (*): process the footer aggregate differently and then get rid of this if.
        V5AggregateBreakClause forClause = aggregate.getForClause();
        if (forClause == null)
        {
            forClause = (V5AggregateBreakClause) env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            aggregate.addChild(forClause);
        }
        else
        {
            RQPDataItem rqpItem = (RQPDataItem) forClause.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
            // "aggrOnSharedDim" is set by adjustScopeAggregateOnSharedDimension, which runs
            // earlier in apply().
            if (rqpItem != null && rqpItem.getPropertyValue("aggrOnSharedDim") != null)
            {
                // this aggregate over a shared dimension already has its for clause, so we don't want to add
                // items to it: any incorrect duplicate will create an invalid query.
                return;
            }
        }
        for (RQPDataItem groupingItem : groupingItems)
        {
            RQPDataItem forClauseItem = groupingItem;
            // A deep copy of each grouping item's expression is added, so the for clause does not
            // share nodes with the projection list.
            IXQEQueryNode groupingItemExpr = env.getNodeFactory().deepCopyNode(forClauseItem.getExpression());
            forClause.addChild(groupingItemExpr);
        }
    }

    /**
     * Add the grouping items in ascending order to the sort list of the root query, unless they are already in it.
     *
     * @param env
     * @param rootQuery
     * @param groupingItems
     */
    private void addGroupingItemsInOverallSort(PlanningEnvironment env, RQPQuery rootQuery,
        List<RQPDataItem> groupingItems)
    {
        for (RQPDataItem item : groupingItems)
        {
            String itemName = item.getName();
            // The check is repeated for each item, so an item is never added to the sort twice.
            if (!existInSortList(rootQuery, itemName))
            {
                RQPSortItem sortItem = RQPSortItem.create(env, itemName, "ascending");
                rootQuery.addToSortList(env, sortItem);
            }
        }
    }

    /**
     * Return true if the corresponding item is already in the sort list.
     *
     * @param rootQuery
     * @param itemName
     *
     * @return true if a sort item refers to the item name
     */
    private boolean existInSortList(RQPQuery rootQuery, String itemName)
    {
        // 801020 is the sort-list node type; a missing or empty sort list means the item is not
        // present.
        RQPSortList sortList = (RQPSortList) rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
        if (sortList != null && sortList.getNumberChildren() > 0)
        {
            for (IXQEQueryNode child : sortList.getChildren())
            {
                RQPSortItem sortItem = (RQPSortItem) child;
                // Every sort item is assumed to have a data item self ref as its first child; any
                // other child fails the cast.
                RQPDataItemSelfRef diRef = (RQPDataItemSelfRef) sortItem.getChild(0);
                if (diRef.getName().equals(itemName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Create a list of footer items and header items; we retrieve them from the projection list.
     * ***********************TO DO (*): remove the check of items that have a rollupGroupingItems property.
     *
     * @param rqpQuery
     *
     * @return the list of items
     */
    private List<RQPDataItem> getFooterItems(RQPQuery rqpQuery)
    {
        List<RQPDataItem> footerItems = new ArrayList<RQPDataItem>();
        RQPProjectionList projectionList = rqpQuery.getProjectionList();
        for (IXQEQueryNode projection : projectionList.getChildren())
        {
            RQPDataItem rqpDataItem = (RQPDataItem) projection;
            // normally, if item has rollup expression, it is a footer summary; all other summary will have their list
            // of groupingItems.
            // TO DO(*): To be removed after the QGM knows of the rollup grouping items in the summary property.
            if (rqpDataItem.isFooterHeaderItem() || rqpDataItem.getPropIsRollupExpression()
                || rqpDataItem.getPropertyValue("rollupGroupingItems") != null)
            {
                footerItems.add(rqpDataItem);
            }
        }

        return footerItems;
    }

    /**
     * This method overrides the super's node condition so as to provides additional condition. The node has to be a
     * RQPFactQuery with empty projection list and the root query with no use of bridge table.
     *
     * @param node
     * @param env
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        // apply the super method nodeCondition as wellas additional conditions below.
        if (!super.passesNodeCondition(node, env))
        {
            return false;
        }
        XQETrace trace = env.getTrace();
        RQPFactQuery factQuery = (RQPFactQuery) node;
        IXQEQueryNode projectionList = factQuery.getProjectionList();
        // The transformation runs only once per fact query: after a projection list exists, the
        // node is rejected.
        if (projectionList != null)
        {
            traceNodeCondition(false, "The projection list of this fact query needs to be populated", trace);
            return false;
        }
      // The root query must not use a bridge table.
        if (!passesBridgeCondition(factQuery.getParentRQPQuery()))
        {
            traceNodeCondition(false, "Failed to pass the bridge condition", trace);
            return false;
        }
        traceNodeCondition(true, "The projection list of this fact query is not populated", trace);
        return true;
    }

    /**
     * Only accepts a root query if:
     * - This node does not have a bridge.
     *
     * @param rootQuery
     * @return true if the root query does not use a bridge
     */
    protected boolean passesBridgeCondition(RQPQuery rootQuery)
    {
        // Subclasses may override this to relax the bridge restriction.
        return !rootQuery.isUsingBridge();
    }
}
