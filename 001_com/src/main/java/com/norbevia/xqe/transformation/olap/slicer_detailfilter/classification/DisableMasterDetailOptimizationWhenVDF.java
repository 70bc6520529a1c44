/*
 * Undoes a master-detail optimization, in planning pass 8, when the combined query holds a value
 * detail filter. It matches master-detail window nodes. passesQueryCondition keeps only the
 * combined window, and passesNodeCondition requires a value detail filter below it. apply extracts
 * the detail and master windows found by ID, then detaches the dataset that holds the combined
 * query.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Disables the Master-Detail optimization when the combined query of a master-detail query contains a value detail
 * filter.
 */
public final class DisableMasterDetailOptimizationWhenVDF extends Transformation {

    public DisableMasterDetailOptimizationWhenVDF() {

        mName = "Disable master-detail optimization when a value detail filter is used.";
        mPassNumbers = new int[] { 8 };

        // Matches master-detail window nodes directly, so the node passed in is the combined
        // window itself.
        mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        V5MasterDetailWindow mdwCombined = (V5MasterDetailWindow) node;

        // Get and extract the detail query.
        XQENodeIndex nodeIndex = environment.getNodeIndex();
        // The detail window is looked up by the ID stored on the combined window and extracted.
        IXQEQueryNode mdwDetail = (V5MasterDetailWindow) nodeIndex.getNodeByID(mdwCombined.getMasterDetailWindowNodeIDDetail());
        mdwDetail.extract();

        // Get and extract the master query.
        IXQEQueryNode mdwMaster = (V5MasterDetailWindow) nodeIndex.getNodeByID(mdwCombined.getMasterDetailWindowNodeIDMaster());
        // The master window may be absent; it is extracted only when the index returns it.
        if (mdwMaster != null) {
            mdwMaster.extract();
        }

        // Detach the combined query node.

        node.getAncestorOfType(RSAPINodeTypeEnum.DATASET).detach();

    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();

        boolean status = false;

        // The node qualifies only when the combined ID it stores equals its own ID.
        status = ((V5MasterDetailWindow) node).getMasterDetailWindowNodeIDCombined() == node.getId().intValue();

        if (status) {
            traceQueryCondition(status, "The node is in the combined query.", trace);
        } else {
            traceQueryCondition(status, "The node is not in the combined query.", trace);
        }

        return status;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        boolean status = false;
        XQETrace trace = environment.getTrace();

        // A single value detail filter anywhere below the combined window is enough to disable the
        // optimization.
        status = node.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, false).length > 0;

        if (status) {
            traceNodeCondition(status, "The combined query has a value detail filter.", trace);
        } else {
            traceNodeCondition(status, "The combined query does not have a value detail filter.", trace);
        }

        return status;
    }

}
