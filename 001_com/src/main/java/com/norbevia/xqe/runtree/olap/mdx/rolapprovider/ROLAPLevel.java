/*
 * Models one level of a ROLAP cube hierarchy and resolves its model metadata, localized labels,
 * member properties, members and cardinality. Construction binds the level to its ROLAPMetaLevel,
 * keyed by cube name when the dimension is shareable and held as a single reference otherwise. It
 * also builds a V5 unique-name cache, turns the meta level's related attributes into member
 * properties and registers an empty entry for the level in the dimension's metadata cache. Members
 * are loaded either from the metadata cache as lightweight shells (fetchROLAPLevelMembers) or by
 * expanding the previous level's children (fetchMembers). Later reads such as getROLAPMembers,
 * getROLAPCardinality and the level-key lookup work over that member list, and apply the cube's
 * security manager when one exists.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.VarcharValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaConstants;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCurrentPeriodExpression;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.V5ExpressionUtils;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.DefaultENUSLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.LightweightOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ROLAP representation of a data cube level
 */
public class ROLAPLevel extends Level implements IROLAPLevel, NameCacheNameProvider {

    // some constants used in calculating the numbers approximate cardinality
    // of a level with security enabled.
    static private final int ONE_THOUSAND = 1000;
    /**
     * Levels with an index below FIVE estimate EIGHT raised to (index + 1) members, and deeper
     * levels estimate ONE_THOUSAND; see getROLAPCardinality for the worked values.
     */
    static private final int FIVE = 5;
    static private final double EIGHT = 8.0;

    // the number of cached ids we will add to the number of
    // ROLAPMemberProperties
    static private final int MEMBER_CACHEIDS_CONSTANT = 11;

    // type of this level
    int levelType = -1;

    // a map holding the ROLAPMetaLevels associated wth this level. The
    // hashmap key will be the name of the cube
    ConcurrentHashMap<String, ROLAPMetaLevel> cubeNameToMetaLevel;

    // the single corresponding ROLAPMetaLevel used when not sharing dimension
    ROLAPMetaLevel singleMetaLevel;

    // cache key for this level
    private ICacheKey cacheKey = null;


    /**
     * Set through setMUNKeys to tell which level keys take part in member unique names; the array
     * reference is kept as passed and stays null until set.
     */
    private boolean[] munKeys = null; 
    /**
     * Either a SharedDimNameCache or a NameCache, chosen by whether the dimension is shareable;
     * every getV5UniqueName call goes through it.
     */
    private final INameCache v5UniqueNameCache;
    
    /**
     * Built on first use by getMember(LevelKeys) with double-checked locking on this level; it is
     * volatile so that a thread seeing the non-null reference also sees the fully built map.
     */
    private volatile Map<ROLAPMember.LevelKeys,IMember> levelKeysToMemberMap;

    /**
     * Fixed at construction from the caller's flag; isBottomLevel returns it without consulting
     * the hierarchy.
     */
    private final boolean isBottomLevel;
    
    /**
     * Removes the given cube from the set of cubes associated with this level
     * 
     * @param cubeName
     */
    public void removeSharedCube(String cubeName) {
         // Only levels of shareable dimensions have the per-cube map, so for any other level this
         // does nothing. After a removal, the next getMetaLevel call for that cube name fetches
         // the meta level from the dimension again and puts it back in the map.
         if (cubeNameToMetaLevel != null ) {
             cubeNameToMetaLevel.remove(cubeName);
        }
    }
    
   
    /**
     * Creates a level backed by the given meta level.
     * 
     * @param levelName
     * @param hierarchy
     * @param meta
     * @param cubeName
     * @param isBottom
     */
    public ROLAPLevel(String levelName, Hierarchy hierarchy, ROLAPMetaLevel meta, String cubeName, boolean isBottom) {
        // Where the meta level is stored depends on sharing: getMetaLevel looks it up by cube name
        // for a shareable dimension and otherwise returns the single reference.
        super(levelName, hierarchy);
        if (((IROLAPDimension)hierarchy.getDimension()).isShareable()) {
            cubeNameToMetaLevel = new ConcurrentHashMap<String, ROLAPMetaLevel>(1);
            cubeNameToMetaLevel.put(cubeName, meta);
        } else {
            singleMetaLevel = meta;
        }
        // The meta level has to be stored before this point, because initialiseLevelProperties
        // reads it through getMetaLevel and dereferences it without a null check.
        v5UniqueNameCache = createNameCache(); 
        initialiseLevelProperties();

        // add this level to the metadata cache
        ROLAPCacheEngine storage = ((IROLAPDimension)getDimension()).getMetadataStorage();
        // A new level key is created and registered with an empty property map, so the level's
        // cache entry exists before any members are set.
        cacheKey = storage.createLevelCacheKey();
        addLevelToCache(storage);
        isBottomLevel = isBottom; 
        // Starts with an empty member map; fetchROLAPLevelMembers later replaces it through
        // setMembers.
        setMembers(new LightweightOrderedMap<IMember>()); 
    }

    /**
     * Builds a level with no meta level, so getMetaLevel returns null for it and the localized
     * getters fall back to the plain name and caption. Unlike the other constructor, it adds no
     * member properties and sets no empty member map.
     */
    public ROLAPLevel(String name, Hierarchy hierarchy, boolean isBottom) {
        super(name, hierarchy);
        v5UniqueNameCache = createNameCache();
        singleMetaLevel = null;
        cubeNameToMetaLevel = null;
        // the artificial Values level gets no cache key and is not cached
          if(!name.equalsIgnoreCase("Values")) {
               // Any other name gets a cache key and a cache entry as in the first constructor;
               // the comparison ignores case, so a level named "VALUES" is skipped as well.
               ROLAPCacheEngine storage = 
                   ((IROLAPDimension)getDimension()).getMetadataStorage();
            cacheKey = storage.createLevelCacheKey();
            addLevelToCache(storage);
        }
        isBottomLevel = isBottom;
    }
    
