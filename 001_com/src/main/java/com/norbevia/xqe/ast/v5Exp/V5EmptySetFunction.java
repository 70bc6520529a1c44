/*
 * Represents an empty-set call that reports its own type but, unlike the other node types here,
 * does not override isOfCategory, so category checks go straight to the superclass. Its level info
 * is the requested hierarchy with no levels when the first child's single hierarchy matches it,
 * and empty otherwise.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5EmptySetFunction extends AbstractV5Set {

    public static final String NODE_TYPE_NAME = "V5EmptySetFunction";

    public V5EmptySetFunction() {
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_EMPTYSET_FCN;
    }

    // ************************************* NODE TYPE NAME ***********************************

    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    // --------------------------------------------------------------------------------
    // Method
    // --------------------------------------------------------------------------------
    public MDXHierInfo getHierarchyInfo() {
        return getFirstChildHierarchyInfo();
    }

    /**
     * No child is treated as projected.
     */
    public boolean isChildAtIndexProjected(int position) {
        return false;
    }

    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        MDXLevelInfo levelInfo = new MDXLevelInfo();

        MDXHierInfo hier = getHierarchyInfo();
        // Needs exactly one child hierarchy, equal to the first hierarchy of forHierarchy.
        if (hier.getNumProjectedHierarchies() == 1
                && hier.getProjectedHierarchy(0).equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
            levelInfo.addProjectedHierarchyNoLevels(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0));
        }
        return levelInfo;
    }
}
