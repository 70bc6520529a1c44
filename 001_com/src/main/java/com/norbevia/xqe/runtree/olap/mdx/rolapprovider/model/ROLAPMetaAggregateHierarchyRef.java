/*
 * Represents one hierarchy inside an aggregate dimension: its ordered level refs, the lowest of
 * which bounds the aggregate, and an optional slice limiting it to certain members.
 * getAggregateLevelRefs (run by captureContents) must run before getLowestAggregateLevelRef,
 * getAggregateLevel or isLowestAggregateLevel, which read what it stores. The slice is found among
 * the children on demand. Its first member's name is matched against runtime levels to find the
 * slice level, and getAggregateSliceMemberObjects then resolves every slice member name on that
 * level.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAbstractHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ROLAPMetaAggregateHierarchyRef extends ROLAPMetaObject
{
    private LinkedHashMap<String, ROLAPMetaAggregateLevelRef> aggregateLevelRefs = null;
    /**
     * The last level ref child, so children are read as running from highest to lowest level; null
     * until getAggregateLevelRefs runs, or when there are no level refs.
     */
    private ROLAPMetaAggregateLevelRef lowestLevel = null;
    private ROLAPMetaAggregateSlice aggregateSlice = null;
    private static final String MEMBER_LEVEL = "Member_Level";
    /**
     * Cached result of getAggregateSliceLevel; once set, it is returned for any hierarchy
     * argument.
     */
    private ILevel aggregateSliceLevel = null; 
    
    public void captureContents()
    {
        super.captureContents();
        getAggregateLevelRefs();
        clearDOMNode();
    }
    

    public ROLAPMetaAggregateLevelRef[] getAggregateLevelRefs()
    {
        if(aggregateLevelRefs == null)
        {
        	aggregateLevelRefs = new LinkedHashMap<String, ROLAPMetaAggregateLevelRef>();
            int ct = getChildCount();
            for(int i = 0 ; i < ct ; ++i)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaAggregateLevelRef)
                {
                	ROLAPMetaAggregateLevelRef aggregateLevelRef = (ROLAPMetaAggregateLevelRef) obj;
                    aggregateLevelRefs.put(aggregateLevelRef.getName(),aggregateLevelRef);
                    // Overwritten for each level ref, which leaves the last child; children Year,
                    // Quarter, Month leave Month.
                    lowestLevel = aggregateLevelRef;
                }
            }
        }
        return aggregateLevelRefs.values().toArray(new ROLAPMetaAggregateLevelRef[0]);
    }
    
    public ROLAPMetaAggregateLevelRef getLowestAggregateLevelRef()
    {
    	return lowestLevel;
    }
    
    public ROLAPMetaAggregateLevelRef getAggregateLevel(ROLAPLevel level)
    {
    	if(aggregateLevelRefs == null)
    		return null;
    	else {
        	ROLAPMetaAggregateMember aggregateMember;
        	ROLAPMetaAggregateLevelRef metaAggrLevelRef;    		
    		// Regular hierarchies match the level ref by level name.
    		if(!level.getHierarchy().isParentChild()) {
    			return aggregateLevelRefs.get(level.getName());
    		} else {
    			//get slice object
    			if (getAggregateSlice() != null)
    			{
	        		//get aggregate member (only one in the set)
	    			aggregateMember = getAggregateSlice().getAggregateMembers().get(0);
	    			//get Member
	    			IMember member = level.getMember(aggregateMember.getName());
	    			//check if valid
    				if (member == null) {
	    				//invalid
	    				return null;
	    			}				
    			}
    			// Parent-child hierarchies are covered only through a level ref named
    			// Member_Level; any other name gives null.
    			Object[] metaAggrLevelRefs = aggregateLevelRefs.values().toArray();
    			for (int i=0; i<metaAggrLevelRefs.length; i++) {
    				metaAggrLevelRef = (ROLAPMetaAggregateLevelRef)metaAggrLevelRefs[i];
    				if(metaAggrLevelRef.getName().equals(MEMBER_LEVEL))
    				{
    					//good to use
    					return metaAggrLevelRef;
    				}
    			}
    			
    			//no usable aggregate
    			return null;
    		}
    	}
    }
    
    public boolean isLowestAggregateLevel(ROLAPLevel level)
    {
    	if (lowestLevel != null) {
    		// Compared by name only.
    		return level.getName().equals(lowestLevel.getName());
    	} else {
    		return false;
    	}
    }
    
    public ROLAPMetaAggregateSlice getAggregateSlice() {
    	// With no slice child the field stays null, and the children are scanned again on every
    	// call; with several slice children, the last one wins.
    	if(aggregateSlice == null) {
    		
    		int ct = getChildCount();
            for(int i = 0 ; i < ct ; ++i)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaAggregateSlice)
                {
                	aggregateSlice = (ROLAPMetaAggregateSlice)obj;
                }
            }   		
    	}
    	
    	return aggregateSlice;
    }
    
    public ILevel getAggregateSliceLevel(IHierarchy hierarchy){
    	ILevel level;
    	ROLAPMetaAggregateMember aggregateMember;

    	// Because of the cache test the search runs once per object after it succeeds; while no
    	// level has been found, each call searches again.
    	if (getAggregateSlice() != null && aggregateSliceLevel == null) {
			//for the moment use only the first member of the slice set
			aggregateMember = getAggregateSlice().getAggregateMembers().get(0);
			
			//get slice member level from hierarchy
			//loop through aggregate levels to find out which level the slicer membeer is in
			if (hierarchy.isParentChild()){
				for (Iterator<ILevel> iterator=hierarchy.getLevels().iterator();iterator.hasNext();){
					level = iterator.next();
					IMember member = level.getMember(aggregateMember.getName());
					// The member returned by getMember must also have a unique name equal to the
					// slice member's name.
					if (member != null && aggregateMember.getName().equals(member.getUniqueName())) {
						aggregateSliceLevel = level;
						break;
					}	
				}
			}
			else {
				for (ROLAPMetaAggregateLevelRef aggrLevel:getAggregateLevelRefs()){
					level = hierarchy.getLevel(aggrLevel.getName());
					IMember member = level.getMember(aggregateMember.getName());
					// In time dimensions a name that is not a stored member may name a relative
					// time calculated member. It counts only if it has no formula of its own and
					// sits on the level being checked; the labeled break leaves just this block.
					calcSearch: if (member == null && hierarchy.getDimension().isTimeDimension()) {
						// since this member might be a CalculatedMember, check that list
						String cubeName = hierarchy.getDimension().getCube().getName();
						@SuppressWarnings("unchecked")
						List<ROLAPCalculatedMember> calcMembers = ((ROLAPAbstractHierarchy)hierarchy).getROLAPCalculatedMembers(cubeName);
						for (IMember calcMem : calcMembers) {
							if (calcMem instanceof ROLAPRelativeTimeMember && ! calcMem.isExtendedCalculatedMemberWithFormula() && 
									calcMem.getUniqueName().equals(aggregateMember.getName()) &&
									level == calcMem.getLevel() ) {
								member = calcMem;
								break calcSearch;
							}
						}
					} 
					// The first aggregate level, in child order, that holds the slice member
					// becomes the slice level.
					if (member != null && aggregateMember.getName().equals(member.getUniqueName())) {
						aggregateSliceLevel = level;
						break;
					}
				}
			}
    	}
    	return aggregateSliceLevel;
    }
    
    @SuppressWarnings("unchecked")
	public HashSet<IMember> getAggregateSliceMemberObjects(IHierarchy hierarchy){
    	// Requires a slice; the cube calls this only once it knows a slice exists. All slice
    	// members are resolved on the single level found for the first one, names not found there
    	// are dropped, and the set removes duplicates.
    	HashSet<IMember> sliceMembers = new HashSet();
    	ILevel sliceLevel = getAggregateSliceLevel(hierarchy);
    	
    	for (ROLAPMetaAggregateMember sliceMember:getAggregateSlice().getAggregateMembers()){
    		IMember aggrMember = sliceLevel.getMember(sliceMember.getName());
    		if (aggrMember != null){
    			sliceMembers.add(aggrMember);
    		}	
    	}
    	return sliceMembers;
    }
}
