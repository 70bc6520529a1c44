package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * Set node that projects only its first child.
 */
public class V5RemainderSetFunction extends AbstractV5Set
{
    public static final String NODE_TYPE_NAME = "V5RemainderSetFunction";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN) {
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
        return V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN;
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
        if (pos == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a level info for this node.
     * @param forHierarchy - Target Hierarchy symbol
     * @param fncs - A List of OLAP functions which have explicitly provided a context
     */
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
        MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);

        // A non-positive integer literal as second argument leaves no projected levels.
        if (getNumberChildren() == 2 && getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
            V5LiteralValue literal = (V5LiteralValue) getChild(1);

            // Zero or negative counts clear the projected levels, while positive counts keep them.
            if (literal.getDataType().isInteger()
                    && literal.getValue().getInteger() <= 0) {
                // Clear target hierarchies.
                levelInfo.clearProjectedLevels();
            }
        }

        return levelInfo;
    }
}
