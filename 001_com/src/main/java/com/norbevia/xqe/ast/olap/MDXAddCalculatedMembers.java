package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 *	Implements ADDCALCULATEDMEMBERS OLAP function that appends to a set all the calculated
 *	members referenced within the set.
 */
public final class MDXAddCalculatedMembers extends AbstractMDXSetOperator
{

	/***********************************
	 *										*
	 *						 				*
	 *		CORE	 						*
	 *										* 
	 ***********************************/

	/**
	 * Get the type of this node
	 * @return int
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	@Override
	public int getType()
	{
		// Set operator whose projection metadata is taken unchanged from its single child set.
		return OLAPNodeTypeEnum.MDX_ADDCALCULATEDMEMBERS;
	}
	
    @Override
    public boolean isOfCategory(int category) 
    {
    	if (category == OLAPNodeTypeEnum.MDX_ADDCALCULATEDMEMBERS)
    		return true;
    	else 
    		return super.isOfCategory(category);
    }

	/***********************************
	 *										*
	 *										*
	 *		PROPERTIES						*
	 *										*
	 *										*
	 ***********************************/

	/**
	 * Get MDX query string
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMDXTextName()
	 */
	@Override
	public String getMDXTextName()
	{
		return "ADDCALCULATEDMEMBERS";
	}	
	
	
	/***********************************
	 *								 *
	 *			FUNCTIONALITY		 *
	 *										*
	 ***********************************/
	
	/**
	 * Produces a query string for the child set
	 * @param trace
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	@Override
	public void dumpFormattedXMLQuery( XQETrace trace )
	{
		// Only the child set is written to the trace; this node adds no element of its own.
		if(getNumberChildren() > 0) {
			getChild(0).dumpFormattedXMLQuery(trace);
		}
	}

	/**
	 * Returns the minimum number of children that must be set for this
	 * node to be valid.
	 * @return int
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
	 */
	@Override
	public int getMinimumNumberChildren()
	{
		return 1;
	}
	
	/**
	 * Get required Children categories of the child at specified position
	 * @param childPos
	 * @return int[] categories 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
	 */
	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int childPos)
	{
	    int[] categories = null;
	    
	    if( childPos == 0) {
	        // The one required child must be of category 1021.
	        categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
	    }
	    else {
	    	// No categories are required
	    	categories = new int[0];
	    }
	    return categories;
	}
	
	/**
	 * This node projects the same hierarchies as the child set
	 * @return MDXHierInfo
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getHierarchyInfo()
	 */
	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		// Validates the children first, so the cast and getChild(0) below rely on a valid child of
		// category 1021.
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
	}
	
	/**
	 * Returns a MDXLevelInfo information about the projected levels for the specified hierarchy
	 * For addCalculated Members, levels are projected identical to its child expression set expression always projected a set of members
	 * @param hier
	 * @return MDXLevelInfo
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getLevelInfo(IHierarchy)
	 */
	@Override
	protected MDXLevelInfo getLevelInfo( IHierarchy hier )
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet)getChild(0)).getLevelInfo(hier);
	}

	/**
	 * 	@return false
	 *  @see com.norbevia.xqe.ast.olap.AbstractMDXNode#projectsDuplicates()
	 */
	@Override
	public boolean projectsDuplicates()
	{
		// Always reports no duplicates, whatever the child set does.
		return false;
	}

	/**
	 * Return whether this projects a hierarchized set of members
	 * @return boolean
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isHierarchized()
	 */
	@Override
	public boolean isHierarchized()
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet)getChild(0)).isHierarchized();
	}

	/**
	 * Return whether the set has only one tuple. Since AddCalculatedMembers
	 * projects same tuples as its child, check its child
	 * @return boolean
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsAtMostOneTuple()
	 */
	@Override
	public boolean projectsAtMostOneTuple()
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple();
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#couldResolveToEmptySet(boolean, boolean, boolean)
	 */
	@Override
	public boolean couldResolveToEmptySet(boolean compensateTags, boolean compensateRaggedUnbalanced, boolean compensateMemberExclusions )
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXSet) getChild(0)).couldResolveToEmptySet(compensateTags, compensateRaggedUnbalanced, compensateMemberExclusions);
	}
	
	/*
	 * return whether the set is empty or not
	 * when child is empty, so is the addcalcproj
	 */
	@Override
	public boolean isEmpty()
	{
			throwOnInvalidChildCategories();
			return ((AbstractMDXSet) getChild(0)).isEmpty();
	}

	/**
	 * Return whether ragged unbalanced compenstation is applicable, in this
	 * case we simply depend on what our child thinks
	 * @return boolean
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isRaggedUnbalancedCompensationApplicable()
	 */
	@Override
	public boolean isRaggedUnbalancedCompensationApplicable()
	{
		// Unlike the sibling methods, this does not validate the child categories before casting.
		return ((AbstractMDXSet)getChild(0)).isRaggedUnbalancedCompensationApplicable();
	}

	/**
	 * Returns true if the set only projects descendants of the current member
	 * @param excludeCalcMembers boolean
	 * @return boolean
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean)
	 */
	@Override
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember( boolean excludeCalcMembers )
	{
		throwOnInvalidChildCategories();
		boolean ret = ((AbstractMDXSet)getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(excludeCalcMembers);
		return ret;
	}

	/**
	 * Determine if child nodes are intersecting projected descendants
	 * @param node1
	 * @param node2
	 * @return boolean
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#areIntersectingProjDescendants(AbstractMDXNode, AbstractMDXNode)
	 */
	@Override
	public boolean areIntersectingProjDescendants(AbstractMDXNode node1,AbstractMDXNode node2 )
	{
		return areIntersectingProjDescendantsOfFirstChild( node1, node2 );
	}
	
	/**
	 * Appends all the calculated members that could be projected by this operator 
	 * to the List passed in. In this case, it simply uses its child to do the work
	 * @param calcMembers
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#appendProjectedCalculatedMembers(List)
	 */
	@Override
	protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers)
	{
		((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers( calcMembers );
	}

}  // end of class
