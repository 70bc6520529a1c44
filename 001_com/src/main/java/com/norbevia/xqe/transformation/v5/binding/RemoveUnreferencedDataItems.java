/*
 * Removes data items from the query tree in pass 25. passesNodeCondition admits a data item only
 * when isReferenced is false and traces the outcome. apply then detaches that node.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Removes data items that are not referenced.
 */
public final class  RemoveUnreferencedDataItems extends Transformation {
	

	public RemoveUnreferencedDataItems(){
		mName = "Remove unreferenced data items.";
		mPassNumbers = new int[]{25};
		mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
	}
	
	/**
	 * Base class method
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment){
		 // Detaching removes the data item from its parent, so later passes no longer see it.
		 node.detach();
	}
	/**
	 * Base class method
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
		XQETrace trace = environment.getTrace();
		V5DataItem dataItem = (V5DataItem) node;
		if (dataItem.isReferenced()) {
			traceNodeCondition(false,"The data item is referenced.", trace);
			return false;
		} else {
			traceNodeCondition(true,"The data item is not referenced.", trace);
			return true;
		}
	}
}
