/*
 * Deletes an XOLAPEdgeMapping that reports itself empty, in pass 39. Before deleting, it turns off
 * derived-row generation on the enclosing RSAPI dataset, if there is one. It then removes the
 * surrounding decoration nodes through RemoveDecorationRuntreeNodes' shared helper, and only after
 * that extracts the mapping.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Removes empty XOLAPEdgeMapping nodes, together with their decoration nodes, from the run tree.
 */
public class RemoveEmptyXOLAPEdgeMapping extends Transformation {

    public RemoveEmptyXOLAPEdgeMapping() {
        mName = "Removes empty XOLAPEdgeMapping nodes."; //$NON-NLS-1$

        mPassNumbers = new int[] {39};
        mTypes = new int[] {XNodeTypeEnum.XOLAPEDGEMAPPING};
    }//constructor

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {

        // A mapping with no enclosing dataset skips the flag change.
        RSAPIDataset anRSAPIDataset = (RSAPIDataset) aNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if(anRSAPIDataset != null){
            anRSAPIDataset.setGenerateDerivedRowsInRSAPI(false);
        }

        // Decorations are handled while the mapping is still attached, because the helper walks up
        // from its parent and reattaches it before extraction.
        RemoveDecorationRuntreeNodes.removeDecorationRuntreeNodes(aNode);
        ((XOLAPEdgeMapping)aNode).extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        XQETrace aTrace = aPlanningEnv.getTrace();

        // Emptiness alone decides, the reverse of the emptiness test that
        // RemoveCogMDXGroupFromAbstractOLAPColumns uses to reject a mapping.
        if (((XOLAPEdgeMapping)aNode).isEmpty()) {
            traceNodeCondition(true, "Target XOLAPEdgeMapping node is empty.", aTrace); //$NON-NLS-1$
            return true;
        }

        traceNodeCondition(false, "Target XOLAPEdgeMapping node is not empty.", aTrace); //$NON-NLS-1$
        return false;
    }//passesNodeCondition
}//RemoveEmptyXOLAPEdgeMapping
