package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPBridgeTabularQuery;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSubqueryList;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation should only run on an RQPQuery that has
 * been flagged as a Bridge Wrapper query.
 * 
 * This transformation extracts aggregates that occur across
 * a Bridge and moves the aggregation into the Summary query,
 * aggregating over row numbers generated in the Bridge tabular query.
 * 
 */
public class ApplyAggregatesAcrossBridge extends RQPTransformation {
	public static final String PROP_IS_EXPLICIT_AGGREGATE = "isExplicitAggregate";
	
	public static final String BRIDGE_PREFIX = "BRIDGE";
	
	public ApplyAggregatesAcrossBridge(){
		mName = "Apply Aggregates Across Bridge";
		mPassNumbers = new int[] {40};
		mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {
		
		// Get the default Bridge tabular query of the wrapper.
		RQPQuery wrapperQuery = (RQPQuery) node;
		RQPBridgeTabularQuery bridgeTabularQuery = wrapperQuery.getDefaultBridgeTabularQuery();
		
		// The grouping items for Row_Number numbering are the grouping items of the tabular query's ProjectionList.
		// We create a new reference for each of them.
		List<RQPDataItemRef> groupingItems = getGroupingItems(env, bridgeTabularQuery);
		
		// Check for the unsupported case of having shores as well as the Bridge in one expression.
		RQPProjectionList projectionList = wrapperQuery.getProjectionList();
		for (IXQEQueryNode child1 : projectionList.getChildren()) {
			RQPDataItem item = (RQPDataItem) child1;
			if (expressionUsesShoresAndBridge(bridgeTabularQuery, item)) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgeExpression, wrapperQuery.getName(), item.getName());
			}
		}
		