   /**
    * Passes this level, which implements NameCacheNameProvider, to the cache; the shared variant
    * is used when getDimension reports the dimension as shareable.
    */
   private INameCache createNameCache() {
       if(getDimension().isShareable()) {
           return new SharedDimNameCache(this);
       }
       return new NameCache(this);
   }
    
    /**
     * Stores an entry for this level only if nothing is cached under its key yet, so repeated
     * calls reuse the existing entry instead of replacing it. A new entry holds an empty property
     * map sized for one entry with load factor 1.0. A CacheException is handed to
     * throwCachePutException together with the cube and dimension names.
     */
    void addLevelToCache(ICacheEngine storage) {
        try {
            ICacheableNameValueBasedContent levelCacheData = 
                (ICacheableNameValueBasedContent) storage.get(getCacheKey());
            if (levelCacheData==null) {
                Map<String,Object> props = new HashMap<String,Object>(1, 1.0f);
                levelCacheData = ROLAPCacheEngine.createCacheableObject(
                    (MetadataCacheKey)getCacheKey(), props);
                storage.cacheObject(levelCacheData);
            }
        } catch(CacheException ce) {
            ROLAPCacheBase.throwCachePutException(ce, 
                    ((IROLAPDimension)getDimension()).getCube().getName(), 
                    getDimension().getName());            
        }
    }
    
    @Override
    public MetadataConnection getConnection() {
        return getHierarchy().getConnection(); 
    }
    
    /**
     * Gets the cache key for this level
     */
    public ICacheKey getCacheKey() {
        // Null for a level named "Values" that was built by the constructor without a meta level,
        // since that path creates no key.
        return cacheKey;
    }

    @Override
    public String getV5UniqueName() {
        // The no-argument form passes a null cube name to the name cache.
        return getV5UniqueName(null);
    }
    
    @Override
    public String getV5UniqueName(String cubeName) {
        // Delegates to the name cache, passing the cube name together with the expression locale
        // that ROLAPUtilities derives for this level.
        return v5UniqueNameCache.getV5UniqueName(cubeName, ROLAPUtilities.getExpressionLocale(this)); 
   }


    @Override
    public String getName(String locale) {
        // Prefers the meta level's name for the requested locale. When there is no meta level, or
        // it has no name for that locale, the level's plain name is returned.
        String localizedName = null;

        ROLAPMetaLevel theMetaLevel = this.getMetaLevel();
        if (theMetaLevel != null) {
            localizedName = theMetaLevel.getName(locale);
        }

        if (localizedName == null) {
            localizedName = getName();
        }

        return localizedName;
    }

    /**
     * Gets the associated ROLAPMetaLevel
     */
   @Override
   public ROLAPMetaLevel getMetaLevel() {        
       // For a shareable dimension, the meta level is looked up under the name of the cube the
       // dimension currently reports, so the same level can return different meta levels as that
       // cube changes. On a miss, the dimension is asked for the meta level by cube, hierarchy and
       // level name, and the result is stored so later calls for that cube find it in the map.
       if (this.getDimension().isShareable()) {  // sharing dimension
            if (cubeNameToMetaLevel != null) {
                String cubeName = ((ShareableROLAPDimension)getDimension()).getCube().getName();
                ROLAPMetaLevel metaLevel = cubeNameToMetaLevel.get(cubeName);
                if (metaLevel == null){
                    metaLevel = ((ShareableROLAPDimension)getDimension()).getMetaLevel(cubeName, getHierarchy().getName(), getName());
                    cubeNameToMetaLevel.put(cubeName, metaLevel);
                }
                return metaLevel;
            } else {
                // Levels built with the constructor that takes no meta level have no map, so they
                // get null here.
                return null;
            }   
        } else { // not sharing dimension.
            return singleMetaLevel;
        }
    }

 
  
    @Override
    public int getType() {
        // The value -1 marks the type as not yet computed. Once it is resolved, levelType keeps it
        // and the meta level is not read again.
        if (levelType!=-1){
            return levelType;
        }
        String sLevelType=null;
        
        ROLAPMetaLevel theMetaLevel = this.getMetaLevel();
        if (theMetaLevel != null) {
            sLevelType= theMetaLevel.getType();
        }
        
        levelType=getType(sLevelType, ((ROLAPDimension)getDimension()).isTimeDimension());
        return levelType;
    }
    
    /**
     * Maps the model's level type string to a ROLAPMetaConstants code using exact, case-sensitive
     * comparisons. Null, "unknown" and any unrecognised string all give LEVEL_UNKNOWN. For
     * example, "Time_Years" gives LEVEL_UNKNOWN in a regular dimension, but LEVEL_TIME_UNDEFINED
     * in a time dimension because of the adjustment at the end.
     */
    static public int getType(String sLevelType, boolean isTimeDimension){
        int levelType=ROLAPMetaConstants.LEVEL_UNKNOWN;
 
        if (sLevelType==null){
            levelType = ROLAPMetaConstants.LEVEL_UNKNOWN;
        }else if (sLevelType.equals("unknown")) {
              levelType = ROLAPMetaConstants.LEVEL_UNKNOWN;
        } else if (sLevelType.equals("regular")) {
            levelType = ROLAPMetaConstants.LEVEL_REGULAR;
        } else if (sLevelType.equals("time")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME;
        } else if (sLevelType.equals("time_years")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_YEARS;
        } else if (sLevelType.equals("time_half_years")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_HALF_YEARS;
        } else if (sLevelType.equals("time_quarters")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_QUARTERS;
        } else if (sLevelType.equals("time_months")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_MONTHS;
        } else if (sLevelType.equals("time_weeks")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_WEEKS;
        } else if (sLevelType.equals("time_days")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_DAYS;
        } else if (sLevelType.equals("time_hours")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_HOURS;
        } else if (sLevelType.equals("time_minutes")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_MINUTES;
        } else if (sLevelType.equals("time_seconds")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_SECONDS;
        } else if (sLevelType.equals("time_undefined")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_UNDEFINED;
        } else if (sLevelType.equals("time_periods")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_PERIODS;
        } else if (sLevelType.equals("time_seasons")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_SEASONS;
        } else if (sLevelType.equals("time_holidays")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_HOLIDAYS;
        } else if (sLevelType.equals("time_semesters")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_SEMESTERS;
        } else if (sLevelType.equals("time_trimesters")) {
            levelType = ROLAPMetaConstants.LEVEL_TIME_TRIMESTERS;
        } else {
            levelType = ROLAPMetaConstants.LEVEL_UNKNOWN;
        }
          
        // set to the undefined time level type if model incorrectly has
        // levelType set to unknown for the time dimension
        if (levelType==ROLAPMetaConstants.LEVEL_UNKNOWN && isTimeDimension){
            levelType = ROLAPMetaConstants.LEVEL_TIME_UNDEFINED;
        }
        
        return levelType;
    }

    

