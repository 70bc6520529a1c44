package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPFactQuery;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-attach the filters defined in the RQP query to filter objects (in Cogt
 * Query Model) in the fact queries.
 *
 */
public class DistributeFiltersInFactQueries extends RQPTransformation
{

    public DistributeFiltersInFactQueries()
    {
        mName = "DistributeFiltersInFactQueries.";

        mPassNumbers = new int[]
        { 36 };

        mTypes = new int[]
        { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPTABULARQUERY };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        RQPQuery rqpQuery;

        if (node instanceof RQPTabularQuery)
        {
            rqpQuery = ((RQPNode) node).getParentRQPQuery();
        }
        else
        {
            rqpQuery = (RQPQuery) node;
        }

        RQPFactManager mgr = rqpQuery.getFactManager();

        IXQEQueryNode summaryFilterListNode =
            node.getFirstChildByType(RQPNodeTypeEnum.RQPSUMMARYFILTERLIST);

        if (summaryFilterListNode != null)
        {
            processSummaryFilters(env, (RQPSummaryFilterList) summaryFilterListNode, mgr);
        }

        IXQEQueryNode detailFilterListNode =
            node.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);

        if (detailFilterListNode != null)
        {
            processDetailFilters(env, (RQPDetailFilterList) detailFilterListNode, mgr);
        }
        
