/*
 * Represents a relative time member for ROLAP. It takes at most one constrained child, a
 * calculated member reference, and takes its hierarchy and level info from child 0.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

public final class CogMDXROLAPRelativeTimeMember extends AbstractMDXNode
{
    @Override
	public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER;
    }

    @Override
	public boolean isOfCategory( int category )
    {
        switch( category )
        {
            case OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER :
                return true;
        }
        return super.isOfCategory( category );
    }

    @Override
	public int isValidPlannedQuery()
    {
        // The node id is returned as the status value; no check of the children is made.
        int status = getId();
        return status;
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        // Child 0 is cast to a member after validation, and the hierarchy info comes entirely from
        // it.
        return ((AbstractMDXMember)getChild(0)).getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo( IHierarchy hierarchy )
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember)getChild(0)).getLevelInfo( hierarchy );
    }

    @Override
    public int getMinimumNumberChildren()
    {
        // No child is required for validation to pass.
        return 0;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex( int index )
    {
        switch( index )
        {
            case 0 :
                // Only index 0 is constrained, to a calculated member reference; any other index
                // has no requirement.
                return new int[]{ OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };

            default :
                return new int[0];
        }
    }
}
