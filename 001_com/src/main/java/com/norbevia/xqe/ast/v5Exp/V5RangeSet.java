package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

/**
 * Range set whose level info is the union of its children's projected levels.
 */
public class V5RangeSet extends AbstractV5Set
{
    public static final String NODE_TYPE_NAME = "V5RangeSet";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_RANGE_SET) {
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
        return V5ExpNodeTypeEnum.V5_EXP_RANGE_SET;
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
        // With no children the loop never runs, and this fresh empty info is returned.
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        int i, length;

        length = getNumberChildren();

        // The first child seeds the result and each later child is unioned into it. The union is
        // keyed on the first projected hierarchy of the running result. For example, with three
        // children the result is child 0, then child 0 unioned with child 1, then that result
        // unioned with child 2.
        for (i = 0; i < length; i++) {
            if (i == 0) {
                // get first range member info
                levelInfo = getChildByIndexHierarchyLevelInfo(i, forHierarchy, fncs);
            } else {
                // Union with next range member info
                MDXLevelInfo secondChildHierInfo;

                secondChildHierInfo = getChildByIndexHierarchyLevelInfo(i, forHierarchy, fncs);
                levelInfo.unionProjectedLevels(secondChildHierInfo, levelInfo.getHierarchyInfo()
                        .getProjectedHierarchy(0));
            }
        }
        return levelInfo;
    }

    /**
     * Returns the datatype of a V5Parameter child of this node; always a member type.
     */
    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index)
    {
        // Every parameter child here is given the member type, whatever the index.
        return MemberType.MEMBERTYPE;
    }

    /**
     * Returns the parent's parameter child at index 1 when the parent is of type 201011,
     * otherwise null.
     * @param index - the index
     */
    @Override
    IXQEQueryNode getV5ParameterChildAtIndex(int index)
    {
        IXQEQueryNode parent = getParent();

        // Only a parent of type 201011 supplies a parameter, and it is always the parent's
        // parameter at index 1, regardless of the index asked for. This assumes the parent is
        // non-null.
        if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP) {
            return ((V5SimpleNode) parent).getV5ParameterChildAtIndex(1);
        }

        return null;
    }

}
