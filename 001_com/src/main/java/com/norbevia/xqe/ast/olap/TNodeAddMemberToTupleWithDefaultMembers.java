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

/**
 * To add member to a tuple and default members for other hierarchies in the tuple.
 * Child 0 is the target member to be added to the tuple; the other hierarchies
 * are kept in the PROP_HIERARCHIES property.
 */
public class TNodeAddMemberToTupleWithDefaultMembers extends TNodeAbstractMDXTuple {

    static public final String PROP_HIERARCHIES = "hierarchies";
    
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_TUPLE_WITH_DEFAULT_MEMBERS;
    }
    
    /**
     * Returns true if the node is of the declared category or superclass of
     * the category.
     * 
     * @param nodeCategory
     *            The node category.
     */
    public boolean isOfCategory(int nodeCategory)
    {
        if (nodeCategory == OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_TUPLE_WITH_DEFAULT_MEMBERS)
            return true;
        return super.isOfCategory(nodeCategory);
    }

    public int getMinimumNumberChildren() {
    	return 1;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
    	int[] cat;
        switch (index)
        {
            case 0:
                cat = new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
                break;
            default:
            	cat = new int[]{};
            	break;
        }
        return cat;
    }
    
    /**
     * Append a hierarchy to this node. 
     */
    public void addHierarchy(IHierarchy hier)
    {
        // The list kept in the property is changed in place and then set again, so it is created
        // only on the first call.
        List<IHierarchy> hierarchies = (List<IHierarchy>)getPropertyValue(PROP_HIERARCHIES);
        if (hierarchies == null){
           hierarchies = new ArrayList<IHierarchy>();
        }
        // Duplicates are not filtered, so adding the same hierarchy twice lists it twice.
        hierarchies.add(hier);
        setPropertyValue(PROP_HIERARCHIES, hierarchies);
    }
    

    @Override
    public MDXHierInfo getHierarchyInfo() 
    {
        throwOnInvalidChildCategories();
        
        // The target member's hierarchy is projected first, followed by the listed hierarchies in
        // insertion order.
        IHierarchy targetMemberHier = ((AbstractMDXMember)getChild(0)).getHierarchy();

        MDXHierInfo hierInfo = new MDXHierInfo(); 
        hierInfo.appendProjectedHierarchy(targetMemberHier);
        List<IHierarchy> hierarchies = (List<IHierarchy>) getPropertyValue(PROP_HIERARCHIES);
        // A missing or empty hierarchy list is treated as a planning failure rather than as a
        // tuple with one member.
        if (hierarchies != null && hierarchies.size() != 0){
            Iterator<IHierarchy> it = hierarchies.iterator();
            while(it.hasNext()){
                IHierarchy hier = it.next();
                hierInfo.appendProjectedHierarchy(hier);
            }
        }else{
            // Thrown after the target hierarchy has already been appended; the partly built info
            // is discarded.
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }

        return hierInfo;
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy h)
    {
        throwOnInvalidChildCategories();
        
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        MDXLevelInfo targetMemberlevelInfo = ((AbstractMDXMember)getChild(0)).getLevelInfo(h);
        levelInfo.appendProjectedHierarchies(targetMemberlevelInfo);
        
        List<IHierarchy> hierarchies = (List<IHierarchy>) getPropertyValue(PROP_HIERARCHIES);
        if (hierarchies != null && hierarchies.size() != 0){
            Iterator<IHierarchy> it = hierarchies.iterator();
            while(it.hasNext()){
                IHierarchy hier = it.next();
                // A null h means all hierarchies are wanted; otherwise only the matching hierarchy
                // contributes a level.
                if (h == null || h == hier){
                    // Other hierarchies take their default member, so the level given is each
                    // hierarchy's level 0.
                    ILevel level = hier.getLevel(0);
                    levelInfo.addProjectedHierarchy(level);
                }
            }
        }else{
            // As in getHierarchyInfo, an empty hierarchy list fails planning.
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        
        return levelInfo;
    }

    @Override
    protected boolean isContextDependent(AbstractMDXNode mdxNode) {
        // Never context dependent: the target member and the default members fix every listed
        // hierarchy.
        return false;
    }

    @Override
    protected boolean isContextDependent(IHierarchy contextHier,
    		AbstractMDXNode context) {
        return false;
    }

    public boolean containsCalculatedMember()
    {
        // Reports both calculated and non-calculated content, so callers plan for either kind.
        return true;
    }    
    
    /**
     * Returns true if node could resolve to an empty tuple.
     * This will return true for nodes that are known for certain to resolve to an empty tuple in any situation.
     * Will also return true for nodes referencing external services such as foreign function call.
     **/
    public boolean couldResolveToEmptyTuple() {
        return false;
    }
    
    public boolean containsNonCalculatedMember()
    {
        return true;
    }    

    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean checkCalcMembers)
    {
        return false;
    }
}