    /**
     * Delegates to the hierarchy, which must be a ROLAPHierarchy for the cast to succeed.
     */
    public boolean hasRecursiveHierarchy() {
        return ((ROLAPHierarchy)getHierarchy()).isRecursive();
    }

    /**
     * Initialises the member properties for this level based off the Related
     * Attributes for this level held in the model.
     */
 private void initialiseLevelProperties() {

        // Requires a meta level. A null or empty related-attribute list adds no properties here.
        List<ROLAPMetaAttribute> relatedAttributes = this.getMetaLevel().getRelatedAttributes();

        if (relatedAttributes != null && relatedAttributes.size() > 0) {
            for (int ix = 0; ix < relatedAttributes.size(); ix++) {
                ROLAPMetaAttribute relatedAttrib = relatedAttributes.get(ix);
                String name = relatedAttrib.getName();
                // don't use super method as we want these as ROLAPProperty
                ROLAPProperty prop = new ROLAPProperty(name, relatedAttrib);
                // Each property takes the attribute name as its caption and is linked to this
                // level's dimension, hierarchy and level before it is marked initialised and
                // added.
                prop.setCaption(name);
                prop.setDimension(getDimension());
                prop.setHierarchy(getHierarchy());
                prop.setLevel(this);
                prop.setInitialised();
                addMemberProperty(prop);
            }
        }
    }
    /**
     * Get the properties we cache in the cache for any member based off this
     * level.
     * 
     */
    protected String[] getLevelMemberCachedProperties() {
       
 
        // One slot per member property, plus the eleven fixed names written below, plus
        // IS_DATA_MEMBER for parent-child hierarchies. For example, 3 member properties give 14
        // slots, or 15 in a parent-child hierarchy. Writing another fixed name below without
        // raising MEMBER_CACHEIDS_CONSTANT would overflow the array.
        int numProperties = memberProperties.size()+ MEMBER_CACHEIDS_CONSTANT;
        if(getHierarchy().isParentChild())
            numProperties++;
        String[] levelMemberCachedProperties = new String [numProperties];
        // Member property names fill the front of the array in the key order of memberProperties,
        // and the fixed names follow them.
        int ix = 0;
      
        // adding cached ids for member properties
        for (String relatedAttribute : memberProperties.keySet()) {
            levelMemberCachedProperties[ix++] = relatedAttribute;
        }
        // adding for remaining cached ids
        levelMemberCachedProperties[ix++] = "CAPTION";
        levelMemberCachedProperties[ix++] = "LEVEL_KEYS";
        levelMemberCachedProperties[ix++] = "MEMBER_UNIQUE_NAME";
        levelMemberCachedProperties[ix++] = "NAME";
        levelMemberCachedProperties[ix++] = "MEMBER_ORDINAL";
        levelMemberCachedProperties[ix++] = "BUSINESS_KEY";
        levelMemberCachedProperties[ix++] = "CHILD_MEMBERS_CACHED_KEYS";
        levelMemberCachedProperties[ix++] = "PARENT_MEMBER_CACHE_KEY";
        levelMemberCachedProperties[ix++] = "PARENT_MEMBER_CACHE_KEY";
        levelMemberCachedProperties[ix++] = "PADDING_MEMBER";
        levelMemberCachedProperties[ix++] = "DESCRIPTION";
    
        if(getHierarchy().isParentChild())
            levelMemberCachedProperties[ix++] = "IS_DATA_MEMBER";  
         
        return levelMemberCachedProperties;
    }
    
    @Override
    public boolean isValidPropertyName(String name) {
        
       // Besides the names the base class accepts, CAPTION, DESCRIPTION and MEMBER_KEY are
       // accepted in any letter case.
       if(super.isValidPropertyName(name)) {
           return true;
       }
      
       if(name.equalsIgnoreCase("CAPTION") || name.equalsIgnoreCase("DESCRIPTION") || name.equalsIgnoreCase("MEMBER_KEY")) {
            return true;
        }
        return false;
    }
    
    /**
     * Used by the client to return a list of available properties on this level
     */
    @Override
    public IROLAPProperty[] getProperties() {
        // A null property list yields an empty array. Storing into an IROLAPProperty array
        // requires every property to be an IROLAPProperty, otherwise ArrayStoreException is
        // thrown.
        List<IProperty> props = getMemberProperties();
        IROLAPProperty[] output = props == null? new IROLAPProperty[] {}: 
            props.toArray(new IROLAPProperty[] {});
        return output;
    }

    /**
     * Picks the key columns out of a result row in the order given by levelKeyCols. For example,
     * row [a, b, c, d] with levelKeyCols {2, 0} gives keys [c, a]. An index outside the row throws
     * ArrayIndexOutOfBoundsException.
     */
    public ROLAPMember.LevelKeys getMemberKeys(IValue[] row, int[] levelKeyCols) {
        int numMemberKeys = levelKeyCols.length;

        IValue keyValues[] = new IValue[numMemberKeys];
        for (int j = 0; j < numMemberKeys; j++) {
            keyValues[j] = row[levelKeyCols[j]];
        }

        return new ROLAPMember.LevelKeys(keyValues, this);
    }

