package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Purpose: Move aggregate expression from the V5DataItem under the RQPDataItem.
 *  If this is a large grouping item, we will use the detail expression and apply min aggregate on it. 
 */

public class ApplyAggregateAttributeOnRQPDataItem extends RQPTransformation {

	/**
	 * Runs in pass 16 on RQPDataItem nodes, one pass before ApplyRollupAggregate, so the detail or
	 * aggregate expression is in place before rollup handling.
	 */
	public ApplyAggregateAttributeOnRQPDataItem () {
		mName = "Apply aggregate attribute on RQPDataItem.";
		mPassNumbers = new int[] { 16 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPDATAITEM };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED; 
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		RQPDataItem inputRqpDataItem = (RQPDataItem) node;
		IXQEQueryNode rqpdataItemExpr = inputRqpDataItem.getExpression();
		// Find V5DataItem using the V5DataItemRef
		V5DataItem dataItem = RQPUtilities.getV5DataItem(rqpdataItemExpr);
		IXQEQueryNode itemExpression = null;

		boolean autoSumTrue = inputRqpDataItem.getParentRQPQuery().isAutoSummaryTRUE();
		
		// Use the aggregate expression when there is an aggregate attribute and AutoSummary is true.
		if (!dataItem.getAggregateProperty().equals("none") && autoSumTrue) {
			IXQEQueryNode aggrExpr = dataItem.getAggregateExpression(environment);
			
			// A non-"none" aggregate property that yields no expression is a planning error, not a
			// fallback to detail.
			if (aggrExpr == null) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_AggregateAutomaticNotResolved, dataItem
						.getNameProperty());
			}
			// Work on a copy so the V5DataItem keeps its own aggregate expression for later passes
			// that read it again.
			itemExpression = environment.getNodeFactory().deepCopyNode(aggrExpr);			
					
