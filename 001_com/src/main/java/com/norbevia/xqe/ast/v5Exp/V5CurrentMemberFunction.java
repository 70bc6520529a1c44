/*
 * Represents a current-member call that takes its hierarchy from its first child and, when asked
 * for level info, echoes back the levels the caller has already projected for that hierarchy. When
 * it contributes anything for a non-measures hierarchy it also appends itself to the caller's fncs
 * list.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5CurrentMemberFunction extends AbstractV5Member {

    public static final String NODE_TYPE_NAME = "V5CurrentMemberFunction";

    public V5CurrentMemberFunction() {
    }

    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN;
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

    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        MDXLevelInfo levelInfo = new MDXLevelInfo();

        MDXHierInfo hier = getHierarchyInfo();

        // Contributes only when the child resolves to exactly one hierarchy and that hierarchy
        // equals the first one in forHierarchy; a child spanning two hierarchies yields an empty
        // result.
        if (hier.getNumProjectedHierarchies() == 1
                && hier.getProjectedHierarchy(0).equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
            // Reuses the caller's projected levels for the hierarchy when there are any; otherwise
            // the whole hierarchy is added.
            if (forHierarchy.getNumProjectedLevels(hier.getProjectedHierarchy(0)) > 0) {
                levelInfo.addProjectedLevels(forHierarchy.getProjectedLevels(hier.getProjectedHierarchy(0)));
            } else {
                levelInfo.addProjectedHierarchy(hier.getProjectedHierarchy(0));
            }
        }
        // The node is recorded in fncs only for a non-measures dimension and only when levelInfo
        // is non-empty, so a current member on the measures dimension is never recorded.
        if (!forHierarchy.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension()) {
            if (!levelInfo.isEmpty()) {
                fncs.add(this);
            }
        }

        return levelInfo;
    }

}
