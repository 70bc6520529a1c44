/*
 * Removes the decoration nodes that wrap an XOLAPEdgeMapping in the run tree. The mapping is
 * reattached directly below the first group header or footer empty-row decoration, or
 * empty-valueset decoration, that it meets going up. The static helper is also called by
 * RemoveEmptyXOLAPEdgeMapping before it extracts an empty mapping. Here apply runs the helper in
 * pass 0 on mappings whose parent is not another mapping, and raises the tree-modified flag
 * depending on the helper's return value.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEmptyRowDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove decorations around the root rowcycle.
 */
public class RemoveDecorationRuntreeNodes extends Transformation {

    public RemoveDecorationRuntreeNodes() {
        mName = "Remove decoration nodes from run tree."; //$NON-NLS-1$
        mPassNumbers = new int[] {0};
        mTypes = new int[] {XNodeTypeEnum.XOLAPEDGEMAPPING};
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        boolean aFoundDeco = removeDecorationRuntreeNodes(aNode);

        if (!aFoundDeco) {
            aPlanningEnv.setTreeHasBeenModified();
        }
    }

    /**
     * Works upward from the mapping's parent in two stages: it splices out the decoration chain
     * directly above the mapping, then extracts further decoration-edge ancestors except the kept
     * empty-row header/footer and empty-valueset kinds.
     */
    public static boolean removeDecorationRuntreeNodes(IXQEQueryNode aNode) {
        boolean aFoundDeco = false;
        IXQEQueryNode aParent = aNode.getParent();
        // After each step up, the loop stops if the new parent is a kept decoration kind. Example:
        // for a mapping under D1, which sits under a GROUPHEADER empty-row decoration, aParent
        // moves from D1 to the header, the loop breaks, and aFoundDeco is true.
        while (aParent != null &&
                aParent.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE)) {
            aParent = aParent.getParent();
            aFoundDeco = true;
            if (((aParent.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW) &&
                    (((OLAPEmptyRowDecoration)aParent).getSubType() == OLAPEmptyRowDecoration.GROUPHEADER ||
                            ((OLAPEmptyRowDecoration)aParent).getSubType() == OLAPEmptyRowDecoration.GROUPFOOTER)) ||
                            (aParent.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET)) {
                break;
            }
        }

        // The mapping becomes child 0 of aParent in place of the chain that held it, so the
        // decorations in between leave the tree.
        if (aFoundDeco) {
            aNode.detach();
            aParent.exchangeChildNode(aParent.getChild(0), aNode);
        }

        // Kept kinds are stepped over; every other decoration-edge node is extracted, and its
        // parent is read before extract so the walk can continue.
        while (aParent != null && aParent.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE)) {
            if ((aParent.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW) &&
                    (((OLAPEmptyRowDecoration)aParent).getSubType() == OLAPEmptyRowDecoration.GROUPHEADER ||
                            ((OLAPEmptyRowDecoration)aParent).getSubType() == OLAPEmptyRowDecoration.GROUPFOOTER)) {
                aParent = aParent.getParent();
            }
            else if (aParent.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET) {
                aParent = aParent.getParent();
            }
            else {
                IXQEQueryNode atmpParent = aParent;
                aParent = aParent.getParent();
                atmpParent.extract();
            }
        }

        aFoundDeco = false;
        // Walk down past nested XOLAPEdgeMapping nodes.
        IXQEQueryNode aCurrent = aNode.getChild(0);
        while (aCurrent.getType() == XNodeTypeEnum.XOLAPEDGEMAPPING) {
            aCurrent = aCurrent.getChild(0);
        }

        return aFoundDeco;
    }



    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        XQETrace aTrace = aPlanningEnv.getTrace();

        XOLAPEdgeMapping aMapping = (XOLAPEdgeMapping)aNode;
        // Only a mapping whose parent is not itself an XOLAPEdgeMapping qualifies.
        if(aMapping.getParent().getType() != XNodeTypeEnum.XOLAPEDGEMAPPING){
            traceNodeCondition(true, "The target XOLAPEdgeMapping is not nested under other XOLAPEdgeMapping.", aTrace); //$NON-NLS-1$
            return true;
        }

        traceNodeCondition(false, "The target XOLAPEdgeMapping is nested under other XOLAPEdgeMapping.", aTrace); //$NON-NLS-1$
        return false;
    }
}
