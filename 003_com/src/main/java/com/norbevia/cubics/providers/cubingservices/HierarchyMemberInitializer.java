/*
 * Loads the members of one hierarchy into the cube's metadata cache and records which member
 * belongs under which parent and level. A standard hierarchy is read with a single sorted query
 * whose rows hold every level's name, key and property columns; insertRow compares each row with
 * the previous one to find where a new member starts. A recursive hierarchy is read one depth at a
 * time, with each round's member keys becoming the parent-key filter of the next round. Both paths
 * fill memberChildMap and levelChildMap, and populateParents pushes them into the cube after a
 * load that was not stopped. The column index arrays must be filled by the add methods before any
 * row is read.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.sql.ColumnInfo;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaAttribute;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaLevel;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaOrderAttributeRef;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance loads one hierarchy; the column index arrays, the two child maps, the pending bulk
 * list and the flags are instance state written during a load and read by later steps of the same
 * load.
 */
public class HierarchyMemberInitializer {
  
  /**
   * When true, the standard path queues members and stores them in batches instead of one by one,
   * and the duplicate-name check in insertRow is skipped; the static block below can override it
   * from the CACHE_USE_BULK system property.
   */
  private static boolean  USE_BULK_CACHING = true;
  /**
   * Batch size for bulk caching, settable through the MAX_BULK_LIST_SIZE system property; a
   * non-numeric value makes Integer.parseInt throw while the class is initialised.
   */
  private static int   MAX_BULK_LIST_SIZE = 10000;