		// Process each RQPDataItem to apply aggregates across the bridge where needed.
		for (IXQEQueryNode child : projectionList.getChildren()) {
			RQPDataItem dataItem = (RQPDataItem) child;
			// Multiple shores are compared without the bridge itself here; the combination of
			// shores with the bridge was already rejected by the loop above.
			if (expressionUsesMultipleShores(bridgeTabularQuery, dataItem, false)) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedBridgeMultiShoreExpression, wrapperQuery.getName(), dataItem.getName());
			}
			// The bridge keys are gathered from the whole expression before any reference is
			// re-pointed, because processDataItem rewrites the references that this lookup
			// follows.
			List<RQPDataItemRef> bridgeKeys = getExpressionBridgeKeys(env, dataItem);
			processDataItem(env, dataItem, groupingItems, bridgeKeys, dataItem.isGroupingItem());
		}
		
		// Clean group by lists where applicable
		cleanGroupByLists(wrapperQuery);
	}
	
	/**
	 * Returns copies of the references held by the grouping items of the query,
	 * without duplicates.
	 */
	private List<RQPDataItemRef> getGroupingItems(PlanningEnvironment env, RQPQuery bridgeTabularQuery) {
		XQENodeFactory nodeFactory = env.getNodeFactory();
		List<RQPDataItemRef> groupingItems = new ArrayList<RQPDataItemRef>();
		RQPProjectionList projectionList = bridgeTabularQuery.getProjectionList();
		for (IXQEQueryNode child : projectionList.getChildren()) {
			RQPDataItem dataItem = (RQPDataItem) child;
			if (dataItem.isGroupingItem()) {
				IXQEQueryNode expr = dataItem.getExpression();
				
				// don't add duplicate references
				
				if (isInScope(groupingItems, ((RQPDataItemRef) expr)) == false) {
					// A copy is stored so that later use of the list does not share nodes with the
					// tabular query's own tree.
					groupingItems.add((RQPDataItemRef) nodeFactory.deepCopyNode(expr));
				}
			}
		}
		return groupingItems;
	}
	
	public static boolean expressionUsesMultipleShores(RQPQuery bridgeQuery, IXQEQueryNode exp, boolean considerTheBridge) {
		//bridge query - the SubQuery which defines the Bridge Tabular query is sufficient data for this comparison, don't need the wrapper
		
		IXQEQueryNode[] children = exp.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
		
		// there must be at least 2 references
		if (children.length <= 1) {
			return false;
		}
		
		String bridgeStream = null;
		for (IXQEQueryNode child : children) {
			RQPDataItemRef dataItemRef = (RQPDataItemRef) child;
			// Ignore refs directly under a by clause
			if (child.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
				continue;
			}
			// Each reference name must resolve in the bridge query, or the next line fails on a
			// null item.
			RQPDataItem referencedItem = bridgeQuery.getRQPDataItemByName(dataItemRef.getName());
			String tmpBridgeStream = referencedItem.getBridgeStream();
			if (tmpBridgeStream != null) {
				// unless requested, the bridge itself is not compared with the shores
				if(!considerTheBridge && tmpBridgeStream.startsWith(BRIDGE_PREFIX)){
					continue;
				}
				if (bridgeStream == null) {
					// I have found the first bridge shore in this expression
					bridgeStream = tmpBridgeStream;
				} else {
					// Any second stream name that differs from the first found is enough, for
					// example shore A followed by shore B.
					if (bridgeStream.equals(tmpBridgeStream) == false) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	private static boolean expressionUsesShoresAndBridge(RQPQuery bridgeQuery, IXQEQueryNode exp) {
		// TODO: either merge this common logic with expressionUsesMultipleShores or put the common logic in an independent routine
		IXQEQueryNode[] children = exp.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
		
		// there must be at least 2 references
		if (children.length <= 1) {
			return false;
		}
		
		String bridgeStream = null;
		for (IXQEQueryNode child : children) {
			RQPDataItemRef dataItemRef = (RQPDataItemRef) child;
			// Ignore refs directly under a by clause
			if (child.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
				continue;
			}
			RQPDataItem referencedItem = bridgeQuery.getRQPDataItemByName(dataItemRef.getName());
			String tmpBridgeStream = referencedItem.getBridgeStream();
			if(tmpBridgeStream != null) {
				if (bridgeStream == null) {
					// this is the very first bridge shore in this expression
					bridgeStream = tmpBridgeStream;
				}
				else if(bridgeStream.equals(tmpBridgeStream)==false) {
					// Two different streams are an error here only when one of them is the bridge;
					// two distinct shores are left for expressionUsesMultipleShores.
					if(tmpBridgeStream.startsWith(BRIDGE_PREFIX) || bridgeStream.startsWith(BRIDGE_PREFIX)) {
						// either this is the bridge and a shore was found before, or
						// the previous found shore was the bridge, which contradicts having another shore in this expression
					    return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks whether the scope already contains a reference to the same query and item.
	 */
	private boolean isInScope(List<RQPDataItemRef> scope, RQPDataItemRef itemRef) {
		// Match on query and item name.
		for (RQPDataItemRef scopeItemRef : scope) {
			
			// Two references are treated as the same only when both query name and item name
			// match; copies made elsewhere are therefore recognised as duplicates.
			if (scopeItemRef.getQueryName().equals(itemRef.getQueryName()) && scopeItemRef.getName().equals(itemRef.getName()))
				return true;
		}
		return false;
	}
	
	private void processDataItem(PlanningEnvironment env, IXQEQueryNode node, List<RQPDataItemRef> scope, List<RQPDataItemRef> bridgeKeys, boolean processingGroupingItem) {
		// If the current node is a RQPDataItemRef we check if this is a grouping item.
		// Grouping Item - apply scope to Summary DataItemRef
		if (node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
			RQPDataItemRef dataItemRef = (RQPDataItemRef) node;
			RQPDataItem dataItem = dataItemRef.getNextReferencedItem();
			
			// If we are dealing with a grouping item, directly push up the reference for this item.
			// Refs directly under a by clause are pushed up the same way.
			if (dataItem.isGroupingItem() || node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
				processGroupingItemRef(env, dataItemRef, processingGroupingItem);
			} else {
				// If we are dealing with a non-grouping item.
				// 1. Add a DataItem to the bridge query that generates RowNumber.
				// 2. We will aggregate that row number in the Summary query.
				
				// Use the current scope merged with the bridge keys.
				// TODO: Support by clause on ref directly against the RQPDataItem.
				processNonGroupingItemRef(env, dataItemRef, mergeScopeWithBridgeKeys(scope, bridgeKeys));
			}
		} else {
			// If the current node is not a RQPDataItemRef, we need to iterate through the children.
			List<RQPDataItemRef> tmpScope = scope;
			
			
			boolean isExplicitAggregate = false;
			// Type 201031 is a V5ValueSummaryFunction; when it is flagged as an explicit
			// aggregate, its by clauses are ignored and the outer scope is kept.
			if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
				Boolean isExplicitAggregateVal = node.getBooleanPropertyValue(PROP_IS_EXPLICIT_AGGREGATE);
				
				// A missing property counts as false.
				if (isExplicitAggregateVal != null) {
					isExplicitAggregate = isExplicitAggregateVal.booleanValue();
				}
			}
			
			if (isExplicitAggregate == false) {
				// Check for by clauses.
				IXQEQueryNode[] bys = node.getChildrenOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
				
				if (bys.length > 0) {
					// we have at least 1 by; the scope is replaced by the by items
					tmpScope = new ArrayList<RQPDataItemRef>();
					for (IXQEQueryNode by : bys) {
						IXQEQueryNode[] byChildren = by.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false).toArray(new IXQEQueryNode[0]);
						for (IXQEQueryNode item1 : byChildren) {
							RQPDataItem byDataItem = ((RQPDataItemRef)item1).getNextReferencedItem();
							// The by reference's target item must itself hold a reference as its
							// expression; that inner reference is what is stored in the scope.
							RQPDataItemRef byRefItemRef = (RQPDataItemRef)byDataItem.getExpression();
							if (isInScope(tmpScope, byRefItemRef) == false) {
								tmpScope.add((RQPDataItemRef)env.getNodeFactory().deepCopyNode(byRefItemRef));
							}
						}
					}
				}
			}
			
			// Process each child of the current node
			for (IXQEQueryNode child : node.getChildren()) {
				processDataItem(env, child, tmpScope, bridgeKeys, processingGroupingItem);
			}
		}
	}
	
	private List<RQPDataItemRef> mergeScopeWithBridgeKeys(List<RQPDataItemRef> scope, List<RQPDataItemRef> bridgeKeys){
		
		// The scope is copied first so the caller's list is not changed.
		List<RQPDataItemRef> tmpScope = new ArrayList<RQPDataItemRef>(scope);
		
		for (RQPDataItemRef bridgeKey : bridgeKeys) {
			if (isInScope(tmpScope, bridgeKey) == false) {
				tmpScope.add(bridgeKey);
			}
		}

		return tmpScope;
	}
	
	/**
	 * This method will gather all the Bridge keys for a RQPDataItem expression.
	 * For each item referenced by the expression, the Bridge key columns of the
	 * query that supplies it are collected; for a BridgeSummaryFilter query only
	 * the keys of the same bridge stream are used.
	 * 
	 */
	private List<RQPDataItemRef> getExpressionBridgeKeys(PlanningEnvironment env, IXQEQueryNode node) {
		List<RQPDataItemRef> tmpScope = new ArrayList<RQPDataItemRef>();
		IXQEQueryNode[] children = node.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, false).toArray(new IXQEQueryNode[0]);

		for (IXQEQueryNode child : children) {
			// Ignore refs directly under a by clause
			if (child.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
				continue;
			}
			
			RQPDataItem bridgeDataItem = ((RQPDataItemRef)child).getNextReferencedItem();
			// Two hops are followed: the reference to the wrapper item, then that item's reference
			// to the column in the query that supplies it.
			RQPDataItem bridgeExp = ((RQPDataItemRef)bridgeDataItem.getExpression()).getNextReferencedItem();
			
			// The supplying item must sit directly in a projection list, whose sibling columns are
			// searched for bridge keys.
			RQPProjectionList queryColumnList = (RQPProjectionList) bridgeExp.getParent();
			boolean isFilterQuery = RQPNode.getRQPQuery(bridgeExp).isBridgeSummaryFilterQuery();
			for (IXQEQueryNode column1 : queryColumnList.getChildren()) {
				RQPDataItem column = (RQPDataItem) column1;
				if (column.isBridgeKey()) {
					// Match on bridge stream name.
					if (isFilterQuery == false || column.getBridgeStream().equals(bridgeDataItem.getBridgeStream())) {
						RQPDataItemRef tmpItemRef = RQPDataItemRef.create(env, column);
						if (isInScope(tmpScope, tmpItemRef) == false) {
							tmpScope.add(tmpItemRef);
						}
					}
				}
			}
		}
		
		return tmpScope;
	}
	
	/**
	 * This will create a RQPDataItem in the Summary query.
	 * @param dataItemRef
	 */
	private void processGroupingItemRef(PlanningEnvironment env, RQPDataItemRef dataItemRef, boolean processingGroupingItem) {
		RQPDataItem stub = dataItemRef.getNextReferencedItem();
		RQPQuery aggregateQuery = RQPNode.getRQPQuery(dataItemRef).getDefaultSummaryQuery();
		RQPDataItem newSummaryDataItem = aggregateQuery.getRQPDataItem(env, dataItemRef, stub);
		
		// If we are processing a grouping item, we want to register this item
		// with the Summary query.
		// However, if we are going to just push up values, we should not do that.
		if (processingGroupingItem) {
			RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(env, newSummaryDataItem.getName());
			//in case the dataitem represents ValueSetReference we need to set a flag on self-ref
			//that it is going to be a grouping column from the perspective of a grouped report
			if (newSummaryDataItem.isValueSetRefDataItem()){
				selfRef.setColumnIsForGroupedReport();
			}
			aggregateQuery.addToGroupByList(env, selfRef);
		}
		
		// Re-point to the Summary query item.
		dataItemRef.setName(newSummaryDataItem.getName());
		dataItemRef.setQueryName(aggregateQuery.getName());
	}
	
	/**
	 * This will generate a row number item in the Bridge tabular query for the given scope,
	 * create an aggregate of it in the Summary query and re-point the reference to that item.
	 * @param dataItemRef
	 * @param tmpScope
	 */
	private void processNonGroupingItemRef(PlanningEnvironment env, RQPDataItemRef dataItemRef, List<RQPDataItemRef> tmpScope) {
		RQPDataItem stub = dataItemRef.getNextReferencedItem();
		XQENodeFactory nodeFactory = env.getNodeFactory();
		RQPQuery summaryQuery;
		// Type 201031 creates the summary function that aggregates the generated row number in the
		// Summary query.
		V5ValueSummaryFunction summaryFunc = (V5ValueSummaryFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
		summaryFunc.setSubType(getDataItemAggregateSubtype(stub));
		RQPQuery wrapperQuery = RQPNode.getRQPQuery(dataItemRef);
		RQPBridgeTabularQuery bridgeTabularQuery = wrapperQuery.getDefaultBridgeTabularQuery();
		
		// Build the scope items for the tabular row_number item.
		List<IXQEQueryNode> rowNumberInputs = getRowNumberScope(env, bridgeTabularQuery, tmpScope, stub);
		
		// Generate a new row number DataItem on the tabular query.
		RQPDataItem tabularDataItem = bridgeTabularQuery.generateRowNumber(env, stub, rowNumberInputs, true);
		
		// Add a reference to the tabular query item to the summaryFunc.
		RQPDataItemRef summaryItem = RQPDataItemRef.create(env, bridgeTabularQuery.getName(), tabularDataItem.getName());
		summaryFunc.addChild(summaryItem);
		
		summaryQuery = wrapperQuery.getDefaultSummaryQuery();
		// The summary function is built first and only then handed to the Summary query, which
		// creates the item for it.
		RQPDataItem newSummaryDataItem = summaryQuery.getRQPDataItem(env, summaryFunc, stub);
		
		// Update the dataItemRef to point to the summaryQuery DataItem.
		dataItemRef.setQueryName(summaryQuery.getName());
		dataItemRef.setName(newSummaryDataItem.getName());
	}
	
	/**
	 * This will find the aggregate subtype of the dataItem expression.
	 * @param stub
	 * @return the subtype, 6 if the expression is not an aggregate
	 */
	public static int getDataItemAggregateSubtype(RQPDataItem stub) {
		// If the expression is an aggregate we need to get the subtype from
		// the aggregated expression, not the nested shore.
		int subType = 6;
		RQPDataItem tmpitem = stub;
		IXQEQueryNode tmpexpr = tmpitem.getExpression();
		
		// References are followed down through nested shores until a non-reference expression is
		// reached; a cycle of references would never end this loop.
		while (tmpexpr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
			// Follow the nested shore.
			tmpitem = ((RQPDataItemRef)tmpexpr).getReferencedItem();
			tmpexpr = tmpitem.getExpression();
		}
		
		if (tmpexpr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
			subType = ((V5ValueSummaryFunction)tmpexpr).getSubType();
		}
		
		// subtype 2 is mapped to its bridge variant 9.
		if (subType == 2) {
			subType = 9;
		}
		
		return subType;
	}
	
	/**
	 * This returns a list of RQPDataItems, one per scope reference, each holding
	 * a copy of that reference. They are used as the scope of the
	 * generated RowNumber DataItem.
	 * 
	 * @param tmpScope
	 * @param stub
	 * @return
	 */
	private List<IXQEQueryNode> getRowNumberScope(PlanningEnvironment env, RQPQuery bridgeTabularQuery,
		List<RQPDataItemRef> tmpScope, RQPDataItem stub) {
		XQENodeFactory nodeFactory = env.getNodeFactory();
		List<IXQEQueryNode> rowNumberInputs = new ArrayList<IXQEQueryNode>();
		for (RQPDataItemRef dataItemRef : tmpScope) {
			// Each scope item is named after its reference and holds a fresh copy, so the tabular
			// query never shares nodes with the scope list.
			RQPDataItem rowNumberDataItem = RQPDataItem.create(env, dataItemRef.getName());
			rowNumberDataItem.addChild(nodeFactory.deepCopyNode(dataItemRef));
			rowNumberInputs.add(rowNumberDataItem);
		}
		return rowNumberInputs;
	}


	/**
	 * This will remove the groupByList if there are no
	 * non-grouping items in the query, for this query
	 * and all of its subqueries.
	 * 
	 * @param wrapperQuery
	 */
	private void cleanGroupByLists(RQPQuery wrapperQuery) {
		// Clean up the current query level
		cleanRQPQueryGroupByList(wrapperQuery);
		
		// Iterate over the subQueries.
		RQPSubqueryList sql = (RQPSubqueryList) wrapperQuery.getSubqueryList();
		
		if (sql != null) {
			for (IXQEQueryNode subQuery : sql.getChildren()) {
				// Recursion covers nested subqueries at every depth; a query without a subquery
				// list stops the descent.
				cleanGroupByLists((RQPQuery) subQuery);
			}
		}
	}
	
	private void cleanRQPQueryGroupByList(RQPQuery wrapperQuery) {
		RQPGroupByList groupByList = wrapperQuery.getGroupByList();
		if (groupByList == null) {
			return;
		}
		
		// Check if any projected item is not a grouping item
		boolean hasNonGroupingItem = false;
		IXQEQueryNode projectionList = wrapperQuery.getProjectionList();
		for (IXQEQueryNode child : projectionList.getChildren()) {
			RQPDataItem dataItem = (RQPDataItem) child;
			// One non-grouping item is enough to keep the group by list.
			if (dataItem.isGroupingItem() == false) {
				hasNonGroupingItem = true;
				break;
			}
		}
		
		// If there are only grouping items, the group by list is not needed, detach it.
		if (hasNonGroupingItem == false) {
			// With only grouping items in the projection, the group by list is detached.
			groupByList.detach();
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
		// The base class checks run first; the bridge wrapper test is applied only when they pass.
		if (!super.passesNodeCondition(node, env)) {
			return false;
		}
		
		XQETrace trace = env.getTrace();
		RQPQuery query = (RQPQuery) node;
		
		// Only apply if this is a Bridge Wrapper query.
		if (query.isBridgeWrapperQuery() == false) {
			traceNodeCondition(false, "This RQPQuery is not a Bridge wrapper.", trace);
			return false;
		}
		
		traceNodeCondition(true, "This RQPQuery is a Bridge wrapper, apply aggregates across the bridge.", trace);
		return true;
	}
}
