/*
 * Fails planning when a referenced data item applies an aggregate its data type cannot take.
 * passesNodeCondition starts from a bound model identifier and steps up past at most one
 * expression node to the owning data item. It skips identifiers without metadata, unreferenced
 * data items, selections with autoSummary off, measures, calculations and fact query items, and
 * items with no aggregate or data type. It returns true only when isSupportedAggregation rejects
 * the type and aggregate pair. apply then repeats the same parent walk and throws with the
 * aggregate and the data item name.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation to throw exception if there is any invalid aggregate on v5 data item 
 * 
 *
 */
public class ThrowExceptionForInvalidAggregate extends Transformation {

	public ThrowExceptionForInvalidAggregate() {
		mName = "Throw exception if there is any invalid aggregate on v5 data item";
		mPassNumbers = new int[]{28};
		// Only bound model identifier nodes are visited, and only in pass 28.
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
	}

	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {	
		// The identifier may sit directly under the data item or inside its expression node. Only
		// one expression level is skipped, so deeper nesting never reaches the data item.
		IXQEQueryNode parent = node.getParent();
		if (parent.getType() == V5NodeTypeEnum.EXPRESSION){
			parent = parent.getParent();
		}
	    
	    // The aggregate is not checked again here. Any data item parent throws, so this relies on
	    // passesNodeCondition having returned true.
	    if (parent.getType() == V5NodeTypeEnum.DATAITEM) {
	    	String aggregate = ((V5DataItem)parent).getAggregateProperty();
	    	throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedAggregationNonMeasureDataItem, aggregate, ((V5DataItem)parent).getNameProperty());
	    }
	}

	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		
		// If there is no metadata, the bound model identifier is invalid; skip it
		IMetadata metaData = ((V5BoundModelIdentifier)node).getMetadata();
		// Without metadata the identifier is not bound to the model, so it has no type to check.
		if(metaData == null) {
			traceNodeCondition(false, "Invalid bound model identifier.", trace);
			return false;
		}
		
		IXQEQueryNode parent = node.getParent();
		if (parent.getType() == V5NodeTypeEnum.EXPRESSION){
			parent = parent.getParent();
		}
		
		if (parent.getType() == V5NodeTypeEnum.DATAITEM && ((V5DataItem)parent).isReferenced()) {
			
			V5DataItem di = (V5DataItem)parent;
			
			// If autoSummary = false, skip aggregate validation
			V5Selection selectNode = (V5Selection)di.getAncestorOfType(V5NodeTypeEnum.SELECTION);
			// If there is no selection ancestor, the check goes on as if autoSummary were on.
			if(selectNode!=null && !selectNode.getAutoSummary()){
				traceNodeCondition(false, "Auto summery false.", trace);
				return false;
			}

			boolean isMeasureOrCalculation = ((V5BoundModelIdentifier)node).isMeasure() || ((V5BoundModelIdentifier)node).isCalculation() || ((V5BoundModelIdentifier)node).isFactQueryItem();
			String aggregate = di.getAggregateProperty();
			IDataType v5DataType = ((V5BoundModelIdentifier)node).getDataType();
			
			// Skip Valid aggregate checking on measure data item, calculation and no aggregation
			if (isMeasureOrCalculation || aggregate == null || v5DataType == null) {
				traceNodeCondition(false, "Data item is measure or no aggregate.", trace);
				return false;
			}
						
			// Example: a datetime item with aggregate "average" makes isSupportedAggregation
			// return false, so this returns true and apply throws.
			if (!isSupportedAggregation(v5DataType, aggregate)) {
				traceNodeCondition(true, "Invalid aggregation type on dataitem.", trace);
				return true;
			}
		
		}
		// Also reached when the parent is not a referenced data item.
		traceNodeCondition(false, "Valid aggregate on dataitem.", trace);
		return false;
	}
	
	private boolean isSupportedAggregation(IDataType v5DataType, String aggregate) {
        // Only datetime and text types are restricted. Any other type accepts every aggregate, and
        // the string match is case-sensitive.
        if (v5DataType.isDatetime() || v5DataType.isTextType()) {
            if ("total".equals(aggregate) || "average".equals(aggregate) || "standardDeviation".equals(aggregate) || "variance".equals(aggregate) || "sum".equals(aggregate)) {
                return false;
            }
        }
        return true;
	}

}
