/*
 * Finds or builds the summary subquery whose grouping scope fits an aggregate's for clause or a
 * summary filter's level. A lookup first scans the direct subquery list of the parent query for a
 * query of an allowed type whose group-by list matches the wanted grouping items. Only when the
 * scan finds nothing is a new summary query created, with one grouping column per for-clause item,
 * or a footer query for the level's grouping items. A missing for clause is resolved from the
 * aggregate's context. Grouping columns are compared by unwrapping self references and data items
 * down to their expressions.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ProcessDataItemRefInValueSet;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;

/**
 * A RQPSummaryQuery model represents a subquery reducing the details of the enclosing query to summaries.
 */
public class RQPSummaryQuery extends RQPQuery
{
	public static final String PROP_BOOL_BEING_SPLIT = "beingSplit";

	/** constructor, do not use directly, use an appropriate Factory */
	RQPSummaryQuery()
	{
		// nothing special to do, but package level visibility
	}

	@Override
	public int getType()
	{
		return RQPNodeTypeEnum.RQPSUMMARYQUERY;
	}

	/**
	 * Resolves the RQP query that contains the aggregate and searches among the subqueries of its
	 * parent query. An aggregate outside any RQP query raises an internal not-supported error.
	 */
	public static RQPQuery getSummaryQueryMatchingAggregateForClause(PlanningEnvironment env, V5AggregateFunction aggFunc, int[] expectedQueriesType)
	{
		RQPQuery rqpQuery = RQPNode.getRQPQuery(aggFunc);
		if (null == rqpQuery)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "getSummaryQueryMatchingAggregateForClause requires rqpQuery");
		}
		
		//find correct summary query
		RQPQuery rootRQPQuery = rqpQuery.getParentRQPQuery();
		return getSummaryQueryMatchingAggregateForClause(env, aggFunc, rootRQPQuery, expectedQueriesType);
	}
	
	/**
	 * An existing match is returned first, so a new summary query is built only when the search
	 * over rootRQPQuery's subqueries comes back empty.
	 */
	public static RQPQuery getSummaryQueryMatchingAggregateForClause(PlanningEnvironment env, V5AggregateFunction aggFunc, RQPQuery rootRQPQuery, int[] expectedQueriesType)
	{
	
		RQPQuery subquery = getExistingSummaryQueryMatchingAggregateForClause(rootRQPQuery, aggFunc, expectedQueriesType, env);
		if (subquery != null)
		{
			return subquery;
		}

		return createSummaryQueryWithAggregateForClause(env, rootRQPQuery, aggFunc);
	}
	
	private static RQPQuery createSummaryQueryWithAggregateForClause(PlanningEnvironment env, RQPQuery rootRQPQuery, V5AggregateFunction aggFunc)
	{
		V5AggregateBreakClause forClause = aggFunc.getForClause();

		// A missing or empty for clause means no grouping, so the report-level summary query is
		// reused or created. A missing (auto) clause reaches this point only after
		// determineScopeOfAutoForClause found no match.
		if (forClause == null || forClause.getNumberChildren() == 0)
		{
			return getOrCreateForReportSummaryQuery(env, rootRQPQuery);
		}
		//create new summary query with the group By list
		RQPSummaryQuery newSummaryQuery = rootRQPQuery.createSummaryQuery(env);

		for (int i = 0; i < forClause.getNumberChildren(); i++)
		{
			IXQEQueryNode item = forClause.getChild(i); //for clause child is either expr-single or V5ValueSetRef
			// Each item is deep-copied so the new grouping column owns its expression and the
			// aggregate's for clause stays unchanged.
			newSummaryQuery.createGroupingColumn(env, env.getNodeFactory().deepCopyNode(item));
		}
		return newSummaryQuery;
	}

	public static RQPQuery getSummaryQueryWithScope(String levelRef, IXQEQueryNode summaryFilter, PlanningEnvironment env)
	{
		RQPQuery rqpQuery = RQPNode.getRQPQuery(summaryFilter);
		// Summary subqueries are listed under the parent query, so the search starts one level
		// above the query that holds the filter.
		rqpQuery = rqpQuery.getParentRQPQuery();
		
		V5ValueSet valueSet = getValueSetOfRefDataItem(levelRef, rqpQuery, summaryFilter);

		List<V5DataItem> groupingItems = ProcessDataItemRefInValueSet.getGroupingItems(valueSet, rqpQuery.getRootRQPQuery(), false);

		RQPQuery summaryQuery = getSummaryQueryMatchingGroupingItems(rqpQuery, groupingItems, 
			new int[] { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY }, env);
		// The search accepts both summary and footer queries.
		if (summaryQuery == null)
		{
			// no existing query matches the grouping items, so create a footer query for them
			return RQPFooterQuery.create(env, rqpQuery, groupingItems, valueSet);
		}
		return (RQPSummaryQuery) summaryQuery;
	}
	
	/**
	 * Scans every value set under the root query in document order and returns the first one whose
	 * referenced data item equals refDataItem. A null name, or a name that no value set has,
	 * throws the invalid-level error with a 1-based position. For example, a filter that is the
	 * third child of its parent has position 2 and is reported as 3.
	 */
	public static V5ValueSet getValueSetOfRefDataItem(String refDataItem, RQPQuery rqpQuery, IXQEQueryNode summaryFilter) 
	{
		IXQEQueryNode parent = summaryFilter.getParent();
		int position = parent.getPositionOfChild(summaryFilter); // used for issuing error message.

		if (refDataItem == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidSummaryFilterLevel, refDataItem, Integer.toString(position + 1));
		}
		RQPQuery rootRQPQuery = rqpQuery.getRootRQPQuery();
		List<IXQEQueryNode> v5VS = rootRQPQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
		V5ValueSet valueSet;
		for (IXQEQueryNode vs : v5VS)
		{
			valueSet = (V5ValueSet) vs;
			if (refDataItem.equals(valueSet.getRefDataItemProperty()))
			{
				return valueSet;
			}
		}
		throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidSummaryFilterLevel, refDataItem, Integer.toString(position + 1));
	}
	
	/** 
	 * Get the name of a group by item that is used when generating projections for a for clause
	 * 
	 * */
	public static String getDataItemName(RQPQuery rqpQuery, IXQEQueryNode expressionNode)
	{
		String name;
		// Picks a base name by node type, using "C" for other node types or a null name. The final
		// name is made unique within rqpQuery, so repeated grouping columns over the same item do
		// not collide.
		switch (expressionNode.getType())
		{
			case V5NodeTypeEnum.DATAITEM:
				name = ((V5DataItem) expressionNode).getNameProperty();
				break;
			case V5NodeTypeEnum.DATAITEMREF:
				name = ((V5DataItemRef) expressionNode).getDataItemRefProperty();
				break;
			case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:
				name = ((V5BoundDataItemReference) expressionNode).getRefDataItem().getNameProperty();
				break;
			case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
				name = ((V5BoundModelIdentifier) expressionNode).getColumnName();
				break;
			case RQPNodeTypeEnum.RQPDATAITEM:
			case RQPNodeTypeEnum.RQPDATAITEMREF:
			case RQPNodeTypeEnum.RQPDATAITEMSELFREF:
				name = ((RQPNode) expressionNode).getName();
				break;
			default:
				name = "C";
				break;
		}
		if (name == null)
		{
			name = "C";
		}
		return RQPNameGenerator.generateUniqueRQPDataItemName(rqpQuery, name);
	}
	
	private static RQPQuery getExistingSummaryQueryMatchingAggregateForClause(RQPQuery rootRQPQuery, V5AggregateFunction aggFunc, int[] expectedQueriesType, 
			PlanningEnvironment env)
	{
		V5AggregateBreakClause forClause = aggFunc.getForClause();
		// process "auto" for clause
		if (forClause == null)
		{
			return determineScopeOfAutoForClause(env, aggFunc, rootRQPQuery, expectedQueriesType);
		}

		IXQEQueryNode[] groupingItems = forClause.getChildren(); // for clause child is either expr-single or V5ValueSetRef

		// 1. check if there is a summary query that exactly matches.
		// 2. if so then return it. 
		return getSummaryQueryMatchingGroupingItems(rootRQPQuery, groupingItems, expectedQueriesType, env);
	}

	/**
	 * Only direct children of the root's subquery list whose type is in expectedQueriesType are
	 * tested. A query with no group-by entries matches an empty or null item list. Otherwise the
	 * items and the group-by list must cover each other, so a query with an empty group-by list
	 * can still match items that are all constants. The first match in list order wins, and null
	 * means none matched.
	 */
	public static RQPQuery getSummaryQueryMatchingGroupingItems(RQPQuery rootRQPQuery, IXQEQueryNode[] groupingItems, int[] expectedQueriesType, 
			PlanningEnvironment env)
	{
		RQPSubqueryList subqueries = (RQPSubqueryList) rootRQPQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
		for (int i = 0; i < subqueries.getNumberChildren(); i++)
		{
			RQPQuery subquery = (RQPQuery) subqueries.getChild(i);

			if (queryTypeIsMatched(subquery.getType(), expectedQueriesType))
			{
				RQPGroupByList groupByList = (RQPGroupByList) subquery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
				if ((groupByList == null || groupByList.getNumberChildren() == 0) && (groupingItems == null || groupingItems.length == 0))
				{
					return subquery;
				}
				if (groupByList != null && groupingItems != null)
				{
					if (groupingItemsAndGroupByListAreSubsetsOfEachOther(groupingItems, groupByList))
					{
						return subquery;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Two passes: every non-constant grouping item must equal some group-by entry, which is
	 * flagged when hit. Then every unflagged, non-constant group-by entry must equal some item. A
	 * DATAITEM is compared through its first child expression. For example, items {A, B} against
	 * group-by {A, B, K}, where K is constant: the first pass flags A and B, K is skipped, and the
	 * result is true. Items {A} against {A, B} fail because B finds no item.
	 */
	private static boolean groupingItemsAndGroupByListAreSubsetsOfEachOther(IXQEQueryNode[] groupingItems, RQPGroupByList groupByList)
	{
		boolean found = false;
		RQPDataItemSelfRef selfRef;
		boolean[] gbListFlags = new boolean[groupByList.getNumberChildren()];
		IXQEQueryNode gpItem;
		for (int i = 0; i < groupingItems.length; i++)
		{
			
			if (!RQPUtilities.isConstantGroupingItem(groupingItems[i]))
			{
				// Reset for each item, since a miss on any single item ends the check with false.
				found = false;
				for (int j = 0; j < groupByList.getNumberChildren(); j++)
				{
					selfRef = (RQPDataItemSelfRef) groupByList.getChild(j);
					gpItem = groupingItems[i];
					if (gpItem.getType() == V5NodeTypeEnum.DATAITEM)
					{
						gpItem = gpItem.getChild(0);
					}
					if (selfRef.isSameExpression(gpItem, false))
					{
						gbListFlags[j] = true;
						found = true;
						break;
					}
				}
				if (!found)
				{
					return false;
				}
			}
		}
		
		// The flags let this pass skip entries already matched in the first pass, so only
		// leftovers are searched again.
		for (int j = 0; j < gbListFlags.length; j++)
		{
			if (!gbListFlags[j])
			{
				selfRef = (RQPDataItemSelfRef) groupByList.getChild(j);
				IXQEQueryNode proj = selfRef.getRefProjection();
				if (!RQPUtilities.isConstantGroupingItem(proj))
				{
					found = false;
					for (int i = 0; i < groupingItems.length; i++)
					{
						gpItem = groupingItems[i];
						if (gpItem.getType() == V5NodeTypeEnum.DATAITEM)
						{
							gpItem = gpItem.getChild(0);
						}
						if (selfRef.isSameExpression(gpItem, false))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						return false;
					}
				}
			}
		}
		
		return true;
	}


	/**
	 * Compares each data item by its first child expression, the same form that the mutual subset
	 * check uses for DATAITEM entries.
	 */
	public static RQPQuery getSummaryQueryMatchingGroupingItems(RQPQuery rootRQPQuery, List<V5DataItem> groupingItems, int[] expectedQueriesType,
			PlanningEnvironment env)
	{
		IXQEQueryNode[] gpItems = new IXQEQueryNode[groupingItems.size()];
		for (int i = 0; i < groupingItems.size(); i++)
		{
			gpItems[i] = groupingItems.get(i).getChild(0);
		}
		return getSummaryQueryMatchingGroupingItems(rootRQPQuery, gpItems, expectedQueriesType, env);
	}
	
	/**
	 * Builds a fresh break clause from the grouping items of the value set, using isForFooter to
	 * choose how they are gathered. A data item contributes a deep copy of its expression child,
	 * and any other node is copied whole, so the returned clause shares no nodes with the tree.
	 */
	public static V5AggregateBreakClause expandForClause(PlanningEnvironment env, RQPQuery rootRQPQuery, V5ValueSet valueSet, boolean isForFooter)
	{
		// expand value set reference into actual drill path items
		V5AggregateBreakClause forClause = (V5AggregateBreakClause) env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
		List<V5DataItem> groupingItems = ProcessDataItemRefInValueSet.getGroupingItems(valueSet, rootRQPQuery, isForFooter);
				
		IXQEQueryNode forClauseItem;
		for (int k = 0; k < groupingItems.size(); k++)
		{
			forClauseItem = groupingItems.get(k);
			if (forClauseItem.getType() == V5NodeTypeEnum.DATAITEM)
			{
				forClause.addChild(env.getNodeFactory().deepCopyNode(forClauseItem.getChild(0)));
			}
			else
			{
				forClause.addChild(env.getNodeFactory().deepCopyNode(forClauseItem));
				
			}
			
		}
		return forClause;
	}

	/**
	 * Linear membership test, so an empty expectedQueriesType matches nothing.
	 */
	private static boolean queryTypeIsMatched(int subQueryType, int[] expectedQueriesType)
	{
		for (int type : expectedQueriesType)
		{
			if (subQueryType == type)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when each grouping column of this query matches some grouping column of summaryQuery. A
	 * query without grouping columns is a subset of anything. A non-empty set is never a subset of
	 * an empty one.
	 */
	public boolean groupingColumnsAreSubsetOf(RQPSummaryQuery summaryQuery)
	{
		IXQEQueryNode groupByListThis;
		IXQEQueryNode groupByListSQ;
		RQPDataItemSelfRef groupingItemThis;
		RQPDataItemSelfRef groupingItemThat;
		IXQEQueryNode groupingItemThisExpr;
		IXQEQueryNode groupingItemThatExpr;
		boolean found = false;
		
		groupByListThis = (RQPGroupByList) getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		if (groupByListThis == null || groupByListThis.getNumberChildren() == 0)
		{
			return true;
		}
		
		groupByListSQ = summaryQuery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		if (groupByListSQ == null || groupByListSQ.getNumberChildren() == 0)
		{
			return false;
		}

		for (int j = 0; j < groupByListThis.getNumberChildren(); j++)
		{
			groupingItemThis = (RQPDataItemSelfRef) groupByListThis.getChild(j);
			groupingItemThisExpr = groupingItemThis.getExpression();
			found = false;
			for (int k = 0; k < groupByListSQ.getNumberChildren(); k++)
			{
				groupingItemThat = (RQPDataItemSelfRef) groupByListSQ.getChild(k);
				groupingItemThatExpr = groupingItemThat.getExpression();
				if (isSameGroupingColumnExpression(groupingItemThisExpr, groupingItemThatExpr))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Unwraps a self reference to the projection it refers to, and a data item to its expression.
	 * Both checks run within one call, so a self reference to a data item is peeled twice in one
	 * step. The method then recurses until neither side is a wrapper. Plain expressions are
	 * compared structurally. Two data item references also match when their referenced items
	 * match. When only expr2 is a reference, its referenced item is compared with expr1, so
	 * argument order matters.
	 */
	public static boolean isSameGroupingColumnExpression(IXQEQueryNode expr1, IXQEQueryNode expr2)
	{
		boolean recursiveCall = false;
		
		if (expr1.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF)
		{
			expr1 = ((RQPDataItemSelfRef) expr1).getRefProjection();
			recursiveCall = true;
		}
		if (expr2.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF)
		{
			expr2 = ((RQPDataItemSelfRef) expr2).getRefProjection();
			recursiveCall = true;
		}
		
		if (expr1.getType() == RQPNodeTypeEnum.RQPDATAITEM)
		{
			expr1 = ((RQPDataItem) expr1).getExpression();
			recursiveCall = true;
		}
		if (expr2.getType() == RQPNodeTypeEnum.RQPDATAITEM)
		{
			expr2 = ((RQPDataItem) expr2).getExpression();
			recursiveCall = true;
		}
		
		if (recursiveCall)
		{
			return isSameGroupingColumnExpression(expr1, expr2);
		}
		
		if (expr1.isSameExpression(expr2, false))
		{
			return true;
		}
		
		if (expr1.getType() == RQPNodeTypeEnum.RQPDATAITEMREF && expr2.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
		{
			RQPDataItemRef di1 = (RQPDataItemRef) expr1;
			RQPDataItemRef di2 = (RQPDataItemRef) expr2;
			
			IXQEQueryNode di1RefLastExpr = di1.getReferencedItem();
			IXQEQueryNode di2RefLastExpr = di2.getReferencedItem();
			
			return (di1RefLastExpr != null && di2RefLastExpr != null && di1RefLastExpr.isSameExpression(di2RefLastExpr, false));
		}
		else if (expr2.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
		{
			return ((RQPDataItemRef) expr2).getReferencedItem().isSameExpression(expr1, false);
		}
		
		return false;
	}
	
	public void createGroupingColumn(PlanningEnvironment env, String preferredName, IXQEQueryNode groupingColumnExpr)
	{
		// The projection is created and flagged first. The group-by self reference is then created
		// with the same preferredName and added to the group-by list.
		RQPDataItem projection = createProjection(env, preferredName, groupingColumnExpr);
		projection.setGroupingItem(true);
		
		RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(env, preferredName);
		addToGroupByList(env, selfRef);
		
	}
	
	public void createGroupingColumn(PlanningEnvironment env, IXQEQueryNode groupingColumnExpr)
	{
		// The name comes from getDataItemName, so it is already unique within this query.
		String preferredName = getDataItemName(this, groupingColumnExpr);
		createGroupingColumn(env, preferredName, groupingColumnExpr);
	}
	
	public boolean hasGroupBy()
	{
		IXQEQueryNode groupByList = getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		return (groupByList != null && groupByList.getNumberChildren() > 0);
	}
	
	/**
	 * True when each grouping projection of this query matches some projection of rqpQuery, using
	 * the same unwrapping comparison. No grouping columns means true. No projections in rqpQuery
	 * with grouping present means false.
	 */
	public boolean groupColumnsArePresentInProjections(RQPQuery rqpQuery)
	{
		IXQEQueryNode groupByListThis;
		IXQEQueryNode projectionListSQ;
		RQPDataItem groupingProjectionThis;
		boolean found = false;
		
		groupByListThis = (RQPGroupByList) getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		if (groupByListThis == null || groupByListThis.getNumberChildren() == 0)
		{
			return true;
		}
		
		projectionListSQ = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		if (projectionListSQ == null || projectionListSQ.getNumberChildren() == 0)
		{
			return false;
		}

		for (int j = 0; j < groupByListThis.getNumberChildren(); j++)
		{
			groupingProjectionThis = ((RQPDataItemSelfRef) groupByListThis.getChild(j)).getRefProjection();
			found = false;
			for (int k = 0; k < projectionListSQ.getNumberChildren(); k++)
			{
				if (isSameGroupingColumnExpression(groupingProjectionThis, projectionListSQ.getChild(k)))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first self reference in the group-by list whose name equals itemName exactly.
	 * Other node types are skipped, and null is returned when nothing matches.
	 */
	public RQPDataItemSelfRef getGroupingItem(String itemName)
	{
		RQPDataItemSelfRef groupingItem = null;
		IXQEQueryNode groupByList = (RQPGroupByList) getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		if (groupByList == null || groupByList.getNumberChildren() == 0)
		{
			return null;
		}
		for (int j = 0; j < groupByList.getNumberChildren(); j++)
		{
			IXQEQueryNode child = groupByList.getChild(j);
			if (child.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF)
			{
				groupingItem = (RQPDataItemSelfRef) child;
				if (groupingItem.getName().equals(itemName))
				{
					return groupingItem;
				}
			}
		}
		return null;
	}
	
	public static RQPQuery getOrCreateForReportSummaryQuery(PlanningEnvironment env, RQPQuery parentRQPQuery)
	{
		// Returns the first existing subquery that qualifies as for-report. Only when none exists
		// is a new, empty summary query created with a generated name and added to the parent's
		// subquery list, where later calls can find it.
		RQPSubqueryList subqueryList = (RQPSubqueryList) parentRQPQuery.getSubqueryList();
		
		if (subqueryList != null)
		{
			RQPQuery subquery;
			for (int i = 0; i < subqueryList.getNumberChildren(); i++)
			{
				subquery = (RQPQuery) subqueryList.getChild(i);
				if (isForReportSubquery(subquery))
				{
					return subquery;
				}
			}
		}
	
			
		RQPQuery summaryQuery = (RQPQuery) env.getNodeFactory().createNode(RQPNodeTypeEnum.RQPSUMMARYQUERY);
		String name = parentRQPQuery.generateQueryName(RQPNodeTypeEnum.RQPSUMMARYQUERY);
		summaryQuery.setName(name);
		parentRQPQuery.addToSubqueryList(env, summaryQuery, false);

		return summaryQuery;
	}
	
	// a forReport subquery will have no grouping items and be a summary query 
	public static boolean isForReportSubquery(RQPQuery subquery)
	{
		// The summarized check is delegated to the query rather than tested by node type here.
		if ( ! subquery.isSummarizedQuery())
		{
			return false;
		}

		IXQEQueryNode groupByList = subquery.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
			
		// forReport subquery will have no grouping columns
		if (groupByList != null && groupByList.getNumberChildren() > 0)
		{
			return false;
		}

		return true;
	}

	/**
	 * True when each item in the first array matches some item in the second, so an empty first
	 * array always passes. The second-array item is passed first to the comparison, which matters
	 * for its one-sided data item reference rule.
	 */
	public static boolean groupingItemsAreSubsetOf(IXQEQueryNode[] groupinItems1, IXQEQueryNode[] groupingItems2)
	{
		boolean found;
		for (IXQEQueryNode groupingItem1 : groupinItems1)
		{
			found = false;
			for (IXQEQueryNode groupingItem2 : groupingItems2)
			{
				if (isSameGroupingColumnExpression(groupingItem2, groupingItem1))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				return false;
			}
		}
		return true;
	}
	
	private static RQPQuery determineScopeOfAutoForClause(PlanningEnvironment env, V5AggregateFunction aggFunc, RQPQuery rqpQuery, int[] expectedQueriesType)
	{
		// The checks run in a fixed order, and the first that applies decides the scope.
		RQPDataItem projection = (RQPDataItem) aggFunc.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

		if (rqpQuery.getRootRQPQuery().isAutoSummaryTRUE())
		{
			// With auto summary on the root query, the context is ignored and the default summary
			// query is used.
			return rqpQuery.getDefaultSummaryQuery();
		}
		
		if (projection.isValueSetRefDataItem())
		{
			// 1. construct an aggr func with an expanded for clause based on the value set then
			// 2. call process forClause with the copy
			V5AggregateFunction tempAggr = (V5AggregateFunction) env.getNodeFactory().deepCopyNode(aggFunc);
			tempAggr.addChild(expandForClause(env, rqpQuery, projection.getValueSet(), false));
			return getExistingSummaryQueryMatchingAggregateForClause(rqpQuery, tempAggr, expectedQueriesType, env);
		}
		else if (RQPUtilities.isAggregateToBeAdjustedForDetailContext(aggFunc))
		{
			return getOrCreateForReportSummaryQuery(env, rqpQuery);
		}
		else if (innerAggregateOfFooter(aggFunc))
		{
			// An aggregate nested in a footer takes the footer's value set, expanded in footer
			// mode, as its grouping scope.
			V5AggregateFunction tempAggr = (V5AggregateFunction) env.getNodeFactory().deepCopyNode(aggFunc);
			RQPFooterQuery footerQuery = (RQPFooterQuery) aggFunc.getAncestorOfType(RQPNodeTypeEnum.RQPFOOTERQUERY);
			tempAggr.addChild(expandForClause(env, rqpQuery, footerQuery.getV5ValueSet(), true));
			return getExistingSummaryQueryMatchingAggregateForClause(rqpQuery, tempAggr, expectedQueriesType, env);
		}
			
		// When no context rule applies, the aggregate falls back to the default summary query.
		return rqpQuery.getDefaultSummaryQuery();
		
	}
	
	public static boolean innerAggregateOfFooter( V5AggregateFunction aggFunc)
	{
		
		// Requires both a footer query ancestor and a value summary function ancestor.
		if (aggFunc.getAncestorOfType(RQPNodeTypeEnum.RQPFOOTERQUERY) != null &&
			aggFunc.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean isDefaultSummaryQuery()
	{
		RQPQuery parentRQPQuery = getParentRQPQuery();
		
		// Identity comparison with the default summary query of the parent query, not a structural
		// one.
		if (parentRQPQuery.getDefaultSummaryQuery() == this)
		{
			return true;
		}
		return false;
	}
}
