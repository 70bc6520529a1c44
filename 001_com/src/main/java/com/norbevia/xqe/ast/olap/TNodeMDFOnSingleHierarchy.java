package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;

/**
 * Represents a MDFOnSingleHierarchy operation for OLAP on OLAP queries.
 * Corresponds to MDFOnSingleHierarchy, an internal function as defined in
 * the xqe-mdx.cogtmpl template of the
 * com.norbevia.ext.v6.server/com.norbevia.ext.v6.server.odf.jar plugin.
 */
public final class TNodeMDFOnSingleHierarchy
    extends TNodeAbstractDetailFilter
{

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getType()
     */
    
    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY;
    }
    
    @Override
    public boolean isOfCategory(int i_type)
    {
        if (i_type == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY) 
        {
            return true;
        }
        return super.isOfCategory(i_type);
    }

    // XQE node interface methods

    /**
     * @return the minimum number of children allowed by
     *         this category of nodes.
     */
    
    @Override  
    public int getMinimumNumberChildren()
    {
        return 1;
    }

    /**
     * Returns the required node categories for the child
     * at the specified index.
     * 
     * @param i_index  the index in the parent of the child that
     *                 will be added.  The valid values for this 
     *                 parameter are from zero up to the value
     *                 returned from getMaximumNumberChildren().
     *                 
     * @throws IndexOutOfBoundsException if i_index is
     *                                   negative.
     * 
     * @return an array of XQEQueryNode categories that the node at the index
     *         is allowed to be.  Each child node added to a parent node
     *         at that index must be one of these categories.
     *         Note:  at least one node must be added to this category of
     *         node.  No categories can also be returned if added nodes
     *         have no supported categories from this.
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int i_index)
    {
        int[] categories;
        
        // Child 0 is the member filter (1029), read as a CogMDXIn; child 1 is a set (1021); higher
        // indexes get no categories.
        if (i_index == 0)
        {
            categories = new int[] { OLAPNodeTypeEnum.COGMDX_IN };
        }
        else if (i_index == 1)
        {
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        else
        {
            categories = new int[0];
        }

        return categories;
    }

    /**
     * Only meant to be called either during planning or small sets of
     * execution after normalization.
     * 
     * @return the hierarchy the MDF is on.
     */
    public IHierarchy getMDFHierarchy()
    {
        // Categories are checked first so the cast of child 0 to CogMDXIn is sound.
        throwOnInvalidChildCategories();
        final CogMDXIn mdxIn = (CogMDXIn)getChild(0);
        // The hierarchy can only be read from a normalized CogMDXIn, whose first child is the
        // filtered set.
        if (!mdxIn.isNormalized())
        {
            throwInternalError("CogMDXIn has not been normalized.");
        }
        final AbstractMDXSet mdfSet = (AbstractMDXSet)mdxIn.getChild(0);
        final MDXHierInfo hierInfo = mdfSet.getHierarchyInfo();
        // The filter must project exactly one hierarchy; zero or several is an internal error
        // raised on the set itself.
        if (hierInfo.getNumProjectedHierarchies() != 1)
        {
            mdfSet.throwInternalError("CogMDXIn does not reference one hierarchy.");
        }
        // Safe to take index 0 because the count was just checked to be exactly one.
        return hierInfo.getProjectedHierarchy(0);
    }
}
