/*
 * Represents a default-member call that takes its hierarchy from its first child and carries one
 * boolean property, isNoMember, kept in the node's property map and set to false at construction.
 * For level info it adds the level of the requested hierarchy's default member when the child's
 * single hierarchy matches, and returns an empty result otherwise.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5DefaultMemberFunction extends AbstractV5Member {

    public static final String NODE_TYPE_NAME = "V5DefaultMemberFunction";

    // Custom properties
    public static final String PROP_IS_NO_MEMBER = "isNoMember";

    public V5DefaultMemberFunction() {
        // Storing false explicitly means the property is present on every newly built node rather
        // than absent.
        setPropertyIsNoMember(false);
    }

    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN;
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

    public void setPropertyIsNoMember(boolean isNoMember) {
        setPropertyValue(PROP_IS_NO_MEMBER, Boolean.valueOf(isNoMember));
    }

    public boolean getPropertyIsNoMember() {
        Object obj = getPropertyValue(PROP_IS_NO_MEMBER);
        // A missing property reads as false, the same value the constructor stores.
        if (obj == null) {
            return false;
        }
        return ((Boolean) obj).booleanValue();
    }

    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
        MDXLevelInfo levelInfo = new MDXLevelInfo();

        MDXHierInfo hier = getHierarchyInfo();

        // Requires exactly one child hierarchy equal to forHierarchy's first; what gets added is
        // the default member's level, regardless of which levels the caller projected.
        if (hier.getNumProjectedHierarchies() == 1
                && hier.getProjectedHierarchy(0).equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
            levelInfo.addProjectedHierarchy(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0).getDefaultMember()
                    .getLevel());
        }

        return levelInfo;
    }

}
