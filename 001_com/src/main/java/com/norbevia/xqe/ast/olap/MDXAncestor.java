package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;

/**
 * MDXAncestor is a function that returns the ancestor of a specified member at a specified level. It requires two MDX parameters, a
 * member expression, and either an level expression to determine to which ascendant level to go or an numeric expression
 * that is interpreted as the number of levels up to go from the original node.
 */
public final class MDXAncestor extends AbstractMDXMember
{

	/***********************************
	 *										*
	 *						 				*
	 *		CORE	 						*
	 *										* 
	 ***********************************/

	@Override
	public int getType()
	{
		// Member function whose second child is either a level or a numeric level offset.
		return OLAPNodeTypeEnum.MDX_ANCESTOR;
	}
	
    @Override
    public boolean isOfCategory(int category) 
    {
    	if (category == OLAPNodeTypeEnum.MDX_ANCESTOR)
    		return true;
    	else 
    		return super.isOfCategory(category);
    }

	
	/*************************************
	 * 										*
	 *			PROPERTIES					*
	 * 										*
	 *************************************/
	
	/**
	 * Returns the Norbevia MDX node name
	 * @return node name
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMDXTextName()
	 */
	@Override
	public String getMDXTextName()
	{
		return "ANCESTOR";
	}

	/**
	 * Produces a query string for this function
	 * @param trace
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	@Override
	public void dumpFormattedXMLQuery( XQETrace trace )
	{
		trace.beginElement("apply", -1);
		trace.beginElement("ancestor", -1);
		trace.endElement();
		
		int endKids = getNumberChildren();
		for ( int i = 0; i < endKids; ++i )
		{
			getChild(i).dumpFormattedXMLQuery(trace);
		}
		trace.endElement(); // </apply>
	}
    
	
    /*************************************
	 * 										*
	 *			POSITION IN TREE			*
	 * 										*
	 *************************************/
	
	/**
	 * Various Ancestor Requirements
	 * @param pos Position of the child to return requirements for
	 * @return Requirements
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getRequiredCategoriesForChildAtIndex(int)
	 */
	@Override
	public int[] getRequiredCategoriesForChildAtIndex( int pos )
	{
		int[] categories = null;

		if (pos == 0)
		{
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
		}
		else if (pos == 1)
		{
			// The second argument may be either a level expression or a numeric expression.
			categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL, OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
		}
		else
		{
			categories = new int[0];
		}

		return categories;
	}
	
	/**
	 * Minimum number of children is 2
	 * @return minimum number of children 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
	 */
	@Override
	public int getMinimumNumberChildren()
	{
		return 2;
	}