    @Override
    protected IOrderedMap<IMember> fetchMembers() {

        IOrderedMap<IMember> result = null;
        result = new LightweightOrderedMap<IMember>();
        // When the hierarchy's "all level" property is exactly "YES", the level whose members come
        // straight from the hierarchy moves from index 0 to index 1.
        int firstLevel = 0;
        final String ALL_LEVEL = "all level";
        String propValue = (String) this.getHierarchy().getProperty(ALL_LEVEL);
        if (propValue != null && propValue.equals("YES")) {
            firstLevel += 1;
        }

        if (getIndex() == firstLevel) {
            result = ((Hierarchy)getHierarchy()).fetchFirstLevelMembers();
        } else {
            // Deeper levels are built by expanding each member of the previous level into its
            // children. The list therefore follows the previous level's member order, with each
            // parent's children kept together.
            List<IMember> members = new ArrayList<IMember>();
            // fetch the children of all the members of the previous level
            ILevel previousLevel = this.getPreviousLevel();

            List<IMember> lMems = ((Level) previousLevel).getMembers(true, false);
            CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
            for (int i = 0; i < lMems.size(); i++) {
                // Cancellation is checked before every parent and every child, so a cancelled
                // request stops with OperationCanceledException; a null CancelManager disables the
                // check.
                if (cancelManager != null && cancelManager.isRequestCancelled()) {
                    throw new OperationCanceledException();
                }

                IMember[] childrenMems = ((IMemberCubics) lMems.get(i)).getChildMembers(true);
                for (int j = 0; j < childrenMems.length; j++) {
                    if (cancelManager != null && cancelManager.isRequestCancelled()) {
                        throw new OperationCanceledException();
                    }

                    IMember m = childrenMems[j];
                    members.add(m);
                }
            }
            result.retainAll(members);
        }

        return result;
    }

    /**
     * Fetches all the members for this Level from the cache.
     * 
     * @return the members for this level
     */
    
    public IOrderedMap<IMember> fetchROLAPLevelMembers() throws MetadataException, ProviderException {
        // Builds the member list from the metadata cache, then stores it with setMembers and marks
        // the level as fully loaded. Measures come from the dimension, an All level gets its
        // single All member, and any other level gets one shell per cached member key.
        ROLAPDimension dim = (ROLAPDimension) this.getDimension();

        ROLAPCacheEngine storage = dim.getMetadataStorage();

        
        IOrderedMap<IMember> result;
        
        if (dim.isMeasuresDimension()) {
            result = dim.fetchMeasures(); 
        } else {
            result = new LightweightOrderedMap<IMember>();
            ArrayList<IMember> memberCollection = new ArrayList<IMember>();
            // The All-member path applies only when the level reports itself as an All level and
            // is also a ROLAPAllLevel instance.
            if(isAllLevel() && this instanceof ROLAPAllLevel) { 
                IMember allMember  = ((ROLAPAllLevel)this).getAllMember();
                memberCollection.add(allMember);
                result.retainAll(memberCollection);
            }else {
                                
                try {
                    // get the cached members data for this level
                    List<ICacheKey> levelMembers = storage.getLevelMembersFromCache(this);
                    // A null list from the cache leaves an empty member map, which is still stored
                    // and marked complete below.
                    if (levelMembers != null) {
                        for (int i = 0; i < levelMembers.size(); i++) {
                            // create a member shell for each cached member
                            MetadataCacheKey cachedMemberKey = (MetadataCacheKey) levelMembers.get(i);
                            String memberName = storage.getMemberNameFromCache(cachedMemberKey); 
    
                            IMember parent = null;
                            // The parent is resolved on the previous level by the cached parent's
                            // name and child id, so the previous level's members must be
                            // resolvable from the cache.
                            MetadataCacheKey cachedParentMemberKey = 
                                (MetadataCacheKey) storage.getMemberParentFromCache(cachedMemberKey);                        
                            if (cachedParentMemberKey != null) {
                                Level parentLevel = (Level)this.getPreviousLevel(); 
                                parent = parentLevel.getMember(storage.getMemberNameFromCache(cachedParentMemberKey), 
                                     cachedParentMemberKey.getMetadataChildId());
                            }
                            IMember memberShell = null;
             
                            // Any non-null IS_DATA_MEMBER value, whatever it is, makes this a
                            // ROLAPDataMember that is attached to its parent. The hierarchy's
                            // isDataMemberHidden setting is passed to the new member.
                            Object isDataMember = storage.getMemberPropValueFromCache(cachedMemberKey, "IS_DATA_MEMBER");
                            if (isDataMember == null) {                                                           
                                memberShell = new ROLAPMemberProxy(cachedMemberKey, memberName, this, parent); 
                            } else {
                                boolean isHidden = ((ROLAPHierarchy)getHierarchy()).isDataMemberHidden();
                                memberShell = new ROLAPDataMember(cachedMemberKey, memberName, this, parent, isHidden); 
                                ((ROLAPMemberProxy)parent).setDataMember((ROLAPDataMember)memberShell);
                            }
                            memberCollection.add(memberShell);
                        }
    
                        result.retainAll(memberCollection);
    
                    }
                } catch(CacheException e) {
                    ROLAPCacheBase.throwCacheGetException(e, dim.getCube().getName(), dim.getName());
                }
            }
        }
        // Runs on every path, the measures dimension included, so later getMembers calls see this
        // result.
        setMembers(result);
        setGotAllMembers();
        
        return result;
    }

    /**
     * Gets the number of members at this level, including the calculated
     * members defined within this level.
     */
    @Override
    public int getROLAPCardinality() {
        return getROLAPCardinality(true);
    }

