package com.norbevia.xqe.transformation.v5.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation for removing copies of V5MasterDetailWindow nodes
 *
 */
public final class RemoveCopiesOfMasterDetailWindowNodes extends Transformation {
	
	/**
	 * Creates a new RemoveCopiesOfMasterDetailWindowNodes transformation instance.
	 */
	public RemoveCopiesOfMasterDetailWindowNodes() {
		mName = "Remove copies of MasterDetailWindow nodes.";

		mPassNumbers = new int[] {4};
		
		mTypes = new int[] {
				LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW
		};
	}
	
	/**
	 * Removes a copy of a V5MasterDetailWindow node from the query tree.
	 * 
	 * @param n V5MasterDetailWindow node
	 *
	 * @param environment PlanningEnvironment reference 
	 */
	public void apply(IXQEQueryNode n, PlanningEnvironment environment) {
		// Only the node itself is extracted from the tree; this is reached only for copies
		// rejected by none of the id checks.
		n.extract();
	}
	
	/**
	 * This method returns true when the V5MasterDetailWindow node is neither
	 * the window on the master query, nor on the detail query, nor on the
	 * combined query.
	 *
	 * @param n V5MasterDetailWindow node
	 *
	 * @param environment PlanningEnvironment reference 
	 *
	 * @return tells whether n passes node condition
	 */	
	public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		
		V5MasterDetailWindow mdw = (V5MasterDetailWindow) n;
		// Each of the three checks stops at the first match, so only a node whose id matches none
		// of the master, detail or combined window ids is extracted.
		boolean status = !(mdw.getMasterDetailWindowNodeIDMaster() == mdw.getId());
		if(status) 
		{
			traceNodeCondition(status, "Node is not the window on the master query.", trace);
		} else 
		{
			traceNodeCondition(status, "Node is the window on the master query.", trace);
			return status;
		}

		status = !(mdw.getMasterDetailWindowNodeIDDetail() == mdw.getId());
		if(status) 
		{
			traceNodeCondition(status, "Node is not the window on the detail query.", trace);
		} else 
		{
			traceNodeCondition(status, "Node is the window on the detail query.", trace);
			return status;
		}
	
		status = !(mdw.getMasterDetailWindowNodeIDCombined() == mdw.getId());
		if(status) 
		{
			traceNodeCondition(status, "Node is not the window on the combined query.", trace);
		} else 
		{
			traceNodeCondition(status, "Node is the window on the combined query.", trace);
			return status;
		}
		return status;
	}
}