  /**
   * Indexed top-down (0 is the highest queried level, although levelsToQuery is stored bottom-up);
   * each entry is the result column that holds that level's default attribute, used as the member
   * name.
   */
  int[] mLevelNameColIdx = null;
  /**
   * For each top-down level index, the result columns holding that level's key attributes, in
   * level-key order.
   */
  int[][] mLevelKeyColIdx = null;
  /**
   * For each top-down level index, the result column of each member property; the recursive path
   * uses a single row at index 0.
   */
  int[][] mPropertyColIdx = null;
  /**
   * First part of every MetadataCacheKey made by createKey, so every member cached here is keyed
   * under this dimension's position in the cube.
   */
  int  mDimensionIndexInCube; 
  CSHierarchy mHierarchy;
  
  
  /**
   * Works out the dimension's index in the cube once; the cube must be a CSBaseCube or the cast
   * fails.
   */
  public HierarchyMemberInitializer(CSHierarchy hier)
  {
    mHierarchy = hier;
    mDoneFlag = false;
    completed = false;
    IDimension dim = hier.getDimension();
    mDimensionIndexInCube = ((CSBaseCube)dim.getCube()).getDimensionIndex(dim);
  }
	
	
/**
 * Used by the recursive path. Explicit sort attributes are each added as a sort and as a selected
 * column; without them the query sorts by the default attribute, which buildRecursive has already
 * selected.
 */
private void addSortAttributes(CSQuery query, CSMetaLevel csLevel)
{
  ArrayList<CSMetaOrderAttributeRef> sortAttribs = csLevel.getSortAttributes();
  if ((sortAttribs!=null) && (sortAttribs.size() > 0))
  {
    for(int ix=0; ix<sortAttribs.size(); ++ix)
    {
      CSMetaOrderAttributeRef sortAttrib = sortAttribs.get(ix);
      query.addSortAttribute(sortAttrib);
      CSMetaAttribute attribute = sortAttrib.getAttribute(csLevel.getParent());
      query.addAttribute(attribute);
    }
  }
  else
  {
    CSMetaAttribute caption = csLevel.getDefaultAttribute();
    query.addSortAttribute(caption);
  }
}


/**
 * levelsToQuery is bottom-up, so walking from the last element adds sorts from the top level down.
 * For [City, State, Country] the order is Country's sorts and keys, then State's, then City's,
 * which groups rows by their ancestor chain; insertRow depends on that grouping when it compares a
 * row with the previous one.
 */
private void addSortAttributes(CSQuery query, ArrayList<CSLevel> levelsToQuery)
{
  int numLevels = levelsToQuery.size();
	for(int i = (numLevels -1); i >= 0; i--) 
  {
    CSMetaLevel level = levelsToQuery.get(i).csLevel;
    
    ArrayList<CSMetaOrderAttributeRef> sortAttribs = level.getSortAttributes();
    if ((sortAttribs!=null) && (sortAttribs.size() > 0))
    {
      for(int ix=0; ix<sortAttribs.size(); ++ix)
      {
        CSMetaOrderAttributeRef sortAttrib = sortAttribs.get(ix);
        query.addSortAttribute(sortAttrib);
        CSMetaAttribute attribute = sortAttrib.getAttribute(level.getParent());
        query.addAttribute_avoidDupes(attribute);
      }
    }
    else
    {
      CSMetaAttribute caption = level.getDefaultAttribute();
      query.addSortAttribute(caption);
    }

    // Adding the level keys after a level's sort attributes keeps members that share a caption but
    // differ in keys from interleaving in the rows.
    ArrayList<CSMetaAttribute> levelKeys = level.getLevelKeys();
    int numKeys = levelKeys.size();
    for(int keyIdx=0; keyIdx<numKeys; ++keyIdx)
    {
      CSMetaAttribute keyExpr = levelKeys.get(keyIdx);
      query.addSortAttribute(keyExpr);
    }
  }
}



/**
 * A recursive hierarchy queries a single meta level, so the property column array has exactly one
 * row, read later with level index 0.
 */
private void addRelatedAttributesRecursive(CSQuery query, CSMetaLevel levelToQuery)
{
  ArrayList<CSMetaAttribute> relatedAttributes = levelToQuery.getRelatedAttributes();
  
  int numRelatedAttributes = relatedAttributes.size();
  // Replaces any array left from an earlier call.
  mPropertyColIdx = new int[1][numRelatedAttributes];
  for(int propIdx=0; propIdx<numRelatedAttributes; ++propIdx)
  {
    CSMetaAttribute keyExpr = relatedAttributes.get(propIdx);
    int propColumn = query.addAttribute_avoidDupes(keyExpr);
    mPropertyColIdx[0][propIdx] = propColumn;
  }
}



/**
 * Fills one row of property columns per level, top-down. With three levels, levelToQueryIdx 2 (the
 * top level) maps to levelIdx 0 and levelToQueryIdx 0 to levelIdx 2.
 */
private void addRelatedAttributesStandard(CSQuery query, ArrayList<CSLevel> levelsToQuery)
{
  int numLevels = levelsToQuery.size();
  mPropertyColIdx = new int[numLevels][];
  for(int levelToQueryIdx=numLevels-1; levelToQueryIdx>= 0; --levelToQueryIdx)
  {
    int levelIdx = numLevels - 1 - levelToQueryIdx;
    CSLevel csLevel = levelsToQuery.get(levelToQueryIdx);
    List<IProperty> relatedAttributes = csLevel.getMemberProperties();
    
    int numRelatedAttributes = relatedAttributes.size();
    mPropertyColIdx[levelIdx] = new int[numRelatedAttributes];
    for(int propIdx=0; propIdx<numRelatedAttributes; ++propIdx)
    {
      // Each member property of a level is cast to CSPropertyName; only its attribute is needed to
      // add the column.
      CSMetaAttribute keyExpr = ((CSPropertyName) relatedAttributes.get(propIdx)).getAttribute();
      int propColumn = query.addAttribute_avoidDupes(keyExpr);
      mPropertyColIdx[levelIdx][propIdx] = propColumn;
    }
  }
}



/**
 * Records, per top-down level, the column of the name attribute and of each key attribute.
 * addAttribute_avoidDupes returns the column of an attribute that is already selected, so two
 * levels sharing an attribute point at the same column.
 */
private void addLevelExpressions(CSQuery query, ArrayList<CSLevel> levelsToQuery)
{
  int numLevels = levelsToQuery.size();
  mLevelNameColIdx = new int[numLevels];
  mLevelKeyColIdx = new int[numLevels][];
  for(int levelToQueryIdx=numLevels-1; levelToQueryIdx>= 0; --levelToQueryIdx)
  {
    int levelIdx = numLevels - 1 - levelToQueryIdx;
    CSLevel csLevel = levelsToQuery.get(levelToQueryIdx);
    CSMetaLevel level = csLevel.csLevel;
    CSMetaAttribute nameExpr = level.getDefaultAttribute();
    int nameColumn = query.addAttribute_avoidDupes(nameExpr);
    mLevelNameColIdx[levelIdx] = nameColumn;
    ArrayList<CSMetaAttribute> levelKeys = level.getLevelKeys();
    int numKeys = levelKeys.size();
    mLevelKeyColIdx[levelIdx] = new int[numKeys];
    for(int keyIdx = 0; keyIdx < numKeys; ++keyIdx)
    {
      CSMetaAttribute keyExpr = levelKeys.get(keyIdx);
      int keyColumn = query.addAttribute_avoidDupes(keyExpr);
      mLevelKeyColIdx[levelIdx][keyIdx] = keyColumn;
    }	
  }
}



/**
 * Reads a parent-child hierarchy one depth per query round. The first round returns root members;
 * each later round filters the parent-key column to the member keys returned in the round before,
 * so round n returns depth n. Rounds end when a query returns no rows or the load is stopped.
 * Members are cached at once, data members are added under parents that gained children, and
 * finally ordinals are assigned depth-first from the root level.
 */
private void buildRecursive() throws CubeException
{
  CSBaseCube csBaseCube = (CSBaseCube) mHierarchy.getDimension().getCube();
  CSQuery query = csBaseCube.getCSQuery(false);
    CSMetaLevel memberMetaLevel = null;  
  // Running i = 1 before i = 0 selects the parent key first, so the row layout is parent key,
  // member name, member key; the row-reading code below takes rowObjects[0], [1] and [2] in that
  // order.
  for (int i=1; i>=0; --i)
  { 
        CSMetaLevel csLevelToQuery = null;
        CSMetaAttribute key = null;
        if (i==0)
        {
          csLevelToQuery = mHierarchy.getRecusiveMemberMetaLevel();
              
              // The default attribute becomes the name column.
              key = csLevelToQuery.getDefaultAttribute();
              query.addAttribute(key);
              ArrayList<CSMetaAttribute> levelKeys = csLevelToQuery.getLevelKeys();
              assert (levelKeys.size() == 1);
              // Leaves key holding the last level key; the assert above expects exactly one.
              for(int ix=0; ix<levelKeys.size(); ++ix)
              {
                key = levelKeys.get(ix);
              }
              // The member key column is also registered as the member key, whose values become
              // next round's parent-key filter.
              query.addAttribute(key);
              query.addMemberKey(key);
              
          memberMetaLevel = csLevelToQuery;      
              addRelatedAttributesRecursive(query, csLevelToQuery);
              addSortAttributes(query, csLevelToQuery);
        }
        else
        {
          // The parent key is registered with addParentKey so that getParentKey can later address
          // it in addFilter.
          csLevelToQuery = mHierarchy.getRecusiveParentMetaLevel();
          ArrayList<CSMetaAttribute> levelKeys = csLevelToQuery.getLevelKeys();
              assert (levelKeys.size() == 1);
              for(int ix=0; ix<levelKeys.size(); ++ix)
              {
                key = levelKeys.get(ix);
              }
              query.addAttribute(key);
              query.addParentKey(key);
        }
  }
  
  // the first query fetches the root members of the recursive hierarchy
  query.setRecursiveRootMbrFlag();
  
  // infoData is null when no thread-local Common object exists; it is passed as is to every
  // execute call.
  QueryContext infoData = Common.getLocal() == null ? null : Common.getLocal().getInfoData();
  CSQueryResultIterator resultIterator = null;
  try
  {
    resultIterator = query.execute(infoData, true);

    CSMemberProxy rootParentMember = null;
    CSLevel prevLevel = null; 
    // When the top level already holds exactly one loaded member, first-round members are placed
    // under it and prevLevel starts at that level.
    Level rootLevel = (Level) mHierarchy.getLevel(0);
    if ((rootLevel != null) && rootLevel.hasGotAllMembers() && (rootLevel.getMembers().size() == 1)) {
      rootParentMember = (CSMemberProxy) rootLevel.getMembers().get(0);
      prevLevel = (CSLevel) rootLevel;
    }
    
    // This contains the mapping from the levelkeys that the member belongs to in the result-set to the member cache-key.
    // The level-keys are the parent key values and the members key value for this row.The members key will be used as the parent key value for the
    // next row
    // the parent key values will be used to retrieve the member from this map
    Map<CSMember.LevelKeys, ICacheKey> recursiveLevelKeysToMemberMap = new HashMap<CSMember.LevelKeys, ICacheKey>();
    
    boolean haveResult = resultIterator.hasNext();
    // Stays VARCHAR when the first query returns no rows; otherwise it is the type of column 1,
    // the member name.
    ColumnInfo memberNameColumnInfo = ColumnInfo.VARCHAR;
    if (haveResult)
    {
          ColumnInfo[] columnTypes = resultIterator.getColumnTypes();
          int columnCount = columnTypes.length;
          Object[] rowObjects = new Object[columnCount];  
          memberNameColumnInfo = columnTypes[1];
          int levelIdx = 1;

          while (haveResult && !getDone()) {
              // Every round creates its own CSLevel named "Level 1", "Level 2" and so on, all
              // sharing the member meta level, and types its properties from the row-0 property
              // columns.
              CSLevel csLevel = new CSLevel("Level " + levelIdx, mHierarchy, memberMetaLevel);                          
              setMemberPropertyTypes(csLevel, columnTypes, 0);
      
              // Collects this round's member keys to become the parent-key filter of the next
              // round.
              ArrayList filterList = new ArrayList(); 
              // Remembers the parent of the previous row so that consecutive rows with the same
              // parent skip the map lookup; it is compared by reading the parent's LEVEL_KEYS back
              // from the cache.
              ICacheKey currentCachedParent = null;
              while (resultIterator.hasNext() && !getDone() )
              {
                  MetadataCacheKey currentCachedMember = null;
                  resultIterator.getNextRow(rowObjects, true);
                  int rowOffset = 0;
                  Object parentKey = rowObjects[rowOffset++];                
                  String memberName = String.valueOf(rowObjects[rowOffset++]); 
                  Object memberKey = rowObjects[rowOffset];
                  CSMember.LevelKeys parentLevelKey = new CSMember.LevelKeys(new Object[] {parentKey});
                  CSMember.LevelKeys levelKey = new CSMember.LevelKeys(new Object[] {memberKey});
                  // The name doubles as the business key, and property columns come from index 0
                  // because the recursive path has a single property row.
                  Map<String, Object> props = prepareMemberProperties(memberName, memberName, levelKey, rowObjects, 0, csLevel, false);  
                
          if (levelIdx == 1) 
          {
            if (rootParentMember != null)
            {
              currentCachedParent = rootParentMember.getCacheKey();
            }
          }
          else if (currentCachedParent == null)
          {
            // A parent key not present in the map yields null, so the member is cached without a
            // parent link.
            currentCachedParent = recursiveLevelKeysToMemberMap.get(parentLevelKey);
          }
          else
          {
            try
            {
            List<Object> keys = (List<Object>) csBaseCube.getMemberPropValueFromCache(currentCachedParent, "LEVEL_KEYS");
            CSMember.LevelKeys childKeys = new CSMember.LevelKeys(keys.toArray());
            if (!childKeys.equals(parentLevelKey))
              {
                      currentCachedParent = recursiveLevelKeysToMemberMap.get(parentLevelKey);
              }
            }
            catch (CacheException e) {
              CSCubeCache.throwCacheGetException(e, csBaseCube.getName(), csLevel.getDimension().getName());
            }
          }
          
          // The member is written to the cache at once because, when it becomes a parent in the
          // next round, its LEVEL_KEYS are read back from the cache.
          currentCachedMember = cacheMember(props, currentCachedParent, csLevel);
          
          // A member key seen in any earlier row of any round is reported through
          // reportDuplicateKeys, which throws; otherwise the key maps to the new member for later
          // parent lookups.
          if (recursiveLevelKeysToMemberMap.get(levelKey) != null) {
            reportDuplicateKeys(csLevel,levelKey, csBaseCube);
          } else {
            recursiveLevelKeysToMemberMap.put(levelKey, currentCachedMember);
          }
        
          if (levelKey != null)
                  {
                      // Only the first key value is collected, since a recursive level has one
                      // key.
                      filterList.add(levelKey.getKeyValues()[0]);
                  }                
              }
              // After a round, each member of the previous level that now has children gets a data
              // member: a child with a generated name, its parent's level keys and business key,
              // and IS_DATA_MEMBER set. It is appended after the real children, so it comes last
              // among them and receives the last ordinal under that parent.
              if (prevLevel != null) {
                List<ICacheKey> prev_members = levelChildMap.get(prevLevel.getCacheKey());
                if (prev_members != null) {
                  for (int i = 0; i < prev_members.size(); i++) {
                    MetadataCacheKey prevMemberKey = (MetadataCacheKey) prev_members.get(i);
                    try {
                      // Data members are themselves in the previous level's list in the next
                      // round; their IS_DATA_MEMBER value is non-null, so they never receive data
                      // members of their own.
                      Object isDataMember = csBaseCube.getMemberPropValueFromCache(prevMemberKey, "IS_DATA_MEMBER");
                      // In round 1 prevLevel is the root level or null, so no data members are
                      // made for it.
                      if (levelIdx > 1) {
                        //check children to see if datamember required
                        if (isDataMember == null) {
                          List<ICacheKey> memberChildren = memberChildMap.get(prevMemberKey);
                          if (memberChildren != null && memberChildren.size() > 0) {
                            String dmName = CSDataMember.generateDataMemberName(csBaseCube.getMemberNameFromCache(prevMemberKey));
                            CSMember.LevelKeys dmLevelKeys = new CSMember.LevelKeys(((List<Object>) csBaseCube.getMemberPropValueFromCache(prevMemberKey,"LEVEL_KEYS")).toArray());
                            Object dmBusinessKey = csBaseCube.getMemberPropValueFromCache(prevMemberKey, "BUSINESS_KEY");
                            Map<String, Object> props = prepareMemberProperties(dmName, dmBusinessKey, dmLevelKeys, null, 0, csLevel, true); 
                            cacheMember(props, prevMemberKey, csLevel);
                          }
                        }
                      }  
                    } catch (CacheException e) {
                      CSCubeCache.throwCacheGetException(e, csBaseCube.getName(), csLevel.getDimension().getName());
                    }
                  }
                }
              }     
              prevLevel = csLevel;
              // Later rounds must not be limited to root members, and the old iterator is closed
              // before the query is run again with the new parent-key filter.
              query.resetRecursiveRootMbrFlag();
              query.addFilter(query.getParentKey(), filterList);
              resultIterator.close();
              resultIterator = null;
              resultIterator = query.execute(infoData, true);
              haveResult = resultIterator.hasNext();
              ++levelIdx;
          }         
    }

    // Every level of the hierarchy gets the member-name column type found in the first round, or
    // VARCHAR when there was none.
    List levels = mHierarchy.getLevels();
    Iterator levelIter = levels.iterator();
    while (levelIter.hasNext()) {
      CSLevel level = (CSLevel)levelIter.next();
      level.setMemberNameColumnInfo(memberNameColumnInfo);
    }
    resultIterator.close();
    resultIterator = null;
    
    // Ordinals start at the first root member's metadata child id and run depth-first across all
    // root members. For root A with children B (child D) and C, starting at n: A gets n, B n+1, D
    // n+2, C n+3.
    if (rootLevel != null) {
        IMember[] rootMembers = rootLevel.getMembers().toArray(new IMember[0]);
          int currentOrdinal = 0;
          if (rootMembers.length > 0) {
            currentOrdinal = ((MetadataCacheKey)((CSMemberProxy)rootMembers[0]).getCacheKey()).getMetadataChildId();
            for (int i = 0; i < rootMembers.length; i++) {
              ICacheKey cacheKey = ((CSMemberProxy)rootMembers[i]).getCacheKey();  
              currentOrdinal = setMemberOrdinalProp(csBaseCube.getMetadataStorage(), cacheKey, currentOrdinal);
            }
          }
    }  
  }
    finally
    {
    // Closes the iterator only when an exception left it open; the normal path has already closed
    // it and set it to null.
    if (resultIterator != null)
      {
        resultIterator.close();
        resultIterator = null;
      }
    }
}

