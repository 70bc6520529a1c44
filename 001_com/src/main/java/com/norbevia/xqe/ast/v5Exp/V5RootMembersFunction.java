package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * Set node whose level info is level 0 of the target hierarchy, given only when the hierarchies
 * match.
 */
public class V5RootMembersFunction extends AbstractV5Set
{
    public static final String NODE_TYPE_NAME = "V5RootMembersFunction";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBERS_FCN) {
            return true;
        }

        return super.isOfCategory(category);
    }

    /**
     * Returns type of this node
     */
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBERS_FCN;
    }

    /**
     * Returns type name of this node.
     */
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     * Returns the hierarchy info of the first child.
     */
    public MDXHierInfo getHierarchyInfo()
    {
        return getFirstChildHierarchyInfo();
    }

    /**
     * Returns true if the child at the index of this node is Projected
     * @param pos - position of child
     */
    public boolean isChildAtIndexProjected(int pos)
    {
        return false;
    }

    /**
     * Returns a level info for this node.
     * @param forHierarchy - Target Hierarchy symbol
     * @param fncs - A List of OLAP functions which have explicitly provided a context
     */
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        MDXHierInfo hier = getHierarchyInfo();

        // A level is added only when this node projects exactly one hierarchy equal to the
        // target's first projected hierarchy. Unlike the root-member function, this adds level 0
        // rather than the root member's level.
        if (hier.getNumProjectedHierarchies() == 1
                && hier.getProjectedHierarchy(0).equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
            levelInfo.addProjectedHierarchy(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0).getLevel(0));
        }
        return levelInfo;
    }
}
