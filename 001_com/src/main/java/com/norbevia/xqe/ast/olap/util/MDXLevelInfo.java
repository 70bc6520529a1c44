package com.norbevia.xqe.ast.olap.util;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/*
 * This class defines an intermediate metadata class that is used for representing information including projected hierarchies 
 * and levels in an MDX query. Every hierarchy known to the MDX level is stored in a map with keys that are the hierarchies. The
 * associated value is a list of levels included in the hierarchy (eg. projected levels). Each level is wrapped in a LevelInfo 
 * Object. The level information can be accessed either by giving a hierarchy and an index (or not giving an index, in which case
 * all levels are returned) or by giving a level that is composed of a hierarchy and an index. Several methods for set operations 
 * are defined in this class.
 */

public final class MDXLevelInfo 
{
	
    /* hierInfo contains the ordered list of projected hierarchies */
	protected MDXHierInfo hierInfo;
 
    /* projectedLevels contains the list of projected levels per hierarchy. The map key is the hierarchy, and the associated map value is a list of LevelInfo objects */
	protected Map<IHierarchy, List<LevelInfo>> projectedLevels;
								       
    /* constructor */
	public MDXLevelInfo(){
		hierInfo = new MDXHierInfo();
		projectedLevels = new HashMap<IHierarchy, List<LevelInfo>>();
	}

	
	/* Following are methods used for adding projected hierarchies and projected levels */
	
    /* Core insert level method: A level can only be added if its associated hierarchy is not yet in the MDXLevelInfo.
     * @param projectedLevel    : The projected level to be inserted
     * @throw XQERuntimeException   : Thrown when the level is invalid or when its hierarchy is already in the MDXLevelInfo
     */
	public void addProjectedHierarchy( ILevel projectedLevel )
	{
	    // throwInternalError always throws, so each failed check below ends the call before any
	    // state changes.
	    if(projectedLevel == null)
			throwInternalError(ERR_MSG_INVALID_LEVEL_ARG);
	        
		IHierarchy hierarchy = projectedLevel.getHierarchy();

		// Checked before anything is appended, so a duplicate leaves the hierarchy list and the
		// level map unchanged.
		if(projectedLevels.containsKey(hierarchy))
			throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);
  
		// The ordered hierarchy list and the level map must always hold the same hierarchies;
		// every add writes both.
		hierInfo.appendProjectedHierarchy(hierarchy);
	
