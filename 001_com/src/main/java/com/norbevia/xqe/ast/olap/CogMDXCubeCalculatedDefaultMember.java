/*
 * A wrapper node whose only required child, at index 0, must be a calculated-member reference. Its
 * hierarchy and level information are taken directly from that child after the child categories
 * are checked.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

public final class CogMDXCubeCalculatedDefaultMember extends AbstractMDXNode
{
    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public int isValidPlannedQuery()
    {
        int status = getId();
        return status;
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        // Delegates to child 0 after the category check, so the result is that member's info
        // unchanged.
        return ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember) getChild(0)).getLevelInfo(hierarchy);
    }

    @Override
    public int getMinimumNumberChildren()
    {
        return 1;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        // Only index 0 has a required category. Every other index returns null, meaning no
        // constraint is imposed from here.
        int[] categories = new int[1];
        if (index == 0)
        {

            categories[index] = OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE;
            return categories;

        }
        else
        {
            return null;
        }
    }

}
