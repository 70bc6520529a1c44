/*
 * Represents a siblings function. Its hierarchy and its level information both come from its first
 * child alone, and none of its children count as projected.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5SiblingsFunction extends AbstractV5Set
{
    public static final String NODE_TYPE_NAME = "V5SiblingsFunction";
    
    @Override
    public boolean isOfCategory(final int iCategoryID)
    {
        if (iCategoryID == V5ExpNodeTypeEnum.V5_EXP_SIBLINGS_FCN)
        {
            return true;
        }
        return super.isOfCategory(iCategoryID);
    }
    
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_SIBLINGS_FCN;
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
        // Every child position is reported as not projected, whatever index is passed.
        return false;
    }
    
    @Override
    public MDXLevelInfo getHierarchyLevelInfo(final MDXLevelInfo oForHierarchy, 
            final List<V5SimpleNode> fncs)
    {
        // Only child 0 is consulted. A second child, if any, has no effect on the level
        // information.
        return getChildByIndexHierarchyLevelInfo(0, oForHierarchy, fncs);
    }
}
