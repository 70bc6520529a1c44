package com.norbevia.xqe.ast.localprocessing;

/**
 * Edge decoration that needs at least one child.
 */
public class OLAPRemoveHierarchyDecoration extends OLAPEdgeDecoration {
    protected OLAPRemoveHierarchyDecoration() {}

    public int getType() {
        return 601017;
    }

    public boolean isOfCategory(int category) {
        if (category == 601017) {
            return true;
        }
        return super.isOfCategory(category);
    }

    public int getMinimumNumberChildren() {
        return 1;
    }
}