  /**
   * Pre-order numbering: the member takes the given ordinal, then each child subtree in
   * memberChildMap order; the return value is the next unused ordinal. Recursion depth equals the
   * hierarchy depth.
   */
  private int setMemberOrdinalProp(ICacheEngine metadataCache, ICacheKey memberCacheKey, int memberOrdinal) {
      int currentOrdinal = memberOrdinal;
      CSMemberProxy.setPropValueInCache(metadataCache, (CSDimension) mHierarchy.getDimension(), memberCacheKey, "MEMBER_ORDINAL", currentOrdinal++);
      List<ICacheKey> cachedChildren = (List<ICacheKey>)(List) memberChildMap.get(memberCacheKey);
      if (cachedChildren != null) {     
        for (int i = 0; i < cachedChildren.size(); i++) {
            ICacheKey childMemberCacheKey = cachedChildren.get(i);
            currentOrdinal = setMemberOrdinalProp(metadataCache, childMemberCacheKey, currentOrdinal);
          }
      }
    return currentOrdinal;   
  }

  /**
   * Builds the cache property map of one member. Null name, business key or level keys are left
   * out, and MEMBER_UNIQUE_NAME is always present with a null value. Recursive hierarchies get a
   * null MEMBER_ORDINAL for setMemberOrdinalProp to fill later. rowObjects is null for data
   * members, so they get no member properties.
   */
  private Map<String, Object> prepareMemberProperties(String name, Object businessKey, CSMember.LevelKeys levKeys, Object[] rowObjects, int levelIndex,
      CSLevel level, boolean isDataMember) {
    Map<String, Object> props = new HashMap<String, Object>();

    if (name != null) {
      props.put("NAME", name);
    }

    if (businessKey != null) {
      props.put("BUSINESS_KEY", businessKey);
    }

    if (levKeys != null) {
      // Arrays.asList wraps the key array without copying; the recursive path turns it back into
      // LevelKeys with toArray when comparing parents.
      props.put("LEVEL_KEYS", Arrays.asList(levKeys.mKeyValues));
    }

    if (isDataMember) {
      props.put("IS_DATA_MEMBER", 1);
    }
    
    props.put("MEMBER_UNIQUE_NAME", null);
    
    if (mHierarchy.isRecursive()) {
      props.put("MEMBER_ORDINAL", null);
    }

    if (rowObjects != null) {
      List memberProperties = level.getMemberProperties();
      for (int propIdx = 0; propIdx < memberProperties.size(); ++propIdx) {
        CSPropertyName property = (CSPropertyName) memberProperties.get(propIdx);
        // levelIndex must be the top-down index used when mPropertyColIdx was built; property
        // values that are null are not stored.
        Object propValue = rowObjects[mPropertyColIdx[levelIndex][propIdx]];
        if (propValue != null) {
          props.put(property.getName(), propValue);
        }
      }
    }
    
    return props;
  }
  
