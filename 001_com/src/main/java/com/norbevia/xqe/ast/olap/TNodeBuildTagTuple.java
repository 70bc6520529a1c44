/*
 * Calculated tuple node with no required children that stands for a list of hierarchies and one
 * CogMDXGroup. addHierarchy appends to a list that is created on first access. getHierarchyInfo
 * and getLevelInfo both walk that list and fail the plan when it is empty, so at least one
 * addHierarchy call must come first. The group and a tag type limited to two string values are
 * kept in the property map. Fixed answers mark the tuple as calculated, never empty and never
 * context dependent.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TNodeBuildTagTuple extends TNodeAbstractMDXTuple
{
    public final static String PROP_HIERARCHIES = "hierarchies";
    public final static String PROP_COGMDX_GROUP = "CogMDXGroup";

	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE)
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
	
	public void addHierarchy(IHierarchy hierarchy)
	{
	    List<IHierarchy> hierarchies = getHierarchies();
	    // Duplicates are not checked, so adding the same hierarchy twice lists it twice in the
	    // hierarchy info.
	    hierarchies.add(hierarchy);
	}
	
	@SuppressWarnings("unchecked")
	protected List<IHierarchy> getHierarchies()
	{
	    List<IHierarchy> hierarchies = (List<IHierarchy>)getPropertyValue(PROP_HIERARCHIES);
        if (hierarchies==null)
        {
            hierarchies = new ArrayList<IHierarchy>();
            // Storing the new list in the property map makes later additions through the returned
            // reference persist without another set call.
            setPropertyValue(PROP_HIERARCHIES, hierarchies);
        }
	    return hierarchies;       
	}
	
	public MDXHierInfo getHierarchyInfo()
	{        
	    // This runs before the empty-list test, so invalid children are reported first.
	    throwOnInvalidChildCategories();
	    
	    MDXHierInfo hierInfo = new MDXHierInfo();
	    List<IHierarchy> hierarchies = getHierarchies();
        if (hierarchies.size()==0)
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
	    Iterator<IHierarchy> it = hierarchies.iterator();
	    while (it.hasNext())
	    {
	        // Projected hierarchies keep the order of the addHierarchy calls.
	        hierInfo.appendProjectedHierarchy(it.next());
	    }
	    return hierInfo;
	}
	
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
	{
	    throwOnInvalidChildCategories();
	    
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        List<IHierarchy> hierarchies = getHierarchies();
        if (hierarchies.size()==0)
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        Iterator<IHierarchy> it = hierarchies.iterator();
        while (it.hasNext())
        {
            IHierarchy projHierarchy = it.next();
            // A null argument selects every stored hierarchy; otherwise only a reference-equal one
            // contributes.
            if ((hierarchy==null) || (projHierarchy==hierarchy))
	        {
                // Example: with hierarchy A level-based and B parent-child, a null argument yields
                // level 0 of A plus B with no levels.
                if (!projHierarchy.isParentChild())
                {
        	        ILevel level = projHierarchy.getLevel(0);
                    levelInfo.addProjectedHierarchy(level);  
                }
                else
                {
                    levelInfo.addProjectedHierarchyNoLevels(projHierarchy);
                }
	        }
        }
        return levelInfo;
	}
	
    protected boolean isContextDependent(AbstractMDXNode contextBoundary)
    {
        return false;
    }
    
    
    protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary)
    {
        return false; 
    }


    public boolean containsCalculatedMember()
    {
        return true;
    }


    public boolean couldResolveToEmptyTuple()
    {
        return false;
    }


    public boolean containsNonCalculatedMember()
    {
        // Example: one stored hierarchy gives false, and two or more give true.
        return getHierarchies().size()>1;
    }
    
    
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
    {
        return false;
    }


    public void setCogMDXGroup(CogMDXGroup group)
    {
        //If the group is unbalanced ragged, keep its original group instead
        CogMDXGroup origGroup = group.getUnbalancedRaggedOriginalGroup();
        // When there is no unbalanced ragged original, the given group itself is stored; a null
        // group argument fails on the first call.
        if (origGroup==null)
        {
            origGroup = group;
        }
        
        setPropertyValue(PROP_COGMDX_GROUP, origGroup);
    }
    
    
    public CogMDXGroup getCogMDXGroup()
    {
        CogMDXGroup group = (CogMDXGroup)getPropertyValue(PROP_COGMDX_GROUP);
        if (group==null)
        {
            throwInternalError("Unable to find the group node this tag is for.");
        }
        return group;
    }
    
    
    public void setTagType(String type)
    {
        // Only eachTuple and firstTuple are accepted; null or any other string is reported as an
        // internal error.
        if (type==null || (!type.equals("eachTuple") &&
                      !type.equals("firstTuple")))
        {
            throwInternalError("Invalid argument.");
        }
        setPropertyValue("tagTypeReq", type);
    }
    
    public String getTagType()
    {
        // Returns null until setTagType has stored a value.
        return (String)getPropertyValue("tagTypeReq");
    }
}