		List<LevelInfo> projectedLevelList = new LinkedList<LevelInfo>();
		projectedLevelList.add( toLevelInfo(projectedLevel) );
		projectedLevels.put(hierarchy, projectedLevelList);
	}
	
    /* Inserting a new projected hierarchy and all its levels into the MDXLevelInfo 
     * @param projectedHierarchy     : The projected hierarchy to be inserted
     * @throw XQERuntimeException   : Thrown when the hierarchy is invalid or already in the MDXLevelInfo
     */
	public void addProjectedHierarchy(IHierarchy projectedHierarchy)
	{
	    if( projectedHierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);

		// Checked here as well as in the overload it calls, so the error comes before getLevels is
		// called.
		if (projectedLevels.containsKey(projectedHierarchy))
			throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);

		addProjectedHierarchy(projectedHierarchy, projectedHierarchy.getLevels());
	}

    /* Won't throw an error if an added hierarchy is already in the MDXLevelInfo. Simply adds new projected 
     * hierarchies/levels to the MDXLevelInfo
     */
	public void addNewProjectedHierarchies( Set<IHierarchy> projectedHierarchies )
	{
	    if( projectedHierarchies == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
	    
        for (IHierarchy projectedHierarchy : projectedHierarchies)
            if (!projectedLevels.containsKey(projectedHierarchy))
                    addProjectedHierarchy(projectedHierarchy, projectedHierarchy.getLevels());
	}
	
	/* Inserting a new projected hierarchy (but no levels which are added later individually) into the MDXLevelInfo 
	 * @param projectedHierarchy     : The projected hierarchy to be inserted
	 * @throw XQERuntimeException   : Thrown when the hierarchy is invalid or already in the MDXLevelInfo
	 */
	public void addProjectedHierarchyNoLevels(IHierarchy projectedHierarchy)
	{
	    if( projectedHierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);

        if (projectedLevels.containsKey(projectedHierarchy))
            throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);

        hierInfo.appendProjectedHierarchy(projectedHierarchy);
       
        // projectedLevels will have entry for each hierarchy, even if list is of size zero
	    List<LevelInfo> projectedLevelList = new LinkedList<LevelInfo>();
      
        projectedLevels.put(projectedHierarchy, projectedLevelList);
	}
 
	/* Adds a new projected hierarchy with the level found at the given depth index */
	public void addProjectedHierarchy( IHierarchy hierarchy, int index )
	{
	    if( hierarchy == null )
	        throwInternalError(ERR_MSG_INVALID_HIER_ARG);

        if (projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);

        // The index must fall within 0 to the level count minus one; anything else throws.
        if (index >= 0 && index < hierarchy.getLevels().size())
            addProjectedHierarchy(hierarchy.getLevels().get(index));
        else
            throwInternalError(ERR_MSG_INVALID_LEVEL_INDEX_ARG);
	}

	/**
	 * An existing wrapper is reused as is, keeping its flags and identity; a bare level is wrapped
	 * as coming from a cube member only.
	 */
	private LevelInfo toLevelInfo( ILevel projectedLevel ) {
	    if (projectedLevel instanceof LevelInfo)
	        return (LevelInfo) projectedLevel;
        else
            return new LevelInfo(projectedLevel, true, false, false);
	}
	
    /* Inserting a new projected hierarchy and a number of supplied levels into the MDXLevelInfo. 
     * @param hierarchy				: The projected hierarchy to be inserted
     * @param projectedLevelList			: The list of levels of projected hierarchy to be inserted
     * @throw XQERuntimeException   : Thrown when the hierarchy is invalid or already in the MDXLevelInfo
     */
    protected void addProjectedHierarchy( IHierarchy hierarchy, List<ILevel> projectedLevelList )
    {
        if( projectedLevelList == null )
            throwInternalError(ERR_MSG_INVALID_LEVEL_LIST_ARG);
        
        if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
        
        if( projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);
        
        hierInfo.appendProjectedHierarchy(hierarchy);
        
        // The map entry is put first and then filled, so the levels are ordered by index whatever
        // order they arrive in, and duplicates collapse into one entry.
        List<LevelInfo> sortedProjectedLevels = new LinkedList<LevelInfo>();
        projectedLevels.put(hierarchy, sortedProjectedLevels);
        
        for( ILevel level : projectedLevelList )
            insertAscendingByLevelNumber(sortedProjectedLevels, level);
    }
    
    protected void addProjectedHierarchy(IHierarchy hierarchy, ILevel[] projectedLevel) {
        if (projectedLevel == null)
            throwInternalError(ERR_MSG_INVALID_LEVEL_LIST_ARG);

        if(hierarchy == null)
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
        
        if(projectedLevels.containsKey(hierarchy))
            throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);
    
        hierInfo.appendProjectedHierarchy(hierarchy);
        
        List<LevelInfo> sortedProjectedLevels = new LinkedList<LevelInfo>();
        projectedLevels.put(hierarchy, sortedProjectedLevels);
        
        for( int index = 0; index < projectedLevel.length; index++ )
            insertAscendingByLevelNumber(sortedProjectedLevels, projectedLevel[index]);
    }
    /* Inserting a list of new levels and their common hierarchy into the MDXLevelInfo. The hierarchy is taken from 
     * the first level and must not be present in the MDXLevelInfo yet.
     * @param projectedLevelList : A list of levels
     * @throw XQERuntimeException : Thrown when the list is empty, the hierarchy is already projected or the levels
     *                              list includes levels from multiple hierarchies
     */
    public void addProjectedLevels( List<ILevel> projectedLevelList )
    {
        if( projectedLevelList == null || projectedLevelList.isEmpty() )
            throwInternalError(ERR_MSG_INVALID_LEVEL_LIST_ARG);

        // The hierarchy of the first level decides the hierarchy for the whole list.
        IHierarchy hierarchy = projectedLevelList.get(0).getHierarchy();
        
        if ( projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);
            
        // The hierarchy is recorded before each level's hierarchy is checked, so a mismatch throws
        // with the hierarchy already added and possibly some of its levels.
        hierInfo.appendProjectedHierarchy(hierarchy); 

        List<LevelInfo> sortedProjectedLevels = new LinkedList<LevelInfo>();
        projectedLevels.put(hierarchy, sortedProjectedLevels);
        
        for( ILevel level : projectedLevelList ) {
            
            // Every level, including the first, must share the first level's hierarchy.
            if( !hierarchy.equals( level.getHierarchy() )) 
                throwInternalError(ERR_MSG_INVALID_LEVEL_LIST_ARG);

            insertAscendingByLevelNumber(sortedProjectedLevels, level);
        }
    }
    
    public void addProjectedLevels( ILevel[] projectedLevelArray )
    {
        if( projectedLevelArray == null || projectedLevelArray.length == 0 )
            throwInternalError(ERR_MSG_INVALID_LEVEL_LIST_ARG);

        IHierarchy hierarchy = projectedLevelArray[0].getHierarchy();
        
        if ( projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);

        hierInfo.appendProjectedHierarchy(hierarchy);
       
        List<LevelInfo> sortedProjectedLevels = new LinkedList<LevelInfo>();
        projectedLevels.put(hierarchy, sortedProjectedLevels);
        
        for( int index = 0; index < projectedLevelArray.length; index++ ) {
            // Same check as the list overload; a failure leaves a partial entry behind.
            if( !hierarchy.equals( projectedLevelArray[index].getHierarchy() )) 
                throwInternalError(ERR_MSG_INVALID_LEVEL_LIST_ARG);

            insertAscendingByLevelNumber(sortedProjectedLevels, projectedLevelArray[index]);
        }
    }   
    
	
	/* Creates a copy holding the same projected hierarchies and levels. */
    public MDXLevelInfo duplicate()
    {
    	MDXLevelInfo levelInfo = new MDXLevelInfo();
    	// The copy shares the LevelInfo wrappers with this object, so a flag change through one is
    	// seen by the other, while the lists themselves are separate.
    	levelInfo.appendProjectedHierarchies(this);    	
    	return levelInfo;
    }
	
	
	
	/* Following are methods used for clearing projected levels */
	
	/* Removes all levels from an MDXLevelInfo */
	public void clearProjectedLevels()
    {
        // Hierarchies are kept with empty lists, so projectsLevels then reports false.
        for (IHierarchy hierarchy : projectedLevels.keySet())
            clearProjectedLevels(hierarchy);
    }
	
	/* Removes all levels from a hierarchy in an MDXLevelInfo. Does not remove the hierarchy, just all the 
	 * associated levels for the key. 
	 */
    public void clearProjectedLevels(IHierarchy hierarchy)
    {
        if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
            
        if( !projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_NOT_PROJ);

        // The list is emptied in place; the hierarchy stays projected.
        projectedLevels.get(hierarchy).clear();
    }
    
    /**
     * The level list is replaced by a fresh copy and never shared with the argument. The hierarchy
     * list is not updated here, so callers must only pass a hierarchy that is already projected.
     */
    protected void replaceProjectedLevels( IHierarchy hierarchy, List<LevelInfo> projectedLevelList )
    {
        if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
        
        List<LevelInfo> newProjectedLevels = new LinkedList<LevelInfo>();
        projectedLevels.put(hierarchy, newProjectedLevels);
        
        // Wrappers from the argument are reused, keeping their flags; the entries are copied in
        // order, not re-sorted.
        for(ILevel level : projectedLevelList)
            newProjectedLevels.add(toLevelInfo(level));
    }
    
    public MDXHierInfo getHierarchyInfo()
    {
        return hierInfo;
    }
	
	
	
	/* Following are methods finding existence and projection of levels or hierarchies */
	
	/* Checks if there are no projected levels in an MDXLevelInfo */
    public boolean isEmpty()
    {
        // Also true when at least one hierarchy has an empty level list, even if others project
        // levels.
        return !projectsLevels();
    }
	
    /* Appending all projected hierarchies from another MDXLevelInfo into this one. The append is done with all 
     * associated levels already present in the MDXLevelInfo. If a hierarchy in mdxLevelInfo exists in the MDXLevelInfo this
     * method is called on, an exception will be thrown. 
     */
    public void appendProjectedHierarchies( MDXLevelInfo mdxLevelInfo )
    {
        // Iterates the other object's ordered hierarchy list, so hierarchies are appended in that
        // order; a duplicate fails midway, leaving earlier ones already appended.
        for( IHierarchy hierarchy : mdxLevelInfo.hierInfo.projectedHierarchies )
        { 
            if( projectedLevels.containsKey(hierarchy) )
                throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);
            
            // The other object's LevelInfo entries are passed on, so the same wrappers are shared
            // between both objects and flag merges on one show in the other.
            List<ILevel> projectedLevelList = CollectionCast.upcast(mdxLevelInfo.projectedLevels.get(hierarchy), ILevel.class);
            addProjectedHierarchy(hierarchy, projectedLevelList);
        }
    }
	
	/* Appending a single hierarchy from another MDXLevelInfo into this one. The append is done with all levels already 
	 * present in the MDXLevelInfo. If the hierarchy in mdxLevelInfo exists in the MDXLevelInfo this method is called on, 
	 * an exception will be thrown. 
	 */
	public void appendProjectedHierarchy(MDXLevelInfo mdxLevelInfo, IHierarchy hierarchy)
	{
        if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);

		if (projectedLevels.containsKey(hierarchy))
			throwInternalError(ERR_MSG_HIER_ALREADY_PROJ);

        if( !mdxLevelInfo.projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_NOT_PROJ);

        List<ILevel> projectedLevelList = CollectionCast.upcast(mdxLevelInfo.projectedLevels.get(hierarchy), ILevel.class);
        addProjectedHierarchy(hierarchy, projectedLevelList);
	}

	/* Appends the hierarchies of the parameter object (with their levels) that are not yet present in this object.
	 * @param mdxLevelInfo    : MDXLevelInfo with additional projected hierarchies
	 */
    public void appendNewProjectedHierarchies( MDXLevelInfo mdxLevelInfo )
    {
        // Hierarchies already present are skipped, with their levels left unchanged.
        for( IHierarchy hierarchy : mdxLevelInfo.hierInfo.projectedHierarchies )  
            if( !projectedLevels.containsKey(hierarchy) )
                addProjectedHierarchy(hierarchy, mdxLevelInfo.getProjectedLevels(hierarchy));
    }
	
	/* Projects the union of levels from both the "this" sourceLevelInfo and parameter levelInfo objects for the projected hierarchy. 
	 * The union includes all projected levels from the this sourceLevelInfo for the hierarchy, plus any additional 
	 * projected levels for that hierarchy from the levelInfo object. No projected levels are removed from the "this" 
	 * sourceLevelInfo. Any levels from the parameter levelInfo object for the hierarchy which were not previously 
	 * projected level are added to the "this" sourceLevelInfo projected levels for that hierarchy.
	 * @param mdxLevelInfo    : MDXLevelInfo with additional projected levels
	 * @param hierarchy         : hierarchy to union
	 */
	public void unionProjectedLevels( MDXLevelInfo mdxLevelInfo, IHierarchy hierarchy )
	{
       // An empty other object leaves this one untouched, skipping even the argument checks below.
       if( mdxLevelInfo.isEmpty() )
            return;
		   
        if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
           
        if( !projectedLevels.containsKey(hierarchy) || !mdxLevelInfo.projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_NOT_PROJ_BOTH_OBJS);

		List<LevelInfo> projectedLevelList = projectedLevels.get(hierarchy);
		// Each level is inserted in level order; levels already present only gain the other
		// object's flags.
		Iterator<LevelInfo> it = mdxLevelInfo.projectedLevels.get(hierarchy).iterator();
        while (it.hasNext())
            insertAscendingByLevelNumber(projectedLevelList, it.next());
    }
	
	/* Projects the union of levels from both the "this" sourceLevelInfo and parameter levelInfo objects for the projected hierarchies.
	 * The union includes projected levels from this object and also any additional projected levels from the parameter object. 
	 * Where hierarchies of the parameter object are not present in the target sourceLevelInfo, they will get added.
	 * @param mdxLevelInfo : MDXLevelInfo with additional projected levels
	 */
    public void unionProjectedHierarchies( MDXLevelInfo mdxLevelInfo )
    {
		for( IHierarchy refHier : mdxLevelInfo.hierInfo.projectedHierarchies )
		{
			if( projectedLevels.containsKey(refHier) )
				unionProjectedLevels(mdxLevelInfo, refHier);
			else
				appendProjectedHierarchy(mdxLevelInfo, refHier);
		}
	}
	
    /* Unions maintaining all existing levels. This differs from replaceProjectedLevels, which replaces levels.
     * The current hierarchy of the parameter object is skipped; all its other hierarchies are unioned or added.
     */
    public void unionProjectedHierarchiesExceptCurrent( MDXLevelInfo mdxLevelInfo, IHierarchy currentHierarchy )
    {
        for( IHierarchy refHier : mdxLevelInfo.hierInfo.projectedHierarchies )
        {
            // Compared by reference, so an equal but different hierarchy object is not skipped.
            if( refHier == currentHierarchy )
                continue;
               
            if( projectedLevels.containsKey(refHier) )
                unionProjectedLevels(mdxLevelInfo, refHier);
            else
            {
                List<ILevel> projectedLevelList = CollectionCast.upcast(mdxLevelInfo.projectedLevels.get(refHier), ILevel.class);
                addProjectedHierarchy(refHier, projectedLevelList);
            }
        }
    }
	
	/* Replace (don't union) projected levels from both the "this" sourceLevelInfo and parameter levelInfo objects for the projected 
	 * hierarchy. The projected levels from "this" sourceLevelInfo will be removed and replaced with the levels from parameter object. 
	 * If the hierarchy is not present in both objects, the replacement will fail with an exception.
	 * @param mdxLevelInfo    : MDXLevelInfo with replacement list of projected levels. 
	 * @param hierarchy    : hierarchy for which levels should be replaced
	 */
	public void replaceProjectedLevels( MDXLevelInfo mdxLevelInfo, IHierarchy hierarchy )
	{
		if(!projectedLevels.containsKey(hierarchy) || !mdxLevelInfo.projectedLevels.containsKey(hierarchy))
			throwInternalError(ERR_MSG_HIER_NOT_PROJ_BOTH_OBJS);

		// The other object's wrappers are copied into a new list, so later list changes are not
		// shared, but the wrapper objects and their flags are.
		replaceProjectedLevels(hierarchy, mdxLevelInfo.projectedLevels.get(hierarchy));
	}
	    
    /* Replace (don't union) all hierarchies. See documentation for replaceProjectedHierarchy(). */
    public void replaceProjectedHierarchies(MDXLevelInfo mdxLevelInfo)
    {
        for( IHierarchy hierarchy : mdxLevelInfo.hierInfo.projectedHierarchies )
            replaceProjectedHierarchy(mdxLevelInfo, hierarchy);
    }
               
    /* Replace (don't union) all levels for a hierarchy with levels from parameter MDXLevelInfo. If the hierarchy is not
     * yet projected here, it is appended. See documentation for replaceProjectedLevels() and appendProjectedHierarchy(). */
    public void replaceProjectedHierarchy(MDXLevelInfo mdxLevelInfo, IHierarchy hierarchy)
    {
        if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
            
        // A hierarchy not yet projected is appended at the end of the ordered hierarchy list.
        if( !projectedLevels.containsKey(hierarchy) )
            appendProjectedHierarchy(mdxLevelInfo, hierarchy);
        else
            replaceProjectedLevels(mdxLevelInfo, hierarchy);
    }

	public void intersectProjectedLevels( MDXLevelInfo mdxLevelInfo )
	{
		// Both objects must project exactly the same hierarchies, as decided by
		// compareProjectedHierarchies; otherwise an error is thrown before anything changes.
		if( !getHierarchyInfo().compareProjectedHierarchies( mdxLevelInfo.getHierarchyInfo() ) )
			throwInternalError(ERR_MSG_HIER_NOT_PROJ_BOTH_OBJS);
		
		if( isEmpty() )
			return;
		
		// An empty other object means no levels survive, yet the hierarchies remain with empty
		// level lists.
		if( mdxLevelInfo.isEmpty() )
		{
			clearProjectedLevels();
			return;
		}
		
		for( IHierarchy hierarchy : mdxLevelInfo.hierInfo.projectedHierarchies )
			intersectProjectedLevels( mdxLevelInfo, hierarchy );
	}
	
	public void intersectProjectedLevels( MDXLevelInfo mdxLevelInfo, IHierarchy hierarchy )
	{	
		if( hierarchy == null )
			throwInternalError(ERR_MSG_INVALID_HIER_ARG);
			
		if( !projectedLevels.containsKey(hierarchy) || !mdxLevelInfo.projectedLevels.containsKey(hierarchy) )
			throwInternalError(ERR_MSG_HIER_NOT_PROJ_BOTH_OBJS);
					
		List<LevelInfo> projectedLevelList = projectedLevels.get( hierarchy );
		List<LevelInfo> projectedLevelList1 = mdxLevelInfo.projectedLevels.get( hierarchy );
		List<LevelInfo> intersectLevels = new LinkedList<LevelInfo>();
		
		// Keeps this object's order and its LevelInfo objects, merging in the flags of the
		// matching level from the other object; levels found only in the other object are dropped.
		for (int i = 0; i < projectedLevelList.size(); ++i)
		{
			LevelInfo info = projectedLevelList.get(i);
			int idx = projectedLevelList1.indexOf(info);
			if (idx != -1) {
			    LevelInfo info1 = projectedLevelList1.get(idx);
			    info.updateFlags(info1); // merge level flags of both objects
			    intersectLevels.add(info);
			}
		}
		
		// The list is refilled in place rather than replaced, so any reference to it held
		// elsewhere sees the result.
		projectedLevelList.clear();
		projectedLevelList.addAll(intersectLevels);
	}
	
    public void reduceToProjectedHierarchy(int index) {
        IHierarchy projectedHierarchy = null;
        if (index >= 0 && index < hierInfo.getNumProjectedHierarchies()) 
            projectedHierarchy = hierInfo.getProjectedHierarchy(index);
        int i = 0;
        // The index advances only when the entry is kept, because removing at i shifts the next
        // hierarchy into slot i. An out-of-range index leaves projectedHierarchy null, so every
        // hierarchy is removed.
        while (i < hierInfo.projectedHierarchies.size()) {
            IHierarchy hierarchy = hierInfo.projectedHierarchies.get(i);
            if (projectedHierarchy != null && projectedHierarchy.equals(hierarchy))
                i++;
            else {
                projectedLevels.remove(hierarchy);
                // Both structures are trimmed together so the ordered hierarchy list and the level
                // map keep the same set of hierarchies.
                hierInfo.projectedHierarchies.remove(i);
            }
        }
    }

	/* Inserts a level in a sorted list (by level number). If the level is already in the list, only its flags are merged.
	 */
	private void insertAscendingByLevelNumber(List<LevelInfo> levelList, ILevel level)
	{
	    LevelInfo info = toLevelInfo(level);
	    // A level already present is never inserted twice; its flags are merged instead, so each
	    // level appears at most once per hierarchy and its flags only ever gain true values.
	    int idx = levelList.indexOf(info);
	    if (idx == -1) {
	        // Walks to the first entry with a greater level index, steps back one and inserts
	        // there, so the list stays ascending by getIndex. Example: indices 0, 2, 3 plus a new
	        // level 1 gives 0, 1, 2, 3; a level larger than all is appended at the end.
	        ListIterator<LevelInfo> it = levelList.listIterator();
            while( it.hasNext() )
                if(it.next().mLevel.getIndex() > info.mLevel.getIndex() ) {
                	// previous() moves the cursor back before the larger element so that add()
                	// places the new level ahead of it rather than after it.
                	it.previous();
                    break;
                }
            it.add(info);
        } else 
            levelList.get(idx).updateFlags(info);
	}
	
	/* Methods for obtaining information on projected levels in LevelInfo */
	
	/* Get the number of projected levels for this hierarchy, 0 if the hierarchy is not projected.
	 */
	public int getNumProjectedLevels(IHierarchy hierarchy)
	{	
		if( hierarchy == null )
			throwInternalError(ERR_MSG_INVALID_HIER_ARG);
		
		if(!projectedLevels.containsKey(hierarchy))
			return 0;
		
		return projectedLevels.get(hierarchy).size();
	}
		
	/* Retrieves the index'th projected level from the hierarchy in the MDXLevelInfo, or null if it has no projected levels.
	 */
	public ILevel getProjectedLevel( IHierarchy hierarchy, int index )
	{
		if( hierarchy == null )
			throwInternalError(ERR_MSG_INVALID_HIER_ARG);

		if (!projectedLevels.containsKey(hierarchy) || projectedLevels.get(hierarchy).isEmpty())
			return null;
		
		// An index outside the list is not checked here and fails with the list's own exception.
		return projectedLevels.get(hierarchy).get(index);
	}
		
	public List<ILevel> getProjectedLevels(IHierarchy hierarchy)
	{
		if( hierarchy == null )
			throwInternalError(ERR_MSG_INVALID_HIER_ARG);
		
		if(!projectedLevels.containsKey(hierarchy))
			throwInternalError(ERR_MSG_HIER_NOT_PROJ);					

		// The caller gets a read-only view of the live list, so later changes to this object show
		// through it.
		return CollectionCast.upcast(Collections.unmodifiableList(projectedLevels.get(hierarchy)), ILevel.class);
	}

	/* Get projected levels for a hierarchy that excluded constructed members. A hierarchy with all calculation based levels will
	 * return an empty list. 
	 */
	public List<ILevel> getProjectedLevelsSkipCalculation(IHierarchy hierarchy) {
	    if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
        
        if(!projectedLevels.containsKey(hierarchy))
            throwInternalError(ERR_MSG_HIER_NOT_PROJ);         

        List<LevelInfo> projectedLevelListSkipCalc = new LinkedList<LevelInfo>();
        List<LevelInfo> projectedLevelList = projectedLevels.get(hierarchy);
        for (int i = 0; i < projectedLevelList.size(); i++)
            if (projectedLevelList.get(i).hasNonCalculation())
                projectedLevelListSkipCalc.add(projectedLevelList.get(i));
        // The returned list is a new list; changes to it do not affect this object.
        return CollectionCast.upcast(projectedLevelListSkipCalc, ILevel.class);
	}
	
	/* Get lowest projected level for a hierarchy that doesn't come only from calculations */
	public ILevel getLowestProjectedLevelsSkipCalculation(IHierarchy hierarchy) {
	    List<ILevel> levels = getProjectedLevelsSkipCalculation(hierarchy);
	    if (levels.isEmpty())
	        return null;
	    // The list is ascending by level index, so the last entry is the deepest level.
	    return levels.get(levels.size() - 1);
	}
	
	/* Removes the first (highest) projected level of the hierarchy that comes only from calculations.
	 */
	public void removeCalculationLevels(IHierarchy hierarchy) {
	    if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
        
        if(!projectedLevels.containsKey(hierarchy))
            return;
        List<LevelInfo> projectedLevelList = projectedLevels.get(hierarchy);
        // Only the first match is removed, so a hierarchy with several calculation-only levels
        // needs repeated calls to remove them all.
        for (int i = 0; i < projectedLevelList.size(); i++)
            if (!projectedLevelList.get(i).hasNonCalculation()) {
                projectedLevelList.remove(i);
                return;
            }
	}
	
	/* Remove calculation levels for all hierarchies in the MDXLevelInfo  **/
	public void removeCalculationLevels() {
	    for( IHierarchy hierarchy : getHierarchyInfo().getProjectedHierarchies() )
	        removeCalculationLevels(hierarchy);
	}
	
    /* For hierarchy removes the first (highest) level that comes from a no member reference */
    public void removeNoMemberLevels(IHierarchy hierarchy) {
        if (hierarchy == null)
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);

        if (!projectedLevels.containsKey(hierarchy))
            return;
        List<LevelInfo> projectedLevelList = projectedLevels.get(hierarchy);
        // Only the first no-member level is removed per call; a hierarchy that is not projected is
        // ignored rather than treated as an error.
        for (int i = 0; i < projectedLevelList.size(); i++)
            if (projectedLevelList.get(i).isFromNoMember()) {
                projectedLevelList.remove(i);
                return;
            }
    }
    
    /* For all hierarchies, removes the first (highest) level that comes from a no member reference */
    public void removeNoMemberLevels() {
        for (IHierarchy hierarchy : getHierarchyInfo().getProjectedHierarchies())
            removeNoMemberLevels(hierarchy);
    }
	    
	public ILevel getHighestProjectedLevel(IHierarchy hierarchy)
	{	
		if( hierarchy == null )
			throwInternalError(ERR_MSG_INVALID_HIER_ARG);

		if(!projectedLevels.containsKey(hierarchy))
			return null;		
		
		List<LevelInfo> projectedLevelList = projectedLevels.get(hierarchy);

		if(projectedLevelList.size() > 0)
			return projectedLevelList.get(0);
		else
			return null;
	}
	
	public ILevel getLowestProjectedLevel(IHierarchy hierarchy)
	{	
		if( hierarchy == null )
			throwInternalError(ERR_MSG_INVALID_HIER_ARG);

		if(!projectedLevels.containsKey(hierarchy))
			return null;		
		
		List<LevelInfo> projectedLevelList = projectedLevels.get(hierarchy);
		
		if(projectedLevelList.size() > 0)
			return projectedLevelList.get(projectedLevelList.size() - 1);
		else
			return null;
	}
	
	
	/* Methods for comparing projected levels */
	
	/* Checks if a particular level is projected by an MDXLevelInfo */
	public boolean projectsLevel(ILevel level)
	{
		if(level == null)
			throwInternalError(ERR_MSG_INVALID_LEVEL_ARG);

		IHierarchy hierarchy = level.getHierarchy();
		if(hierarchy == null)
			throwInternalError(ERR_MSG_INVALID_HIER_ARG);
		
		if (projectedLevels.containsKey(hierarchy))
		{
			List<LevelInfo> projectedLevelList = this.projectedLevels.get(hierarchy);
					
			if(projectedLevelList.contains(level))
				return true;								
		}
		return false;
	}
	
	/* Checks if the sourceLevelInfo object and another MDXLevelInfo project the same levels */
	public boolean compareProjectedLevels(MDXLevelInfo mdxLevelInfo)
	{
	    // A quick size check before the key sets are compared.
	    if(projectedLevels.size() != mdxLevelInfo.projectedLevels.size())
	        return false;
	    
		Set<IHierarchy> keySet1 = this.projectedLevels.keySet();
		Set<IHierarchy> keySet2 = mdxLevelInfo.projectedLevels.keySet();
		
		if (!keySet1.equals(keySet2))
			return false;
		
		Iterator<IHierarchy> it = keySet1.iterator();
		
		while (it.hasNext()) 
		{
			IHierarchy hier = it.next();

			if (!compareProjectedLevels(mdxLevelInfo, hier))
				return false;
		}
		
		return true;
	}
    
    /* Checks if the sourceLevelInfo object and another MDXLevelInfo project the same levels for given hierarchy */
    public boolean compareProjectedLevels(MDXLevelInfo mdxLevelInfo, IHierarchy hierarchy)
    {
        if (hierarchy == null)
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
        
        if(!projectedLevels.containsKey(hierarchy) || !mdxLevelInfo.projectedLevels.containsKey(hierarchy))
            throwInternalError(ERR_MSG_HIER_NOT_PROJ_BOTH_OBJS);
         
        // List equality compares in order through LevelInfo.equals, so flags are ignored and only
        // the levels and their order matter.
        if(projectedLevels.get(hierarchy).equals(mdxLevelInfo.projectedLevels.get(hierarchy)))
            return true;
        else
            return false;
    }
	
	/* Checks if any projected levels in this MDXLevelInfo and a parameter MDXLevelInfo are identical (even just one). Returns 
	 * false if two MDXLevelInfo objects have the same hierarchies but do not have the same levels.
	 */
    public boolean projectedLevelsOverlap(MDXLevelInfo mdxLevelInfo)
    {   
        Set<IHierarchy> hierarchies = this.projectedLevels.keySet();
        Iterator<IHierarchy> it = hierarchies.iterator();
        
        while( it.hasNext() )
        {
            IHierarchy hierarchy = it.next();
            
            if( projectedLevelsOverlap(mdxLevelInfo, hierarchy) )
                return true;
        }   
        return false;                   
    }
    
   /* Checks if any projected levels in this MDXLevelInfo and a parameter MDXLevelInfo are identical (even just one) for the given hierarchy 
    * false if two MDXLevelInfo objects have the same hierarchies but do not have the same levels.
    */  
    public boolean projectedLevelsOverlap( MDXLevelInfo mdxLevelInfo, IHierarchy hierarchy )
    {
        // A hierarchy missing from either object counts as no overlap instead of an error.
        if( !projectedLevels.containsKey(hierarchy) || !mdxLevelInfo.projectedLevels.containsKey(hierarchy) )
            return false;
        
        List<LevelInfo> projectedLevelList = this.projectedLevels.get(hierarchy);
        
        if( projectedLevelList.size() == 0 )
            return false;
                    
        for( LevelInfo curLevel : projectedLevels.get(hierarchy) )
            if( mdxLevelInfo.projectsLevel(curLevel) )
                return true;
                    
        return false;                   
    } 
    

	public boolean isLowestLevelProj( IHierarchy hierarchy )
	{
		if( projectedLevels.containsKey(hierarchy) )
		{
			ILevel lowestLevelProj = getLowestProjectedLevel(hierarchy);
			
			if (lowestLevelProj == null )
				return false;
			
			int lowestLevelProjIdx = lowestLevelProj.getIndex();
			// The lowest level of the hierarchy has index getLevelCount() - 1; example: with 4
			// levels it is 3.
			int lowestLevelIdx = hierarchy.getLevelCount() - 1;
			
			if( lowestLevelProjIdx == lowestLevelIdx )
				return true;
		}
		return false;
	}
	
	// returns true only if there is at least one hierarchy and every hierarchy
	// of this MDXLevelInfo object projects at least one level
	public boolean projectsLevels()
	{
		// An object with no hierarchies returns false, so isEmpty is true for it; a single
		// hierarchy with an empty list also makes this false.
		boolean foundLevels = false;
		for(IHierarchy hierarchy : projectedLevels.keySet()) {
		    if( projectedLevels.get(hierarchy).size() == 0)
		        return false;
		    foundLevels = true;
		}
		return foundLevels;
	}
	
    
    /* Methods to change given projected level description in LevelInfo */
    
    public void adjustProjectedLevelsByOffset( IHierarchy hierarchy, int levelOffset )
    {
        if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
            
        if( !projectedLevels.containsKey(hierarchy) )
        	throwInternalError(ERR_MSG_HIER_NOT_PROJ);
        
        List<LevelInfo> levelList = projectedLevels.get(hierarchy); 
       
        if( levelList.size() == 0 )
            return;
        
        // ragged hierarchies project a whole range of levels from the shifted boundary
        if( hierarchy.isRagged() ) {
            adjustProjectedLevelsByOffsetRagged(hierarchy, levelOffset);
        } else {
            // if not ragged, shift every projected level by the offset, dropping those outside the hierarchy
            if( levelOffset != 0 ) {
                List<LevelInfo> newLevelList = new LinkedList<LevelInfo>();
                for( LevelInfo levelInfo : levelList ) {
                    // Example with four levels and projected indices 1 and 3: an offset of 1 gives
                    // 2 only, since 4 is outside the hierarchy. Fresh wrappers are created, so
                    // existing flags are lost.
                    int newLevelIndex = levelInfo.getIndex() + levelOffset;
                    if (newLevelIndex >= 0 && newLevelIndex < hierarchy.getLevelCount()) {
                        LevelInfo newLevelInfo = toLevelInfo(hierarchy.getLevel(newLevelIndex));
                        newLevelList.add(newLevelInfo);
                    }
                }
                
                replaceProjectedLevels(hierarchy, newLevelList);
            }
        }
    }
    
    private void adjustProjectedLevelsByOffsetRagged( IHierarchy hierarchy, int levelOffset )
    {
        List<LevelInfo> levelList = projectedLevels.get(hierarchy);
        List<LevelInfo> newLevelList = new LinkedList<LevelInfo>();
        // Example with levels 0 to 4 and highest projected level 1: an offset of 2 projects levels
        // 3 and 4. With lowest projected level 3 and an offset of -1, levels 0 to 2 are projected.
        if( levelOffset >= 0 ) {
            int levelIndex = levelList.get(0).getIndex();
            
            for( ILevel level : hierarchy.getLevels() )
                // all levels at or below the shifted highest projected level
                if (level.getIndex() >= levelIndex + levelOffset)
                    newLevelList.add(toLevelInfo(level));
            
        } else {
            int levelIndex = levelList.get(levelList.size() - 1).getIndex();
            
            // all levels at or above the shifted lowest projected level
            for( ILevel level : hierarchy.getLevels() ) 
                if (level.getIndex() <= levelIndex + levelOffset)
                    newLevelList.add(toLevelInfo(level));
        } 
        replaceProjectedLevels(hierarchy, newLevelList);
    }
    
    // projects all levels of the hierarchy down to the lowest currently projected level
    public void adjustProjectedLevelsToAscendants( IHierarchy hierarchy )
    {
        if( hierarchy == null )
            throwInternalError(ERR_MSG_INVALID_HIER_ARG);
            
        if( !projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_NOT_PROJ);
        
        if( getNumProjectedLevels(hierarchy) == 0 )
            return;
        
        ILevel lowestLevel = getLowestProjectedLevel(hierarchy);
        List<LevelInfo> newLevelList = new LinkedList<LevelInfo>();
            
        // Example: with a lowest projected level of 2, levels 0, 1 and 2 are projected; new
        // wrappers replace the old ones, so previous flags are dropped.
        for( ILevel level : hierarchy.getLevels() )
            if (level.getIndex() <= lowestLevel.getIndex())
                newLevelList.add(toLevelInfo(level));
        
        replaceProjectedLevels(hierarchy, newLevelList);
    }
    
    // set the projected levels to the given level if the lowest projected level is at or below it, otherwise clear them
    public void adjustProjectedLevelsToLevel( ILevel level )
    {
        if( level == null )
            throwInternalError(ERR_MSG_INVALID_LEVEL_ARG);
        
        IHierarchy hierarchy = level.getHierarchy();
            
        if( !projectedLevels.containsKey(hierarchy) )
            throwInternalError(ERR_MSG_HIER_NOT_PROJ);
        
        if( getNumProjectedLevels(hierarchy) == 0 )
            return;
        
        // try and retrieve any flags already set (i.e. result of previous calculations) for this projected level 
        LevelInfo levelInfo = null;
        // Found by compareTo so an existing wrapper is reused and its flags survive the clear
        // below.
        for( LevelInfo projectedLevelInfo : projectedLevels.get(hierarchy) ) {
            if( projectedLevelInfo.compareTo(level) == 0 ) {
                levelInfo = projectedLevelInfo;
                break;
            }  
        }
        
        boolean returnLevel = false;
        ILevel lowestLevel = getLowestProjectedLevel(hierarchy);
        // Level indices increase downward, so a lowest projected index at or above the given index
        // means the given level is at or above the deepest projected one.
        if( lowestLevel.getIndex() >= level.getIndex() )
            returnLevel = true;
       
        // Clearing happens in both outcomes; if the level is below every projected level the
        // hierarchy is left with no levels.
        clearProjectedLevels(hierarchy); 
        if( returnLevel ) {
            if( levelInfo == null )
                levelInfo = toLevelInfo(level);
            projectedLevels.get(hierarchy).add(levelInfo);
        }
    }


	/* This class provides a wrapper for level objects and records whether the projected level comes from cube members,
	 * calculated members or no member references. All ILevel methods are delegated to the wrapped level.
	 */
	public final class LevelInfo implements ILevel {
        private ILevel mLevel;      
		private boolean mbCubeMember = true;
        private boolean mbCalculatedMember = false;
        private boolean mbNoMember = false;
		
		public String getName() {
            return mLevel.getName();
        }
		
		public String getUniqueName() {
            return mLevel.getUniqueName();
        }
		public Set<String> getAvailableProperties() {
            return mLevel.getAvailableProperties();
        }
		public Object getProperty( String propertyName ) {
            return mLevel.getProperty(propertyName);
        }
		
		public IDataType getDataType() {
            return mLevel.getDataType();
        }
		
		public MetadataConnection getConnection() {
            return mLevel.getConnection();
        }
		
		public IMetadata getParentObject() {
            return mLevel.getParentObject();
        }
		public List<IMetadata> getChildMetadataObjects() {
            return mLevel.getChildMetadataObjects();
        }
        
        public List<IMetadata> getDescendantMetadataObjectsSkipFolders()
        {
            return mLevel.getDescendantMetadataObjectsSkipFolders();
        }
		
		public MetadataType getObjectType() {
            return mLevel.getObjectType();
        }
		public String getV5UniqueName() {
            return mLevel.getV5UniqueName();
        }
		public String getID() {
            return mLevel.getID();
        }
		
		public boolean hasChildMetadataObjects() {
            return mLevel.hasChildMetadataObjects();
        }
		
		public String getDescription() {
            return mLevel.getDescription();
        }
		
		public String getScreenTip() {
            return mLevel.getScreenTip();
        }
		
		public String getUniqueID() {
            return mLevel.getUniqueID();
        }
		
		public String getCaption() {
            return mLevel.getCaption();
        }
		
		public BeanPropertySupport getBeanPropertySupport() {
            return mLevel.getBeanPropertySupport();
        }
		
		public int compareTo(Object other) {
		    if (other instanceof LevelInfo)
		        return mLevel.compareTo(((LevelInfo) other).mLevel);
		    else
		        return mLevel.compareTo(other);
        }

        public IMember getMember( String memberUniqueName ) {
            return mLevel.getMember(memberUniqueName);
        }

        public List<IMember> getMembers() {
            return mLevel.getMembers();
        }
		
		public List<IMember> getMembers(int startIndex, int count) {
            return mLevel.getMembers(startIndex, count);
        }
		
		public IHierarchy getHierarchy() {
            return mLevel.getHierarchy();
        }
		
		public ILevel getPreviousLevel() {
            return mLevel.getPreviousLevel();
        }
		
		public ILevel getNextLevel() {
            return mLevel.getNextLevel();
        }
		
		public boolean isLeafLevel() {
            return mLevel.isLeafLevel();
        }
		
		public boolean isRootLevel() {
            return mLevel.isRootLevel();
        }
		
		public int getCardinality() {
            return mLevel.getCardinality();
        }

        public List<IProperty> getMemberProperties() {
            return mLevel.getMemberProperties();
        }
		
		public int getIndex() {
            return mLevel.getIndex();
        }

        public IDimension getDimension() {
            return mLevel.getDimension();
        }
		
        public IProperty getMemberProperty(String name) {
            return mLevel.getMemberProperty(name);
        }
        
        public boolean isUnique() {
            return mLevel.isUnique();
        }
        
        public double getOrderOfMagnitude() {
            return mLevel.getOrderOfMagnitude();
        }
        
        public boolean isAutoGenerated() {
            return mLevel.isAutoGenerated();
        }
		
		/* 
		 * @param level        	  	 : The model ILevel for the level wrapped
		 * @param isCube 	 : True if the level comes from a cube member
		 * @param isCalc 	 : True if the level comes from a calculated member
		 * @param isNoMember 	 : True if the level comes from a no member reference
		 */		
		public LevelInfo(ILevel level, boolean isCube, boolean isCalc, boolean isNoMember)
		{
			mLevel = level;
			mbCubeMember = isCube;
	        mbCalculatedMember = isCalc;
	        mbNoMember = isNoMember;
		}
		
		public ILevel getLevel() { return mLevel; }
		
		public boolean isFromCube() { return mbCubeMember; }
        
		public boolean isFromCalculation() { return mbCalculatedMember; }
        
        public boolean isFromNoMember() { return mbNoMember; }
        
        /* True if the level comes from a cube member or a no member reference, i.e. not only from calculations */
        public boolean hasNonCalculation() {
            boolean result = isFromCube();
            if (!result && isFromNoMember())
                result = true;
            return result;
        }
        
        // need to override equals in order for projectedLevels.contains to work - I.e. to ensure levelInfo not already present
        public boolean equals(Object other) {
            // Equality and hashing delegate to the wrapped level, so a wrapper equals its bare
            // level and any other wrapper of it; flags never affect equality, which lets indexOf
            // and contains find a level whatever its origin flags.
            if (other instanceof LevelInfo)
                return mLevel.equals(((LevelInfo) other).mLevel);
            else
                return mLevel.equals(other);
        }
        
        /**
         * Kept consistent with equals so the wrapper hashes like the wrapped level; changing one
         * without the other breaks lookups in hashed collections.
         */
        public int hashCode() {
            return mLevel.hashCode();
        }
        
        /**
         * Flags are only ever set, never cleared, so merging gives the logical OR of both objects'
         * origins.
         */
        protected void updateFlags(LevelInfo other) {
            if (!isFromCube() && other.isFromCube())
                mbCubeMember = true;
            if (!isFromCalculation() && other.isFromCalculation())
                mbCalculatedMember = true;
            if (!isFromNoMember() && other.isFromNoMember())
                mbNoMember = true;
        }
        
        
        public String toString(){return mLevel.toString();}

        /**
         * These members return fixed values and do not consult the wrapped level.
         */
        public boolean isDMR() {
            return false;
        }

        public boolean isMFW() {
            return false;
        }

        public IMetadata getParentObjectSkipFolders() {
            return null;
        }

        public boolean isAccessible() {
            return false;
        }

        public void setParentMetadataObject(IMetadata parent) {
        }

        public ISortItem[] getSortItems() {
            return mLevel.getSortItems();
        }

        public IMultiRequestHandle[] getHandles() {

            return null;
        }

        public boolean isHidden() {
            
            return false;
        }

        public boolean isVisible(boolean inShortcut) {
            return false;
        }
	}
	
	/* Common error messages and exceptions */
	private static final String ERR_MSG_HIER_NOT_PROJ 			    = "The hierarchy is not a projected hierarchy.";
	private static final String ERR_MSG_HIER_NOT_PROJ_BOTH_OBJS	    = "The hierarchy is not a projected in both MDXLevelInfo objects.";
	private static final String ERR_MSG_INVALID_LEVEL_ARG 		    = "The level argument is invalid.";
	private static final String ERR_MSG_INVALID_LEVEL_LIST_ARG 	    = "The level list argument is invalid.";
	private static final String ERR_MSG_INVALID_HIER_ARG            = "The hierarchy argument is invalid.";
	private static final String ERR_MSG_HIER_ALREADY_PROJ 		    = "The hierarchy already belongs to the projected hierarchy list.";
	public static final String ERR_MSG_INVALID_LEVEL_INDEX_ARG      = "The level index argument is invalid.";	

    /**
     * Always throws; every message is reported under the same internal-error key.
     */
    public void throwInternalError(String errMsg) {
        throw new XQERuntimeException(XQEMessageKeys.PLN_MDXLevelInfoInternalError_INTERNAL, errMsg);
    }
    
}
