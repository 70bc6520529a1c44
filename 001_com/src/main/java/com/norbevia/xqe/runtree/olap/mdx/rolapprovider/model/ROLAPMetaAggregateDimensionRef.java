/*
 * Represents one dimension inside an aggregate cube and passes level and hierarchy questions on to
 * its hierarchy refs. Those refs are collected lazily from child objects into a name-keyed map.
 * getAggregateHierarchy, getAggregatLevel and isLowestAggregateLevel only read that map, so
 * getAggregateHierarchyRefs (run by captureContents) must have been called first.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;

import java.util.HashMap;

public class ROLAPMetaAggregateDimensionRef extends ROLAPMetaObject
{
    private String category = null;
    /**
     * A HashMap, so the array from getAggregateHierarchyRefs is not in child order, and duplicate
     * names keep only the last child.
     */
    private HashMap<String, ROLAPMetaAggregateHierarchyRef> aggregateHierarchyRefs = null;
    
    public String getCategory()
    {
        // If captureAttribute returns null, the attribute is read again on each call.
        if(category == null)
            category = captureAttribute("category");
        return category;
    }
    
    public void captureContents()
    {
        super.captureContents();
        getCategory();
        getAggregateHierarchyRefs();
        clearDOMNode();
    }
    
    
    public ROLAPMetaAggregateHierarchyRef[] getAggregateHierarchyRefs()
    {
        if(aggregateHierarchyRefs == null)
        {
        	aggregateHierarchyRefs = new HashMap<String, ROLAPMetaAggregateHierarchyRef>();
            int ct = getChildCount();
            for(int i = 0 ; i < ct ; ++i)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaAggregateHierarchyRef)
                {
                	ROLAPMetaAggregateHierarchyRef aggregateHierarchyRef = (ROLAPMetaAggregateHierarchyRef) obj;
                    aggregateHierarchyRefs.put(aggregateHierarchyRef.getName(),aggregateHierarchyRef);
                }
            }
        }
        return aggregateHierarchyRefs.values().toArray(new ROLAPMetaAggregateHierarchyRef[0]);
    }
    
    public ROLAPMetaAggregateHierarchyRef getAggregateHierarchy(IHierarchy hierarchy)
    {
    	// Returns null before the map is built, and also when no hierarchy ref carries that
    	// hierarchy's name.
    	if(aggregateHierarchyRefs == null)
    		return null;
    	else
    		return aggregateHierarchyRefs.get(hierarchy.getName());
    }
    
    public ROLAPMetaAggregateLevelRef getAggregatLevel(ROLAPLevel level)
    {
    	IHierarchy hierarchy = level.getHierarchy();
    	ROLAPMetaAggregateHierarchyRef aggregateHierarchy = getAggregateHierarchy(hierarchy);
    	if (aggregateHierarchy != null)
    		return aggregateHierarchy.getAggregateLevel(level);
    	else
    		return null;
    }
    
    public boolean isLowestAggregateLevel(ROLAPLevel level)
    {
    	// The level's own hierarchy picks the hierarchy ref, and the answer then comes from that
    	// ref's lowest level by name.
    	IHierarchy hierarchy = level.getHierarchy();
    	ROLAPMetaAggregateHierarchyRef aggregateHierarchy = getAggregateHierarchy(hierarchy);
    	if (aggregateHierarchy != null) {
    		return aggregateHierarchy.isLowestAggregateLevel(level);
    	} else {
    		return false;
    	}
    }
    
    public boolean hasAggregateSlice()
    {
    	// True when any hierarchy ref has a slice child; this call also builds the map if it is
    	// still null.
    	for (ROLAPMetaAggregateHierarchyRef aggrHierarchy : getAggregateHierarchyRefs()) {
    		if (aggrHierarchy.getAggregateSlice() != null) {
    			return true;
    		}
    	}	
    	return false;
    }
}