			if (!RQPUtilities.hasAggregateInExpression(itemExpression)) {
				// If there is a grouping on a grouping item, there will be duplicate in the projection list due to
				// the big grouping, so we have to add a min() around it.
				IXQEQueryNode vsSet =  inputRqpDataItem.getValueSet();
				// Each grouping ancestor is checked for a value set that references a data item;
				// finding one means the projection can hold duplicates.
				IXQEQueryNode[] vGrps = vsSet.getAncestorsOfType(V5NodeTypeEnum.EDGEGROUP);
				boolean toBeGrouped = false;
				for (IXQEQueryNode vGrp : vGrps){
				  V5ValueSet v = (V5ValueSet) vGrp.getFirstChildByType(V5NodeTypeEnum.VALUESET);
				  if(null != v.getRefDataItemProperty())
					{
						toBeGrouped = true;
						break;
					}
				}
				if(toBeGrouped){ 
					V5ValueSummaryFunction minFunction =  ExpressionAnalyzer.createV5SummaryFunctionMin(environment);
					// The min becomes the new root, so itemExpression is moved up to it before it
					// is exchanged in below.
					itemExpression.insertParent(minFunction);
					itemExpression =minFunction;
				}
			}
			
		} else {
			// There is no aggregate attribute, or AutoSummary is false, 
			// so we copy the detail expression of the V5DataItem 
			IXQEQueryNode detailExpr= environment.getNodeFactory().deepCopyNode(dataItem.getDetailExpression()); 
			//large data items, under auto aggregation, needs to pick min 
			if (!inputRqpDataItem.belongsToLastValueSet() && autoSumTrue) {
				V5ValueSummaryFunction minFunction = ExpressionAnalyzer.createV5SummaryFunctionMin(environment);
				minFunction.addChild(detailExpr);
				itemExpression = minFunction; 				
				// Once wrapped in min the item is treated as in the last value set, which also
				// skips the explicit-for-clause wrapping below.
				inputRqpDataItem.setBelongsToLastValueSet(true);
			} else {
				itemExpression = detailExpr; 		
			}
		}	
		// Insert a min around standard aggregates that have an explicit for clause
				if (!inputRqpDataItem.belongsToLastValueSet()) {
					ApplyRollupAggregate.generateMinAroundStandardAggWithExplicitForClause(
							itemExpression, environment, false, null);
				}  
				
			
		
		// The V5DataItemRef under the RQPDataItem is replaced by the built expression;
		// itemExpression is then the live tree searched below.
		rqpdataItemExpr.exchange(itemExpression, false);
		//For rollup aggregates, a V5BoundItemRef may reference another V5DataItem. We check for it here and in 
		//the case that a V5DataItem is referenced, we check to see if it has an aggregate property.
        //If the dataitem has an aggregate property, we replace the dataitem with the V5valuesummaryfunction that was created for it.
        //This is so that we aggregate the dataitem, not the entire expression.
		
		
		if(dataItem.getPropIsRollupExpression()){
			// Only references whose target is a V5DataItem are rewritten; other bound references
			// stay as they are.
			List<IXQEQueryNode> dataItemReferences = itemExpression.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
			for(IXQEQueryNode di : dataItemReferences){
				V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference) di;
		    	IXQEQueryNode refDataItem = dataItemRef.getRefDataItem(); 
		    	if(refDataItem.getType() == V5NodeTypeEnum.DATAITEM){
		    		V5DataItem v5DataItem = (V5DataItem) refDataItem;
		    		String aggregateName = v5DataItem.getAggregateProperty();
		    		
		    		//If the aggregate property is none then there is no expression that will contain a valuesummaryfunction.
		    		//In this case we simply replace the V5DataItemRef with the DataItem instead of the DataItemExpression.
		    		if(aggregateName.equals("none")){
		    			// With aggregate "none" the referenced item's first child is copied in
		    			// place of the reference.
		    			IXQEQueryNode nodeToExchange = environment.getNodeFactory().deepCopyNode(refDataItem.getChild(0));
		    			dataItemRef.exchange(nodeToExchange);
		    		} else {	//In this case we replace the V5DataItemRef with the V5ValueSummaryFunction for the aggregate property
		    			IXQEQueryNode aggregateExpr = v5DataItem.getAggregateExpression(environment);
		    		
		    	     // A null aggregate expression leaves the reference unchanged, unlike the
		    	     // outer item, which throws.
		    	     if (aggregateExpr != null) {
		    	        IXQEQueryNode expression = environment.getNodeFactory().deepCopyNode(aggregateExpr);
		    	        dataItemRef.exchange(expression);
		    	      }
		    			
		    		}
		    	}
			}
		}
	       
	}

	/**
	 * Check if the transformation can be applied on the node.
	 * @param node Node on which the transformation is about to be applied.
	 * @param environment Planning environment.
	 * @return true if the node can be transformed; otherwise false.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace xqeTrace = environment.getTrace();
		
		if (!super.passesNodeCondition(node, environment)) {
			traceNodeCondition(false, "The RQPDataItem node is not under a RQP query", 
					xqeTrace);
			return false;
		}

		RQPDataItem rqpDataItem = (RQPDataItem) node;
		// Footer, header and non-last-value-set group body items are left to ApplyRollupAggregate,
		// so each item is handled by one of the two passes.
		if (rqpDataItem.isFooterHeaderItem() || rqpDataItem.isGroupBodyItemOfNonLastValueSet()) {
			traceNodeCondition(false, "The RQPDataItem needs to apply rollup aggregate attribute.", 
					xqeTrace);
			return false;
		}	
		
		// Requires a projection-list ancestor and exactly one child of type 101015 or 101003.
		if (node.getAncestorOfType(RQPNodeTypeEnum.RQPPROJECTIONLIST) == null || node.getNumberChildren() !=1
				|| (node.getChild(0).getType() != V5NodeTypeEnum.DATAITEMREF
						&& node.getChild(0).getType() != V5NodeTypeEnum.DATAITEM)) {
			traceNodeCondition(false, "The RQPDataItem node is not under a RQPProjectionList.", 
					xqeTrace);
			return false;
		}

		traceNodeCondition(true, "The RQPDataItem node is under a RQPProjectionList.", 
				xqeTrace);
		return true;
	}
}