  public boolean hasRecursiveHierarchy() {
    return mHierarchy.isRecursive();
  }
    
  /**
   * Pending bulk members: created at the start of buildStandard when bulk caching is on, flushed
   * every MAX_BULK_LIST_SIZE entries, and set to null after the final flush only when that flush
   * had members to send.
   */
  List<ICacheableObject> membersToCache = null;
  /**
   * Walks the levels top-down, comparing each level's name, then keys, with the previous row. Once
   * one level holds a new member, every lower level in the row is new as well, because newMember
   * stays true. path[levelIdx] is the current parent, and each new member is stored in
   * path[levelIdx + 1] for the levels below. For previous row (USA, CA, LA) and row (USA, CA, SF),
   * only the third level is new, and its parent is CA's key in path[2].
   */
  private boolean insertRow(Object[] row, Object[] prevRow, ICacheKey[] path, ArrayList levelsToQuery) throws CubeException
  {
    // if we have a null value for the first level name and no root member, we skip this row
    if((path[0] == null) && (row[mLevelNameColIdx[0]] == null))
    {
      // A skipped row is not copied into prevRow by buildStandard, so the next row is compared
      // with the last inserted row.
      return false;
    }

    Object colValue = null;
    boolean newMember = false;
  
    int numLevels = levelsToQuery.size();
    CSMember.LevelKeys thisRowKeys = null;
    CSMember.LevelKeys prevRowKeys = null;
    CSBaseCube c = (CSBaseCube)(mHierarchy.getDimension().getCube());
    for(int levelToQueryIdx=numLevels-1; levelToQueryIdx>= 0; --levelToQueryIdx)
    {
      int levelIdx = numLevels - 1 - levelToQueryIdx;
      boolean memberKeyCreated = false;
      boolean gotDuplicateValue = false;
      CSLevel currentLevel = (CSLevel)levelsToQuery.get(levelToQueryIdx);
      colValue = row[mLevelNameColIdx[levelIdx]];
      if (colValue == null)
      {
        // Null names are allowed only in ragged or unbalanced hierarchies; anywhere else the load
        // stops with NullValueMember.
        if (!mHierarchy.isRagged() && !mHierarchy.isUnbalanced()) {
          throw new CubeException.NullValueMember(c.getName(), mHierarchy.getName());
        }
      }
      
      // Once an upper level is new, the comparison is skipped and the member is treated as new.
      if (newMember == false)
      {
        if (prevRow == null)
        {
          // this is the first member at this level
          newMember = true;
        }
        else
        {
          Object prevColValue = prevRow[mLevelNameColIdx[levelIdx]];
          if (prevColValue == null)
          {
            // When both values are null the member is not new, so consecutive null names under the
            // same parent collapse into one member.
            if (colValue != null) 
            {
              // different members (colValue is non-null, so a new member)
              newMember = true;
            }
          }
          else
          {
            if (colValue== null) 
            {
              // this member has the same parent, and different name (one is null, one isn't)
              newMember = true;
            } 
            else {
              // we have two objects (row value and previous row value), neither is null
              if (!colValue.equals(prevColValue))
              {
                // The objects are different, this row is a new member
                newMember = true;
              }
              else
              {
                // Same name; the member is still new if its level keys differ
                thisRowKeys = CSLevel.getMemberKeys(row, mLevelKeyColIdx[levelIdx]);
                // Marks thisRowKeys as already computed so it is not built again below.
                memberKeyCreated = true;
                prevRowKeys = CSLevel.getMemberKeys(prevRow, mLevelKeyColIdx[levelIdx]);
                if (!thisRowKeys.equals(prevRowKeys)) {
                  newMember = true;
                }
                else
                {
                  // This is a duplicate member (same value and same keys)
                  gotDuplicateValue = true;
                }  
              }            
            }
          }
        }
      }
      if(newMember)
      {
        String memberName = null;
        Object businessKey = null;

        // Standard hierarchy
        ICacheKey cachedParentMemberKey = path[levelIdx];
        
        // if the last child has the same name, this is a duplicate
        ICacheKey lastCachedSiblingMemberKey = null;
        // The last sibling is the parent's last child in memberChildMap or, for a top level with
        // no parent, the level's last member in levelChildMap; it is used only by the
        // duplicate-name check.
        List<ICacheKey> cachedSiblings = null;
        if (cachedParentMemberKey != null) {
            cachedSiblings = (List<ICacheKey>)(List) memberChildMap.get(cachedParentMemberKey);
            if (cachedSiblings != null && cachedSiblings.size() > 0) {
              lastCachedSiblingMemberKey = cachedSiblings.get(cachedSiblings.size()-1);
            }
        } else {
          cachedSiblings = (List<ICacheKey>)(List) levelChildMap.get(currentLevel.getCacheKey());
            if (cachedSiblings != null && cachedSiblings.size() > 0) {
              lastCachedSiblingMemberKey = cachedSiblings.get(cachedSiblings.size()-1);
            }                     
        }
        
        if(colValue == null)
        {
          // Member name and business key values are null at this location, so the member name
          // will be set to the empty string and the Business Key will be set to null
          memberName = "";
          // With a null business key, prepareMemberProperties leaves BUSINESS_KEY out of the
          // property map.
          businessKey = null;
        }
        else
        {
          // Standard hierarchy
          // There are slight differences in how we convert colValue to a String, So
          // for non-null values we'll make sure to use the same toString() call here.  
          memberName = colValue.toString(); 
          businessKey = colValue;
          
          // Do not report duplicate member value exception if bulk caching
          if (!USE_BULK_CACHING) {
            try
            {
                if ((lastCachedSiblingMemberKey != null) && memberName.equals(c.getMemberNameFromCache(lastCachedSiblingMemberKey))) 
                {   
                    if (gotDuplicateValue)
                    {
                      reportDuplicateRow(row, levelIdx, mLevelNameColIdx, ((CSLevel)(levelsToQuery.get(levelToQueryIdx))).getName());
                    }
                }
            }
            catch (CacheException e) {
              CSCubeCache.throwCacheGetException(e, c.getName(), ((CSLevel)(levelsToQuery.get(levelToQueryIdx))).getDimension().getName());
            }
          }
        }

        if (!memberKeyCreated) {
          // The keys are recomputed for each new member, because thisRowKeys may still hold a
          // higher level's keys.
          thisRowKeys = CSLevel.getMemberKeys(row, mLevelKeyColIdx[levelIdx]);
        }         
        Map<String, Object> props = prepareMemberProperties(memberName, businessKey, thisRowKeys, row, levelIdx, currentLevel, false);
        MetadataCacheKey currentCachedMemberKey = null;
        
        // cache this member using one of two methods depending on a variable
        if (USE_BULK_CACHING) {   
          // try to bulk cache all members
          currentCachedMemberKey = createKey();
          membersToCache.add(createCacheObject(currentCachedMemberKey, props, cachedParentMemberKey, currentLevel));
          
          // if the list has reached the "max" size, send it to the cache
          if (membersToCache.size() >= MAX_BULK_LIST_SIZE) {
            bulkCacheMembers(membersToCache);
            membersToCache.clear();
          }
        } else {
          // Standard hierarchy
          currentCachedMemberKey = cacheMember(props, cachedParentMemberKey, currentLevel);
        }
        
        // Keys repeated within a level make reportDuplicateKeys throw; otherwise the keys map to
        // the new member. These maps are dropped when csLoadLevelMembers finishes.
        if (currentLevel.levelKeysToMemberKeyMap.get(thisRowKeys) != null) {
          reportDuplicateKeys(currentLevel, thisRowKeys, c);
        } else {
          currentLevel.levelKeysToMemberKeyMap.put(thisRowKeys, currentCachedMemberKey);
        }  

        // Deeper levels of this row and of following rows attach to this member until a new member
        // at this level replaces it.
        path[levelIdx + 1] = currentCachedMemberKey;
      }
    }
    return true;
  }

