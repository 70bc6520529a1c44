package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPFooterQuery;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.PushMedianOverDetailValueExprToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

/**
 * Distributes aggregates into appropriate subqueries.
 *
 * For each aggregate of an RQPDataItem or summary filter, the transformation determines the
 * subquery (summary or footer query) whose scope matches the aggregate. The aggregate is then
 * moved into the projection list of that subquery and replaced by a reference to the new
 * RQPDataItem. If an outer aggregate other than the direct parent already targets the same
 * query, a separate summary query with the same scope is used instead.
 *
 * Rollup aggregates are only moved when one of their ancestors has been distributed.
 */
public class DistributeAggregatesInAppropriateSubQueries extends RQPTransformation
{
    /**
     * Set to true on an aggregate once it has been handled.
     */
    private final static String PROP_BOOLEAN_IS_DISTRIBUTED = "isDistributed";

    /**
     * Contains RQPQuery object that is the target of where the aggregate should be
     * moved to.  If it is null then the aggregate should not be moved.
     */
    public final static String PROP_TARGET_QUERY = "targetQuery";

    /**
     * Constructor
     */
	public DistributeAggregatesInAppropriateSubQueries()
	{
		super();
		mName = "Distribute aggregates in appropriate subqueries.";
		mPassNumbers = new int []{56};
		// The first type code handles RQPDataItem nodes and the second handles summary filter
		// nodes, which the code tests as 101011 and treats as carrying a summary filter level
		// child.
		mTypes = new int []{RQPNodeTypeEnum.RQPDATAITEM/*RQPDataItem*/, V5NodeTypeEnum.SUMMARYFILTER};
		mApplicableIterations = ApplicableIterations.UNLIMITED;
		// Top-down order means outer aggregates are processed, and marked with their targets,
		// before inner ones. The nested-target checks rely on this.
		mMode = Mode.TOP_DOWN_FAST;
	}