    @Override
    public int getROLAPCardinality(boolean onlyEstimateCountWhenSecurityIsEnabled) {
        // Without a security manager, the count is the base cardinality plus every calculated
        // member. With one, the calculated members are filtered by security and added either to an
        // estimate or to the secured count of regular members.
        int cardinality = 0;
        List<ROLAPCalculatedMember> calcMembers = getROLAPCalculatedMembers(true);
        ROLAPDimension dimension = (ROLAPDimension) this.getDimension();
        ROLAPCube cube = (ROLAPCube) dimension.getROLAPCube();
        
        SecurityManagerInterface securityManager = cube.getSecurityManager(cube.getProvider());

        if (securityManager == null) {
            cardinality = getCardinality() + calcMembers.size();

        } else {

            ROLAPHierarchy hier = (ROLAPHierarchy) this.getHierarchy();
            IMember[] calculatedMembers = calcMembers.toArray(new IMember[calcMembers.size()]);
            calculatedMembers = securityManager.applySecurity(calculatedMembers, hier);

            // we may choose to estimate the member count if it could prove too 
            // expensive to fetch all the members for this level list.
            int memberCount;
            // The estimate avoids loading the level: index 0 gives 8, index 1 gives 64, index 2
            // gives 512, index 3 gives 4096, index 4 gives 32768, and index 5 or deeper gives
            // 1000.
            if (onlyEstimateCountWhenSecurityIsEnabled) {
                memberCount = ONE_THOUSAND;
                if (this.getIndex() < FIVE){
                    memberCount = (int) Math.pow(EIGHT, this.getIndex()+1);
                }
            } else { // we fetch all the members for this level.
                // The exact path loads every member of the level and filters them through
                // security, which touches the whole level.
                List<IMember> memberList = getMembers();
                IMember[] members = memberList.toArray(new IMember[memberList.size()]);
                members = securityManager.applySecurity(members, hier);
                memberCount = members.length;
            }

            // The secured (or estimated) member count plus the secured calculated members.
            cardinality = calculatedMembers.length + memberCount;

        }

        return cardinality;
    }

    @Override
    public IROLAPDimension getROLAPDimension() {
        return (IROLAPDimension)getDimension();
    }

    /**
     * The generation and the level number (getROLAPLevelNumber below) both return getIndex.
     */
    @Override
    public int getROLAPGeneration() {
        return getIndex();
    }

    @Override
    public IROLAPHierarchy getROLAPHierarchy() {
        return (IROLAPHierarchy)getHierarchy();
    }

    @Override
    public int getROLAPLevelNumber() {
        return getIndex();
    }

    /**
     * This method returns the members of a level . It will need to return the 
     * members in a parent-to-child ordered fashion so that a Level.Members ... 
     * will work as expected
     */
    @Override
    public IROLAPMember[] getROLAPMembers(boolean includeCalcMembers) {
        // Returns the level's members, optionally including its calculated members, filtered by
        // security and cast to IROLAPMember. Calculated members are placed after the regular
        // children of the same parent, so the result stays grouped parent by parent.
        IMember[] members = null;

        // if we are including calc members ..
        // we should order parent to child
        if (includeCalcMembers) {
            ArrayList<IMember> allMembers = new ArrayList<IMember>();
            List<IMember> nonCalcMembers = getMembers();
            List<ROLAPCalculatedMember> calcMembers = getROLAPCalculatedMembers(true);
            //  Special case for level of zero
            if (getIndex() == 0) {
                // At index 0 there is no parent level to order by, so regular members come first
                // and the calculated members follow in their own order.
                allMembers.addAll(nonCalcMembers);
                allMembers.addAll(calcMembers);
                members = allMembers.toArray(new IMember[0]);
            } else {
                // need to mingle calc members with others according to parents
                // 1. get the parents (ordered)
                List<IMember> parents = null;
                // The parent order comes from the dimension's level at index - 1.
                ILevel parentLevel = getDimension().getLevel(getIndex() - 1);
                parents = parentLevel.getMembers();

                // 2. bucketize the non calc and calc members
                // Map is keyed by parent member
                // Value list is ordered by original order of lists passed to getROLAPMembers
                Map<IMember, ArrayList<IMember>> mapping = new HashMap<IMember, ArrayList<IMember>>();

                // Regular members are split into runs whenever the parent changes, compared by
                // reference. Each run is stored under its parent with put, so siblings are
                // expected to arrive together in getMembers order.
                Iterator<IMember> it = nonCalcMembers.iterator();
                IMember parent = null;
                IMember oldParent = null;
                IMember calcMem = null;
                ArrayList<IMember> childList = new ArrayList<IMember>();
                if (it.hasNext()) {
                    IMember mem = it.next();

                    parent = mem.getParent();
                    oldParent = parent;
                    childList.add(mem);
                    while (it.hasNext()) {
                        mem = it.next();
                        parent = mem.getParent();
                        if (parent != oldParent) {
                            mapping.put(oldParent, childList);
                            childList = new ArrayList<IMember>();
                        }
                        childList.add(mem);
                        oldParent = parent;
                    }
                    mapping.put(oldParent, childList);
                }

                // Each calculated member is appended to its parent's bucket, after the regular
                // children already there.
                for (Iterator<ROLAPCalculatedMember> calcMembIter = calcMembers.iterator(); calcMembIter.hasNext();) {
                    calcMem = (IMember)calcMembIter.next();
                    parent = calcMem.getParent();
                    childList = mapping.get(parent);

                    if (childList == null) {
                        // This is a top-level sibling
                        childList = new ArrayList<IMember>();
                    }
                    childList.add(calcMem);
                    mapping.put(parent, childList);
                }

                // 3. go through parents in order appending non-null bucket. 
                for (Iterator<IMember> parentMembIter = parents.iterator(); parentMembIter.hasNext();) {
                    // Buckets are emitted in the order of the parent level's members, and a bucket
                    // keyed by a parent not in that list is left out. Example: parents [P1, P2],
                    // members [a(P1), b(P1), c(P2)] and calculated member x(P1) give [a, b, x, c].
                    IMember aParent = parentMembIter.next();
                    childList = mapping.get(aParent);
                    if (childList != null) {
                        allMembers.addAll(childList);
                    }
                }
                members = allMembers.toArray(new IMember[0]);
            }
        } else {
            members = getMembers().toArray(new IMember[0]);
        }
        ROLAPDimension dimension = (ROLAPDimension)this.getROLAPDimension();
        ROLAPCube cube = (ROLAPCube) dimension.getROLAPCube();
        SecurityManagerInterface securityManager = cube.getSecurityManager(cube.getProvider());

        // The security manager may drop members, so the returned array can be shorter than the
        // list built above.
        if (securityManager != null) {
            members = securityManager.applySecurity(members, this.getHierarchy());
        }

        IROLAPMember[] serverMembers = new IROLAPMember[members.length];
        for (int i = 0; i < members.length; i++) {
            serverMembers[i] = (IROLAPMember)members[i];
        }
        return serverMembers;
    }