  /**
   * Builds a single query with name and key columns first, then property columns, then the
   * top-down sorts, and runs it once. Rows are read with a one-row look-ahead and passed to
   * insertRow with the previous inserted row, and any members still queued are stored at the end.
   */
  private void buildStandard(ArrayList levelsToQuery) throws CubeException
  {
    CSBaseCube csBaseCube = (CSBaseCube)mHierarchy.getDimension().getCube();
    CSQuery query = csBaseCube.getCSQuery(false);
  
    addLevelExpressions(query, levelsToQuery);
    addRelatedAttributesStandard(query, levelsToQuery);
    addSortAttributes(query, levelsToQuery);
  
    QueryContext infoData = Common.getLocal() == null ? null : Common.getLocal().getInfoData();
    CSQueryResultIterator resultIterator = query.execute(infoData, true);
      boolean moreRows = false;
    
    // create a holder for the current location in the dimension
    ICacheKey[] path = new ICacheKey[levelsToQuery.size()+1];
    Level rootLevel = (Level) mHierarchy.getLevel(0);
    
    // With an all level, top members become children of the all member; otherwise they have no
    // parent and are linked only to their level.
    if (rootLevel instanceof CSAllLevel) {
      MemberProxy allMember = (MemberProxy) ((CSAllLevel) rootLevel).getAllMember();
      path[0] = allMember.getCacheKey();
    } else {
      path[0] = null;
    }
    
    int numCols = resultIterator.getColumnTypes().length;
    ColumnInfo[] columnTypes = resultIterator.getColumnTypes();
  
    for(int levelToQueryIdx=levelsToQuery.size()-1; levelToQueryIdx>= 0; --levelToQueryIdx)
    {
      int levelIdx = levelsToQuery.size() - 1 - levelToQueryIdx;
      ((CSLevel)levelsToQuery.get(levelToQueryIdx)).setMemberNameColumnInfo(columnTypes[mLevelNameColIdx[levelIdx]]);
    }

    Object[] row = new Object[numCols];
    Object[] prevRow = null;
    Object[] nextRow = null;

    int counter = 0;
    try
    {
      // We need to peek ahead to the next row to avoid duplicate level members that can occur 
      // in two situations: 
      // 1) when the level type is set to the Lowest Level in Hierarchy for 
      // a level that is not the lowest level in the hierachy
      // 2) when the currentLevel value is the same as the child (the same member appears twice
      // in the tree at the same level.
      if (resultIterator.hasNext()) 
      {
         // An empty result leaves moreRows false, so no row is inserted.
         resultIterator.getNextRow(row, true);
           moreRows = true;
      }

      // Needs mPropertyColIdx, which addRelatedAttributesStandard has already filled.
      setMemberPropertyTypes(levelsToQuery, columnTypes);

      if (USE_BULK_CACHING) {
        membersToCache = new ArrayList<ICacheableObject>();
      }
      
      while(moreRows && !getDone()) // stops early when loading is cancelled
      {
        boolean inserted = insertRow(row, prevRow, path, levelsToQuery);
        if (inserted == false)
        {
          // A rejected row is logged through LogCommon with its level names and the cube,
          // dimension and hierarchy names.
          Common.getLog();
        LogCommon.print(1519, getRowAsString(row), csBaseCube.getName(),
            
          mHierarchy.getDimension().getName(), mHierarchy.getName());
         
      }
        ++counter;

          if (resultIterator.hasNext())
          {
            if (nextRow == null)
            {
              nextRow = new Object[numCols];
            }

            // The next row is read into its own buffer; prevRow is allocated when the second row
            // arrives, before it is first filled.
            resultIterator.getNextRow(nextRow, true);

            if (prevRow == null)
            {
              prevRow = new Object[numCols];
            }
          }
          else
          {
            nextRow = null;
            moreRows = false;
          }


        if (moreRows)
        {
          // We might not have advanced the row in this iteration since not all rows
          // result in new member inserts (we filter out nulls etc.) but we always advance
          // the next row so that we retain the peek-ahead.  However if we've already exhausted
          // the resultset we don't need to copy row data from nextRow - we can just break out.
          if (inserted)
          {
            // Swap the row data.  We don't swap the row pointers becasue we need to
            // ensure that row and nextRow are always non-null when we use them, and
            // if we swapped pointers we would need to lazy initialize.
            System.arraycopy(row, 0, prevRow, 0, numCols);
          }
          // Every pass moves the peeked row into row, whether or not the current row was inserted.
          System.arraycopy(nextRow, 0, row, 0, numCols);
        }
      }
      
      //flush out any remaining members to cache in case list didn't reach max size
      if (USE_BULK_CACHING && membersToCache != null && !membersToCache.isEmpty()) {
        bulkCacheMembers(membersToCache);
        membersToCache.clear();
        membersToCache = null;        
      }
    }
    finally 
    {
      // The iterator is closed even when insertRow or the cache throws.
      resultIterator.close();
    }
  }
  
