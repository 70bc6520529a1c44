/*
 * Removes the master-detail optimization when V5Reform is used. In planning pass 8 it matches only
 * the combined V5MasterDetailWindow, and only when that window has an XV5Reform descendant. It
 * then calls extract on the detail and master window nodes and detaches the dataset that holds the
 * combined window. The detail and master windows are found through the planning environment's node
 * index, using the IDs stored on the combined window, so all three nodes must be registered in
 * that index.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public final class DisableMasterDetailOptimizationWhenV5Reform extends Transformation
{	
	//================================================================
	// Construction
	//================================================================
	public DisableMasterDetailOptimizationWhenV5Reform()
	{
		mName = "Disable master-detail optimization when V5Reform is used.";
		mPassNumbers = new int[] {8};
		mTypes = new int[] {LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW};
	}
	
	//================================================================
	// Overriden Methods
	//================================================================
	@Override
	public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
	{
	    // The query condition guarantees that this is the combined window, so the detail and
	    // master IDs it stores refer to the other two windows.
	    V5MasterDetailWindow mdwCombined = (V5MasterDetailWindow) node;
	    XQENodeIndex index = env.getNodeIndex();
        V5MasterDetailWindow mdwDetail = (V5MasterDetailWindow) index.getNodeByID(mdwCombined.getMasterDetailWindowNodeIDDetail());
        mdwDetail.extract();
        V5MasterDetailWindow mdwMaster = (V5MasterDetailWindow) index.getNodeByID(mdwCombined.getMasterDetailWindowNodeIDMaster());
        // Only the master window is treated as optional; the null check lets the combined dataset
        // still be detached when no master node is found.
        if (mdwMaster != null) {
            mdwMaster.extract();
        }
        // Detaching the DATASET ancestor removes the combined query as a whole, after both windows
        // have been handled.
        node.getAncestorOfType(RSAPINodeTypeEnum.DATASET).detach();
	}

	@Override
	public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment env)
	{
		boolean status = false;
        XQETrace trace = env.getTrace();

		// A window is the combined one when its stored combined-window ID equals its own node ID;
		// e.g. a node with ID 12 whose combined ID is 12 passes, while a detail window pointing at
		// 12 does not.
		status = (((V5MasterDetailWindow) node).getMasterDetailWindowNodeIDCombined() == node.getId());
		
		if (status)
        {
            traceQueryCondition(status, "The node is in the combined query.", trace);
        }
        else
        {
            traceQueryCondition(status, "The node is not in the combined query.", trace);
        }
		return status;
	}
	
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env)
	{
		boolean status = false;
        XQETrace trace = env.getTrace();

		IXQEQueryNode[] v5Reform = node.getDescendantsOfType(XNodeTypeEnum.XV5REFORM, false);
		status = v5Reform.length > 0;
		
        if (status)
        {
            traceNodeCondition(status, "The node has XV5Reform descendants.", trace);
        }
        else
        {
            traceNodeCondition(status, "The node does not have XV5Reform descendants.", trace);
        }
		return status;
	}
}