    @Override
    public String getMemberKeyPropertyName() {
        return null;
    }

    @Override
    public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean includeSessionScoped) {
        // Reads the calculations the cube holds for this level and casts the list without a type
        // check.
        return CollectionCast.uncheckedCast( 
                ((ROLAPCube)getDimension().getCube()).getCalculations(this));
    }
    
    /**
     * Sets the flags saying which level keys are used in the member unique names.
     */
    public void setMUNKeys(boolean[] munKeys) { 
        this.munKeys = munKeys;
    }
    
    public boolean[] getMUNKeys() {
        return munKeys;
    }

    /**
     * If the the member with the given name is not found in the level, then try
     * searching the members for a member that matches that name;
     */
    @Override
    public synchronized IMember getMember(String memberName) throws MetadataException {
        // Synchronized on the level. If the base lookup finds a member whose unique name differs
        // from the requested name, and that name parses as a unique name, the member list is
        // scanned for an exact unique-name match, which replaces the base result. Without an exact
        // match the base result is kept, and a null from the base lookup is returned as is.
        IMember member = super.getMember(memberName);
        if (member != null) {
            String[] parts = com.norbevia.xqe.util.UniqueNameParser.parseNoThrow(memberName);
            if (parts != null && parts.length > 0) {
                // The member might be an attribute (which forms different HFL)
                if (!member.getUniqueName().equals(memberName)) {
                    List<IMember> members = getMembers();
                    for (Iterator<IMember> itr = members.iterator(); itr.hasNext();) {
                        IMember mem = itr.next();
                        if (mem.getUniqueName().equals(memberName)) {
                            member = mem;
                            break;
                        }
                    }
                }
            }
        }

        return member;
    }

    /**
     * Validates all the calculated measures.
     * 
     * Calculated measures whose V5 expression cannot be parsed or whose
     * definition is invalid are removed from the members of this level and
     * from the cube's root measure folder.
     * 
     * @param rolapCube The cube owning the calculated measures.
     */
    public void validateCalculatedMeasures(ROLAPCube rolapCube) {
        // Only the measures dimension holds calculated measures; for any other dimension this
        // returns at once.
        if (!getDimension().isMeasuresDimension()) {
            return;
        }
        // Invalid measures are only collected during the loop and removed afterwards, so the
        // member list is not changed while it is being iterated.
        List<IMember> measures = getMembers(false, true);
        List<IMember> calcMeasuresToRemove = new ArrayList<IMember>(measures.size());
        ListIterator<IMember> iterator = measures.listIterator();
        while (iterator.hasNext()) {
            IMember measure = iterator.next();
            if (!measure.isCalculatedMember()) {
                continue;
            }

            ROLAPCalculatedMeasure calcMeasure = (ROLAPCalculatedMeasure) measure;
            ROLAPMetaCalculatedMeasure metaMeasure = (ROLAPMetaCalculatedMeasure)calcMeasure.getROLAPMetaMeasure();
            String v5Expression = metaMeasure.getV5Expression();

            // Parse the V5 expression; a parse failure marks the calculated member as invalid.
            boolean isV5ExpressionSyntaxValid = false;
            IXQEQueryNode queryNode = null;
            // A parse that returns null without throwing also counts as invalid; that measure is
            // removed but not recorded on the cube as an invalid calculated member.
            try {
                queryNode = V5ExpressionUtils.checkV5ExpressionSyntax(v5Expression);
                isV5ExpressionSyntaxValid = queryNode != null;
            } catch (XQERuntimeException e) {
                // This exception signifies that the cube model references at least one invalid calculated member.
                String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidCalculatedMemberDefinition, XQEMessages.getCurrProductLocale(), measure.getName(), this.getHierarchy().getUniqueName());
                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e);
                rolapCube.addInvalidCalculatedMember(this.getHierarchy(), measure.getName());
            }
            if (isV5ExpressionSyntaxValid) {

                // The next part of this validation process requires that the calculated member definition be checked
                // to ensure that the calculated member does not reference invalid expressions.
                boolean isV5ExpressionValid = V5ExpressionUtils.validateCalculatedMemberDefinition(this.getHierarchy(), rolapCube, calcMeasure, calcMeasure.getName());

                if (isV5ExpressionValid) {

                    // A measure with no format id of its own inherits one from the measures its
                    // expression identifiers reference, looked up among the members of level 0 of
                    // its hierarchy.
                    if (metaMeasure.getFormatId() == null) {
                        List<String> expressionIndentifers = V5ExpressionUtils.getExpressionIdentifiers(queryNode);
                        // it's a calculated member without format id defined on it. Use the measures it references
                        // to determine it's format id
                        metaMeasure.setInheritedFormatId(((ROLAPLevel)measure.getHierarchy().getLevel(0)).getMembers(false, true), expressionIndentifers);
                    }

                    // then add the calc member to the hierarchy, so that it appears in the hierarchy's list of all calculated member
                    ((ROLAPHierarchy)this.getHierarchy()).addROLAPCalculatedMeasures(calcMeasure);

                    // Valid measures skip the removal list below.
                    continue;
                }
            }

            // this calculated member is invalid and will be removed
            calcMeasuresToRemove.add(calcMeasure);
        }

        // Handle the removal of all the identified calculated measures.
        if (calcMeasuresToRemove.size() > 0) {
            // The member map is rebuilt without the removed measures and keeps the original order.
            // Each removed measure is also taken out of the cube's root measure folder by its
            // unique name.
            IMember[] origMembers = (IMember[]) this.getMembersOrderedMap().toArray(new IMember[0]);

            ArrayList<IMember> mems = new ArrayList<IMember>();
            for (IMember m : origMembers) {
                mems.add(m);
            }

            for (IMember m : calcMeasuresToRemove) {
                mems.remove(m);
                rolapCube.getRootMeasureFolder().removeChild(m.getUniqueName());
            }

            IOrderedMap<IMember> map = createOrderedMap();
            map.putAll(mems);

            setMembers(map);
            
            // record that the schema has been changed
            DateTimeValue t = DataValueFactory.createTimestampValue();
            // The cube's schema update time is set to the current time only when at least one
            // measure was removed.
            t.set(System.currentTimeMillis());
            rolapCube.setSchemaUpdatedDate(t);
        }
    }

    @Override
    public ILocalizedString getLocalizedCaption() {
        // Caption lookup order: the meta level's localized captions, then its localized names,
        // then a single-locale string in the cube's default locale built from getCaption.
        ILocalizedString captions = null;
        ROLAPMetaLevel theMetaLevel = this.getMetaLevel();

        if (theMetaLevel != null) {
            captions = theMetaLevel.getCaptions();
            if (captions == null) {
                captions = theMetaLevel.getNames();
            }
        }
        if (captions == null) {
            captions = AbstractSingleLocaleString.getSingleLocaleString(getROLAPDimension().getROLAPCube().getDefaultLocale(), getCaption());
        }
        return captions;
    }

    @Override
    public ILocalizedString getLocalizedName() {
        // Uses the meta level's localized names, otherwise a single-locale string in the cube's
        // default locale built from getName.
        ILocalizedString names = null;
        ROLAPMetaLevel theMetaLevel = this.getMetaLevel();

        if (theMetaLevel != null) {
            names = theMetaLevel.getNames();
        }
        if (names == null) {
            names = AbstractSingleLocaleString.getSingleLocaleString(getROLAPDimension().getROLAPCube().getDefaultLocale(), getName());
        }
        return names;

    }

    @Override
    public ILocalizedString getLocalizedDescription() {
        // Uses the meta level's localized descriptions, otherwise a single-locale string in the
        // cube's default locale built from getDescription.
        ILocalizedString descriptions = null;
        ROLAPMetaLevel theMetaLevel = this.getMetaLevel();

        if (theMetaLevel != null) {
            descriptions = theMetaLevel.getDescriptions();
        }
        if (descriptions == null) {
            descriptions = AbstractSingleLocaleString.getSingleLocaleString(getROLAPDimension().getROLAPCube().getDefaultLocale(), getDescription());
        }
        return descriptions;
    }

    @Override
    public String getCaption() {
        // The caption for the request's run locale wins, then the meta level's default-locale
        // caption, then the base-class caption. The run locale comes from the current execution
        // environment and is converted to a locale string before the lookup.
        String runLocaleCaption = null;
        
        ROLAPMetaLevel theMetaLevel = this.getMetaLevel();
        if (theMetaLevel != null) {
            Locale runLocale = com.norbevia.xqe.util.context.ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
            String locale = com.norbevia.xqe.util.LocaleConverter.localeToStr(runLocale);
            // first try to get the runLocale caption
            runLocaleCaption = theMetaLevel.getCaption(locale);
            if (runLocaleCaption == null) {
                // if no runLocale caption go for the defaultLocale caption
                runLocaleCaption = theMetaLevel.getCaption(theMetaLevel.getDefaultLocale());
            }
        }
        // next fall back on any caption, defaultLocale etc
        if (runLocaleCaption==null)
            runLocaleCaption = super.getCaption();
        return runLocaleCaption;
    }
    
    @Override
    public FormatId getCalculatedMeasureFormatId(String calcName) {
        // Searches the calculated measures that the dimension returns for this level.
        ROLAPDimension rolapDimension = (ROLAPDimension) this.getDimension();
        IOrderedMap<ROLAPCalculatedMeasure> calculatedMeasures = rolapDimension.fetchCalculatedMeasures(this);
        return getFormatId(calcName, calculatedMeasures);
    }
    
    /**
     * Returns the format id of the first calculated measure matching calcName in any of four
     * forms, checked per measure in this order: its V5 unique name, then the first identifier of
     * calcName joined with the measure's unique default caption, its unique runtime caption, or
     * its unique name. A null measure map, a calcName that yields no identifiers, or no match at
     * all gives null.
     */
    private FormatId getFormatId(String calcName, IOrderedMap<ROLAPCalculatedMeasure> calculatedMeasures) {
        if (calculatedMeasures != null) {
            String identifiers[] = UniqueNameParser.parseNoThrow(calcName);
            if (identifiers != null && identifiers.length > 0) {
                for (int index = 0; index < calculatedMeasures.size(); index++ ) {
                    ROLAPCalculatedMeasure measure = calculatedMeasures.get(index);
                    
                    // first check if the searched name is equal to the measure's v5 unique name
                    if (calcName.equals(measure.getV5UniqueName())) {
                        return measure.getFormatId();
                    }
                    
                    // then check if the searched name is equal to the measure's qualified default caption
                    String v5UniqueDefaultCaption = UniqueNameGenerator.join( UniqueNameGenerator.createUniqueName(identifiers[0]), measure.getUniqueDefaultCaption());
                    if (v5UniqueDefaultCaption.equals(calcName)){
                        return measure.getFormatId();
                    }
                    
                    // then check if the searched name is equal to the measure's qualified runtime caption
                    String v5UniqueRuntimeCaption = UniqueNameGenerator.join( UniqueNameGenerator.createUniqueName(identifiers[0]), measure.getUniqueRuntimeCaption());
                    if (v5UniqueRuntimeCaption.equals(calcName)){
                        return measure.getFormatId();
                    }
                    
                    // finally check if the searched name is equal to the measure's qualified unique name
                    String v5UniqueName = UniqueNameGenerator.join( UniqueNameGenerator.createUniqueName(identifiers[0]), measure.getUniqueName());
                    if (v5UniqueName.equals(calcName)){
                        return measure.getFormatId();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Reads the meta level's child of that name and returns null when the model has none; a meta
     * level is required here.
     */
    public String getCurrentPeriodExpression(){
        ROLAPMetaCurrentPeriodExpression currentPeriodExpression =  (ROLAPMetaCurrentPeriodExpression)getMetaLevel().getChild("ROLAPMetaCurrentPeriodExpression"); 
        if (currentPeriodExpression==null)
            return null;
        return currentPeriodExpression.getCurrentPeriodExpression();
    }
    
    @Override
    public boolean isBottomLevel() {
        return isBottomLevel;
    }

    @Override
    public String createV5UniqueName(String cubeName, String locale) {
        // Builds the V5 unique name from this level for the given cube name and locale through
        // UniqueNameGenerator.
        return UniqueNameGenerator.createROLAPV5UniqueName(cubeName, locale, this);
        
    }
  

    @Override
    public List<IProperty> getMemberProperties(String cubeName) {
        // For a shareable dimension the security manager comes from the named cube; otherwise it
        // comes from the dimension's own cube and cubeName is not used. With a security manager
        // the properties are filtered through it, otherwise all member properties are returned as
        // a list.
        Cube cb;
        IDimension dimension = getDimension();
        if(dimension.isShareable()) {
            cb = ((ShareableROLAPDimension)dimension).getCube(cubeName);
        } else {
            cb = (Cube)dimension.getCube() ;
        }
        SecurityManagerInterface securityManager = cb.getSecurityManager();
        
        if(securityManager!=null)
            return getMemberPropertiesWithSecurity(securityManager);
        else
            return memberProperties.toArrayList();
    }

    @Override
    protected IOrderedMap<IMember> createOrderedMap() {
        // Also used by validateCalculatedMeasures when it rebuilds the member map.
        return new LightweightOrderedMap<IMember>();
    }
    
    /**
     * Only a ROLAPDimension routes the value through its string cache; for other dimensions the
     * value comes back unchanged.
     */
    private String cacheString(String value) {
        IDimension dimension = getDimension();
        if (dimension instanceof ROLAPDimension) {
            return ((ROLAPDimension)dimension).cacheString(value);
        }
        return value;
    }

    /**
     * Exact class checks are used, so subclasses of these types are returned untouched. A String
     * goes through cacheString, and a DefaultENUSLocaleString is replaced by the cached form of
     * its toString, so the result is a String rather than the original type. A VarcharValue is
     * changed in place to hold the cached string, and null returns null.
     */
    public Object cacheObjectString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj.getClass() == String.class) {
            return cacheString((String)obj);
        } else if (obj.getClass() == DefaultENUSLocaleString.class) {
            return cacheString(obj.toString());
        } else if (obj.getClass() == VarcharValue.class) {
            ((VarcharValue)obj).setValue(cacheString(((VarcharValue)obj).toString()));
            return obj;
        } else 
            return obj;
        
    }
    
    public IMember getMember(ROLAPMember.LevelKeys levelKeys) {
        return getMember(levelKeys, true);
    }

    /**
     * The map is built on the first call even when levelKeys is null, and logMsg only controls the
     * trace messages around that build. Null keys, keys without values and unknown keys all return
     * null.
     */
    public IMember getMember(ROLAPMember.LevelKeys levelKeys, boolean logMsg) {
        if(levelKeysToMemberMap == null) {
            synchronized (this) {
                // Checked again under the lock so that concurrent first callers build the map only
                // once; nothing in this class resets it afterwards.
                if(levelKeysToMemberMap == null) {
                    if(logMsg && ROLAPLog.isOn("ROLAPQuery", LogLevel.TRACE)) {
                        ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPQuery", "Started builing level keys to member map for hierarchy "+getUniqueName());
                    }
                    levelKeysToMemberMap = buildLevelKeysToMemberMap(); 
                    if(logMsg && ROLAPLog.isOn("ROLAPQuery", LogLevel.TRACE)) {
                        ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPQuery", "Finished builing level keys to member map for hierarchy "+getUniqueName());
                    }
                }
            }
        }
        if(levelKeys == null || levelKeys.getKeyValues() == null) {
            return null;
        }
        
        return levelKeysToMemberMap.get(levelKeys);  
    }

    /**
     * Maps each member's level keys to the member in a HashMap. A freshly built LevelKeys, such as
     * one from getMemberKeys, therefore finds a member only through LevelKeys' own equals and
     * hashCode.
     */
    private Map<ROLAPMember.LevelKeys, IMember> buildLevelKeysToMemberMap() {
        Map<ROLAPMember.LevelKeys, IMember> lKeysMap = new HashMap<ROLAPMember.LevelKeys,IMember>();
        // An All level gets an empty map, so every key lookup on it returns null.
        if(isAllLevel()) {
            return lKeysMap;
        }
        
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        boolean isPCH = getHierarchy().isParentChild() ;
        List<IMember> levelMembers = getMembers();
        for(IMember member : levelMembers) {
            if (cancelManager != null && cancelManager.isRequestCancelled())
                throw new OperationCanceledException();
            // In parent-child hierarchies data members are left out, so a key resolves to the
            // proxy member rather than its data member. Every other member must be a
            // ROLAPMemberProxy, and when two members share keys the later one in member order
            // wins.
            if(isPCH &&  member instanceof ROLAPDataMember)
                continue;
           
            lKeysMap.put(((ROLAPMemberProxy)member).getLevelKeys(), member);
        }
        return lKeysMap;
    } 

    
}
