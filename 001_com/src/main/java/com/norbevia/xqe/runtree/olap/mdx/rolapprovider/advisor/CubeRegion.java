package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a region of a cube consisting of all the levels of that cube.
 * A level is selected if a filter is set (or was set) on that level.
 * The cube's levels can be thought of as forming an N-dimensional cube, where
 * different regions of the cube represent different workloads: one region is a workload of
 * queries that aren't filtered at all; another is a workload of queries that filter a particular 
 * level and another workload is the workload of queries that filter two different levels, etc. 
 *
 */
public class CubeRegion {
    //cube for which this region is defined
    private ROLAPMetaCube metaCube = null;
	
	//map of booleans indicating whether the level (identified by key) is selected (i.e. was filtered).
    private Map<String, Boolean> levels = new HashMap<String, Boolean>();
    
    /**
     * Names that contain this separator could produce the same key for different levels, for
     * example "a : b" + "c" and "a" + "b : c".
     */
    private static final String KEY_SEPARATOR = " : ";
    
    /**
     * Constructor
     * @param aMetaCube the cube for which this region is defined
     */
    public CubeRegion(ROLAPMetaCube aMetaCube) {
    	metaCube = aMetaCube;
    	//initialize the map with a value of false for each level in the region
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
            	// A hierarchy with an [All] level gets an [All] entry; a recursive hierarchy without one
            	// gets a [Root] entry instead. The levels of recursive hierarchies get no entries.
            	if (hierarchy.hasAllLevel())
            	{
            		// [All] and [Root] are stored under the same key form as real levels, so a
            		// real level with that name would share the entry.
            		levels.put(generateKey(dimension.getName(), hierarchy.getName(), "[All]"), Boolean.valueOf(false));
            	}
            	else if (hierarchy.isRecursive())
            	{
            		// Recursive hierarchies are tracked only by this [Root] entry, and only if
            		// they have no [All] level.
            		levels.put(generateKey(dimension.getName(), hierarchy.getName(), "[Root]"), Boolean.valueOf(false));
            	}
            	// Levels of recursive hierarchies get no entries, so selecting them by name fails
            	// validation.
            	if (!hierarchy.isRecursive()) {
            	    for (ROLAPMetaLevel level : hierarchy.getLevels()) {
            	        levels.put(generateKey(dimension.getName(), hierarchy.getName(), level.getName()), Boolean.valueOf(false));
            	    }
            	}
            }
        }
    }
    
    /**
     * Gets the cube metadata used by this level region
     * @return cube metadata
     */
    public ROLAPMetaCube getModel() {
    	return metaCube;
    }
    
    /**
     * Checks whether specified level in this region is selected (i.e. filtered by a query).
     * @param dimensionName name of dimension containing the level
     * @param hierarchyName name of hierarchy containing the level
     * @param levelName name of the level
     * @return true if the level is selected; false otherwise
     */
    public Boolean isSelected(String dimensionName, String hierarchyName, String levelName) {
        //validate the level
        validate(dimensionName, hierarchyName, levelName);
        //get the selected status using the key for the level
        return levels.get(generateKey(dimensionName, hierarchyName, levelName));
    }
    
    /**
     * Selects (i.e. filters) the specified level.
     * @param dimensionName name of dimension containing the level
     * @param hierarchyName name of hierarchy containing the level
     * @param levelName name of the level
     */
    public void select(String dimensionName, String hierarchyName, String levelName) {
        //validate the level
        validate(dimensionName, hierarchyName, levelName);
        //select the level
        levels.put(generateKey(dimensionName, hierarchyName, levelName), Boolean.TRUE);
    }
    
    /**
     * Deselects (i.e. removes filter from) the specified level.
     * @param dimensionName name of dimension containing the level
     * @param hierarchyName name of hierarchy containing the level
     * @param levelName name of the level
     */
    public void deselect(String dimensionName, String hierarchyName, String levelName) {
        //validate the level
        validate(dimensionName, hierarchyName, levelName);
        //deselect the level
        levels.put(generateKey(dimensionName, hierarchyName, levelName), Boolean.FALSE);
    }
    
    /**
     * Gets a list of levels in a hierarchy. The levels in the list are selected.
     * @param dimensionName name of the dimension in which to find the hierarchy containing the levels
     * @param hierarchyName name of the hierarchy to which the levels belong
     * @return a list of selected levels in the specified hierarchy in the specified dimension
     */
    public List<String> getLevels(String dimensionName, String hierarchyName) {
    	List<String> selectedLevels = new ArrayList<String>();  
        // Null for an unknown dimension or hierarchy, in which case the call below throws
        // NullPointerException, not the IllegalArgumentException that validate gives.
        ROLAPMetaHierarchy hierarchy = getHierarchy(dimensionName, hierarchyName);
        
        // A hierarchy with an [All] level may have [All] selected; a recursive hierarchy without one
        // may have [Root] selected instead.
    	if (hierarchy.hasAllLevel())
    	{
    		// The entry is known to exist because the constructor created it under the same
    		// condition, so validation cannot fail here.
    		if (isSelected(dimensionName, hierarchyName, "[All]"))
    		{
    			selectedLevels.add("[All]");
    		}
    	}
    	else if (hierarchy.isRecursive())
    	{
    		if (isSelected(dimensionName, hierarchyName, "[Root]"))
    		{
    			selectedLevels.add("[Root]");
    		}
    	}
    	
        if (!hierarchy.isRecursive()) {
	        //for each level in the hierarchy, query the map for a selection status
	        for (ROLAPMetaLevel level : hierarchy.getLevels()) {
	            if (isSelected(dimensionName, hierarchyName, level.getName())) {
	            	//the level is selected, so add it to the list of selected levels
	            	selectedLevels.add(level.getName());
	            }
	        }
        }
        
        // Order is [All] or [Root] first, then the hierarchy's levels in metadata order; empty if
        // nothing is selected.
        return selectedLevels;
    }
    
    private ROLAPMetaHierarchy getHierarchy(String dimensionName, String hierarchyName) {
    	for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
    		// The first dimension and hierarchy that match by name win.
    		if (dimension.getName().equals(dimensionName)) {
    	        for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
    	            if (hierarchy.getName().equals(hierarchyName)) {
    	            	return hierarchy;
    	            }
    	        }
    		}
    	}
    	return null;  //no such dimension and hierarchy in the cube
    }
    
    /**
     * Verifies if the specified dimension, hierarchy, level name combination exists in the model for this ROLAPMetaCube.
     * @throws IllegalArgumentException if it doesn't exist
     */
    private void validate(String dimensionName, String hierarchyName, String levelName) {
        String key = generateKey(dimensionName, hierarchyName, levelName);
        // Only keys created in the constructor are valid, so select and deselect can never add new
        // levels.
        if (!levels.containsKey(key)) {
            String msg = String.format("Dimension %s hierarchy %s level %s does not exist.", dimensionName, hierarchyName, levelName);
            throw new IllegalArgumentException(msg);
        }
    }
    
    private String generateKey(String dimensionName, String hierarchyName, String levelName) {
        String key = dimensionName + KEY_SEPARATOR + hierarchyName + KEY_SEPARATOR +levelName;
        return key;
    }
}
