package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;

/**
 * Set node pairing a set (1021) with a member expression (1022).
 */
public class TNodeYukonAddMemberToSummarySet extends TNodeAbstractMDXSet 
{
    private static final String PROP_ORIGINAL_MDX_HIER_INFO = "origMDXHierInfo";

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET )
        {
            return true;
        }
        else
        {
            return super.isOfCategory(category);
        }
    }
    
    @Override
    public int getMinimumNumberChildren() {
        return 2;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        if (index == 0) {
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        }
        
        if (index == 1) {
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
        }
        
        return new int[0];
    }

    /**
     * The snapshot reflects the hierarchy info at the time of the call, so it must be taken after
     * all children are in place.
     */
    public void initializeMDXHierInfo()
        // Initialize the original MDX hier info property.  This method must
        // be called after all children have been inserted.
    {
        // This throws an exception if the children do
        // not have the correct types.
        throwOnInvalidChildCategories();
        
        setPropertyValue(PROP_ORIGINAL_MDX_HIER_INFO, getHierarchyInfo());
    }
    
    public MDXHierInfo getOriginalMDXHierInfo()
    {
        // Returns null until initializeMDXHierInfo has been called.
        return (MDXHierInfo) getPropertyValue(PROP_ORIGINAL_MDX_HIER_INFO);
    }
    
}
