/*
 * Decoration node that reports the V5_SUPPRESS_ROW_USING_EDGE_CONTEXT type and category and
 * requires at least one child. Its protected constructor allows creation only from this package or
 * from subclasses.
 */
package com.norbevia.xqe.ast.localprocessing;

public class OLAPRemoveHierarchyDecoration extends OLAPEdgeDecoration {
    protected OLAPRemoveHierarchyDecoration() {}

    public int getType() {
        return LocalProcessingNodeTypeEnum.V5_SUPPRESS_ROW_USING_EDGE_CONTEXT;
    }

    public boolean isOfCategory(int category) {
        if (category == LocalProcessingNodeTypeEnum.V5_SUPPRESS_ROW_USING_EDGE_CONTEXT) {
            return true;
        }
        return super.isOfCategory(category);
    }

    public int getMinimumNumberChildren() {
        return 1;
    }
}