  /**
   * Joins the name column of each level, top-down, inside parentheses; null names become empty
   * text, so names A, null and C give "(A, , C)".
   */
  private String getRowAsString(Object[] row)
  {
    StringBuffer sb = new StringBuffer();    
    sb.append("(");    
    for (int i=0; i<mLevelNameColIdx.length;i++)
    {
      int levelIndex = mLevelNameColIdx[i];
      if (row[levelIndex] != null) 
      {
        sb.append(row[levelIndex]);
      }    
            
      if (i+1 < mLevelNameColIdx.length)
      {
        sb.append(", ");
      }
    }
    sb.append(")");
    return sb.toString();
  }
  
  /**
   * Maps each entry of the bottom-up list to its top-down index before setting its property types.
   */
  private void setMemberPropertyTypes(ArrayList<CSLevel> levelsToQuery, ColumnInfo[] columnTypes)
    throws CubeException.UnexpectedException
  {
    int numLevels = levelsToQuery.size();
  
    for(int levelToQueryIdx=numLevels-1; levelToQueryIdx>= 0; --levelToQueryIdx)
    {
      int levelIdx = numLevels - 1 - levelToQueryIdx;
      CSLevel csLevel = levelsToQuery.get(levelToQueryIdx);
      setMemberPropertyTypes(csLevel, columnTypes, levelIdx);
    }
  }
  