    /**
     * Returns the same hierarchy as it's child (member expression)
     * @return MDXHierInfo
     */
    @Override
    public MDXHierInfo getHierarchyInfo() 
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember)getChild(0)).getHierarchyInfo();
    }	

	/**
	 * Returns level information for this node.
	 * For a member expression node, this means up to one level
	 * from one hierarchy.
	 * For a constant integer parameter, the child's levels are moved up by that many levels
	 * @param hier
	 * @return MDXLevelInfo
	 */
	@Override
	protected MDXLevelInfo getLevelInfo( IHierarchy hier )
	{
	    throwOnInvalidChildCategories();
		
	    MDXLevelInfo memberInfo = ((AbstractMDXMember)getChild(0)).getLevelInfo(hier);
		
		if( memberInfo.isEmpty() ) {
			// Without projected levels there is nothing to shift, so the empty info is returned as
			// it is.
			return memberInfo;
		}
		
		IHierarchy memberHierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);
		
		if (getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) // function takes a levelExpression
		{
			ILevel targetLevel = ((AbstractMDXLevel)getChild(1)).getLevel();
			
			if (targetLevel.getHierarchy() != memberHierarchy) {
				// The target level has to belong to the member's own hierarchy.
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}
			
			memberInfo.adjustProjectedLevelsToLevel(targetLevel);
		}
		else if(getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT &&
				((MDXNumericConstant)getChild(1)).getConstantValue() instanceof Integer) {
			// function takes an integer (number of levels to go up) as expression
			int targetLevelOffset = ((Integer)((MDXNumericConstant)getChild(1)).getConstantValue()).intValue();
			// The offset counts levels upward, so it is negated; for example, offset 2 from level
			// index 3 projects level index 1.
			memberInfo.adjustProjectedLevelsByOffset(memberHierarchy, -targetLevelOffset);
		}
		else {
			// the target level is unknown, so only the hierarchy is projected
			memberInfo =  new MDXLevelInfo();
			// A non-constant or non-integer offset leaves the target level unknown, so only the
			// hierarchy is projected.
			memberInfo.addProjectedHierarchy(memberHierarchy);
		}
		
		return memberInfo;
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXMember#couldResolveToEmptyMember()
	 */
	@Override
	public boolean couldResolveToEmptyMember()
	{
	    throwOnInvalidChildCategories();
		
	    if (((AbstractMDXMember)getChild(0)).couldResolveToEmptyMember()) {
	    	return true;
	    }
	    
	    MDXLevelInfo memberLevelInfo = ((AbstractMDXMember)getChild(0)).getLevelInfo();
	    
	    if( memberLevelInfo.isEmpty() ) {
	    	return true;
	    }
		
		IHierarchy hierarchy = memberLevelInfo.getHierarchyInfo().getProjectedHierarchy( 0);
	    ILevel highestLevel = memberLevelInfo.getHighestProjectedLevel(hierarchy);
		
		if (getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) // function takes a levelExpression
		{
			ILevel targetLevel = ((AbstractMDXLevel)getChild(1)).getLevel();
			
			if (targetLevel.getHierarchy().equals(hierarchy) == false) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}
			
			// A smaller index is a higher level; a target below the member's highest level has no
			// ancestor there.
			if(targetLevel.getIndex() > highestLevel.getIndex()) {
				return true;
			}
			
			return false;
		}
		
		if(getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT &&
				((MDXNumericConstant)getChild(1)).getConstantValue() instanceof Integer) {
			// function takes an integer (number of levels to go up) as expression
			int targetLevelOffset = ((Integer)((MDXNumericConstant)getChild(1)).getConstantValue()).intValue();
			// A negative offset is treated as a possible empty member.
			if (targetLevelOffset < 0) {
				return true;
			}
			// For example, highest level index 1 with offset 2 gives -1, above the root, so the
			// result could be empty.
			int highestTargetLevelIndex = highestLevel.getIndex() - targetLevelOffset;
			if (highestTargetLevelIndex < 0) {
				return true;
			}
			return false;
		}
		// For non-constant numeric arguments the result cannot be proven, so it is treated as
		// possibly empty.
		return true;
	}

	/**
	 * The result counts as an ascendant or descendant of the current member only when the member
	 * argument does.
	 */
	@Override
	public boolean isAscendantOrDescendantOfCurrentMember()
	{
	    throwOnInvalidChildCategories();
		
	    if(((AbstractMDXMember)getChild(0)).isAscendantOrDescendantOfCurrentMember()) {
			return true;
		}
		return false;
	}

	/**
	 * Return true if the node is being projected, or is a projected descendant. Child nodes do not
	 * need to be checked.
	 * @param node
	 * @return true if the node is projected
	 */
	@Override
	public boolean isProjectedDescendant( AbstractMDXNode node )
	{
		// Only this node itself counts; its children are not projected through it.
		return (node == this);
	}
	
	/**
	 * Return all ancestors (including node itself) for which this node are projected descendants
	 * @param nodes the nodes whose descendancy need to be checked. Nodes in the list
	 * that are projected descendant will be removed from this list.
	 * @param projNodes list where projected ancestors should be added
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#isProjectedDescendant(Collection, Collection)
	 */
	@Override
	public void isProjectedDescendant( Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> projNodes )
	{
		if( nodes.contains( this ) )
		{
			projNodes.add( this );
			nodes.remove( this );
		}
	}
	
	/**
	 * Return level highest referenced by this node.
	 * The level could be projected or not
	 * @param hier the hierarchy for which the highest level is needed
	 * @return ILevel the highest level or null if no levels from the hierarchy are referenced
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getHighestReferencedLevel( IHierarchy )
	 */
	@Override
	public ILevel getHighestReferencedLevel( IHierarchy hier )
	{
		ILevel highestLevel = super.getHighestReferencedLevel(hier);
		
		ILevel level = getLevelInfo(hier).getHighestProjectedLevel( hier );
		if( level != null ) {
			// A lower index is a higher level, so the smaller index wins.
			if( highestLevel == null || level.getIndex() < highestLevel.getIndex() ) {
				highestLevel = level;
			}
		}
		
		return highestLevel;
	}
	
	/**
	 * Compute the OOM information for this node.
	 * @param context
	 * @return MDXOOMInfo
	 */
	@Override
	public MDXOOMInfo computeOOM( MDXOOMContext context )
	{
		MDXOOMInfo info = null;
		
		// a single projected level of a single hierarchy yields one member from that level
		MDXLevelInfo lvlInfo = this.getLevelInfo();
		// An exact estimate is given only for one non-measure hierarchy with one projected level;
		// anything else is unknown.
		if( lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1 &&
			lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) == 1 ) 
		{
		   info = MDXOOMInfo.oneMemberFromLevel(lvlInfo.getProjectedLevels( lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0));	
		}
		else 
		{
			// who knows how many
			info = MDXOOMInfo.unkownOOM();
		}
		return info;
	}
	
} // end of class
