package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/******************************************************************************************
 * Node representing the MDX Firstchild or Lastchild members
 * 
<CODE> 
                <MdxFirstLastChild>
                ::= <Member> '.' ( FIRSTCHILD | LASTCHILD )
        </CODE>                                                  
 * 
 */
public final class MDXFirstLastChild extends AbstractMDXMember
{
	// the Relative Member Function 
	public static final String PROPERTY_RELATIVE_MEMBER_FUNCTION = "mdxMemberFunction";
	
	// FIRSTCHILD as value for the 'mdxMemberFunction' property 
	public static final int FIRSTCHILD_FUNCTION = 0;
	
	// LASTCHILD as value for the 'mdxMemberFunction' property 
	public static final int LASTCHILD_FUNCTION = 1;
	
	/**
	 * MDXFirstLastChild constructor
	 * to assign the relative function to be equal to FIRSTCHILD_FUNCTION
	 */
	public MDXFirstLastChild()
	{
		// A new node starts as FIRSTCHILD, so the property is never null when
		// getRelativeMemberFunctionProperty unboxes it.
		setRelativeMemberFunctionProperty(FIRSTCHILD_FUNCTION);
	}
	
	 /** 
	  *  Gets the <code>type</code> of this node.
     *
     * @return The node type for this object.
       */
	public int getType()
	{
		return OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD;
	} 
	
	  /**  
	   *  Determine if this node is of the specified type or any of its base types.
     *
     * @return true if this node object is of the specified type or 
     *              of any of its base classes, false otherwise.
       */
	public boolean isOfCategory(int xqeQueryNodeType)
	{
		if (xqeQueryNodeType == OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD)
		{
			return true;
		}
		return super.isOfCategory(xqeQueryNodeType);
	}
	/**
	 * Write this node out to the buffer of formatted query text
     * 
     * @param b a StringBuilder object buffer which this node should append to
	 */
	public void writeFormattedText(StringBuilder b)
	{
		// write out the child mdx member first 
		getChild(0).writeFormattedText(b);
		
		// write out the '.firstchild'/'.lastchild' next 
		b.append('.');
		b.append(
			getMDXRelativeMemberFunctionName());
	}
	
	 /**
     * Dump the xml for the child nodes of this node to the passed stream
     * 
     * @param trace XQETrace in which to add the dumped xml
     */
	public void dumpFormattedXMLQuery(XQETrace trace)
	{
		// The function element is nested inside "apply" and before the member child, so the dump
		// shows the function first and then its argument.
		trace.beginElement("apply", -1);
		trace.beginElement(
			getMDRelativeMemberFunctionName(), -1);
		trace.endElement();
		getChild(0).dumpFormattedXMLQuery(trace);
		trace.endElement();
	}
	
	 /**
     * Get the minimum number of children this node is required to contain
     */
	public int getMinimumNumberChildren()
	{
		return 1;
	}
	