  /**
   * Each property takes the column type found at the result column recorded for it, so the
   * related-attribute columns must be added first.
   */
  private void setMemberPropertyTypes(CSLevel csLevel, ColumnInfo[] columnTypes, int levelIndex)
  {
    List<IProperty> memberProperties = csLevel.getMemberProperties();
    for (int propIdx = 0; propIdx < memberProperties.size(); ++propIdx) 
    {
      CSPropertyName property = (CSPropertyName) memberProperties.get(propIdx);
      property.setCSColumnInfo(columnTypes[mPropertyColIdx[levelIndex][propIdx]]);
    } 
  }

  /**
   * Always throws. The qualifiers are the names of the levels above level, with null shown as
   * "NULL"; for level 2 they are the first two name columns.
   */
  private void reportDuplicateRow(Object[] row, int level, int[] levelNameCols, String levelName)
    throws CubeException
  {
    String[] qualifiers = new String[level];
    for(int i=0; i<level; ++i)
    {
      Object colValue = row[levelNameCols[i]];
      if (colValue == null)
      {
        qualifiers[i] = "NULL";
      }
      else
      {
        qualifiers[i] = colValue.toString();
      }
    }
  
    throw new CubeException.DimHier_AddMember_DuplicateMemberException(
      new Object[] { CubeMessage.QuoteIdentifier(qualifiers), levelName } );
  }

  /**
   * Always throws. It finds the member already stored under the same keys and, when it has a
   * parent in the cache, puts that parent's name in the message; otherwise the parent name stays
   * empty.
   */
  private void reportDuplicateKeys(CSLevel level, CSMember.LevelKeys keys, CSBaseCube cube) throws CubeException {
    String parentMemberName = "";
    MetadataCacheKey cacheKey = ((MetadataCacheKey) level.levelKeysToMemberKeyMap.get(keys));
    try {
      if (cube != null && cacheKey != null) {
        ICacheKey parentKey =  cube.getMemberParentFromCache(cacheKey);
        if (parentKey != null) {
          parentMemberName = cube.getMemberNameFromCache(parentKey);
        }
      }
    } catch (CacheException e) {
      CSCubeCache.throwCacheGetException(e, cube.getName(), level.getDimension().getName());
    }
    throw new CubeException.DimLevel_AddMember_DuplicateMemberKeysException(
      new Object[] { CubeMessage.QuoteIdentifier(keys.getStringValues()), level.getUniqueName(), CubeMessage.QuoteIdentifier(parentMemberName) } );
    
  }

  
  public void csLoadLevelMembers4JUnit() throws CubeException
  {
    csLoadLevelMembers();
  }
  
  /**
   * The finally block drops each level's key-to-member map whether or not loading succeeded.
   * Parent and level links are added only after a load completes without throwing or being
   * stopped.
   */
  private void csLoadLevelMembers() throws CubeException
  {
  // Chooses the load path: recursive hierarchies use buildRecursive, the measures dimension only
  // calls getMembers on its first level, and every other hierarchy uses buildStandard.
  try
    {
    if (mHierarchy.isRecursive())
    {
        buildRecursive();
    }
      else if(mHierarchy.getDimension().isMeasuresDimension())
      {
        mHierarchy.getLevel(0).getMembers();
      }
      else
      {   
      // Standard Hierarchy
          ArrayList<CSLevel> levelsToQuery = new ArrayList<CSLevel>();
          // Starts at the bottom level and walks up through getPreviousLevel until the all level
          // or null, so levelsToQuery is bottom-up and its last element is the top queried level.
          CSLevel currentLevel = (CSLevel) mHierarchy.getLevels().get(mHierarchy.getLevelCount() - 1);
          CSMetaLevel currentMetaLevel = currentLevel.csLevel;
          Debug.println("Loading level members for " + currentLevel.getUniqueName());
          
          while (currentLevel != null && currentMetaLevel != null && !currentLevel.isAllLevel())
          {
            levelsToQuery.add(currentLevel);
            currentLevel = (CSLevel) currentLevel.getPreviousLevel();
          }
          buildStandard(levelsToQuery);
      }
    }
  finally
  {
    // Clears each level's key-to-member map once it is no longer needed, including after a
    // failure.
    for(int j=0; j<mHierarchy.getLevelCount(); j++) {
      ILevel lev = mHierarchy.getLevel(j);
      if (lev instanceof CSLevel) {
        ((CSLevel)lev).levelKeysToMemberKeyMap = null;
      }
    }  
  }
    // A stopped load skips populateParents, so partial child lists are not pushed into the cube.
    if (getDone()) {
      return;
    }
    populateParents();
  }
  
