package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * Set node whose level info comes from its second child, not its first. No child is treated as
 * projected.
 */
public class V5PeriodsToDateFunction extends AbstractV5Set
{
    public static final String NODE_TYPE_NAME = "V5PeriodToDateFunction";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN) {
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
        return V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN;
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
        // Level info comes from child index 1, while hierarchy info comes from the first child.
        // Keep the two indexes distinct when changing either.
        return getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
    }
}
