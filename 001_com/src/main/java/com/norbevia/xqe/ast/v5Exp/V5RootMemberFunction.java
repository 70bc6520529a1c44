package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * Member node whose level info is the root member's level, given only when it matches the target
 * hierarchy.
 */
public class V5RootMemberFunction extends AbstractV5Member
{
    public static final String NODE_TYPE_NAME = "V5RootMemberFunction";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBER_FCN) {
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
        return V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBER_FCN;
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

        // A level is added only when this node projects exactly one hierarchy and it equals the
        // target's first projected hierarchy. Otherwise the result is empty.
        if (hier.getNumProjectedHierarchies() == 1
                && hier.getProjectedHierarchy(0).equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
            levelInfo.addProjectedHierarchy(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0).getRootMember()
                    .getLevel());
        }
        return levelInfo;
    }
}
