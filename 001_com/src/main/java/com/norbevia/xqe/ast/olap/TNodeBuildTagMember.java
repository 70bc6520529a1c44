/*
 * Childless calculated member node that stands for one hierarchy and one CogMDXGroup, both stored
 * as properties by their setters. Hierarchy and level information is built fresh from the stored
 * hierarchy on each call. Both getters fail the plan if setHierarchy was never called. The fixed
 * answers to the calculated, context and empty checks describe a member that is always calculated,
 * never context dependent and never empty.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

public class TNodeBuildTagMember extends TNodeAbstractMDXMember
{
    public final static String PROP_HIERARCHY = "hierarchy";
    public final static String PROP_COGMDX_GROUP = "CogMDXGroup";

	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_BUILD_TAG_MEMBER;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.TNODE_BUILD_TAG_MEMBER)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}
	
	public int getMinimumNumberChildren()
	{
		return 0;
	}
	
	public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
		return new int[]{};		
    }
	
	public void setHierarchy(IHierarchy hierarchy)
	{
		setPropertyValue(PROP_HIERARCHY, hierarchy);
	}
	
	public MDXHierInfo getHierarchyInfo()
	{        
	    IHierarchy hierarchy = (IHierarchy)getPropertyValue(PROP_HIERARCHY);
        // A missing hierarchy is reported as a plan failure rather than returning empty info.
        if (hierarchy==null)
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        
	    MDXHierInfo hierInfo = new MDXHierInfo();
	    hierInfo.appendProjectedHierarchy(hierarchy);
	    
        return hierInfo;
	}
	
	/**
	 * Returns the first level of the stored hierarchy when the argument is null or is that same
	 * object; a shell hierarchy or a different hierarchy yields empty level info.
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
	{
        IHierarchy memberHierarchy = (IHierarchy)getPropertyValue(PROP_HIERARCHY);
        if (memberHierarchy==null)
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
	    MDXLevelInfo exprInfo = new MDXLevelInfo();
	    
	    if (!memberHierarchy.isShell())
	    {
	        // The hierarchies are compared by reference, not with equals.
	        if ((hierarchy==null) || (memberHierarchy==hierarchy))
	        {
	           if (memberHierarchy.getLevelCount()>0)
	           {
	               exprInfo.addProjectedHierarchy(memberHierarchy.getLevels().get(0));
	           }
	           else
	           {
	               // A hierarchy with no levels is still projected, only with no level attached.
	               exprInfo.addProjectedHierarchyNoLevels(memberHierarchy);
	           }
	        }
	    }
	    return exprInfo;
	}
	
	public boolean isCalculatedMember()
	{
        return true;
	}


    public boolean isTag()
    {
        return true;
    }


    public void setCogMDXGroup(CogMDXGroup group)
    {
       setPropertyValue(PROP_COGMDX_GROUP, group);
    }
    
    public CogMDXGroup getCogMDXGroup()
    {
        CogMDXGroup group = (CogMDXGroup)getPropertyValue(PROP_COGMDX_GROUP);
        // A missing group is reported as an internal error, not as a plan failure.
        if (group==null)
        {
            throwInternalError("Unable to find the group node this tag is for.");
        }
        return group;
    }


    /**
     * The answer is false for any boundary, and the overload below also returns false for any
     * hierarchy.
     */
    protected boolean isContextDependent(AbstractMDXNode contextBoundary)
    {
        return false;
    }
    
    
    protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary)
    {
        return false; 
    }
    
    
    public boolean couldResolveToEmptyMember()
    {
        return false;
    }
    
    public boolean containsCalculatedMember()
    {
        return true;
    }
    
    public boolean containsNonCalculatedMember()
    {
        return false;
    }
}