        // Push the embedded filters
        distributeEmbeddedFiltersToFactQueries(env, mgr);
    }

    /**
     * Copies the embedded filters (query level filters) of the outer query
     * to every fact query that does not have embedded filters yet.
     */
    private void distributeEmbeddedFiltersToFactQueries(PlanningEnvironment env, RQPFactManager mgr)
    {
        RQPQuery outerQuery = mgr.getParentRQPQuery();
        
        RMEmbeddedFilterList rmEmbeddedFilterList = 
            (RMEmbeddedFilterList)outerQuery.getFirstChildByType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
        
        if (rmEmbeddedFilterList != null)
        {
            List<RQPQuery> factQueries = mgr.getFactQueries();
            for ( RQPQuery factQuery : factQueries )
            {
                if (!factQuery.hasChildOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST))
                {
                    // Copy the embedded filters to the fact query.
                    factQuery.addChild( env.getNodeFactory().deepCopyNode(rmEmbeddedFilterList) );
                }
            }
        }        
    }

    
    private void processDetailFilters(PlanningEnvironment env,
        RQPDetailFilterList node, RQPFactManager mgr)
    {
        // move detail filters to fact queries
        for (IXQEQueryNode df : node.getChildren())
        {
            List <RQPQuery> queriesToGetFilter = null;

            // convertedFromSummary is set when a summary filter was converted
            // to a detail filter. If such a filter still needs to stay in the
            // outer query, the expression is split as a multi-fact expression
            // and pushed to each fact stream separately. Otherwise it is
            // processed the same way as ordinary detail filters.

            boolean isConvertedFromSummaryFilter = df.getPropertyValue( "convertedFromSummary") == Boolean.TRUE;
            
            // Under a bridge, summary filters converted to detail filters take the ordinary path
            // below, and an unsupported one raises the bridge-specific summary error instead of
            // being split.
            if ( isConvertedFromSummaryFilter && !mgr.isUsingBridge() )
            {
                if ( mgr.needToStayInOuterQuery(df, RQPFactManager.Context.FILTER) )
                {
                	List <RQPQuery> queries = mgr.getSupportingQueries(df);

                	for (RQPQuery q : queries)
                	{
                		// Every fact stream supporting the filter is checked before splitting, so
                		// the error is raised before any part of the expression has been pushed.
                		if (factStreamCannotSupportFilter(q, mgr))
                		{
                			// throw an error if filter can not be applied on
                			// empty fact
                			throw new XQERuntimeException(XQEMessageKeys.PLN_FilterCannotBeAppliedOnEmptyFact,
                					((V5DetailFilter)df).getOriginalExpression(), mgr.getFactStreamToQSPrettyPrint(
                							q.getName()));
                		}
                	}

                	// Split the filter expression and push its parts to
                	// the fact queries that support them.

                	splitFilterExp( env, mgr, df);
                	// The filter stays in the outer list: only its parts were pushed, so it is not
                	// detached here.
                	continue;
                }
            }
            
            // See if Any ModelIds are in the expression.
            IXQEQueryNode[] boundIDs = df.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);

            // A filter with no modelIds references no fact, so it is either applied in every fact
            // query or left to the outer query.
            if ( boundIDs.length == 0 )
            {
                // There are no ids; the filter goes to every fact query
                // if the expresison has a non-SQL99 function.
                if ( ExpressionAnalyzer.containsNonSQL99Function(df) ) 
                {
                    queriesToGetFilter = mgr.getFactQueries();
                }
                else
                {
                    // There are no ids; don't use pushdown
                    df.setPropertyValue("stayInOuterQuery", true);
                    continue;
                }
            }
            else
            {
                // If any of the expression parts are an IN expression,
                // the ids of its right operand are excluded for this
                // determination.
                IXQEQueryNode[] inNodes =
                    df.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_IN_EXP, true);

                if ( inNodes.length > 0 )
                {
                	// Example: for "a IN (b)" the ids are a and b; only a is kept in the holder,
                	// so the fact queries are chosen by a alone and b does not narrow them.
                	IXQEQueryNode temp = getModelIdsExcludingRightOperandOfInExpr(env, boundIDs, inNodes);
                	if (temp != null)
                	{
                		queriesToGetFilter = mgr.getSupportingQueries(temp);
                		// remove it from the expression because it is
                		// temporary holder
                		temp.detach();
                	}
                	else
                	{
                		queriesToGetFilter = mgr.getSupportingQueries(df);
                	}
                }
                else
                {
                	queriesToGetFilter = mgr.getSupportingQueries(df);
                }

            }

            // The empty case always throws, so every filter reaching the loop below has at least
            // one target query and is detached after being copied.
            if ( queriesToGetFilter.size() == 0 )
            {
            	if ( ! mgr.isUsingBridge() )
            	{
            		// The expression could not be supported in any fact queries
            		throw new XQERuntimeException(XQEMessageKeys.PLN_FilterCannotBeApplied,
            				((V5DetailFilter)df).getOriginalExpression(), mgr.getFactStreamToQSPrettyPrint());
            	}
            	else
            	{
            		if (isConvertedFromSummaryFilter)
            		{
            			// error on summary filter push down 
            			throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgeMultiShoreSummaryFilter, 
            					RQPNode.getRQPQuery(mgr).getName(), ((V5DetailFilter)df).getOriginalExpression());
            		} 
            		else
            		{
            			// error on detail filter push down 
                throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgeMultiShoreDetailFilter,
                        RQPNode.getRQPQuery(mgr).getName(), ((V5DetailFilter)df).getOriginalExpression());
            		}
            	}
            }
            
            // ensure that none of the supporting fact queries is without
            // projections
            
            for ( RQPQuery q : queriesToGetFilter )
            {
            	if (factStreamCannotSupportFilter(q, mgr))
            		{
            		// throw an error if filter can not be applied on
            		// empty fact
            		throw new XQERuntimeException(XQEMessageKeys.PLN_FilterCannotBeAppliedOnEmptyFact,
            				((V5DetailFilter)df).getOriginalExpression(), mgr.getFactStreamToQSPrettyPrint(
            						q.getName()));
            		}

                // Copy the filter for each fact query and place it in the
                // detail filter list of the fact query, or replace it in the
                // filters on unprojected items.
                V5DetailFilter newXetaDf = (V5DetailFilter) env.getNodeFactory()
                                .deepCopyNode(df);

                // A filter already recorded as applying to unprojected items is replaced in that
                // list by its copy, since the original is detached below and that list would
                // otherwise hold a node no longer in the tree.
                List<IXQEQueryNode> unprojected = q.getFilterOnUnProjectedItem();
                if ( unprojected.contains(df) )
                {
                    unprojected.remove(df);
                    unprojected.add(newXetaDf);
                }
                else
                {
                    q.addToDetailFilterList( env, newXetaDf);
                }
                
            }
            // Detaching inside the loop is done on the children list taken before the loop; once
            // all filters are moved the emptied list node itself is removed below.
            df.detach();
        }

        // An empty filter list is removed so later passes do not see a list with no filters.
        if (node.getNumberChildren()==0)
        {
            node.detach();
        }

    }

    /**
     * Returns a temporary holder node with copies of the modelIds that are not
     * in the right operand of any IN expression, or null if no right operand
     * contains a modelId.
     */
    private IXQEQueryNode getModelIdsExcludingRightOperandOfInExpr(PlanningEnvironment env, IXQEQueryNode[] boundIDs,
			IXQEQueryNode[] inNodes)
	{

    	List<IXQEQueryNode> rightOperandIDs = new ArrayList<IXQEQueryNode>();
    	
    	for (IXQEQueryNode inP : inNodes)
    	{
    		 IXQEQueryNode[] idsInRightOperand = inP.getChild(1).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
    		         true);
    		 for (IXQEQueryNode node : idsInRightOperand)
    		 {
    			 rightOperandIDs.add(node);
    		 }
    	}

    	// Returning null tells the caller to judge support on the whole filter, since no ids would
    	// be excluded.
    	if (rightOperandIDs.size() ==0)
    	{
    		return null;
    	}
    	
    	// The holder is an IN-typed node only so getSupportingQueries can be asked about a subset
    	// of the ids; the caller detaches it right after that query, so it must never stay in the
    	// tree.
    	IXQEQueryNode tempHolder = env.getNodeFactory().createNode(
				V5ExpNodeTypeEnum.V5_EXP_IN_EXP);

    	for (IXQEQueryNode id : boundIDs)
    	{
    		boolean bFound = false;
    		for (IXQEQueryNode id1 : rightOperandIDs)
    		{
        		// Identity comparison, not equals: a modelId is excluded only when it is the very
        		// node found under the right operand of an IN, so an equal-looking id in the left
        		// operand still counts.
        		if (id == id1)
        		{
        			bFound = true;
        			break;
        		}
    		}
    		if (!bFound)
    		{
    			tempHolder.addChild(env.getNodeFactory().deepCopyNode(id));
    		}
    	}
		return tempHolder;
	}

	/**
     * This is similar to the algorithm for detail filters.
     */
    private void processSummaryFilters(PlanningEnvironment env,
        RQPSummaryFilterList node, RQPFactManager mgr)
    {
        // move summary filter to fact queries
        for (IXQEQueryNode sf : node.getChildren())
        {

            List <RQPQuery> queriesToGetFilter = mgr.getSupportingQueries(sf);

            // With a bridge, summary filters are never copied whole into fact queries; they are
            // always split, and the filter itself stays in the outer query.
            if (mgr.isUsingBridge() )
            {
                splitFilterAcrossBridge( env, mgr, sf);
                continue;
            }

            // Filters that must be evaluated after the stitch are split, and the root query is
            // flagged so the stitched result is filtered again.
            if ( mgr.needToStayInOuterQuery(sf, RQPFactManager.Context.FILTER) )
            {
            	RQPQuery rootRQPQuery = mgr.getRootRQPQuery();
            	rootRQPQuery.setPropertyValue("hasSummaryFilterAfterStitch", true);
                splitFilterExp( env, mgr, sf);
                continue;
            }
            
            // An ambiguous FOR ALL aggregate throws here; FOR ANY clauses are reduced instead
            // before splitting.
            if ( queriesToGetFilter.size() == 0 )
            {
                // Check if any ambiguous aggregate exist. If any, throw exception
                checkForAnyForAllClause(mgr, sf, false);

                // No single fact query supports the filter, so it is
                // split and the root query is marked as having a summary
                // filter after the stitch.

                splitFilterExp( env, mgr, sf);
                
                RQPQuery rootRQPQuery = mgr.getRootRQPQuery();
            	rootRQPQuery.setPropertyValue("hasSummaryFilterAfterStitch", true);
                continue;
            }
            else
            {

                // Copy the filter for each supporting fact query and place
                // it in the summary filter list of the fact query.
                for (RQPQuery q : queriesToGetFilter)
                {

                    V5SummaryFilter newXetaDf = (V5SummaryFilter) env
                            .getNodeFactory().deepCopyNode(sf);

                    q.addToSummaryFilterList(env, newXetaDf);
                }
                // Only a filter copied to its supporting queries is detached; split filters
                // remain, so the list is removed only when every filter was copied.
                sf.detach();
            }
        }

        if (node.getNumberChildren()==0)
        {
            node.detach();
        }

    }
    
    /**
     * Checks every FOR clause under the node; a clause naming items outside the fact query of the
     * aggregate operand is reduced when it is FOR ANY (subtype 2) and otherwise raises an error
     * whose kind depends on contextPushdown.
     */
    public static void checkForAnyForAllClause(RQPFactManager mgr, IXQEQueryNode node,
            boolean contextPushdown)
    {
        List<IXQEQueryNode> resultForClause = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false);

        if (resultForClause.size() == 0)
        {
            return;
        }
        else
        {
            for (IXQEQueryNode forClause : resultForClause)
            {
                V5AggregateBreakClause clause = (V5AggregateBreakClause) forClause;
                // An empty FOR clause has no items to check.
                if (clause.getNumberChildren() == 0)
                {
                    continue;
                }
                List<IXQEQueryNode> canNotPush =
                    getForClauseItemsThatCanNotBePushed(mgr, clause, contextPushdown);
                
                if (canNotPush.size() == 0)
                {
                    continue;
                }
                else if (clause.getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_ANY)
                {
                    reduceForAnyClause(clause, canNotPush);
                }
                else
                {
                    if (contextPushdown)
                    {
                        RQPDataItem rqpContext = (RQPDataItem) node;
                        DistributeProjectionsInFactQueries.throwErrorIfCanNotSplitExpression(rqpContext, true);
                    }
                    else
                    {
                        throwExceptionForFilterCanNotBePushed(forClause);
                    }
                }
            }
        }
    }

    private static void reduceForAnyClause(IXQEQueryNode forClause, List<IXQEQueryNode> items)
    {
        for (IXQEQueryNode forClauseItem : items)
        {
            // Each item is detached from the FOR ANY clause rather than rejected, so the aggregate
            // is kept but computed at a coarser grain; an emptied clause is skipped by the
            // zero-children check in checkForAnyForAllClause.
            forClause.detachChild(forClauseItem);
        }
    }


    private void splitFilterExp(PlanningEnvironment env, RQPFactManager mgr,
        IXQEQueryNode node)
    {
        // Expressions without modelIds are left whole in the outer query; this also ends the
        // recursion at literals.
        boolean hasChild = node.hasDescendantOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);

        if ( !hasChild)
        {
            return;
        }

        for (IXQEQueryNode child : node.getChildren())
        {
            // Skip Level, because we are already adjusting scope for them
            // from ValueSet, and it will not be stitched, so it should not
            // be a child to the summaryFilter node in QRD to be processed.
            if (child instanceof V5SummaryFilterLevel)
            {
                continue;
            }
            
            boolean pushDownExpression = false;

            List<RQPQuery> factQueriesToPushExpr = null;

            // Push the expression down only if a fact query can support it
            if ( DistributeProjectionsInFactQueries.canPushDownToFactQuery(child, mgr, true) )
            {
                factQueriesToPushExpr = mgr.getSupportingQueries(child);

                if (factQueriesToPushExpr.size() > 0)
                {
                    adjustScopeForSummaryFilterAggregate(env, mgr, child, true, factQueriesToPushExpr);
                    mgr.pushExpressionInQueriesAndCreateRefInOuterQuery(
                             env, 
                             factQueriesToPushExpr, 
                             child, 
                             "rc",
                             false);
                    pushDownExpression = true;
                }
            }
            
            if (!pushDownExpression)
            {
                // Scope is still adjusted here, for the outer query, before descending into the
                // children.
                adjustScopeForSummaryFilterAggregate(env, mgr, child, false,
                        factQueriesToPushExpr);
                // leave in   outer query and recursively process children only if there
                // was no expression pushed down
                splitFilterExp(env, mgr, child);
            }
        }
    }
    
    
    /**
     * Split summary filters in bridge SQL. 
     * 1.  An expression supported by exactly one fact query is pushed to it.
     * 2.  Aggregates marked as rollup aggregate (measure shrinkers) are not
     *     pushed.
     * 3.  If an expression is not pushed, its children are split.
     */
    private void splitFilterAcrossBridge(PlanningEnvironment env, RQPFactManager mgr,
        IXQEQueryNode node)
    {
        boolean hasChild = node.hasDescendantOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);

        if ( !hasChild)
        {
            return;
        }

        for (IXQEQueryNode child : node.getChildren() )
        {
        	
            // Skip Level, because we are already adjusting scope for them
            // from ValueSet, and it will not be stitched, so it should not
            // be a child to the summaryFilter node in QRD to be processed.
            if (child instanceof V5SummaryFilterLevel)
            {
                continue;
            }
            
            /*
             * Aggregates that have the rollup aggregate flag are measure
             * shrinkers; they are never split across the bridge.
             */
            boolean isMeasureShrinker = false;
            
            // Only aggregate functions of type 201031 can be measure shrinkers; the other
            // aggregate types are always tried for splitting.
            if ( child.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN && ((V5AggregateFunction)child).getRollupAggregateNode() )
            {
                isMeasureShrinker = true;
            }                
            
            List<RQPQuery> factQueriesToPushExpr = null;

            boolean tryToSplit = false;

            boolean pushDownExpression = false;
            
            if ( !isMeasureShrinker )
            {
                tryToSplit = DistributeProjectionsInFactQueries.canPushDownToFactQuery(child, mgr, true);
            }
            
                        
            if ( tryToSplit )
            {
                factQueriesToPushExpr = mgr.getSupportingQueries(child);
                
                // only expressions supported by exactly one fact query
                // are pushed
                if (factQueriesToPushExpr.size() == 1)
                {
                    V5ValueSet valueSet = null;
                    
                    valueSet = getScopeForSummaryFilterAggregate(env, mgr, child, true, factQueriesToPushExpr);

                    // A data item equal to one already in the fact query is reused instead of
                    // added again.
                    boolean avoidDuplicate = true;
                    MoveGroupingItemsToSubQuery.createRQPDataItemInSubQueryAndRefInParentQuery(
                            env, 
                            factQueriesToPushExpr.get(0), 
                            child, 
                            "sf", 
                            avoidDuplicate,
                            valueSet );
                    pushDownExpression = true;
                    
                }

            }

            if ( !pushDownExpression )
            {
                // leave in   outer query and recursively process children only if there
                // was no expression pushed down
                splitFilterAcrossBridge( env, mgr, child);
            }
        }
    }

    private static void throwExceptionForFilterCanNotBePushed(IXQEQueryNode forClause)
    {
        V5SummaryFilter summaryFilter = (V5SummaryFilter) forClause
        .getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER );
        throw new XQERuntimeException(
                XQEMessageKeys.PLN_CanNotPushFilterExpressionToMultiFactQuery, 
                summaryFilter.getOriginalExpression());
    }

    private static List<IXQEQueryNode> getForClauseItemsThatCanNotBePushed(
            RQPFactManager mgr,
            IXQEQueryNode forClause,
            boolean contextPushdown)
    {
        List<IXQEQueryNode> forClauseItemsThatCanNotBePushed = new ArrayList<IXQEQueryNode>();

        // The FOR clause is assumed to lie under one of the three aggregate types; otherwise aggFn
        // would be null here.
        V5AggregateFunction aggFn = (V5AggregateFunction) forClause.getAncestorOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
                                                                                              V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
                                                                                              V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN });
        
        List<RQPQuery> queriesSupportingOperand = mgr.getSupportingQueries(aggFn.getChild(0));
        if(queriesSupportingOperand.size() != 1)
        {
            // Even when the operand has no supporting query, the call is accepted if every
            // aggregate inside the operand is supported only by queries that support the FOR
            // clause; any other count throws.
            if (queriesSupportingOperand.isEmpty() )
            {
                //In this case, it may be that the operand to the aggregate is only refering to aggregates.
                List<RQPQuery> queriesSupportingFor = mgr.getSupportingQueries(forClause);
                if ( !queriesSupportingFor.isEmpty() )
                {
                    //Check if the operand of the aggregate contains an aggregate
                    IXQEQueryNode[] v5Identifiers = aggFn.getChild(0).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
                    boolean allChildrenAggregates = true;
                    // With no identifiers in the operand the loop does not run, so
                    // allChildrenAggregates stays true and nothing is reported as unpushable.
                    for(IXQEQueryNode v5Id : v5Identifiers)
                    {
                        V5AggregateFunction otherAggFn = (V5AggregateFunction) v5Id.getAncestorOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
                                                                                                                  V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
                                                                                                                  V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN });
                        List<RQPQuery> queriesSupportingAgg = mgr.getSupportingQueries(otherAggFn);
                        if ( queriesSupportingAgg.isEmpty() || !queriesSupportingFor.containsAll(queriesSupportingAgg) )
                        {
                            allChildrenAggregates = false;
                            break;
                        }
                    }
                    if(allChildrenAggregates)
                    {
                        //All dataitems operating under the aggregate are aggregate functions. This case can be ignored then.
                        return forClauseItemsThatCanNotBePushed;
                    }
                }
            }
            StringBuilder buf = new StringBuilder();
            aggFn.writeFormattedText(buf);
            throw new XQERuntimeException(
                    XQEMessageKeys.PLN_UnsupportedAggregateExpressionToMultiFactQuery, 
                    buf.toString());
        }
        RQPQuery operandOfForClauseQuery = queriesSupportingOperand.get(0);

        // A filter aggregate cannot be applied on a fact query
        // that has no projections.

        if (!contextPushdown && operandOfForClauseQuery.hasNoProjections())
        {
            throwExceptionForFilterCanNotBeAppliedOnEmptyFactStream(forClause, aggFn.getChild(0));
        }

        for (IXQEQueryNode forClauseItem : forClause.getChildren())
        {
            List<RQPQuery> queriesSupportingForClauseItem = mgr.getSupportingQueries(forClauseItem);
            
            boolean foundQueries = false;
            for(RQPQuery query : queriesSupportingForClauseItem)
            {
                // Identity comparison: an item is pushable only if the same fact query instance
                // that supports the operand also supports it.
                if(query == operandOfForClauseQuery)
                {
                    foundQueries = true;
                    break;
                }
            }
            if(foundQueries == false)
            {
                forClauseItemsThatCanNotBePushed.add(forClauseItem);
            }
        }
        return forClauseItemsThatCanNotBePushed;
    }

    private static void throwExceptionForFilterCanNotBeAppliedOnEmptyFactStream(
            IXQEQueryNode forClause,
            IXQEQueryNode operand)
    {
        V5SummaryFilter summaryFilter = (V5SummaryFilter) forClause
          .getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER );

        IXQEQueryNode[] v5Identifier =
            operand.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);

        // The item name stays empty when the operand has no identifier, and the message is still
        // raised.
        String itemName = "";
        if(v5Identifier.length > 0)
        {
            itemName = ((V5BoundModelIdentifier)v5Identifier[0]).getIdentifier();
        }

        throw new XQERuntimeException(
                XQEMessageKeys.PLN_CanNotPushFilterExpressionToEmptyFactStream, 
                summaryFilter.getOriginalExpression(), itemName);
    }
    
    private void adjustScopeForSummaryFilterAggregate(PlanningEnvironment env,
            RQPFactManager mgr, IXQEQueryNode node, boolean pushDownToFactStream, List<RQPQuery> factQueries)
    {
        if ( !ExpressionAnalyzer.isAggregateFunction(node) )
        {
            return;
        }

        V5AggregateFunction aggr = (V5AggregateFunction) node;

        RQPQuery rqpQuery = (RQPQuery) aggr.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        V5SummaryFilter v5SummaryFilter = (V5SummaryFilter)aggr.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER);

        // The scope of these aggregate types is not adjusted.
        V5AggregateFunction operand;
        // Aggregates of types 201033 and 201035 keep their scope unchanged.
        if(aggr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN || aggr.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN)
        {
            return;
        } else 
        {
            operand = aggr;
        }

        // Determine the scope of the aggregate and adjust it accordingly.
        RQPSummaryFilterList.AggregateScope aggrScope =
            DistributeAggregatesInAppropriateSubQueries.determineScopeOfAggregateInFilterExpression(v5SummaryFilter, aggr, env, operand);
        switch(aggrScope) {
        case defaultSummaryScope:
            adjustScopeToLowestLevel(env, rqpQuery, aggr, pushDownToFactStream);
            return;
        case contextLevelScope:
            {
                // The contextLevel property is assumed to be set for this scope; a null would fail
                // in equals inside the level lookup.
                String levelRef = (String)aggr.getPropertyValue("contextLevel");
                adjustScopeToSummaryFilterLevel(env, pushDownToFactStream, factQueries, aggr, rqpQuery, levelRef);
                return;
            }
        case summaryFilterLevelScope:
            {
                V5SummaryFilterLevel summaryFilterLevel =
                    (V5SummaryFilterLevel) v5SummaryFilter.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL );
                adjustScopeToSummaryFilterLevel(env, pushDownToFactStream, factQueries, aggr, rqpQuery, summaryFilterLevel.getRefDataItem());
                
                return;
            }
        case forReportScope:
            adjustScopeForReport(env, aggr);
            return;
        default:
            return;
        }
        
    }
    
    private V5ValueSet getScopeForSummaryFilterAggregate(PlanningEnvironment env,
            RQPFactManager mgr, IXQEQueryNode node, boolean pushDownToFactStream, List<RQPQuery> factQueries)
    {
        if ( !ExpressionAnalyzer.isAggregateFunction(node) )
        {
            return null;
        }

        V5AggregateFunction aggr = (V5AggregateFunction) node;

        RQPQuery rqpQuery = (RQPQuery) aggr.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);

        V5SummaryFilter v5SummaryFilter = (V5SummaryFilter)aggr.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER);
        
        V5SummaryFilterLevel summaryFilterLevel =
                        (V5SummaryFilterLevel) v5SummaryFilter.getFirstChildByType(V5NodeTypeEnum.SUMMARYFILTERLEVEL );

                    if (summaryFilterLevel != null )
                    {
                        V5ValueSet valueSet = getScopeToSummaryFilterLevelInFS(rqpQuery, summaryFilterLevel.getRefDataItem() );
                        return valueSet;
                    }

        return null;
    }

    
    private void adjustScopeForReport(PlanningEnvironment env, V5AggregateFunction aggr)
    {
        List<RQPDataItem> groupingItems = new ArrayList<RQPDataItem>();
        DistributeProjectionsInFactQueries.addForClause( env, aggr, groupingItems);
    }
    
    private void adjustScopeToSummaryFilterLevel(PlanningEnvironment env,
            boolean pushDownToFactStream, List<RQPQuery> factQueries,
            V5AggregateFunction aggr, RQPQuery rqpQuery, String levelRef)
    {
        
        if ( pushDownToFactStream )
        {
            adjustScopeToSummaryFilterLevelInFS(env, factQueries, aggr, rqpQuery, levelRef);
        } 
        else
        {
            adjustScopeToSummaryFilterLevelInOuterQuery(env, aggr, rqpQuery, levelRef);
        }
    }

    private void adjustScopeToSummaryFilterLevelInOuterQuery(PlanningEnvironment env,
            V5AggregateFunction aggr, RQPQuery rqpQuery, String levelRef)
    {
        RQPQuery rootRQPQuery = rqpQuery.getRootRQPQuery();
        List<IXQEQueryNode> v5VS = 
            rootRQPQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);

        List<V5DataItem> v5GroupingItems = null;
        List<RQPDataItem> groupingItems = new ArrayList<RQPDataItem>();
        
        for (IXQEQueryNode v5vs : v5VS)
        {
            // If no value set matches the level, the FOR clause is added with an empty grouping
            // list.
            if ( levelRef.equals(((V5ValueSet) v5vs).getRefDataItemProperty()) )
            {
                // Get original V5DataItem ref that is grouping item in the v5 extension valueset
                v5GroupingItems = 
                    ProcessDataItemRefInValueSet.getGroupingItems( v5vs, rootRQPQuery, false);

                // Locate the RQPDataItem that correspond to the v5 extension valueset
                groupingItems = 
                    DistributeProjectionsInFactQueries.convertListV5DataItemToListRQPDataItem(rootRQPQuery, v5GroupingItems);
                break;
            }
        }
        DistributeProjectionsInFactQueries.addForClause( env, aggr, groupingItems);
    }
    
    private void adjustScopeToSummaryFilterLevelInFS(PlanningEnvironment env,
            List<RQPQuery> factQueries, V5AggregateFunction aggr,
            RQPQuery rqpQuery, String levelRef)
    {
        RQPQuery rootRQPQuery = rqpQuery.getRootRQPQuery();
        List<IXQEQueryNode> v5VS = 
            rootRQPQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);

        List<V5DataItem> v5GroupingItems = null;
        List<RQPDataItem> groupingItems = new ArrayList<RQPDataItem>();
        
        // Only the first fact query is used to find the grouping items, so all given fact queries
        // are treated as sharing its grouping.
        String factQueryName = ((RQPFactQuery)factQueries.get(0)).getName();

        RQPFactQuery factQuery = (RQPFactQuery)rqpQuery.getSubquery(factQueryName);
        
        List<RQPDataItem> groupingItemsOfFactStream = factQuery.getProjectionsMarkedAsGroupingColumns();
        
        for (IXQEQueryNode v5vs : v5VS)
        {
            if (!levelRef.equals(((V5ValueSet) v5vs).getRefDataItemProperty()) )
            {
                continue;
            }
            
            // Get original V5DataItem ref that is grouping item in the v5 extension valueset
            v5GroupingItems = 
                ProcessDataItemRefInValueSet.getGroupingItems( v5vs, rootRQPQuery, false);

            // Locate the RQPDataItem that correspond to the v5 extension valueset
            List<RQPDataItem> groupingItemsOfQRD = 
                DistributeProjectionsInFactQueries.convertListV5DataItemToListRQPDataItem(rootRQPQuery, v5GroupingItems);
            
            // Map the grouping items of the QRD to the grouping items
            // of the fact stream by name
            for (RQPDataItem groupingItemQRD : groupingItemsOfQRD)
            {
                String nameQRD = groupingItemQRD.getName();
                
                for (RQPDataItem groupingItemOfFactStream : groupingItemsOfFactStream)
                {
                    // The outer item name is compared with the original name of the fact stream
                    // projection, since the copies pushed down are renamed.
                    String nameFS = groupingItemOfFactStream.getOriginalName();
                    
                    if ( nameQRD.equals(nameFS) )
                    {
                        // Outer grouping items with no same-named projection in the fact stream
                        // are dropped from the FOR clause.
                        groupingItems.add(groupingItemOfFactStream);
                        break;
                    }
                }
            }
            // Only the first value set matching the level is used.
            break;
        }
        
        DistributeProjectionsInFactQueries.addForClause( env, aggr, groupingItems);
    }

    private V5ValueSet getScopeToSummaryFilterLevelInFS(RQPQuery rqpQuery, String levelRef)
    {
        RQPQuery rootRQPQuery = rqpQuery.getRootRQPQuery();
        List<IXQEQueryNode> v5VS = 
            rootRQPQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);

        for (IXQEQueryNode v5vs : v5VS)
        {
            // Locate the v5 extension valueset that refers to the level
            V5ValueSet valueSet = (V5ValueSet)v5vs;
            if ( levelRef.equals(valueSet.getRefDataItemProperty()) )
            {
                return valueSet;
            }
        }
        
        return null;
    }


    
    private void adjustScopeToLowestLevel(PlanningEnvironment env, RQPQuery rqpQuery, V5AggregateFunction aggr, boolean pushDownToFactStream)
    {
        // Default scope is left unchanged for fact streams, because the fact query grouping
        // already gives the lowest level.
        if(pushDownToFactStream)
        {
            return;
        }
        
        List<RQPDataItem> groupingItems  = rqpQuery.getProjectionsMarkedAsGroupingColumns();
        DistributeProjectionsInFactQueries.addForClause( env, aggr, groupingItems); 
    }

    private boolean factStreamCannotSupportFilter(RQPQuery q, RQPFactManager mgr)
    {
    	// A fact query without projections cannot carry a filter unless a bridge is used.
    	if (q.getProjectionList().getNumberChildren() == 0  && !mgr.isUsingBridge())
    		return true;

    	return false;
    }

    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment env)
    {
        if (!super.passesNodeCondition(node, env))
        {
            return false;
        }

        XQETrace trace = env.getTrace();

        RQPQuery rqpQuery;

        if (node instanceof RQPTabularQuery)
        {
        	rqpQuery = ((RQPNode) node).getParentRQPQuery();
        }
        else
        {
        	rqpQuery = (RQPQuery) node;
        }

        // Only multi-fact or bridge queries need distribution; single-fact queries keep their
        // filters.
        if (rqpQuery.isMultiFactQuery() == false && rqpQuery.isUsingBridge() == false)
        {
            traceNodeCondition(false, "We don't need to distribute filters as we are not in multi-fact situation." , trace);
            return false;
        }

        // Only direct children are checked, so filter lists deeper in the tree do not trigger this
        // pass.
        IXQEQueryNode[] subnode =
            node.getChildrenOfTypes(new int[]
                            {
                            RQPNodeTypeEnum.RQPDETAILFILTERLIST,
                            RQPNodeTypeEnum.RQPSUMMARYFILTERLIST });

        if (subnode.length == 0)
        {
            traceNodeCondition(false, "There is no detail or summary filter to distribute.", trace);
            return false;
        }

        traceNodeCondition(true, "The filters will be distributed to the different fact queries.", trace);

        return true;
    }

}