	/**
	 * Perform the transformation
	 *
	 * @param node  the node to be transformed
	 * @param environment  the planning environment
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        IXQEQueryNode aggregateNodes[] = null;

        // Find all aggregates in the node
        aggregateNodes = ExpressionAnalyzer.getAggregateNodes(node);

        // First pass to mark aggregates to be distributed
        for (IXQEQueryNode a : aggregateNodes) {
            V5AggregateFunction aggregate = (V5AggregateFunction) a;

            RQPQuery aggregateParentQuery = RQPNode.getRQPQuery(aggregate);

            // An aggregate that is no longer under any query is left alone, and no properties are
            // set on it.
            if (aggregateParentQuery == null) {
                // aggregates can end up removed from the RQP tree by other transformations
            } else if (isInForClauseOfStdAggregateToBeDistributed(aggregate)) {
                // If an agg is in a for clause it will be handled by the standard aggregate
            } else if (canMoveToSummaryQuery(node, aggregate) == false) {

                // Rollup aggregate functions are only distributed if one of their ancestors
                // has been distributed.
                if (aggregate.getRollupAggregateNode()&& ancestorCanBeMoved(aggregate)){

                    // Marking the rollup aggregate lets ancestorCanBeMoved on deeper rollup
                    // aggregates see it later in this same loop, because the aggregates are
                    // visited in the order returned by getAggregateNodes.
                    aggregate.setPropertyValue(PROP_BOOLEAN_IS_DISTRIBUTED, true);          // set it to true so it gets skipped and we keep track

                    // Use the footer query whose value set matches the rollup scope,
                    // otherwise the parent query
                    V5ValueSet vs = ((RQPDataItem)node).getRollupScope();
                    RQPQuery query = aggregateParentQuery.getParentRQPQuery();

                    IXQEQueryNode subQueryList = query.getSubqueryList();

                    // If several footer queries have the same value set as the rollup scope, the
                    // last one in the subquery list wins. The match is by identity, not equality.
                    for(IXQEQueryNode subQuery:subQueryList.getChildren()){
                        if( subQuery.getType() == RQPNodeTypeEnum.RQPFOOTERQUERY
                                && (((RQPFooterQuery)subQuery).getV5ValueSet()==vs)) query = (RQPFooterQuery)subQuery;
                    }

                    aggregate.setPropertyValue(PROP_TARGET_QUERY, query);
                }
            } else {
                RQPQuery summaryQuery = null;
                RQPQuery recalculatedQuery = null;

                V5AggregateFunction aggregateStdFunctOfAnalyticF = aggregate;

                // An analytic function is evaluated at the scope of its operand (the standard aggregate function).
                if (ExpressionAnalyzer.isAnalyticFunction(aggregate)) {
                    // If not moving analytic function, search subtree to find other aggregates to distribute.
                    if (!canMoveAnalyticFunction(aggregate, node)) {
                        // Skipping only this analytic function still leaves its inner aggregates
                        // in the array, so they are examined on their own later in the loop.
                        continue;
                    }
                    aggregateStdFunctOfAnalyticF = ExpressionAnalyzer.getStdAggregateOperandOfAnalyticFunction(aggregate);
                }

                if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM) {
                    summaryQuery = RQPSummaryQuery.getSummaryQueryMatchingAggregateForClause(environment,
                                                                                             aggregateStdFunctOfAnalyticF,
                                                                                             new int[]{RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY});
                } else {
                    //Aggregate is in summary filter
                    summaryQuery = getSummaryQueryForSummaryFilterAggregate(node, aggregate, environment, aggregateStdFunctOfAnalyticF);
                }

                // If an outer aggregate other than the direct parent targets the same query,
                // evaluate this aggregate in a separate summary query with the same scope.
                if (grandparentButNotParentWithSameTarget(aggregate, summaryQuery.getName())) {

                    // look for a sum query created from the split that exists and has the same scope
                    recalculatedQuery = summaryQuery.findSumQueryCreatedFromSplitAndWithSameScope();

                    // A split query found by scope is reused only if it is not itself already
                    // targeted by a non-parent outer aggregate; otherwise a fresh query with the
                    // same scope is created and tagged "createdFromSplit" so later passes can find
                    // and reuse it.
                    if (recalculatedQuery == null || grandparentButNotParentWithSameTarget(aggregate, recalculatedQuery.getName())) {
                        recalculatedQuery = RQPQuery.createSummaryQueryWithSameScope(environment, summaryQuery);
                        recalculatedQuery.setPropertyValue("createdFromSplit", true);
                    }

                    // When the split-off query replaces the lowest-level summary query, the root's
                    // lowest-level pointer is redirected to the new query so later lookups find
                    // it.
                    if (summaryQuery == summaryQuery.getRootRQPQuery().getLowestLevelSummaryQuery()) {
                        summaryQuery.setLowestLevelSummaryQueryProperty(recalculatedQuery);
                    }

                    // This aggregate is done so don't process
                    aggregate.setPropertyValue(PROP_BOOLEAN_IS_DISTRIBUTED, true);
                    aggregate.setPropertyValue(PROP_TARGET_QUERY, recalculatedQuery);
                } else {

                    // This aggregate is done so don't process
                    aggregate.setPropertyValue(PROP_BOOLEAN_IS_DISTRIBUTED, true);
                    // Without grouping items, the aggregate is marked as handled but gets no
                    // target, so it stays where it is unless canMoveAggregateLiteralToSummaryQuery
                    // allows the move.
                    if (summaryQuery.getGroupingItems() != null || canMoveAggregateLiteralToSummaryQuery(aggregate, node)) {
                        aggregate.setPropertyValue(PROP_TARGET_QUERY, summaryQuery);
                    }
                }
            }
        }

        // Second pass to move aggregates to the target query
        for (int i = 0; i < aggregateNodes.length; i++) {

            V5AggregateFunction aggregate = (V5AggregateFunction) aggregateNodes[i];

            // Find the query to move this aggregate to.
            RQPQuery targetQuery = (RQPQuery) aggregate.getPropertyValue(PROP_TARGET_QUERY);
            if (targetQuery != null) {

                // The FOR clause has already been turned into the choice of target query, so it is
                // dropped before the move, while it is still under the aggregate.
                removeForClauseOfStdAggregate(aggregate);
                // The property is removed only here, so an aggregate that is not moved keeps its
                // target. Nested aggregates are matched against it by name in later iterations.
                aggregate.removeProperty(PROP_TARGET_QUERY);

                // RQPNode.getRQPQuery returns null if the aggregate is no longer in a query.
                if (null != RQPNode.getRQPQuery(aggregate)) {
                    // An aggregate that already sits in its target query is left in place, since a
                    // reference to itself would be circular.
                    if (targetQuery != RQPNode.getRQPQuery(aggregate)) {
                        addAggregateToSubqueryAndCreateReferenceToIt(node, targetQuery, aggregate, environment);
                    }
                }
            }
        }
    }

	/*
	 * Check to see if one of the aggregates grandparent but not parent has the specified target query.
	 */
	private boolean grandparentButNotParentWithSameTarget(V5AggregateFunction aggregate, String targetQueryName) {
        int[] agrSearchType = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
        IXQEQueryNode[] stdAggrAncestors = aggregate.getAncestorsOfTypes(agrSearchType);

        for(int aI=0;aI<stdAggrAncestors.length;aI++){
            IXQEQueryNode a = stdAggrAncestors[aI];
            // The ancestors are checked nearest first. If the direct parent already targets this
            // query, the aggregate can be evaluated alongside it, so the search stops with false
            // before any outer ancestor is considered.
            if (aI == 0) {
                if (a.getPropertyValue(PROP_TARGET_QUERY) != null &&
                    targetQueryName.equals(((RQPQuery) a.getPropertyValue(PROP_TARGET_QUERY)).getName())) {
                    // don't go past the parent
                    return false;
                }
            } else {
                // A farther ancestor with the same target means two nesting levels would land in
                // one query, which is why the caller splits off a separate summary query.
                if (a.getPropertyValue(PROP_TARGET_QUERY) != null &&
                    targetQueryName.equals(((RQPQuery) a.getPropertyValue(PROP_TARGET_QUERY)).getName())) {
                    return true;

                }
            }
        }

        return false;
    }

