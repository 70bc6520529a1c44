/*
 * Models an aggregate cube definition and answers whether a runtime level, hierarchy or measure is
 * covered by that aggregate. Dimension and measure refs are collected lazily from child objects
 * into name-keyed maps. getAggregateMeasure, getAggregateLevel, getLowestAggregateLevel and
 * isLowestAggregateLevel only read those maps, so getAggregateDimensionRefs and
 * getAggregateMeasureRefs (both run by captureContents) must be called first, or those lookups
 * return null or false. Level questions are passed down to dimension refs and then to hierarchy
 * refs. getLowestLevelsCardinality combines per-hierarchy member counts into one log10 size
 * estimate, cached after the first non-zero result.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class ROLAPMetaAggregateCube extends ROLAPMetaObject
{

    /**
     * Zero means "not yet parsed"; getOrdinal replaces it with the parsed attribute on first use,
     * so a stored ordinal of 0 is parsed again on every call.
     */
    private int ordinal = 0;
    /**
     * Cached "type" attribute; null until getType runs, and never null after that.
     */
    private String typeAttribute = null;
    private static final String TYPE_DATABASE_AGGREGATE = "database";
    private static final String TYPE_MEMORY_AGGREGATE = "memory";
    /**
     * Sum of log10 cardinalities; 0.0 also marks "not computed", so a total of exactly zero is
     * recomputed on each call.
     */
    private double lowestLevelsCardinality = 0.0;

    
    /**
     * Keyed by child name in child order; null until getAggregateDimensionRefs first runs.
     */
    private LinkedHashMap<String, ROLAPMetaAggregateDimensionRef> aggregateDimensionRefs = null;
    private LinkedHashMap<String, ROLAPMetaAggregateMeasureRef> aggregateMeasureRefs = null;

    public boolean isInDatabaseAggregate()
    {
        // The comparison ignores case, so "Database" also matches, and a missing type attribute
        // counts as database.
        return getType().equalsIgnoreCase(TYPE_DATABASE_AGGREGATE);
    }
   
    public boolean isInMemoryAggregate()
    {
    	return getType().equalsIgnoreCase(TYPE_MEMORY_AGGREGATE);
    }
    
    public int getOrdinal()
    {
    	// Non-database aggregates always report ordinal 1 without reading the attribute; for
    	// database ones a non-numeric attribute makes Integer.parseInt throw
    	// NumberFormatException.
    	if (!getType().equalsIgnoreCase(TYPE_DATABASE_AGGREGATE)) {
    		return 1;
    	} else {
	        if(ordinal == 0)
	            ordinal = Integer.parseInt(captureAttribute("ordinal"));
	        return ordinal;
    	}
    }

    public void captureContents()
    {
        // Each getter fills its cache field before clearDOMNode, so later calls return the cached
        // values without reading attributes or children again.
        super.captureContents();
        getName();  
        getOrdinal();
        getType();
        getAggregateDimensionRefs();
        getAggregateMeasureRefs();
        clearDOMNode();
    }

    private String getType()
    {
    	if (typeAttribute == null)
    	{
    		typeAttribute = captureAttribute("type");
    		// An absent type attribute defaults to the database aggregate type.
    		if(typeAttribute==null) {
    			typeAttribute = TYPE_DATABASE_AGGREGATE;
    		}	
		}
        return typeAttribute;
    }
    

    public ROLAPMetaAggregateDimensionRef[] getAggregateDimensionRefs()
    {
        if(aggregateDimensionRefs == null)
        {
        	aggregateDimensionRefs = new LinkedHashMap<String, ROLAPMetaAggregateDimensionRef>();
            int ct = getChildCount();
            for(int i = 0 ; i < ct ; ++i)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaAggregateDimensionRef)
                {
                    ROLAPMetaAggregateDimensionRef aggregateDimensionRef = (ROLAPMetaAggregateDimensionRef) obj;
                   
                    // A later child with the same name replaces the earlier one but keeps the
                    // earlier one's place in iteration order.
                    aggregateDimensionRefs.put(aggregateDimensionRef.getName(),aggregateDimensionRef);
                }
            }
        }
        // A new array is built on each call, so callers may change it without touching the map.
        return aggregateDimensionRefs.values().toArray(new ROLAPMetaAggregateDimensionRef[0]);
    }

    public ROLAPMetaAggregateMeasureRef[] getAggregateMeasureRefs()
    {
        if(aggregateMeasureRefs == null)
        {
        	aggregateMeasureRefs = new LinkedHashMap<String, ROLAPMetaAggregateMeasureRef>();
            int ct = getChildCount();
            for(int i = 0 ; i < ct ; ++i)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaAggregateMeasureRef)
                {
                	ROLAPMetaAggregateMeasureRef aggregateMeasureRef = (ROLAPMetaAggregateMeasureRef) obj;
                    
                	aggregateMeasureRefs.put(aggregateMeasureRef.getName(),aggregateMeasureRef);
                }
            }
        }
        return aggregateMeasureRefs.values().toArray(new ROLAPMetaAggregateMeasureRef[0]);
    }

    public ROLAPMetaAggregateMeasureRef getAggregateMeasure(ROLAPMeasure measure)
    {
    	// Returns null before getAggregateMeasureRefs has run, even if a matching child exists.
    	if(aggregateMeasureRefs == null)
    		return null;
    	else 
    		return aggregateMeasureRefs.get(measure.getName());
    }
    
    private ROLAPMetaAggregateDimensionRef getAggregateDimension(IDimension dimension)
    {
    	if(aggregateDimensionRefs == null)
    		return null;
    	else
    		return aggregateDimensionRefs.get(dimension.getName());
    }
    
    public ROLAPMetaAggregateLevelRef getAggregateLevel(ROLAPLevel level)
    {
    	IDimension dim = level.getDimension();
    	// The lookup is by dimension name only.
    	ROLAPMetaAggregateDimensionRef aggrDim = getAggregateDimension(dim);
    	if (aggrDim != null) 
    		return aggrDim.getAggregatLevel(level);
    	else
    		return null;
    }
    
    public ILevel getLowestAggregateLevel(IHierarchy hierarchy)
    {
    	IDimension dim = hierarchy.getDimension();
    	ROLAPMetaAggregateDimensionRef aggrDim = getAggregateDimension(dim);
    	ROLAPMetaAggregateHierarchyRef aggrHier;
    	if (aggrDim != null) {
    		aggrHier =  aggrDim.getAggregateHierarchy(hierarchy);
    		if(aggrHier != null) {
    			// The lowest level is the last level ref child of the hierarchy ref, resolved to a
    			// runtime level by its name.
    			String lowestLevelName = aggrHier.getLowestAggregateLevelRef().getName();
    			return hierarchy.getLevel(lowestLevelName);
    		}
    		else {
    			return null;
    		}
    	}
    	else {
    		return null;
    	}
    }
    
    public boolean isLowestAggregateLevel(ROLAPLevel level)
    {
    	IDimension dim = level.getDimension();
    	ROLAPMetaAggregateDimensionRef aggrDim = getAggregateDimension(dim);
    	if (aggrDim != null) {
    		return aggrDim.isLowestAggregateLevel(level);
    	} else {
    		return false;
    	}
    }
    
    public boolean hasAggregateSlice()
    {
    	// Unlike the lookups above, this builds the dimension map on demand through
    	// getAggregateDimensionRefs.
    	for (ROLAPMetaAggregateDimensionRef aggrDim : getAggregateDimensionRefs()) {
    		if (aggrDim.hasAggregateSlice()) {
    			return true;
    		}	
    	}
    	return false;
    }
    
    public double getLowestLevelsCardinality(ROLAPCube runtimeCube)
    {
    	// Each aggregate hierarchy adds log10 of its cardinality, so the total is log10 of their
    	// product; hierarchies of 100 and 1000 members give 2 + 3 = 5, meaning about 100000 cells,
    	// without overflowing a long.
    	if (lowestLevelsCardinality == 0 ) {
    		long levelCardinality = 0L;
        //loop through aggregate dimensions
        for (ROLAPMetaAggregateDimensionRef aggrDimensionRef:getAggregateDimensionRefs()) {
        	//get dimension object
        	IDimension runtimeDimension = runtimeCube.getDimension(aggrDimensionRef.getName());
        	
        	//loop through aggregate hierarchies
        	for (ROLAPMetaAggregateHierarchyRef aggrHierarchyRef: aggrDimensionRef.getAggregateHierarchyRefs()){
        		//get hierarchy object
        		IHierarchy runtimeHierarchy = runtimeDimension.getHierarchy(aggrHierarchyRef.getName());
        		//get cardinality:
        		if (runtimeHierarchy.isParentChild()) {
        			// Parent-child hierarchy without a slice: member counts of all levels are
        			// summed, so levels of 1, 10 and 50 members give 61.
        			if (aggrHierarchyRef.getAggregateSlice() == null) {
        				//find lowest level and get cardinality - go through all levels
        				levelCardinality = 0L;
        				@SuppressWarnings("unchecked")
        				List<ILevel> levels = runtimeHierarchy.getLevels();
        				for (ILevel level:levels) {
        					levelCardinality += ((ROLAPLevel)level).getMemberCount();
        				}
        			}
        			else {
        				//get slice members and cardinatlity = number of slice members
        				HashSet<IMember> slicerMembers = aggrHierarchyRef.getAggregateSliceMemberObjects(runtimeHierarchy);
        				// With a slice, the cardinality is the number of distinct slice members
        				// found in the slice level.
        				levelCardinality = slicerMembers.size();
        			}	
        		} else {
        			//regular hierarchy
        			//can't get cardinality for an all member so get the lowest level if there is no aggregate slice or get the
        			//sliced member's lowest descendant if there is a slice
        			ROLAPMetaAggregateLevelRef aggrLowestLevel = aggrHierarchyRef.getLowestAggregateLevelRef();
        			//get the runtime ROLAPLevel object
        			ROLAPLevel runtimeAggrLowestLevel = (ROLAPLevel)runtimeHierarchy.getLevel(aggrLowestLevel.getName());
        			// Null when the hierarchy ref has no slice or when its first slice member is
        			// not found in any aggregate level.
        			ILevel runtimeSliceLevel = aggrHierarchyRef.getAggregateSliceLevel(runtimeHierarchy);
        			if (runtimeSliceLevel == null) {
        				//there is no slice so get cardinality of the lowest level
						levelCardinality = runtimeAggrLowestLevel.getMemberCount();
        			} else {
        				// get slice member objects and get cardinalitythrough member hierarachy utilities
        				HashSet<IMember> slicerMembers = aggrHierarchyRef.getAggregateSliceMemberObjects(runtimeHierarchy);
        				// Compared by reference. A slice on the lowest aggregate level counts its
        				// own members; otherwise each slice member adds its descendants at the
        				// lowest aggregate level, so two quarters with three months each give 6.
        				if (runtimeSliceLevel == runtimeAggrLowestLevel) {
        					levelCardinality = slicerMembers.size();
        				} else {
        					levelCardinality = 0L;
        					for (IMember slicerMember:slicerMembers) {
        						levelCardinality += ((IMemberCubics)slicerMember).getDescendants(runtimeAggrLowestLevel).size();
        					}
        				}
        			}
        		}
        		// need to take log10 to avoid overruns -- that's why we track double
        		if (levelCardinality != 0L) {
        			// Hierarchies with zero cardinality are skipped, since log10(0) is negative
        			// infinity.
        			lowestLevelsCardinality += Math.log10((double)levelCardinality);
        		}
        	}
        }
    	}
        
        return lowestLevelsCardinality;
    }    
    
}
