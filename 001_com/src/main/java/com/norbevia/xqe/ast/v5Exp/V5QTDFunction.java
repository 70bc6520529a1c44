package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * Set node whose level info is the first child's, moved one level deeper.
 */
public class V5QTDFunction extends AbstractV5Set
{
    public static final String NODE_TYPE_NAME = "V5QTDFunction";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_QTD_FCN) {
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
        return V5ExpNodeTypeEnum.V5_EXP_QTD_FCN;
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
        MDXLevelInfo levelInfo;

        // Shift the first child's projected levels by one
        levelInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        // An empty info has no projected hierarchy to read, so the shift is skipped. The empty
        // info is returned as it is.
        if (!levelInfo.isEmpty())
            levelInfo.adjustProjectedLevelsByOffset(levelInfo.getHierarchyInfo()
                    .getProjectedHierarchy(0), 1);

        return levelInfo;
    }
}
