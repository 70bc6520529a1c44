/*
 * Records, for one measure, the level held on each dimension, so that scopes with the same level
 * per dimension compare equal. Levels are added one per dimension, and lookups fall back to a
 * shortcut's target dimension.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination;

import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IShortcut;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasureScope 
{
    IMeasure measure;

    private static final int NUMBER_31 = 31;
    
    /**
     * Current level in this scope.  One Per Dimension
     */
    Map<IDimension, ILevel> dimToLevel;
    
    MeasureScope(List<IDimension> dimensions, IMeasure m)
    {
        this.measure = m;
        // The dimension list only sizes the map; no entries are added here.
        dimToLevel = new HashMap<IDimension, ILevel>(dimensions.size()); 
    }
    
    
    void addLevel(ILevel level, IDimension dimension) 
    {
        // A later level for the same dimension replaces the earlier one.
        dimToLevel.put(dimension, level);
    }
        
    ILevel getLowestLevel(IDimension dim) 
    {
    	ILevel level = dimToLevel.get(dim);
    	
    	if(level != null)
    		return level;
    	
    	if(!(dim instanceof IAccessedViaShortcut))
    		return dimToLevel.get(dim);
    	
    	// A dimension reached through a shortcut, with no level of its own, takes the level stored
    	// under the shortcut's target.
    	IAccessedViaShortcut accessedViaSc = (IAccessedViaShortcut)dim;
    	
    	if(!accessedViaSc.isAccessedViaShortcut())
    		return level;
    	
    	IShortcut sc = accessedViaSc.getShortcut();
    	
    	IDimension target = (IDimension)sc.getTarget();
    	
        return dimToLevel.get(target);
    }
    
    public boolean equals(Object o) 
    {
        if(!(o instanceof MeasureScope))
            return false;
        
        MeasureScope other = (MeasureScope)o;
        
        //if they have different levels on any dimension do not combine them
        for(IDimension dim : dimToLevel.keySet())
        {
        	ILevel thisLevel = getLowestLevel(dim);
        	ILevel otherLevel = other.getLowestLevel(dim);
        	// Levels are compared by identity, and only over this scope's own dimensions.
        	if( thisLevel != otherLevel ) 
        		return false;
        }
        return true;
    }

    @Override 
    public int hashCode()
    {
    	int hash = 1;    	
    	// With levels hashing to 2 then 3, the result is (31+2)*31+3 = 1026.
    	for(ILevel level : dimToLevel.values())
    		hash = (hash * NUMBER_31) + level.hashCode();    	
    	return hash;
    }

	@Override
	public String toString() {
		return dimToLevel.values().toString();
	}
}