	 /**
     * Return the required categories for each child 
     * 
     * @param childIndex index of the child to return the required categories for
     */
	public int[] getRequiredCategoriesForChildAtIndex(int childIndex)
	{
		int cats[] = null;
		switch(childIndex)
		{
		case 0:
			// the child must be a member
			cats = new int[1];
			// Child 0 must be of category 1022; every other index takes no category.
			cats[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER;
			break;
		default:
			cats = new int[0];
				
		}
		return cats;
	}

	
	/**
	 *  This function returns the MD name of the relative member function 
	 *  name of this node. 
	 *  @exception XQERuntimeException if the 'mdxMemberFunction' 
	 *   property value is not a valid value (either LASTCHILD or FIRSTCHILD)
	*/
	private String getMDRelativeMemberFunctionName()
	{
		int operatorType = -1;
		String mdFunctionName = null;
		operatorType = getRelativeMemberFunctionProperty();
		 
		// Returns the lower camel case name used in the XML dump and in the trace attribute, not
		// the upper case MDX keyword.
		switch(operatorType)
		{
			// lastchild 
			case LASTCHILD_FUNCTION:
				mdFunctionName = "lastChild";
				break;
			// firstchild 
			case FIRSTCHILD_FUNCTION:
				mdFunctionName = "firstChild";
				break;
			// this should never happen 
			default:
				// error it 
	    		throw new XQERuntimeException(
	    			XQEMessageKeys.PLN_PlanFailed);

		}
		return mdFunctionName;
	}
	
	 /**
     * Dump extra information about the node to the passed stream
     * 
     * @param trace XQETrace in which to add the dumped xml
     */
	public void dumpExtraInfo(
		XQETrace trace,
		boolean includeRuntimeSpecifics)
	{
		trace.attribute("functionName", getMDRelativeMemberFunctionName());
	}	
	
	
	/**
	  *  Returns the integer value representing the value of this object's
     *  'mdxMemberFunction' property. This method will return either 
     *  FIRSTCHILD_FUNCTION or LASTCHILD_FUNCTION 
     *	@return The value of this object's 'mdxMemberFunction'property
       */
	public int getRelativeMemberFunctionProperty()
	{
		// The cast and unboxing assume the constructor or the setter has stored an Integer under
		// this property.
		return ((Integer) getPropertyValue(PROPERTY_RELATIVE_MEMBER_FUNCTION)).intValue();
	}
	
	/**
	  *  This method assigns the property 'mdxMemberFunction'
     *  with a value being passed.  
     *	@param newRelativeFunctionType The value 
     *	of this object's 'mdxMemberFunction'property.
     *		It must be either FIRSTCHILD_FUNCTION or LASTCHILD_FUNCTION 
       */
	public void setRelativeMemberFunctionProperty(int newRelativeFunctionType)
	{
		// The value is not range checked here; anything other than FIRSTCHILD_FUNCTION or
		// LASTCHILD_FUNCTION fails later, when a function name is read.
		setPropertyValue(PROPERTY_RELATIVE_MEMBER_FUNCTION,
						 XQEIntegerPool.getInteger(newRelativeFunctionType));

	}
	
	 /**
	 *  This function returns the MDX  name of the relative member function 
	 *  name of this node. 
	 * 
	 *  @exception XQERuntimeException if the 'mdxMemberFunction' property is not a valid value 
	*/
	private String getMDXRelativeMemberFunctionName()
	{
		int operatorType = -1;
		String mdxFunctionName = null;
		operatorType = getRelativeMemberFunctionProperty();
		 
		// Returns the upper case MDX keyword that is written into the query text after the dot.
		switch(operatorType)
		{
			case LASTCHILD_FUNCTION:
				mdxFunctionName = "LASTCHILD";
				break;

			case FIRSTCHILD_FUNCTION:
				mdxFunctionName = "FIRSTCHILD";
				break;
				
			// this should never happen 
			default:
				// error it 
	    		throw new XQERuntimeException(
	    			XQEMessageKeys.PLN_PlanFailed);

		}
		return mdxFunctionName;
	}

	/**
     * Get the hierarchy info for this member or all members domain, categories are Pre-Validated so child node will always exist
     * 
     * @return The MDXHierInfo corresponding to the hierarchy or hierarchies referenced by this node
     */
	public MDXHierInfo getHierarchyInfo()
	{
		// Child categories are validated before child 0 is cast to AbstractMDXMember.
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember)getChild(0)).getHierarchyInfo();
	}

	/**
     * Get the level info for this member or all members domain, at this node and by applying the filter specified
     * 
     * @return The MDXLevelInfo corresponding to the hierarchies and levels across which this membe spans
     * @param hier hierarchy to return the level info against
     */
	protected MDXLevelInfo getLevelInfo(IHierarchy hier)
	{
		throwOnInvalidChildCategories();
		MDXLevelInfo memberInfo = ((AbstractMDXMember)getChild(0)).getLevelInfo(hier);
		// An empty level info from the child is returned unchanged, because there is no projected
		// hierarchy to shift and getProjectedHierarchy(0) would have nothing to read.
		if(memberInfo.isEmpty())
		{
			return memberInfo;
		}	
		// the child is one level below the member
		IHierarchy hierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);
		// Only the first projected hierarchy is shifted, so a FIRSTCHILD or LASTCHILD one level
		// below a member projected at level 2 projects level 3 on that hierarchy.
		memberInfo.adjustProjectedLevelsByOffset(hierarchy, 1);
		return memberInfo;
	}

	/**
     * Checks whether the member function evaluated to an ascendant or descendant of current member or not
     * 
     * @return boolean - returns true if it is, false otherwise
     */
	 	 
	public boolean isAscendantOrDescendantOfCurrentMember()
	{   	
		throwOnInvalidChildCategories();
		
		// true when the child is a current member expression
		if(getChild(0).getType()== OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
			return true;
		else
			return false;
	}
	
	/**
     * Get the lowest referenced level for the passed hierarchy, needs to override the default behavior 
     * of this method to take the level projected by this node into account 
     * 
     * @param hier hierarchy to return the lowest referenced level of
     * 
     * @return ILevel representing the lowest level for the given hierarchy, or null 
     *         if the hierarchy is not referenced by this node
     */
	public ILevel getLowestReferencedLevel(IHierarchy hier)
	{
		ILevel level = null;
		level = super.getLowestReferencedLevel(hier);
         ILevel projectedLevel = getLevelInfo(hier).getLowestProjectedLevel(hier);
         if(projectedLevel != null)
		{
			if(level == null)
			{
				level = projectedLevel;
			}
			else if(projectedLevel.getIndex() > level.getIndex())
			{
				// higher = lower...
				level = projectedLevel;
			}
		}

        return level;
	}

	/**
     * Get the highest referenced level for the passed hierarchy, needs to override the default behavior 
     * of this method to take the level projected by this node into account 
     * 
     * @param hier hierarchy to return the highest referenced level of
     * 
     * @return ILevel representing the highest level for the given hierarchy, or null if the hierarchy is not referenced by this node
     */
	public ILevel getHighestReferencedLevel(IHierarchy hier)
	{
		ILevel level = null;
		
		level = super.getHighestReferencedLevel(hier);
		ILevel projectedLevel = getLevelInfo(hier).getHighestProjectedLevel(hier);
		if(projectedLevel != null)
		{
			if(level == null)
			{
				level = projectedLevel;
			}
			else if(projectedLevel.getIndex() < level.getIndex())
			{
				// lower = higher...
				level = projectedLevel;
			}
		}

        return level;
	}
	/**
     * Returns true if the mdx expression could resolve to an empty member
     * at runtime, false if we can be certain that can't happen 
     * 
     * @return true if the expression could resolve to an empty member
     */
	public boolean couldResolveToEmptyMember()
	{
		throwOnInvalidChildCategories();
		// If the member itself may be empty, its first or last child may be empty as well.
		if(((AbstractMDXMember)getChild(0)).couldResolveToEmptyMember())
		{
			return true;
		}		
		MDXLevelInfo memberLevelInfo = ((AbstractMDXMember)getChild(0)).getLevelInfo();
		if(memberLevelInfo.isEmpty())
		{
			return true;
		}	
		 
		IHierarchy hierarchy = memberLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
		// In an unbalanced hierarchy a member may have no children, so the child function could
		// return nothing at runtime whatever its level.
		if(hierarchy.isUnbalanced())
		{
			return true;
		}	
						
		// After the shift to the child level the info becomes empty when the member was already on
		// the deepest level, and a leaf has no first or last child.
		memberLevelInfo.adjustProjectedLevelsByOffset(hierarchy, 1);
		if(memberLevelInfo.isEmpty())
		{
			return true;
		}
		return false;
	}
	 
	 /**
     * Returns the max OOM for the member expression
     *
     * @return MDXOOMInfo contained the maximim OOM specified by the expression
     */
	public MDXOOMInfo computeOOM(MDXOOMContext context)
	{
		MDXLevelInfo lvlInfo = getLevelInfo();
		// A known order of magnitude needs exactly one non-measure hierarchy with exactly one
		// projected level; any other shape gives the unknown OOM.
		if(lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() != 1 ||
			lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) != 1)
	    {
	        return MDXOOMInfo.unkownOOM();
	    }
		return MDXOOMInfo.oneMemberFromLevel(lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0));		
	}
	
	 /**
     * Return the name of the mdx text for just the functional part of this expression
     *     
     * @return String object containing the mdx text name of the function represented by this node
     */
	public String getMDXTextName()
	{
		return getMDXRelativeMemberFunctionName();
	}
}
