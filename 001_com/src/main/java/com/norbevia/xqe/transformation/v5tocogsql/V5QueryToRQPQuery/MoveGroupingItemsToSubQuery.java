package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits each grouping item of a projection list into a summary-query item (and, without an
 * aggregate, a tabular-query item), and points the original item at it through a reference.
 */
public class MoveGroupingItemsToSubQuery extends RQPTransformation {

	public MoveGroupingItemsToSubQuery() {
		super();
		
		mName = "Move grouping items to sub-query.";
		mPassNumbers = new int[] { 43 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPPROJECTIONLIST };
	}
	
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		
		RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
		
		IXQEQueryNode[] children = node.getChildren();
		
		for (IXQEQueryNode child : children) 
		{
			// Every child of the projection list is cast to RQPDataItem; any other child type
			// throws ClassCastException.
			RQPDataItem item = (RQPDataItem) child;
			
			if (item.isGroupingItem()) 
			{
				
				// Do not create a data item when a group item
				// sorts by a running/moving aggregate(that's not net-aggregate).
				//
				//  select x, y,
				//    total(net quantity in {} for [[y] coltree [x]]) by [merchandise type] as run
				//  sort by [merchandise
				//           type],
				//     total(net quantity by [item] for [x] coltree [y]), run asc
				// 	
				// The third sort item from a group item which has a running.
				if(hasRunningMovingAggrSortByStdAggr(item)){
					// Clearing the grouping flag keeps passesNodeCondition from matching this item
					// again, since it would otherwise still count as an unmoved grouping item.
					item.removeProperty("groupingItem");
					continue;
				}
				
				// This grouping item also has an aggregate child in SE.
				// If SE would be the preferred node for the RQP data item then move 
				// the aggregate into the created RQP data item. This would make this
				// an aggregate column, e.g. the column's name would be same as the item it
				// was created from.
				//
				// Determine if this item is grouping by the same exp used in an equivalent calculation.
				// (Additional condition, there is a child of a function type.)
				// For example, income + tax by job , job
				// If so create the data item in the SQ and re-write this grouping item to contain a ref to that as well.
				//
				IXQEQueryNode projExp = item.getExpression();
				
				// Runs before the same-expression search, so the item's expression has already
				// been moved out of the item into the sub-query.
				createRQPDataItemForGroupingItem(environment, rqpQuery, item);
			
				// projExp was captured before the move, so it still names the moved expression
				// node.
				List <IXQEQueryNode> calcs = projExp.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION, true);
				if (calcs.size() > 0) // at least one child of a calculation type.
				{
					List<IXQEQueryNode> sameExps = new ArrayList<IXQEQueryNode>();
					IXQEQueryNode[] exps = rqpQuery.getDescendantsOfType(projExp.getType(), false);
					for (IXQEQueryNode exp : exps)
					{
						// The identity check skips the expression itself, leaving only other nodes
						// with an equivalent expression.
						if ((projExp != exp) && 
								projExp.isSameExpression(exp, false))
							sameExps.add(exp);
					}
				
					// The property is set only when a match exists; later readers must treat an
					// absent "sameExps" as no matches.
					if (!sameExps.isEmpty())
						item.setPropertyValue("sameExps", sameExps);
				}
			
			}
		}
		
	}

	
	private void createRQPDataItemForGroupingItem(
			PlanningEnvironment environment,
			RQPQuery rqpQuery, RQPDataItem groupingItemInRQ) {
		
		String groupingItemName = groupingItemInRQ.getName();
		
		// There is only one subquery to work with.
		//
		RQPSummaryQuery summaryQuery = rqpQuery.getOrCreateDefaultSummaryQuery(environment);
		
		// The tabular query shared by all projections.
		//
		RQPTabularQuery tabularQuery = rqpQuery.getDefaultTabularQuery();
		
		
		// The grouping item's expression is taken as its first child; the reference added at the
		// end becomes a later child.
		IXQEQueryNode groupingItemExpr = groupingItemInRQ.getChild(0);
		
		//
		// Create the RQP DataItem referring to this group item in the summary query.
		//
		
		RQPDataItem rqpDataItemInSQ = summaryQuery.createRQPDataItem(environment, groupingItemName);
		rqpDataItemInSQ.setGroupingItem(true);
		// Properties are copied after setGroupingItem, so a grouping value in the source
		// properties can override the flag just set.
		rqpDataItemInSQ.copyPropertiesFrom(groupingItemInRQ);
		RQPDataItem rqpDataItemInTQ = null;	
		
		boolean hasAggregateInExpr = false;
		
		// Only a non-analytic aggregate goes straight into the summary query; otherwise the
		// expression is computed in the tabular query and the summary item refers to it.
		if (RQPUtilities.hasAggregateInExpression(groupingItemInRQ) &&
			!RQPUtilities.hasOnlyAnalyticInExpression(groupingItemInRQ)) 
		{
			// Move the grouping item expression into the summary query.
			groupingItemExpr.move(rqpDataItemInSQ);
			hasAggregateInExpr = true;
		}
		else {
		
			// Create an RQP data item in the tabular query that refers to this group item.
			//
			rqpDataItemInTQ = tabularQuery.createRQPDataItem(environment, groupingItemName);			
			// The tabular item is flagged as grouping only under a V5 projection with a moving or
			// running aggregate, and never for expression type 201026.
			if ((rqpQuery.getRefV5Query() != null)
					&& rqpQuery.v5ProjectionHasMovingOrRunning()
					&& groupingItemExpr.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
				// Mark the tabular item as grouping when the V5 projection has a moving or running aggregate.
				rqpDataItemInTQ.setGroupingItem(true);	
			}
			groupingItemExpr.move(rqpDataItemInTQ);
						
			// Add this new reference to the grouping item, and connect with the created subquery.
			//
			RQPDataItemRef rqpDataItemRefToTQ = RQPDataItemRef.create(environment, tabularQuery.getName(), rqpDataItemInTQ.getName());
			rqpDataItemInSQ.addChild(rqpDataItemRefToTQ);
		}
		
		// Create an RQP data item self-ref to this group item in summary query.
		//
		RQPDataItemSelfRef rqpDataItemSelfRef = RQPDataItemSelfRef.create(environment, rqpDataItemInSQ.getName());
		// Value-set reference items mark their group-by column as belonging to a grouped report.
		if(groupingItemInRQ.isValueSetRefDataItem()){
			rqpDataItemSelfRef.setColumnIsForGroupedReport();
		}
		summaryQuery.addToGroupByList(environment, rqpDataItemSelfRef);
		
		
		// Here need to distinguish two kinds of grouping.
		//
		// 1. Grouping a plain data(computed in the tabular query
		// 2. Subtotal grouping
		//
		// Case 1. Grouping a plain data
		// select [Golf Equipment], [Camping Equipment], ...
		//  from [group] summary [Golf Equipment]
		//
		// the data computed in tabular query. In this case, we need to
		// reference the data in the tabular query by grouping item.
		// Note, if the property autosummary is true, there is only summary query.
		// we always reference the summary query by grouping item.
		//
		// Case 2: Subtotal grouping
		// select [Golf Equipment], [Camping Equipment], ...
		//  from [group] summary [Golf Equipment]
		//
		// In this case, the data is computed in the subtotal group expression
		// which are computed in the summary query, and this data item is
		// referenced by the grouping item.
		//
		if(rqpQuery.getRootRQPQuery().isAutoSummaryTRUE() ||
				hasAggregateInExpr ||
				allProjectionsAreValueSetRefDataItems(rqpQuery.getRootRQPQuery())){
			
			// Add a reference to data item created in the summary query.
			RQPDataItemRef rqpDataItemRefToSQ = RQPDataItemRef.create(environment, summaryQuery.getName(), rqpDataItemInSQ.getName());
			groupingItemInRQ.addChild(rqpDataItemRefToSQ);
		}else{
			// Reference the data item created in the tabular query.
			RQPDataItemRef rqpDataItemRefToTQ = RQPDataItemRef.create(environment, tabularQuery.getName(), rqpDataItemInTQ.getName());
			groupingItemInRQ.addChild(rqpDataItemRefToTQ);
		}
	}


	/**
	 * Returns true when no projection's value set contains a node of type 101015; projections
	 * without a value set do not count against it, and an empty list yields true.
	 */
	private boolean allProjectionsAreValueSetRefDataItems(RQPQuery rqpQuery) 
	{	
		RQPProjectionList projList = rqpQuery.getProjectionList();
		for (int i =0; i< projList.getNumberChildren(); i++) {
			RQPDataItem projection = (RQPDataItem)projList.getChild(i);
			V5ValueSet vs = projection.getValueSet();
			if(vs == null){
				continue;
			}
			if(vs.hasDescendantOfType(V5NodeTypeEnum.DATAITEMREF, false)){
				return false;
			}
		}
		return true;
	}


	/**
	 * True only when the expression has a running or moving aggregate and some self-referenced
	 * sort item uses an aggregate without a 201037 child, either directly or through a referenced
	 * data item.
	 */
	public static boolean hasRunningMovingAggrSortByStdAggr(IXQEQueryNode expr) {
		// Check if there is a running or moving exp.
		if(!RQPUtilities.hasMovingRunningInExpression(expr)){
			return false;
		}
		
		RQPQuery rqpQuery = RQPNode.getRQPQuery(expr);
		// Get the sort list.
		IXQEQueryNode sortList = rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPSORTLIST);
		if(sortList==null){
			return false;
		}
		// Loop the sort list, looking for a sort exp that uses a standard aggregate.
		IXQEQueryNode[] sorts = sortList.getChildren();
		for(IXQEQueryNode sort:sorts){
			// Only sort entries whose first child is a self-reference (801010) are inspected;
			// other sort entries are ignored.
			if(sort.getChild(0).getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF){
				IXQEQueryNode projExpr = ((RQPDataItemSelfRef)sort.getChild(0)).getExpression();
				IXQEQueryNode[] aggrs = projExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
				for(IXQEQueryNode aggr:aggrs){
					// Make sure this aggregate is not a running or moving type.
					if(aggr.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null){
						return true;
					}
				}
				IXQEQueryNode[] rqpDataItemRefs = projExpr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
				for(IXQEQueryNode rqpDataItemRef:rqpDataItemRefs){
					// Referenced items are searched without recursion into nested queries, unlike
					// the direct search above.
					aggrs = ((RQPDataItemRef)rqpDataItemRef).getReferencedItem().getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
					for(IXQEQueryNode aggr:aggrs){
						// Make sure this aggregate is not a running or moving type.
						if(aggr.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null){
							return true;
						}
					}
				}
			}
		}		
		// No sort item uses a standard aggregate.
		return false;
	}

	/**
	 * Moves an expression into a new or reused sub-query item and puts a reference to it at the
	 * expression's old position in its parent. Returns null and changes nothing when the
	 * expression has no parent.
	 */
	public static RQPDataItem createRQPDataItemInSubQueryAndRefInParentQuery(PlanningEnvironment environment, RQPQuery subQuery, IXQEQueryNode expressionToMove, String preferredName, boolean avoidDuplicate, V5ValueSet valueSet)
    {
           IXQEQueryNode parentNode = expressionToMove.getParent();
           if (parentNode == null)
           {
                  // This expressionToMove is not connected, so don't do anything.
                  return null;
           }
           
           // Find the position of this expression, so that the reference to the new PRQDataItem can be created.
           int exprPosition =parentNode.getPositionOfChild(expressionToMove);
           
           RQPDataItem rqpDataItemInSubQuery = null;
           
           if (avoidDuplicate)
           {
        	   // With avoidDuplicate set, an existing item with an equal expression and value set
        	   // is reused, and the moved expression is simply dropped.
        	   rqpDataItemInSubQuery = subQuery.getRQPDataItemWithSameExpression(expressionToMove, valueSet);
           }

           if (rqpDataItemInSubQuery == null)
           {
                  
                  rqpDataItemInSubQuery = subQuery.createRQPDataItem(environment, preferredName);
                  if(valueSet!=null)
                	  rqpDataItemInSubQuery.setValueSet(valueSet);
                  // Copy properties from expressionToMove
                  rqpDataItemInSubQuery.copyPropertiesFrom(expressionToMove);   
                  
                  if(isInLogicalExpression(expressionToMove)){
                	  // An expression inside a logical expression (201003) must not turn into a
                	  // grouping item, even if the copied properties say it is one.
                	  rqpDataItemInSubQuery.setGroupingItem(false);
                  }
                  // Move the expression to the new PRQDataItem, and detach it from the original node.
                  expressionToMove.move(rqpDataItemInSubQuery);
           }
           else
           {
        	   expressionToMove.detach();
           }

           RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(environment, subQuery.getName(), rqpDataItemInSubQuery.getName());
           
           parentNode.addChild(rqpDataItemRef, exprPosition);
           return rqpDataItemInSubQuery;
    }
	
	// Same as above, without a value set.
	public static RQPDataItem createRQPDataItemInSubQueryAndRefInParentQuery(PlanningEnvironment environment, RQPQuery subQuery, IXQEQueryNode expressionToMove, String preferredName, boolean avoidDuplicate)
    {
		return createRQPDataItemInSubQueryAndRefInParentQuery(environment, subQuery, expressionToMove, preferredName, avoidDuplicate, null) ;
    }
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		// make sure this is not a multi-fact query
        
        XQETrace trace = environment.getTrace();
        IXQEQueryNode parentQuery = node.getParent();
        // Assumes the projection list has a parent; a detached node would throw
        // NullPointerException here.
        if(parentQuery.getType() != RQPNodeTypeEnum.RQPQUERY)
        {
        	traceNodeCondition(false, "The projection list is not under a RQPQuery", trace);
        	return false;
        }
        
        if (((RQPQuery)parentQuery).isMultiFactQuery()) 
        {
           	traceNodeCondition(false, "The projection list is under a multi-fact RQP query", trace);
           	return false;
        }
        
        RQPQuery rqpQuery = RQPNode.getRQPQuery(node);

        // if this is a bridge query, do not use this transformation
        if(rqpQuery.isBridgeWrapperQuery())
        {
            traceNodeCondition(false, "Skip this transformation in the context of a bridge query.", trace);
            return false;
        }
        
        // if this is a relational subquery, skip for any of its child queries
        if (rqpQuery.isRelalionalSubqueryForFirstAndLast())
        {
        	traceNodeCondition(false, "Skip this transformation in the context of a DMR relationalSubquery for first and last.", trace);
        	return false;
        }

        // Determine whether the source of the enclosing query set's query is a query operation.
        boolean isQueryOperation = false;
        // Assumes an enclosing 101002 query set exists; if there is none, the next call throws.
        IXQEQueryNode querySet = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        IXQEQueryNode query = querySet.getFirstChildByType(V5NodeTypeEnum.QUERY);
        if (null != query) 
        {
            IXQEQueryNode source = query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
            if (null != source && null != source.getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION))
            {
                isQueryOperation = true;
            }
        }
        
        boolean propertyHasAggregate = false;
        boolean hasProperty = false;
        boolean hasUnProjectedItem = false;
        IXQEQueryNode[] children = node.getChildren();
        // For query operations the scan is skipped, so the early return below cannot trigger and
        // only the grouping-item check applies.
        if (!isQueryOperation)
        {
	        for(IXQEQueryNode child : children)
	        {
	            RQPDataItem item = (RQPDataItem)child;
	            // A data item without the RSAPIRefDataItem property counts as not projected;
	            // all items must then be moved into the summary query.
	            if(null == item.getPropertyValue("RSAPIRefDataItem"))
	            {
	            	hasUnProjectedItem = true;
	            	break;
	            }
	            else if(!item.isGroupingItem())
	            {
	                hasProperty = true ;
	                if( RQPUtilities.hasAggregateInExpression(item) )
	                {
	                    propertyHasAggregate = true ;
	                    break ;
	                }
	            }
	        }
        }
        // it is not correct to create tabular query only when there is a property has aggregate
        // Thus, only condition !hasProperty || propertyHasAggregate can not be used
        if (!hasUnProjectedItem && hasProperty && !propertyHasAggregate)
        {           
            return false;
        }

        for(IXQEQueryNode child : children)
        {
            RQPDataItem item = (RQPDataItem)child;
            //We only need to determine if there exist any group item that should be moved
            if(item.isGroupingItem() && !item.hasDescendantOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false)){
            	// Items skipped by apply are skipped here too, so the condition does not keep
            	// passing for them.
            	if(hasRunningMovingAggrSortByStdAggr(item)){
            		continue;
            	}
            	traceNodeCondition(true, "The grouping items of this projection list should be moved to tabular/summary query", trace);
            	return true;
            }
        }
        
        traceNodeCondition(false, "The grouping items of this projection list have been moved to tabular/summary query", trace);
		return false;
	}
	
	// Test if this expression node is in a logical expression.
    //
    static boolean isInLogicalExpression(IXQEQueryNode item) 
    {
        IXQEQueryNode logicalAncestor = item.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);

        if (null != logicalAncestor) {
            return true;
        }
        return false;
    }
	

}
