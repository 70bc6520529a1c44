package com.norbevia.xqe.data.providers.olap.mdds.metadata.cache;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.record.LevelRecord;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class represents the cache implementation for LevelRecords
 * of parent-child hierarchies.
 * 
 */
public class ParentChildLevelsCache{
	/**
	 * Mappings from dimensions and hierarchies to levels; used for efficient
	 * retrieval of levels satisifying various conditions. 
	 * */
	private final Map<String, List<LevelRecord>> levelsInDimensions = new HashMap<String, List<LevelRecord>>();
	private final Map<String, List<LevelRecord>> levelsInHierarchies = new HashMap<String, List<LevelRecord>>();
	
	/** The map of all known LevelRecords by their keys */
	private final Map<LevelRecordKey, LevelRecord> allLevels = new HashMap<LevelRecordKey,LevelRecord>();

	/**
	 * Constructs a new ParentChildLevelsCache.
	 */
	public ParentChildLevelsCache() {
	}
	
	
	/**
	 * With no level restriction, the hierarchy name takes precedence over the dimension name. A
	 * level lookup needs both the dimension and hierarchy names; with only one of them an empty
	 * list is returned. The result is always a new list.
	 */
	public List<LevelRecord> getLevels(IRestrictions restrictions){
		List<LevelRecord> levels = new LinkedList<LevelRecord>();
		String dun = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
		String hun = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
		String lun = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
		Integer ln = (Integer)restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
		
		if(lun == null && ln == null){
			if(hun != null){
				List<LevelRecord> set = levelsInHierarchies.get(hun);
				if(set != null){
					levels.addAll(set);
				}
			} else if (dun != null) {
				List<LevelRecord> set = levelsInDimensions.get(dun);
				if(set != null){
					levels.addAll(levelsInDimensions.get(dun));
				}

			} else {
				levels.addAll(allLevels.values());
			}
		} else if (hun != null && dun != null) {
			// Use the key to return the value
			LevelRecordKey key = null;
			if(ln != null){
				key = new LevelRecordKey(dun, hun, ln.intValue());
			} else {
				key = new LevelRecordKey(dun, hun, lun);
			}
			
			LevelRecord record = allLevels.get(key);
			if(record != null){
				levels.add(record);
			}
		}
		return levels;
	}
	
	/**
	 * Retrieve all the known LevelRecords for the hierarchy
	 * @param hun hierarchy unique name
	 * 
	 * @return the LevelRecords of the hierarchy, or null if the hierarchy isn't loaded
	 */
	public List<LevelRecord> getLevelsForHierarchy(String hun){
		return levelsInHierarchies.get(hun);
	}
	
	private void add(LevelRecord record){
		if (record != null) {
			String dun = record.getDimensionUniqueName();
			String hun  = record.getHierarchyUniqueName();
			int ln = record.getLevelNumber();
			
			LevelRecordKey key = new LevelRecordKey(dun,hun,ln);
			
			// The first record added for a key is kept
			if (!allLevels.containsKey(key)){
				allLevels.put(key, record);
			}
		}
	}
	
	/**
	 * A hierarchy map entry replaces any earlier list for that hierarchy; the dimension list is
	 * the concatenation of all given hierarchies.
	 */
	public void add(String dun, Map<String, List<LevelRecord>> records){
		List<LevelRecord> allLvs = new LinkedList<LevelRecord>();
		for (String hun: records.keySet()) {
			List<LevelRecord> lvs = records.get(hun);
			levelsInHierarchies.put(hun, lvs);
			allLvs.addAll(lvs);
			for (LevelRecord lv : lvs) {
				add(lv);
			}
		}
		levelsInDimensions.put(dun, allLvs);
	}
	
	/**
	 * The caller's list is stored as is, not copied, so later changes to it show up in the cache.
	 */
	public void add(String hun,List<LevelRecord> records){
		for (LevelRecord lr : records) {
			add(lr);
		}
		levelsInHierarchies.put(hun, records);
	}
	
	public boolean isHierarchyLoaded(String hun){
		return levelsInHierarchies.containsKey(hun);
	}

	public boolean isDimensionLoaded(String dun){
		return levelsInDimensions.containsKey(dun);
	}
	
	public int size(){
		return allLevels.size();
	}
	
	public boolean isEmpty(){
		return allLevels.isEmpty();
	}
	
	public void clear(){
		allLevels.clear();
		levelsInDimensions.clear();
		levelsInHierarchies.clear();
	}
}
