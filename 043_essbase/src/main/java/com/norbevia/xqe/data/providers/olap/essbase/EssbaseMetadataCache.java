/*
 * Caches Essbase metadata for one connection. Some of it is raw API objects (catalogs, cubes,
 * dimensions, root members) that callers fill through the returned live maps. The rest is derived
 * records: dimension items, hierarchy and level records, members, properties and property
 * captions. getDimension is the main read path: on a miss it looks up the raw IEssDimension, and
 * loadDimension then registers a dimension item and rebuilds its level and hierarchy records from
 * the dimension's generations. Levels are built before the hierarchy record because the
 * parent-child flag comes from the generation scan. Member selections are always opened and
 * released through the shared connection, and release() empties the caches and drops the current
 * cube.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.metadata.EssGenOrLevel;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EssbaseMetadataCache {

	//
	// String constants
	//
	static final String STR_CATALOG = "; catalog=";
	
	static final String STR_CUBE = "; cube=";
	
	static final String STR_DIMENSION = "; dimension=";
	
	/**
	 * A log line is built as MESS1 or MESS2, then the name, then MESS3 for a new cache entry or
	 * MESS4 for a cache hit.
	 */
	private static final String STR_LOG_MESS1 = "Metadata cache: dimension \"";
	
	private static final String STR_LOG_MESS2 = "Metadata cache: member \"";
	
	private static final String STR_LOG_MESS3 = "\" added to the cache.";
	
	private static final String STR_LOG_MESS4 = "\" retrieved from the cache.";

	
	/**
	 * The getter returns this map itself, so callers populate it directly. A LinkedHashMap keeps
	 * insertion order.
	 */
	private Map<String, IEssOlapApplication> essCatalogMap;
	
	/**
	 * The outer key is the catalog name; getCubeMap(catalogName) returns the inner cube map for
	 * that catalog.
	 */
	private Map<String, Map<String, IEssCube>> essCubeMap;
	
	/**
	 * Raw API dimensions keyed by name. getDimension reads it only when a dimension has no cached
	 * item yet.
	 */
	private Map<String, IEssDimension> essDimensionMap;
	
	/**
	 * The current cube; the load methods read its catalog and cube names for trace output.
	 */
	private IEssCube essConnectionCube;
	
	private Map<String, IEssMember> essRootMemberMap;
	
	/**
	 * Maps a member name to its alias names map. release() empties each inner map before clearing
	 * this one.
	 */
	private Map<String, Map<String, String>> rootMemberAliasNames;
	
	/**
	 * Dimension items built by addDimension, keyed by the dimension name the API reports.
	 */
	private Map<String, EssbaseDimensionCacheItem> dimensionCache;
	
	/**
	 * Holds a one-element set per dimension name, written by loadHierarchies.
	 */
	private Map<String, Set<HierarchyRecord>> hierarchyCache;
	
	/**
	 * Each value is a TreeSet ordered by level number, written by loadLevels.
	 */
	private Map<String, Set<LevelRecord>> levelCache;
	
	/**
	 * Keyed by parent and member name. The parent is null for non-shared members and set only for
	 * shared ones.
	 */
	private Map<EssbaseMemberCacheKey, EssbaseMemberCacheItem> memberCache;
	
	/**
	 * A key may map to null, which is why isDimensionPropertiesCached and isPropertiesExist can
	 * disagree.
	 */
	private Map<String, List<EssbasePropertyCacheItem>> propertyCache;
	
	/**
	 * The named set and macro caches stay null until createNamedSetCache or createMacroCache is
	 * called, so their getters can return null.
	 */
	private Map<String, EssbaseNamedSet> namedSetCache;
	
	private Map<String, EssbaseMacro> macroCache;
	
	private String measureDimensionName;
	
	/**
	 * The key is the property name concatenated with the alias table name (see
	 * getPropertyCaptions).
	 */
	private Map<String, Map<String, String>> propertyCaptions;
	
	private String[] essAliasTableNames;
	
	private final EssbaseConnection connection;
	
	private final EssbaseWrappers essbaseAPI;
	
	/**
	 * Only stored and returned here; it is false until set.
	 */
	private boolean isDuplicateMembersAllowed;

	private final XQELogger logger;
	
	/**
	 * Only held for other code through the getter and setter; this class does not read it.
	 */
	private CancelManager cancelManager; 
	

	/**
	 * Orders level records by level number only. Two records with the same number compare equal,
	 * and a TreeSet keeps just the first. getLevelRecords assigns distinct numbers 0, 1, 2, … so
	 * none are dropped.
	 */
	private class LevelRecordComparator implements Comparator<LevelRecord> {
            
            LevelRecordComparator() {}

            @Override
            public int compare(LevelRecord rec0, LevelRecord rec1) {
                int level0 = rec0.getLevelNumber();
                int level1 = rec1.getLevelNumber();

                return (level0 - level1);
            }
	}

	/**
	 * theConnection must be non-null, because the API wrapper is taken from it at construction.
	 */
	public EssbaseMetadataCache(final EssbaseConnection theConnection) {

		this.essCatalogMap = new LinkedHashMap<String, IEssOlapApplication>();
		this.essCubeMap = new LinkedHashMap<String, Map<String, IEssCube>>();
		this.essDimensionMap = new LinkedHashMap<String, IEssDimension>();
		this.essConnectionCube = null;
		this.essRootMemberMap = new LinkedHashMap<String, IEssMember>();
		this.rootMemberAliasNames = new HashMap<String, Map<String, String>>();
		this.dimensionCache = new LinkedHashMap<String, EssbaseDimensionCacheItem>();
		
		this.hierarchyCache = new LinkedHashMap<String, Set<HierarchyRecord>>();
		this.levelCache = new HashMap<String, Set<LevelRecord>>();
		this.memberCache = new HashMap<EssbaseMemberCacheKey, EssbaseMemberCacheItem>();
		this.propertyCache = new HashMap<String, List<EssbasePropertyCacheItem>>();
                 
		this.namedSetCache = null;
		this.macroCache = null;
		this.measureDimensionName = null;
		
		this.propertyCaptions = new HashMap<String, Map<String, String>>();
		this.essAliasTableNames = null;
		this.connection = theConnection;
		this.essbaseAPI = connection.getEssAPI();
		this.isDuplicateMembersAllowed = false;
		// The logger is created at TRACE level; each log step is guarded by isOn() so message
		// strings are built only when tracing.
		this.logger = XQELog.getLogger(ServiceEnumeration.XQEODP, "Essbase", "Metadata", LogLevel.TRACE);
	}

	//
	// Get and set methods
	//
	
	public final boolean isDuplicateMembersAllowed() {
		// The flag is only stored here; nothing in this class changes behaviour based on it.
		return isDuplicateMembersAllowed;
	}

	public final void setDuplicateMembersAllowed(boolean isDuplicateMembersAllowedFlag) {
		this.isDuplicateMembersAllowed = isDuplicateMembersAllowedFlag;
	}
	
	public Map<String, EssbaseNamedSet> createNamedSetCache() {
		// Each call replaces any earlier cache with a new empty map, dropping prior entries. The
		// caller fills the returned map.
		namedSetCache = new LinkedHashMap<String, EssbaseNamedSet>();
		return namedSetCache;
	}
	
	public Map<String, EssbaseMacro> createMacroCache() {
		// Same as createNamedSetCache: earlier macros are discarded on each call.
		macroCache = new LinkedHashMap<String, EssbaseMacro>();
		return macroCache;
	}
	
	//
	// Cache methods
	//

	
	/**
	 * get Map of catalogs
	 */
	public Map<String, IEssOlapApplication> getCatalogMap() {
		return essCatalogMap;
	}

	/**
	 * get Map of cubes
	 */
	public Map<String, Map<String, IEssCube>> getCubeMap() {
		return essCubeMap;
	}

	/**
	 * get Map of cubes for a specified catalog name
	 * 
	 * @param catalogName
	 */
	public Map<String, IEssCube> getCubeMap(String catalogName) {
		// Returns null when no cube map has been registered for the catalog.
		return essCubeMap.get(catalogName);
	}
		
	/**
	 * get Map of EssDimension items
	 */
	public Map<String, IEssDimension> getEssDimensionMap() {
		return essDimensionMap;
	}
		
	/**
	 * get active EssCube
	 */
	public final IEssCube getEssConnectionCube() {
		return essConnectionCube;
	}
	
	public Map<String, IEssMember> getEssRootMemberMap() {
		
		return essRootMemberMap;
	}
	
	public Map<String, Map<String, String>> getRootMemberAliasNames() {
		return rootMemberAliasNames;
	}
	
	public Map<String, String> getRootMemberAliasNames(String memberName) {
		return rootMemberAliasNames.get(memberName);
	}
		
	/**
	 * set active EssCube
	 */
	public void setEssConnectionCube(IEssCube cube) {
		this.essConnectionCube = cube;
	}
		
	/**
	 * get hierarchy cache of a dimension
	 */
	public Set<HierarchyRecord> getDimensionHierarchyCache(final String dimensionName) {
		// Returns null until the dimension has been loaded through loadDimension or getDimension.
		return hierarchyCache.get(dimensionName);
	}
		
	/**
	 * get level cache of a dimension
	 */
	public Set<LevelRecord> getDimensionLevelCache(final String dimensionName) {
		return levelCache.get(dimensionName);
	}

	/**
	 * get Map of macro caches
	 */	
	public Map<String, EssbaseMacro> getMacroCache() {
		return macroCache;
	}
	
	/**
	 * get Map of named sets cache
	 */	
	public Map<String, EssbaseNamedSet> getNamedSetCache() {
		return namedSetCache;
	}
		
	/**
	 * find dimension by dimensionName
	 */ 
	public EssbaseDimensionCacheItem findDimension(String dimensionName) {
		// This is a lookup only. Unlike getDimension it never loads, so a miss returns null.
		return dimensionCache.get(dimensionName);
	}
	
	/**
	 * get dimension by dimensionName
	 */ 
	public EssbaseDimensionCacheItem getDimension(String dimensionName) {
		// For example, the first getDimension("Year") misses dimensionCache and finds the
		// IEssDimension in essDimensionMap. loadDimension then caches the item and builds its
		// hierarchy and level records. Later calls return the cached item directly.
		EssbaseDimensionCacheItem cachedDimension = findDimension(dimensionName);

		if (cachedDimension == null) {
			IEssDimension essDimension = getEssDimensionMap().get(dimensionName);
			if (essDimension == null) {
				// A name that is in neither cache is rejected, with the name as the message
				// argument.
				throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_DIMENSION_NAME, dimensionName);
			}
				
			cachedDimension = loadDimension(essDimension);
		}

		return cachedDimension;
	}

	/**
	 * 	find Member
	 * 
	 * @param parentName
	 * 
	 * @param memberName
	 */
	public EssbaseMemberCacheItem findMemberCacheItem(String parentName, String memberName) {
		// A fresh key is built per lookup. The HashMap matches by equals and hashCode, so the
		// parent and member name pair decides the hit.
		EssbaseMemberCacheKey searchKey = new EssbaseMemberCacheKey(parentName, memberName);
		
		return memberCache.get(searchKey);
	}
	
	public void putMemberCacheItem(String parentName, String memberName, EssbaseMemberCacheItem item) {
		EssbaseMemberCacheKey searchKey = new EssbaseMemberCacheKey(parentName, memberName);
			
		// An existing entry under the same parent and name pair is replaced.
		memberCache.put(searchKey, item);
	}
	
	/**
	 * get name of measure dimension
	 */
	public String getMeasureDimensionName() {
		return measureDimensionName;
	}
	
	/**
	 * set name of measure dimension
	 * @param measureDimName
	 */
	public void setMeasureDimensionName(String measureDimName) {
		this.measureDimensionName = measureDimName;
	}
	
	/**
	 * get Array of alias table names
	 */
	public String[] getEssAliasTableNames() {
		return essAliasTableNames;
	}
		
	/**
	 * set Array of alias table names
	 */
	public void setEssAliasTableNames(String[] aliasTableNames) {
		this.essAliasTableNames = aliasTableNames;
	}
	
	/**
	 * return List of member properties
	 * 
	 * @param dimensionName
	 */
	public List<EssbasePropertyCacheItem> getCacheProperties(String dimensionName) {
		return propertyCache.get(dimensionName);
	}
	
	/**
	 * @param dimensionName
	 */
	public boolean isDimensionPropertiesCached(String dimensionName) 
	{
		// This is true even when the dimension is mapped to a null list. isPropertiesExist instead
		// requires a non-null list.
		return (propertyCache.containsKey(dimensionName));
	}
	
	/**
	 * @param dimensionName
	 */
	public boolean isPropertiesExist(String dimensionName) {
		boolean isExisting = false;
		
		// A key stored with a null list counts as absent here.
		List<EssbasePropertyCacheItem> properties = propertyCache.get(dimensionName);
		if (properties != null) {
			isExisting = true;
		}
		
		return isExisting;
		
	}
	
	/**
	 * stores cached properties in Map 
	 * @param dimensionName
	 * @param propertyCacheItems
	 */
	public void addCacheProperties(String dimensionName, List<EssbasePropertyCacheItem> propertyCacheItems) {				
		propertyCache.put(dimensionName, propertyCacheItems);	
	}
	
	/**
	 * create dimension cache item
	 * 
	 * @param essDim
	 */
	public EssbaseDimensionCacheItem loadDimension(IEssDimension essDim) {
                
		// The trace output reads essConnectionCube, so the connection cube should be set before
		// loading while tracing is on.
		if (logger.isOn()) {
			StringBuilder buf = new StringBuilder();
			buf.append("Metadata cache: loadDimension");
			buf.append(STR_CATALOG).append(essbaseAPI.getCatalogName(essConnectionCube));
			buf.append(STR_CUBE).append(essbaseAPI.getCubeName(essConnectionCube));
			buf.append(STR_DIMENSION).append(essbaseAPI.getDimensionName(essDim));
			logger.log(buf.toString());
		}
				
		// addDimension reuses an existing item. loadHierarchies still runs every time, so each
		// call re-reads generations and replaces the hierarchy and level entries.
		EssbaseDimensionCacheItem dimension = addDimension(essDim);

		loadHierarchies(dimension);

		return dimension;
	}
		
	/**
	 * add IEssDimension essDimension to dimensionCache
	 */
	public EssbaseDimensionCacheItem addDimension(IEssDimension essDimension) {
		String dimensionName = essbaseAPI.getDimensionName(essDimension);
		
		EssbaseDimensionCacheItem dimension = findDimension(dimensionName);
		
		if (dimension == null) {
			// A new item is registered under the API-reported name; later adds with that name hit
			// this entry.
			dimension = new EssbaseDimensionCacheItem(connection);
			
			dimension.setCacheDimension(essDimension);
			dimensionCache.put(dimensionName, dimension);

			if (logger.isOn()) {
				StringBuilder buf = new StringBuilder();
				buf.append(STR_LOG_MESS1).append(dimensionName).append(STR_LOG_MESS3);
				logger.log(buf.toString());
			}
		} else if (logger.isOn()) {
			StringBuilder buf = new StringBuilder();
			buf.append(STR_LOG_MESS1).append(dimensionName).append(STR_LOG_MESS4);
			logger.log(buf.toString());
		}
		
		return dimension;
	}

	private void loadHierarchies(EssbaseDimensionCacheItem dimension) {
		if (logger.isOn()) {
			StringBuilder buf = new StringBuilder();
			buf.append("Metadata cache: loadHierarchies");
			buf.append(STR_CATALOG).append(essbaseAPI.getCatalogName(essConnectionCube));
			buf.append(STR_CUBE).append(essbaseAPI.getCubeName(essConnectionCube));
			buf.append(STR_DIMENSION).append(dimension.getName());
			logger.log(buf.toString());
		}
		
		// The returned set replaces any earlier hierarchy entry for this dimension.
		Set<HierarchyRecord> newCache = setHierarchyCache(dimension);
		String dimensionName = dimension.getName();					
	
		hierarchyCache.put(dimensionName, newCache);
	}	
		
	private Set<HierarchyRecord> setHierarchyCache(EssbaseDimensionCacheItem dimension) {
		// Levels must be loaded first, because their generation scan decides the parent-child flag
		// stored on the hierarchy record.
		boolean isParentChild = loadLevels(dimension);
	
		// Each dimension gets exactly one hierarchy, named after the dimension itself.
		Set<HierarchyRecord> newCache = new HashSet<HierarchyRecord>(1);
		newCache.add(createHierarchyRecord(dimension, null, isParentChild));
		
		return newCache;
	}
	
	private HierarchyRecord createHierarchyRecord(EssbaseDimensionCacheItem dimension, 
	    			Map<String, String> aliasTableNames, boolean isParentChild) {
	    	
		HierarchyRecord hierarchyRec = new HierarchyRecord();
	    	
		String dimensionName = dimension.getName();
		hierarchyRec.setName(dimensionName.intern()); //always use interned strings
		String hun = EssbaseMetadataNames.createHierarchyUniqueName(dimensionName);
		hierarchyRec.setUniqueName(hun);
		String description = dimension.getDescription();
		if (description != null) {
			hierarchyRec.setDescription(description);
		}
		hierarchyRec.setCatalogName(dimension.getCatalogName());
		hierarchyRec.setCubeName(dimension.getCubeName());
		hierarchyRec.setDimensionUniqueName(dimension.getUniqueName());
		// The cardinality and the balanced flag are copied from the dimension item; the ragged
		// flag is always false.
		hierarchyRec.setCardinality(dimension.getCardinality());
	
		// The default member unique name is derived from the dimension name alone.
		String defaultMUN = UniqueNameGenerator.createUniqueName(dimensionName);
		hierarchyRec.setDefaultMemberUniqueName(defaultMUN);
		hierarchyRec.setBalanced(dimension.isBalanced());
		hierarchyRec.setRagged(false);
		hierarchyRec.setParentChild(isParentChild);
		// The unique id is the same interned name set above.
		hierarchyRec.setUniqueId(hierarchyRec.getName());
		
		return hierarchyRec;
	}
	
	private boolean loadLevels(final EssbaseDimensionCacheItem dimension) {
		if (logger.isOn()) {
			StringBuilder buf = new StringBuilder();
			buf.append("Metadata cache: loadLevels");
			buf.append(STR_CATALOG).append(dimension.getCatalogName());
			buf.append(STR_CUBE).append(dimension.getCubeName());
			buf.append(STR_DIMENSION).append(dimension.getName());
			logger.log(buf.toString());
		}
			
		// Iterating this set yields levels in ascending level number.
		Set<LevelRecord> levelRecords = new TreeSet<LevelRecord>(new LevelRecordComparator());
			
		boolean isParentChild = getLevelRecords(dimension, levelRecords);		
		
		String dimensionName = dimension.getName();
		levelCache.put(dimensionName, levelRecords);

		return isParentChild;
	}

	/**
	 * Method that returns the property captions map 
	 * 
	 * @param propertName
	 * @param aliasTableName
	 */	
	public Map<String, String> getPropertyCaptions(String propertName, String aliasTableName) {		
		// The key is a plain concatenation; for example, property "Caption" with alias table
		// "Default" gives "CaptionDefault". A null alias table name is concatenated as the text
		// "null".
		String key = propertName + aliasTableName;
		return propertyCaptions.get(key);
	}
	
	/**
	 * Method that stores the property captions map 
	 * 
	 * @param propertName
	 * @param aliasTableName
	 * @param captions
	 */	
	public void addPropertyCaptions(String propertName, String aliasTableName, Map<String, String> captions) {
		// This uses the same key scheme as getPropertyCaptions, so lookups must pass the identical
		// pair. A new map replaces any earlier one.
		String key = propertName + aliasTableName;
		propertyCaptions.put(key, captions);
	}
	
	/**
	 * Fills levelRecords from the dimension's generations.
	 *
	 * @return true if no generation has an actual name (parent-child dimension)
	 */
	private boolean getLevelRecords(EssbaseDimensionCacheItem dimension, Set<LevelRecord> levelRecords) {
		String dimensionName = dimension.getName();
		// The flag starts true and turns false as soon as any generation has a non-empty actual
		// name. With zero generations the dimension counts as parent-child.
		boolean isParentChild = true;

	        IEssMemberSelection mbrSel = connection.openMbrSel();
	        IEssIterator essGenerations = essbaseAPI.getGenerations(mbrSel, dimensionName);
	        int	countEssGenerations = essbaseAPI.getCount(essGenerations);
	        
	        // The generation index becomes the level number; for example, three generations yield
	        // levels 0, 1 and 2 in API order.
	        for (int i = 0; i < countEssGenerations; i++) {
	            EssGenOrLevel generation = (EssGenOrLevel) essbaseAPI.getAt(essGenerations, i);
	
	            String name = essbaseAPI.getLevelName(generation);
	            LevelRecord levelRec = createLevelRecord(name, i, dimension);
	            levelRecords.add(levelRec);
	
	            String actualName = essbaseAPI.getActualName(generation);
	            if (actualName != null && actualName.length() > 0) {
	            	isParentChild = false;
	            }
	        }
                
                // The member selection opened above is returned to the connection once the loop
                // finishes.
                connection.releaseMbrSel(mbrSel);
                        
		return isParentChild;
	}
	
	private LevelRecord createLevelRecord(final String levelName, int levelNumber, EssbaseDimensionCacheItem dimension) {
		LevelRecord levelRec = new LevelRecord();
		levelRec.setName(levelName);
		levelRec.setCaption(levelName);
		
		String dimensionName = dimension.getName();

		String levelUniqueName = EssbaseMetadataNames.createLevelUniqueName(dimensionName, levelName);
		levelRec.setUniqueName(levelUniqueName);
		levelRec.setCatalogName(dimension.getCatalogName());
		levelRec.setCubeName(dimension.getCubeName());
		levelRec.setDimensionUniqueName(dimension.getUniqueName());
		// Every level points at the dimension's default hierarchy unique name, matching the single
		// hierarchy record.
		levelRec.setHierarchyUniqueName(dimension.getDefaultHierarchyUniqueName());
		levelRec.setLevelNumber(levelNumber);
		levelRec.setUniqueId(levelRec.getName());
		
		// The cardinality is the dimension's, not a per-level count.
		levelRec.setUniqueMemberNames(false);
		levelRec.setCardinality(dimension.getCardinality());
		
		return levelRec;
	}
	
	/**
	 * add EssMember essMember to memberCache
	 * 
	 * @param essMember	IEssMember
	 * @param memberName
	 * @param dimensionName
	 */
	public EssbaseMemberCacheItem addMember(IEssMember essMember, String memberName, String dimensionName) {
		EssbaseMemberCacheItem member = null;
		boolean isSharedMember = false;
		String parentName = null;
		
		// When essMember is null, only the non-shared slot (null parent) is searched.
		if (essMember == null) {
			member = findMemberCacheItem(null, memberName);
		} else {
			// Shared members are cached under their parent name
			if (essbaseAPI.isSharedMember(essMember)) {
				isSharedMember = true;
				
				parentName = essbaseAPI.getParentMemberName(essMember);
			}

			member = findMemberCacheItem(parentName, memberName);
		}

		if (member == null) {
	        // A selection is opened only on a cache miss, and the finally block returns it even if
	        // building the item fails.
	        IEssMemberSelection essMbrSelection = connection.openMbrSel();
	                
                try {
			member = new EssbaseMemberCacheItem(connection);
			
			// The item is stored only after setCacheMember completes, so a failure leaves no
			// partial entry in the cache.
			member.setCacheMember(essMbrSelection, essMember, memberName, dimensionName);
	
			if (isSharedMember) {
				putMemberCacheItem(parentName, memberName, member);
			} else {
				// A null essMember also lands here, because isSharedMember stays false.
				putMemberCacheItem(null, memberName, member);
			}
	
			if (logger.isOn()) {
				StringBuilder buf = new StringBuilder();
				buf.append(STR_LOG_MESS2).append(memberName).append(STR_LOG_MESS3);
				logger.log(buf.toString());
			}
                }
                finally {
    	            connection.releaseMbrSel(essMbrSelection);
                }
		} else if (logger.isOn()) {
			StringBuilder buf = new StringBuilder();
			buf.append(STR_LOG_MESS2).append(memberName).append(STR_LOG_MESS4);
			logger.log(buf.toString());
		}
		
		return member;
	}
		
	/**
	 * Clears all cached metadata.
	 */
	public void release() {
	    
		// release empties every cache and drops the connection cube. The duplicate-members flag,
		// measure dimension name, alias table names and cancel manager are left as they are. The
		// null checks matter for the named set and macro caches, which can still be null.
		if (null != propertyCache) {
			propertyCache.clear();
		}

		if (null != rootMemberAliasNames) {
			// Inner alias maps are cleared too, so a map obtained earlier through
			// getRootMemberAliasNames(memberName) also becomes empty.
			for (Map<String, String> captions : rootMemberAliasNames.values()) {
				captions.clear();
			}	
				
			rootMemberAliasNames.clear();
		}
			
		if (null != essRootMemberMap) {
			essRootMemberMap.clear();	
		}
       
		if (null != essDimensionMap) {
			essDimensionMap.clear();
		}
		essConnectionCube = null;
			
		if (null != memberCache) {
			memberCache.clear();
		}
		
		if (null != namedSetCache) {
			namedSetCache.clear();
		}

		if (null != macroCache) {
			macroCache.clear();
		}
			
		if (null != levelCache) {
			levelCache.clear();
		}
			
		if (null != hierarchyCache) {
			hierarchyCache.clear();
		}
			
		if (null != dimensionCache) {
			dimensionCache.clear();
		}
			
		if (null != essCubeMap) {
			// Each catalog's cube map is emptied in place before the outer map is cleared, which
			// affects any inner map a caller obtained earlier through getCubeMap.
			for (Map<String, IEssCube> cubes : essCubeMap.values()) {
				cubes.clear();
			}
			essCubeMap.clear();
		}
		
		if (null != essCatalogMap) {
			essCatalogMap.clear();
		}

		if (null != propertyCaptions) {			
			// The inner caption maps are cleared as well, so maps returned earlier by
			// getPropertyCaptions end up empty.
			for (Map<String, String> propertyCaptionMap : propertyCaptions.values()) {
				propertyCaptionMap.clear();
			}		
			propertyCaptions.clear();
		}
	}

	public void setCancelManager(CancelManager cancelMgr) {
			// Only stored for later retrieval through getCancelManager.
			this.cancelManager = cancelMgr;
	}

	public CancelManager getCancelManager() {
			return this.cancelManager;
	}
	
}
