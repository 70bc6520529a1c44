/*
 * Groups sibling edge decorations so that their rules go into one shared Nesting.
 * buildDecorationRules opens a new nesting on the owning XOLAPSetsDecoration and passes it to
 * children from index 1 on. buildRules and buildOLAPMeasureDecorationRules forward the caller's
 * nesting to the children, recursing through nested siblings. hasValidChildren accepts the node
 * only if every qualifying edge child shares one edge ordinal and one tuple ordinal.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.transformation.runtree.olap.Utility;

public class OLAPSiblingHierarchyDecoration extends OLAPEdgeDecoration {
    public int getType() {
        return LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE;
    }

    public boolean isOfCategory(int category) {
        if (category == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Child 0 is skipped. With three children, only children 1 and 2 build rules, and both write
     * into the one nesting created here.
     */
    public void buildDecorationRules(XOLAPSetsDecoration xNode) {
        Nesting nest = xNode.addNesting();
        int numberChildren = getNumberChildren();
        for (int idx = 1; idx < numberChildren; idx++) {
            ((OLAPEdgeDecoration) getChild(idx)).buildRules(nest);
        }
    }

    /**
     * Unlike buildDecorationRules, every child including child 0 writes into the caller's nest,
     * and each child must be an OLAPEdgeDecoration.
     */
    public void buildRules(Nesting nest) {
        int numberChildren = getNumberChildren();
        for (int idx = 0; idx < numberChildren; idx++) {
            ((OLAPEdgeDecoration) getChild(idx)).buildRules(nest);
        }
    }

    public void buildOLAPMeasureDecorationRules(Nesting nesting) {
        int numberChildren = getNumberChildren();
        OLAPEdgeDecoration decoChild;

        for (int idx = 0; idx < numberChildren; idx++) {
            IXQEQueryNode child = getChild(idx);
            // Child 0 is skipped only when it is a valid XNode child. Any other child is cast to
            // OLAPEdgeDecoration, so a child of another kind fails with a ClassCastException.
            if (idx == 0 && Utility.isValidXNodeChild (child))
		continue;		
	    decoChild = (OLAPEdgeDecoration)child;
            decoChild.buildOLAPMeasureDecorationRules(nesting);
        }
    }

    /**
     * At least two children are needed; the maximum is large enough to set no practical limit.
     */
    public int getMinimumNumberChildren() {
        return 2;
    }

    public int getMaximumNumberChildren() {
        return 65000000;
    }

    // === VALID CHILDREN INFORMATION ===============================================================

    @Override
    public boolean hasValidChildren() {
        if (!super.hasValidChildren()) {
            return false;
        }

        IXQEQueryNode[] edgeDecos = getChildrenOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE);
        return hasValidChildrenForSiblingAndNested(edgeDecos);
    }

    /**
     * Only children of MDX_QUERY type, or valid XNode children, are compared. The first one
     * compared fixes the reference edge and tuple ordinals, and any later mismatch gives false;
     * for example (0,1),(0,1) passes and (0,1),(1,1) fails. No qualifying children gives true.
     * Because -1 marks "unset", a first child whose edge ordinal is -1 lets the next child become
     * the reference.
     */
    public static boolean hasValidChildrenForSiblingAndNested(IXQEQueryNode[] edgeDecos) {
        int edgeOrdinal = -1;
        int tupleOrdinal = -1;
        for (IXQEQueryNode edgeDeco : edgeDecos) {

	    if (! ((edgeDeco.getType() == OLAPNodeTypeEnum.MDX_QUERY)
		   ||
		   Utility.isValidXNodeChild (edgeDeco)))
                continue;

            OLAPEdgeDecoration olapEdgeDecoration = (OLAPEdgeDecoration) edgeDeco;

            int tmpTupleOrdinal = olapEdgeDecoration.getTupleOrdinalProperty();
            int tmpEdgeOrdinal = olapEdgeDecoration.getEdgeOrdinalProperty();

            if (olapEdgeDecoration.getType() == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL) {
                // If this is a HierCalc decoration, it may be the result of
                // reordering/merging of a v5 nested group and calc 
                // in which case the TupleOrdinal of the calc will have been changed
                // so we use the TupleOridinal of the group for checking
                // if the two tuples are on the same axis. 
                OLAPHierarchyCalculationDecoration hierCalcDeco = (OLAPHierarchyCalculationDecoration)olapEdgeDecoration;
                // -1 means no original tuple ordinal was recorded, so the current tuple ordinal is
                // kept.
                if (hierCalcDeco.getOriginalTupleOrdinalProperty() != -1) {
                    tmpTupleOrdinal = hierCalcDeco.getOriginalTupleOrdinalProperty();
                }
            }
            if (edgeOrdinal == -1) {
                edgeOrdinal = tmpEdgeOrdinal;
                tupleOrdinal = tmpTupleOrdinal;
            } else if (edgeOrdinal != tmpEdgeOrdinal || tupleOrdinal != tmpTupleOrdinal) {
                return false;
            }
        }
        return true;
    }
}
