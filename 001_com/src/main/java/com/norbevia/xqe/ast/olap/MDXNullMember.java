/*
 * Represents a NULL member bound to a hierarchy and not to a specific member. The hierarchy is set
 * with bindHierarchy and read back as a property. It is the sole source for this node's hierarchy
 * and level info, and those in turn drive the OOM estimate. The text form is always NULL, and XML
 * dumping is not supported.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

public final class MDXNullMember extends AbstractMDXMember 
{

	/*
	 * Property supported directly
	 */
    private static final String PROP_IHIERARCHY = "hierarchy";
    
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_NULL_MEMBER;
	}
    
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) 
	{
		if(category == OLAPNodeTypeEnum.MDX_NULL_MEMBER)
		{
			return true;
		}
		return super.isOfCategory(category);
	}

	public IHierarchy getHierarchy() 
	{
		return (IHierarchy)getPropertyValue(PROP_IHIERARCHY);
	}
    
	public void bindHierarchy(IHierarchy hier) 
	{
		setPropertyValue(PROP_IHIERARCHY, hier);
	}     
    
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXMember#writeFormattedText(StringBuilder)
	 */
	public void writeFormattedText(StringBuilder buffer) 
	{
		// The text is NULL no matter which hierarchy is bound.
		buffer.append("NULL");
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
		// Always throws, so this node must not be reached by an XML query dump.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXMember#getHierarchyInfo()
	 */
	public MDXHierInfo getHierarchyInfo() 
	{
		MDXHierInfo hierInfo = new MDXHierInfo();
		// The only projected hierarchy is the bound one. If the hierarchy is unbound, a null is
		// appended.
		hierInfo.appendProjectedHierarchy(getHierarchy());

		return hierInfo;
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXMember#getLevelInfo(IHierarchy)
	 */	
	protected MDXLevelInfo getLevelInfo(IHierarchy filterHier) 
	{
		MDXLevelInfo levels = new MDXLevelInfo();
		MDXHierInfo hierInfo = getHierarchyInfo();
		
		// A null filter means no filtering. A filter matching the bound hierarchy gives that
		// hierarchy with no levels, and any other filter gives an empty result.
		if (filterHier == null || hierInfo.projectsHierarchy(filterHier)) 
		{
			//A null member projects only its bound hierarchy.
			levels.addProjectedHierarchyNoLevels(hierInfo.getProjectedHierarchy(0));
		}
		
		return levels;
	}
    
	
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXMember#computeOOM(MDXOOMContext)
	 */
	public MDXOOMInfo computeOOM(MDXOOMContext context)
	{
        MDXLevelInfo levels = getLevelInfo();
        
        // A one-member-from-level OOM is returned only when exactly one hierarchy projects exactly
        // one level. In any other case the OOM is unknown.
        if(levels.getHierarchyInfo().getNumProjectedHierarchies() == 1 && 
           levels.getNumProjectedLevels(levels.getHierarchyInfo().getProjectedHierarchy(0)) == 1)
        {
            IHierarchy hier = levels.getHierarchyInfo().getProjectedHierarchy(0);
            ILevel level = levels.getProjectedLevels(hier).get(0);
            return MDXOOMInfo.oneMemberFromLevel(level);
        }

        return MDXOOMInfo.unkownOOM();
	}
	
	/**
	 * @see com.norbevia.xqe.ast.AbstractXQEQueryNode#isValidPlannedQuery()
	 */
	public int isValidPlannedQuery()
	{
		// Returns -1 only when the node has no children and a bound hierarchy. Every other case is
		// decided by the superclass check.
		int status = 0; 
		
        //Must have hierarchy set for null member.
		if (getNumberChildren() == 0)
		{
			if (this.getHierarchy() != null) 
			{
				status = -1;
			}
			else 
			{
				status = super.isValidPlannedQuery();
			}
		} 
		else 
		{
			status = super.isValidPlannedQuery();
		}

		return status;
	}
}