	/*
	 * Check whether any aggregate ancestor of a rollup aggregate has already been distributed.
	 */
	private boolean ancestorCanBeMoved(IXQEQueryNode node) {
	    int[] agrSearchType = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN};
	    IXQEQueryNode[] stdAggrAncestors = node.getAncestorsOfTypes(agrSearchType);

	    for(IXQEQueryNode a:stdAggrAncestors){
	        if(a.getPropertyValue(PROP_BOOLEAN_IS_DISTRIBUTED) != null)return true;
	    }
	    return false;

	}

    /*
     * Check to see if the aggr is in a FOR clause of a standard aggregate that should be moved.
     */
    private boolean isInForClauseOfStdAggregateToBeDistributed(IXQEQueryNode aggr) {
        IXQEQueryNode[] forClauseAncestor = aggr.getAncestorsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
        for (IXQEQueryNode a : forClauseAncestor) {
            IXQEQueryNode aggregate = a.getParent();
            if ((ExpressionAnalyzer.isStandardAggregate(aggregate)) && (null != aggregate.getPropertyValue(PROP_TARGET_QUERY))) {
                return true;
            }
        }
        return false;
    }

	/*
	 * Removes the for clause of the aggregate if it is a standard aggregate.
	 */
	private void removeForClauseOfStdAggregate(IXQEQueryNode aggregate) {

        V5AggregateBreakClause forClause = ((V5AggregateFunction)aggregate).getForClause();
        if (forClause != null && ExpressionAnalyzer.isStandardAggregate(aggregate)) {
            forClause.detach();
        }
	}

	/*
	 * Moves the aggregate to the subQuery
	 */
	static public void addAggregateToSubqueryAndCreateReferenceToIt(	IXQEQueryNode node,
                                                                        RQPQuery subQuery,
                                                                        V5AggregateFunction aggregate,
                                                                        PlanningEnvironment environment)
	{
	    // search through the projection list of subquery to see if there is already the same item and if so use that
        RQPDataItem rqpDataItemInTargetSubQuery = subQuery.getRQPDataItemWithSameExpression(aggregate);

        IXQEQueryNode aggregateParent = aggregate.getParent();
        // The position is captured before detach, so the reference can be inserted at the
        // aggregate's former slot among its siblings.
        int aggregatePosition = aggregateParent.getPositionOfChild(aggregate);


        RQPDataItemRef dataItemRef;

        if (rqpDataItemInTargetSubQuery != null ) {

            String rqpDataItemName = rqpDataItemInTargetSubQuery.getName();

            dataItemRef = RQPDataItemRef.create(environment, subQuery.getName(),rqpDataItemName);

            aggregate.exchange(dataItemRef);

        } else {

            // Generate RQPDataItem name for the new RQPDataItem that will be added to the new subquery.
            String rqpDataItemName;
            // Take the RQPDataItem's name as the data item's name.
            if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM){
                // A whole data item keeps its own name in the subquery. Summary filter aggregates
                // with subtype 0 get the base name "aggregate", and others get a generated name.
                // In every case the name is then made unique within the subquery.
                rqpDataItemName = ((RQPDataItem)node).getName();
            }else if (aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_AGGREGATE) {
                rqpDataItemName = "aggregate";
            } else {
                rqpDataItemName = RQPNameGenerator.generateNameForNewRQPDataItem(aggregate, subQuery);
            }

            // Make sure that name is not already used by another RQPDataItem which is child of selected sub-query.
            rqpDataItemName = RQPNameGenerator.generateUniqueRQPDataItemName(subQuery, rqpDataItemName);

            // Create the new RQPDataItem with the expression.
            rqpDataItemInTargetSubQuery = RQPDataItem.create(environment, rqpDataItemName);

            // detach the aggregate before adding it to the new data item
            aggregate.detach();

            rqpDataItemInTargetSubQuery.addChild(aggregate);

            // Copy the properties from the original expression to the new one.
            rqpDataItemInTargetSubQuery.copyPropertiesFrom(node);

            subQuery.addToProjectionList(environment, rqpDataItemInTargetSubQuery);

            // Create RQPDataItemRef for the new RQPDataItem.
            dataItemRef = RQPDataItemRef.create(environment, subQuery.getName(),rqpDataItemName);

            // put the reference where the aggregate was.
            aggregateParent.addChild(dataItemRef, aggregatePosition);

            // This runs after the item is added to the projection list, so existing references to
            // the subquery can be redirected to the new item.
            PushMedianOverDetailValueExprToTabularQuery.replaceReferencesToSubQuery(environment, subQuery, rqpDataItemInTargetSubQuery);

            Boolean lookupValue = (Boolean)node.getPropertyValue("lookup");

            if (lookupValue!=null) {
                rqpDataItemInTargetSubQuery.setPropertyValue("lookup", lookupValue);
            }

        }

    }

    /**
     *
     * @param aggregateNode  the node containing the aggregate
     * @param aggregate  the aggregate expression node
     * @param environment  the planning environment containing the current command block of summary query
     * @return The target summary query for aggregate distribution.
     */
    static public RQPQuery getSummaryQueryForSummaryFilterAggregate(IXQEQueryNode aggregateNode,
                                                                          V5AggregateFunction aggregate,
                                                                          PlanningEnvironment environment,
                                                                          V5AggregateFunction targetAgr) {

        RQPQuery targetQuery = null;
        RQPSummaryFilterList.AggregateScope scopeType = determineScopeOfAggregateInFilterExpression(aggregateNode, aggregate, environment, targetAgr);

        switch (scopeType) {
            case summaryFilterLevelScope:

                // Use the summary query scoped by the summary filter level.
                V5SummaryFilterLevel sfLevel = (V5SummaryFilterLevel) aggregateNode.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
                targetQuery = RQPSummaryQuery.getSummaryQueryWithScope(sfLevel.getRefDataItem(), aggregateNode, environment);
                break;
            case contextLevelScope:

                // Summary filter aggregate has the context level to evaluate for.
                String contextLevel = null;
                // For an analytic function, the context level is read from its standard operand,
                // which is the aggregate that defines the scope.
                if ((aggregate.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)) {
                    contextLevel = (String) targetAgr.getPropertyValue("contextLevel");
                } else {
                    contextLevel = (String) aggregate.getPropertyValue("contextLevel");
                }

                targetQuery = RQPSummaryQuery.getSummaryQueryWithScope(contextLevel, aggregateNode, environment);
                break;
            case explicitForClause:
                targetQuery = RQPSummaryQuery.getSummaryQueryMatchingAggregateForClause(environment,
                                                                                                      targetAgr,
                                                                                                      new int[]{RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY});
                break;
            case defaultSummaryScope:

                // Summary filter aggregate has the default summary scope to evaluate for.
                targetQuery = RQPNode.getRQPQuery(aggregateNode).getParentRQPQuery().getDefaultSummaryQuery();
                break;
            case forReportScope:

                RQPQuery rqpQuery = RQPNode.getRQPQuery(aggregateNode);
                targetQuery = RQPSummaryQuery.getOrCreateForReportSummaryQuery(environment, rqpQuery.getParentRQPQuery());
                break;
            case forTabularScope:

                rqpQuery = RQPNode.getRQPQuery(aggregateNode);
                targetQuery = rqpQuery.getParentRQPQuery().getDefaultTabularQuery();
                break;
        }
        return targetQuery;
    }

    /**
     *
     * @param aggregateNode  the node containing aggregate
     * @param aggregate  the aggregate expression node
     * @param environment  the planning environment containing the current command block of aggregate
     * @return determine the scope type of aggregate according to the expression occurred in the aggregateNode
     */
    static public RQPSummaryFilterList.AggregateScope determineScopeOfAggregateInFilterExpression(IXQEQueryNode aggregateNode,
                                                                  V5AggregateFunction aggregate,
                                                                  PlanningEnvironment environment,
                                                                  V5AggregateFunction targetAgr) {

        RQPSummaryFilterList.AggregateScope scopeType = RQPSummaryFilterList.AggregateScope.defaultSummaryScope;

        // The order of checks matters. An explicit FOR clause wins first, then auto-summary FALSE,
        // then detail rows that were converted. Only after those do rollup nesting, the
        // default-scope flag, the context level and analytic functions decide.
        if (ExpressionAnalyzer.isStandardAggregate(aggregate)) {

            V5AggregateBreakClause forClause = targetAgr.getForClause();

            if (forClause != null) {
                scopeType = RQPSummaryFilterList.AggregateScope.explicitForClause;
                return scopeType;
            }

            if (RQPNode.getRQPQuery(aggregateNode).getRootRQPQuery().isAutoSummaryTRUE() == false)
            {
                scopeType = getSummaryFilterScopeForAutoFALSE(aggregateNode);
                return scopeType;
            }
            else  // auto summary is true
            {
                if (aggregateNode.getPropertyValue("convertedFromDetail") == Boolean.TRUE)
                {
                    scopeType = RQPSummaryFilterList.AggregateScope.defaultSummaryScope;
                    return scopeType;
                }
            }
        }
        // An aggregate nested in a rollup aggregate (and not in an analytic function)
        // uses the default summary scope.
        if (ExpressionAnalyzer.hasAggregateAncestor(aggregate) && !ExpressionAnalyzer.hasAnalyticAggregateAncestor(aggregate)) {
            V5AggregateFunction outMostAggr = (V5AggregateFunction) aggregate.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            if ((outMostAggr != null) && outMostAggr.getRollupAggregateNode()) {
                scopeType = RQPSummaryFilterList.AggregateScope.defaultSummaryScope;
                return scopeType;
            }
        }
        if (aggregate.getPropertyValue("applyDefaultSummaryScope") == Boolean.TRUE) {
            scopeType = RQPSummaryFilterList.AggregateScope.defaultSummaryScope;
            return scopeType;
        }

        String contextLevelName = (String) aggregate.getPropertyValue("contextLevel");
        if (contextLevelName != null) {
            scopeType = RQPSummaryFilterList.AggregateScope.contextLevelScope;
            return scopeType;
        }


        if (aggregate.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
            scopeType = determineScopeForAnalyticFunctions(aggregateNode, aggregate, environment);
            return scopeType;
        }


        // Determine if there is a SummaryFilterLevel for the aggregate.  If there is no SummaryFilterLevel
        // the report level is used.
        V5SummaryFilterLevel sfLevel = (V5SummaryFilterLevel) aggregateNode.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
        if (sfLevel == null) {

            scopeType = RQPSummaryFilterList.AggregateScope.forReportScope;

        } else {

            scopeType = RQPSummaryFilterList.AggregateScope.summaryFilterLevelScope;
        }
        return scopeType;
    }

    /**
     * Determine the scope type of analytic function according to its operand standard aggregate.
     * @param aggregateNode  the node containing the analytic function
     * @param analyticF  the analytic function expression node
     * @param environment  the planning environment containing the current command block of analytic function
     * @return scope type of the analytic function according to the operand standard aggregate of it
     */
    static public RQPSummaryFilterList.AggregateScope determineScopeForAnalyticFunctions(IXQEQueryNode aggregateNode,
                                                         V5AggregateFunction analyticF,
                                                         PlanningEnvironment environment) {
        RQPSummaryFilterList.AggregateScope scopeType;
        IXQEQueryNode operandAnalyticF = ExpressionAnalyzer.getStdAggregateOperandOfAnalyticFunction(analyticF);
        // An analytic function with no standard aggregate operand works on the detail rows, so it
        // is scoped to the tabular query.
        if (operandAnalyticF == null) {
            scopeType = RQPSummaryFilterList.AggregateScope.forTabularScope;

        } else {
            // The recursion passes the operand as both the aggregate and the target, so the
            // operand's own FOR clause and context level decide the scope.
            scopeType = determineScopeOfAggregateInFilterExpression(aggregateNode,
                                                                   (V5AggregateFunction)operandAnalyticF,
                                                                   environment,
                                                                   (V5AggregateFunction)operandAnalyticF);
        }
        return scopeType;
    }

    /**
     * Get scope type of aggregate from the summary filter level of the summary filter node.
     * @param summaryFilter  summary filter node
     * @return scope type for the summary node
     */
    static public RQPSummaryFilterList.AggregateScope getSummaryFilterScopeForAutoFALSE(IXQEQueryNode summaryFilter){
        RQPSummaryFilterList.AggregateScope scopeType;
        V5SummaryFilterLevel sfLevel = (V5SummaryFilterLevel) summaryFilter.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL);
        if (sfLevel == null) {
            scopeType = RQPSummaryFilterList.AggregateScope.forReportScope;
        } else {
            scopeType = RQPSummaryFilterList.AggregateScope.summaryFilterLevelScope;
        }
        return scopeType;
    }

	/*
	 * Decides whether the aggregate may be moved to a summary query.
	 * @return true if the aggregate can be distributed.
	 */
	private boolean canMoveToSummaryQuery(IXQEQueryNode node, V5AggregateFunction aggregate) {

        if (node.getType() == V5NodeTypeEnum.SUMMARYFILTER) {
            return true;
        }
        // This aggregate type is never moved from a data item. Summary filters return true above,
        // before this check.
        if (aggregate.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN) {
            return false;
        }

        if(aggregate.getRollupAggregateNode()){

            // Rollup aggregates are only distributed when the node is marked as containing analytic or
            // running/moving functions with default scope and a summary filter.

            if(node.getPropertyValue("containsAnalyticOrRunningMovingWithDefaultScopeAndSummaryFilter") != null)return true;

            return false;
        }

        return true;
	}

    /**
     * Check whether the rqpQuery is the default summary query of its parent query.
     * @param rqpQuery
     * @return true if it is in default summary query
     */
    private boolean isInDefaultSummaryQuery(RQPQuery rqpQuery){

        RQPQuery parentQuery = rqpQuery.getParentRQPQuery();
        RQPSummaryQuery summaryQuery = parentQuery.getDefaultSummaryQuery();

        if ( rqpQuery == summaryQuery){
            return true;
        }else{
            return false;
        }
    }

    /*
     * Setup criteria for moving analytic functions to query scoped by
     * corresponding operand of analytic function.
     */
    private boolean canMoveAnalyticFunction(V5AggregateFunction aggregate, IXQEQueryNode node) {

        RQPQuery parentQuery = RQPQuery.getRQPQuery(aggregate);
        V5AggregateFunction operand = ExpressionAnalyzer.getStdAggregateOperandOfAnalyticFunction(aggregate);

        // An analytic function without a standard operand is moved only from a summary filter.
        if (operand == null) return node.getType() == V5NodeTypeEnum.SUMMARYFILTER;

        // Inside this query type, a data item's analytic function is not moved when its operand
        // has no FOR clause. It is also not moved when its operand is itself analytic or when it
        // contains detail expressions.
        if (parentQuery.getType() == RQPNodeTypeEnum.RQPQUERY) {

            if (operand.getForClause() == null && node.getType() == RQPNodeTypeEnum.RQPDATAITEM) {
                return false;
            }

            if (ExpressionAnalyzer.isAnalyticFunction(operand)) {
                return false;
            }
            if (RQPUtilities.containsDetailExpr(aggregate)) {
                return false;
            }
            return true;
        }

        if (operand.getRollupAggregateNode()) {
            // A rollup aggregate should not be evaluated in the current summary query.
            return false;
        }

        if (operand.getForClause() != null) {
            // If the operand has a for clause, we can distribute the analytic function right away.
            return true;
        }

        if (isInDefaultSummaryQuery(parentQuery)){

            // Do not distribute an analytic function under the default summary query.
            return false;
        }

        // Any other case was it is ok to distribute
        return true;
    }

    /*
     * Decides whether an aggregate may be moved to a summary query, based on the aggregates
     * in the projection list of its query.
     */
    private boolean canMoveAggregateLiteralToSummaryQuery(V5AggregateFunction aggregate, IXQEQueryNode node) {

        RQPQuery aggregateParentQuery = RQPNode.getRQPQuery(aggregate);
        boolean bCanMoveAggregateLiteralToSummary = true;

        int[] searchType = {RQPNodeTypeEnum.RQPDATAITEMREF, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE};

        RQPProjectionList projectionList = aggregateParentQuery.getProjectionList();
        boolean bAggregateLiteral = false;
        // The loop returns true as soon as any projection item has no aggregates, or has an
        // aggregate that contains the searched types or is nested directly in an outer aggregate.
        // The move is refused only if every item's aggregates all look like bare literals.
        for (int i=0; i<projectionList.getNumberChildren();i++)
        {
            RQPDataItem rDI = (RQPDataItem) projectionList.getChild(i);
            IXQEQueryNode rDIExpr = rDI.getExpression();

            IXQEQueryNode[] aggregateNodes = ExpressionAnalyzer.getAggregateNodes(rDIExpr);
            bAggregateLiteral = false;
            for(IXQEQueryNode aggr:aggregateNodes)
            {
                // The flag is reset per aggregate and left false on break, so one complex
                // aggregate makes the whole item count as non-literal.
                bAggregateLiteral = false;

                if(0 != (aggr.getDescendantsOfTypes(searchType, false).length) ||
                    aggr.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) break;

                bAggregateLiteral = true;
            }
            if( false == bAggregateLiteral) return true;

        }
        // With an empty projection list, the flag stays false and the method returns true.
        if (true == bAggregateLiteral) {
            bCanMoveAggregateLiteralToSummary = false;
        }

        return bCanMoveAggregateLiteralToSummary;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace xqeTrace = environment.getTrace();
        if (!super.passesNodeCondition(node, environment)) {
            traceNodeCondition(false, "The RQPDataItem node is not under a RQP query", xqeTrace);
            return false;
        }

        RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        if (rqpQuery.isMultiFactQuery()){
            traceNodeCondition(false, "The RQPDataItem node is under a multi-fact RQP query", xqeTrace);
            return false;
        }

        if (rqpQuery.isBridgeSummaryFilterQuery()){
            traceNodeCondition(false, "The RQPDataItem node is under a Bridge Summary Filter Query", xqeTrace);
            return false;
        }

        // Grouping items are considered only if they contain analytic functions. Plain aggregates
        // in grouping items stay in place.
        if (node.getType() == RQPNodeTypeEnum.RQPDATAITEM && ((RQPDataItem) node).isGroupingItem()) {
            IXQEQueryNode[] analyticsAggregates = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, true);
            if (analyticsAggregates.length == 0)
                return false;             // grouping items without analytic functions are not processed
        }


        if (!RQPUtilities.isUnderRQPSummaryQueryOrRootQueryProjectionList(node) && node.getType() != V5NodeTypeEnum.SUMMARYFILTER) {
            traceNodeCondition(false, "The RQPDataItem node is not under a RQPSummaryQuery", xqeTrace);
            return false;
        }

        // Possible to have RQPDataItem object without children.
        if (node.getNumberChildren() == 0) {
            traceNodeCondition(false, "The RQPDataItem does not have expression", xqeTrace);
            return false;
        }

        // Look for aggregates which need to be distributed
        IXQEQueryNode aggregateNodes[] = null;

        // Find all aggregates in the node
        aggregateNodes = ExpressionAnalyzer.getAggregateNodes(node);

        V5AggregateFunction aggregate;
        for(int i=0; i<aggregateNodes.length; i++) {

            aggregate = (V5AggregateFunction)aggregateNodes[i];

            if (isInForClauseOfStdAggregateToBeDistributed(aggregate)) continue;

            if (canMoveToSummaryQuery(node, aggregate) == false) continue;

            Object propBoolIsDestributed = aggregate.getPropertyValue(PROP_BOOLEAN_IS_DISTRIBUTED);
            // Marked aggregates have already been handled. Skipping them stops the
            // unlimited-iteration mode from applying this rule again to the same node.
            if (propBoolIsDestributed != null) continue;

            // An analytic function will be distributed if and only if it meets the criteria for distribution.
            if ((aggregate.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN) && canMoveAnalyticFunction(aggregate, node) == false) continue;

            if (ExpressionAnalyzer.isStandardAggregate(aggregate) == true &&
                aggregate.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false).length > 0 ) {
                traceNodeCondition(true, "The standard aggregate has explicit FOR clause.", xqeTrace);
                return true;
            }

            if (node.getType() == V5NodeTypeEnum.SUMMARYFILTER) {
                return true;
            }

            RQPQuery aggregateParentQuery = RQPQuery.getRQPQuery(aggregate);
            // An aggregate sitting directly in one of these query types still has to move to its
            // scoped subquery, so the node qualifies.
            if (aggregateParentQuery != null &&
                (aggregateParentQuery.getType() == RQPNodeTypeEnum.RQPQUERY || aggregateParentQuery.getType() == RQPNodeTypeEnum.RQPFOOTERQUERY)) {
                traceNodeCondition(true, "The standard aggregate scope does not match with query scope.", xqeTrace);
                return true;
            }
        }

        traceNodeCondition(false, "The RQPDataItem node's aggregate is already in the right sub-query", xqeTrace);
        return false;
    }
}
