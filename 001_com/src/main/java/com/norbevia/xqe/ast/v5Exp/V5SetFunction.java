/*
 * Represents a set function, whose native name is "set" and whose children are all treated as
 * projected. Its hierarchy comes from its first child. Its level information starts from the first
 * child's level info and merges in the projected levels of every further child. Whether it counts
 * as an OLAP function rather than a relational one depends on where it sits in the tree: inside a
 * slicer or detail filter it does not.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;

import java.util.List;

public class V5SetFunction extends AbstractV5Set
{
    public static final String NODE_TYPE_NAME = "V5SetFunction";
    
    public static final String NATIVE_NAME = "set";
    
    @Override
    public boolean isOfCategory(final int iCategoryID)
    {
        if (iCategoryID == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
        {
            return true;
        }
        return super.isOfCategory(iCategoryID);
    }
    
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_SET_FCN;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        return getFirstChildHierarchyInfo();
    }

    @Override
    public boolean isChildAtIndexProjected(final int iPosition)
    {
        return true;
    }

    @Override
    public MDXLevelInfo getHierarchyLevelInfo(final MDXLevelInfo oForHierarchy, 
            final List<V5SimpleNode> fncs)
    {
        // A fresh MDXLevelInfo is returned unchanged when there are no children.
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        final int numberChildren = getNumberChildren();
        for (int i = 0; i < numberChildren; i++)
        {
            if (i == 0)
            {
                levelInfo = getChildByIndexHierarchyLevelInfo(i, 
                        oForHierarchy, fncs);
            }
            else
            {
                // Each child after the first has its projected levels merged into the first
                // child's result, always against projected hierarchy 0 of that result. With three
                // children, children 1 and 2 are folded in, one after the other.
                final MDXLevelInfo secondChildHierInfo = 
                    getChildByIndexHierarchyLevelInfo(i, oForHierarchy, fncs);
                levelInfo.unionProjectedLevels(secondChildHierInfo, 
                          levelInfo.getHierarchyInfo().getProjectedHierarchy(0));
            }
        }
        return levelInfo;
    }
    
    @Override
    public String getNativeName()
    {
        return NATIVE_NAME;
    }
    
    @Override
    public boolean isOLAPFunctionNotRelational()
    {
        // The lookup returns null when no ancestor of either type exists, and only then is the
        // node treated as an OLAP function.
        if (getAncestorOfTypes(new int[]{V5NodeTypeEnum.V5_SLICER, 
                V5NodeTypeEnum.DETAILFILTER}) == null)
        {
            return true;
        }
        return false;
    }
}