  /**
   * Pushes each parent's children, then each level's members, into the cube in the order they were
   * added; a CacheException is passed to throwCachePutException.
   */
  private void populateParents()
  {
    CSBaseCube c = (CSBaseCube)(mHierarchy.getDimension().getCube());
    try {
      // add all the children to the appropriate parents
      Iterator<Map.Entry<ICacheKey, List<ICacheKey>>> pcIter = memberChildMap.entrySet().iterator();
      while (pcIter.hasNext()) {
        Map.Entry<ICacheKey, List<ICacheKey>> pc = pcIter.next();
      
        ICacheKey parentMemberCacheKey = pc.getKey();
        List<ICacheKey> childMemberCacheKeys = pc.getValue();

        c.addChildrenToCachedParent(parentMemberCacheKey, childMemberCacheKeys);
      }

      // add all the members of the level to the level
      Iterator<Map.Entry<ICacheKey, List<ICacheKey>>> lcIter = levelChildMap.entrySet().iterator();
      while (lcIter.hasNext()) {
        Map.Entry<ICacheKey, List<ICacheKey>> lc = lcIter.next();

        ICacheKey levelKey = lc.getKey();
        List<ICacheKey> children = lc.getValue();

        c.addMembersToCachedLevel(mHierarchy, levelKey, children);
      }
    } catch (CacheException e) {
      CSCubeCache.throwCachePutException(e, c.getName(), mHierarchy.getDimension().getName());
    }
  }
  
  /**
   * Returns at once when the load is already stopped. completed is set only when the load returned
   * without being stopped, so it stays false after an exception or a cancellation.
   */
  public void execute() throws CubeException
  {
    if (getDone()) {
      return;
    }
    csLoadLevelMembers();
    if (!getDone()) {
      completed = true;
    }
  }
  
  /**
   * volatile, so a setDone call made on another thread becomes visible to the load loops that poll
   * getDone.
   */
  private volatile boolean mDoneFlag;
  public boolean getDone()
  {
    return mDoneFlag || isCancelled();
  }
  
  private volatile boolean completed;  
  public void setDone(boolean flag)
  {
    mDoneFlag = flag;
  }
  
  public boolean isCompleted()
  {
    return completed;
  }
  
  /**
   * Without a session, isCancelled always returns false and only setDone can stop a load.
   */
  private Session session = null;
  public void setSession(Session s)
  {
    session = s;
  }
  
  public boolean isCancelled()
  {
    if (session != null) 
      return session.isCancelled();
    else 
      return false;
  }
  
  
  /**
   * The member id comes from the dimension's getmaxMemberId, and the dimension index is added in
   * front of it.
   */
  private MetadataCacheKey createKey() {
    Dimension d = (Dimension)mHierarchy.getDimension();
    return new MetadataCacheKey(mDimensionIndexInCube, d.getmaxMemberId());
  }
  
  /**
   * Records the parent in PARENT_MEMBER_CACHE_KEY, which changes the caller's props map, and in
   * memberChildMap, and adds every member to its level in levelChildMap before the cache object is
   * built.
   */
  private ICacheableObject createCacheObject(MetadataCacheKey cachedMemberKey, Map<String, Object> props, ICacheKey cachedParentMemberKey, CSLevel level) {
    Dimension d = (Dimension)mHierarchy.getDimension();
    CSBaseCube c = (CSBaseCube)d.getCube();
    
    if (cachedParentMemberKey != null) {
      // add the parent to the properties
      props.put("PARENT_MEMBER_CACHE_KEY", cachedParentMemberKey);
      
      addChildToParentList(memberChildMap, cachedMemberKey, cachedParentMemberKey);
    }
    
    // add the member to its level for all members
    addChildToParentList(levelChildMap, cachedMemberKey, level.getCacheKey()); 
    
    return c.createCacheableObject(cachedMemberKey, props);
  }

  /**
   * Sends a whole batch to the cube; a CacheException is passed to throwCachePutException.
   */
  private void bulkCacheMembers(List<ICacheableObject> members)
  {
    Dimension d = (Dimension)mHierarchy.getDimension();
    CSBaseCube c = (CSBaseCube)d.getCube();
  
    try
    {
      c.bulkCacheMembers(members);
    }
    catch (CacheException e) {
      CSCubeCache.throwCachePutException(e, c.getName(), d.getName());
    }
  }
  
  /**
   * Does the same bookkeeping as the bulk path but stores the member right away, so its properties
   * can be read back from the cache during the same load.
   */
  private MetadataCacheKey cacheMember(Map<String, Object> props, ICacheKey cachedParentMemberKey, CSLevel level) {
    Dimension d = (Dimension)mHierarchy.getDimension();
    CSBaseCube c = (CSBaseCube)d.getCube();

    MetadataCacheKey cachedMemberKey = createKey();

    ICacheableObject cachedMemberContent = createCacheObject(cachedMemberKey, props, cachedParentMemberKey, level);

    try {
      c.cacheMember(cachedMemberContent);
    } catch (CacheException e) {
      CSCubeCache.throwCachePutException(e, c.getName(), d.getName());
    }
    
    return cachedMemberKey;
  }
  
  /**
   * Parent cache key to its children in the order they were added; that order becomes the child
   * order in the cache and the order of recursive ordinals.
   */
  Map<ICacheKey, List<ICacheKey>> memberChildMap = new HashMap<ICacheKey, List<ICacheKey>>();
  /**
   * Level cache key to its members in the order they were added, pushed to the cube by
   * populateParents.
   */
  Map<ICacheKey, List<ICacheKey>> levelChildMap = new HashMap<ICacheKey, List<ICacheKey>>();
  
  static {
    // Runs once when the class is loaded, so changing the property later has no effect on these
    // settings.
    String bulkProperty = System.getProperty("CACHE_USE_BULK");
    if (bulkProperty != null) {
      USE_BULK_CACHING = Boolean.parseBoolean(bulkProperty);
    }

    bulkProperty = System.getProperty("MAX_BULK_LIST_SIZE");
    if (bulkProperty != null) {
      MAX_BULK_LIST_SIZE = Integer.parseInt(bulkProperty);
    }
  }

  /**
   * Appends child to parent's list, creating the list with the first child.
   */
  private void addChildToParentList(Map<ICacheKey, List<ICacheKey>> parentChildMap, ICacheKey child, ICacheKey parent) {
    List<ICacheKey> children = parentChildMap.get(parent);
    
    if (children == null) {
      children = new ArrayList<ICacheKey>();      
      children.add(child);
      parentChildMap.put(parent, children);
    } else {
      children.add(child);
    }
    
  }
  
  public CSHierarchy getLoadedHierarchy() {
    return mHierarchy;
  }
}
