package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPMemberCache;
import com.norbevia.xqe.util.ILocalizedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class to support the creation of balanced hierarchies.
 */
public class ROLAPHierarchyBalancer
{

  /**
   * Insertion order is kept so padding members are captioned in the order they were collected;
   * each key maps to the full path from the top of the hierarchy down to the member's level.
   */
  private final Map<ICacheKey, ICacheKey[]> mPaddingMembersMap = new LinkedHashMap<ICacheKey, ICacheKey[]>();
  /**
   * Duplicates are possible; it is only queried with contains, and a parent listed here gets no
   * further padding child.
   */
  private final List<ICacheKey>             parentWithPaddedChildrenList = new ArrayList<ICacheKey>();
  private final ROLAPHierarchy              mHierarchy;
  private final ROLAPBaseCube               mCube;

  /**
   * Creates a ROLAPHierarchyBalancer instance.
   * @param hierarchy The hierarchy for which this class applies.
   * @param cube The cube to which this hierarchy belongs.
   */
  public ROLAPHierarchyBalancer(ROLAPHierarchy hierarchy, ROLAPBaseCube cube)
  {
    mHierarchy = hierarchy;
    mCube = cube;
  }

  /**
   * A method to collect the padding member information.
   * @param memberKey
   * 			The key of the member that will represent the filler member.
   * @param properties The set of properties for the member which will be modified accordingly.
   * @param level The level that is being filled in.
   * @param path The path that contains the full path from the fact table down to this level.
   * @param levelIdx The index of the member's parent in the path.
   */
  public void collectHierarchyPaddingMembers(ICacheKey memberKey, 
		 					Map<String, Object> properties,
		 					ROLAPLevel level, 
		 					ICacheKey[] path, 
		 					int levelIdx)
  {

	  // A member whose NAME is missing or empty is treated as a filler member that pads a ragged
	  // branch.
	  Object cachedObject = properties.get("NAME");
	  String name = null;
	  if(cachedObject != null)
		  name = cachedObject.toString();
	  
	  if (name == null || (name.compareTo("") == 0) ) 
	  {
    // Check to make sure the root is not a filler member for
    	 // cubing services compatible cubes.
	    if(level.getIndex() == 0)  
	    {
	      // A filler at the top level has no parent to take its caption from, so it is rejected
	      // for cubing services compatible cubes.
	      if (this.isCubingServicesCompatible())
	      {
	        throw new XQERuntimeException(XQEMessageKeys.ROL_RootPaddingMemberNotSupported, mCube.getName(), 
	            mHierarchy.getDimension().getName(),
	            mHierarchy.getName());
	      }
	    }
	    // Since this object is actively a reference to the actual 
	    // properties in memory, setting the property here will cause the
	    // padding member be included within the cache storage for metadata. 
	    properties.put("PADDING_MEMBER", "1");
	    // This runs before the key is recorded, so the removed properties never reach the cache
	    // even if the caption step later fails.
	    this.adjustPaddingMemberProperties(properties, level, memberKey);

		//Create entry for Hashmap - Padding Members Map
		mPaddingMembersMap.put(memberKey, path);
		// levelIdx must index inside path; a value out of range throws
		// ArrayIndexOutOfBoundsException after the member was already recorded in the map.
		ICacheKey parentCacheKey = path[levelIdx];

		// Create an entry for the parent-List of Children
		parentWithPaddedChildrenList.add(parentCacheKey);        
	}
  }
  
  /**
   * Decides whether a row whose level keys are all null should get a padding member under the
   * given parent; true only when the parent has none yet, so each parent gets at most one.
   */
  public boolean needsPaddingMember(ROLAPMember.LevelKeys thisRowKeys, 
        ICacheKey parentCacheKey)
  {
    boolean needsPaddingMember = false;
    if(thisRowKeys != null)
    {
      boolean allNull = true;
      IValue[] keyValues = thisRowKeys.getKeyValues();
      for(IValue keyValue : keyValues)
      {
        // Every key value must be null; one non-null value disables padding. An empty key array
        // counts as all null.
        allNull = allNull && keyValue.isNull();
      }
      // Only members with a parent that has no padded child yet are padded.
      if(parentCacheKey != null)
      {
        // A null parent key never yields padding.
        needsPaddingMember = allNull && !this.parentWithPaddedChildrenList.contains(parentCacheKey);
      }
      
    }
    return needsPaddingMember;
  }

  /**
   * Sets the caption and name of the collected filler members.
   */
 public void adjustPaddingMemberCaption()
 {
    // An empty map returns at once without touching the cache.
    if(mPaddingMembersMap.size() == 0)
    {  
      return;
    }
    String caption;
    IROLAPDimension dimension = mHierarchy.getROLAPDimension();
    try
    {
        ROLAPCacheEngine metadataStorage = 
          dimension.getMetadataStorage();
        for(ICacheKey memberKey : this.mPaddingMembersMap.keySet())
        {
          if(mHierarchy.getFillerCaptionType() == IROLAPHierarchy.FillerCaptionType.BLANK_CAPTION)
          {
            // A single blank, not an empty string, is used for a blank filler caption.
            caption = " ";
          }
          else
          {
            // The caption is inherited from the parent, falling back to its name; both can be
            // null, and the null is written into the cache as is.
            caption = getParentCaption(dimension, memberKey);
            if(caption == null)
            {
              // If we couldn't get the caption then try getting the name.
              caption = getParentName(dimension, memberKey);
            }
          }
          metadataStorage.setMemberPropValueInCache(memberKey, 
                                "CAPTION", 
                              caption);
          // Set the name to nothing (since it would be unique and hierarchically enabled!)
          metadataStorage.setMemberPropValueInCache(memberKey, 
              "NAME", 
            "");
        }
    }
    catch(CacheException cacheException)
    {
      // This call is expected to throw, so the map is not cleared when the cache fails and the
      // members stay collected.
      ROLAPMemberCache.throwCacheGetException(cacheException, 
                              mCube.getName(), 
                              dimension.getName());
    }
    // Release any references to the objects after processing.
    mPaddingMembersMap.clear();
  }
 
  /**
   * Removes the business key, description and level member property values
   * from the filler member's properties and logs the removed values.
   * @param properties
   * @param level
   * @param memberKey
   */
  private void adjustPaddingMemberProperties(Map<String, Object> properties, 
                      ROLAPLevel level, 
                      ICacheKey memberKey)
  {
    // Stays false when nothing was removed, which keeps the trace quiet for fillers with no
    // property values.
    boolean memberPropertiesNotNull = false;
    // If the key/value is stored here, the system will 
    // log the removed property/value trace message.
    Map<String,Object> removedProperties = null;
    // Only non-null values are removed; a key present with a null value stays in the map.
    Object prop;
    // Business Key
    if(properties.get("BUSINESS_KEY") != null)
    {
      memberPropertiesNotNull = true;
      prop = properties.remove("BUSINESS_KEY");
      removedProperties = addRemovedProperty(removedProperties, 
              "BUSINESS_KEY", 
              prop);
    }
    //Description
    if(properties.get("DESCRIPTION") != null)
    {
      memberPropertiesNotNull = true;
      prop = properties.remove("DESCRIPTION");
      removedProperties = addRemovedProperty(removedProperties,
                                   "DESCRIPTION", 
                                 prop);
    }
    
    // The cube name selects which member properties of the level apply.
    for(IProperty property : 
          level.getMemberProperties(mCube.getName()))
    {
      if(properties.get(property.getName()) != null)
      {
        memberPropertiesNotNull = true;
        prop = properties.remove(property.getName());
        removedProperties = addRemovedProperty(removedProperties,
                                property.getName(), 
                                 prop);
      }
    }
    // The log check is last, so the properties are removed whether logging is on or off.
    if(memberPropertiesNotNull &&
        ROLAPLog.isOn("ROLAPCubes.Loader"))
    {
      String msg = "Hierarchy: ["
        + level.getHierarchy().getName()
        + "] " 
        + "Level: ["
        + level.getName() 
        + "] "
        + "at key ["
        + memberKey
        + "] "
        + "contains filler member with the following property values removed: "
        + removedProperties;
      ROLAPLog.log("ROLAPCubes.Loader", msg);
    }
  }
  
  /**
   * Adds a name/value pair of a removed property.
   * @param removedProperties
   * @param key
   * @param prop
   * @return The map removedProperties that was created if the object must
   * be created.
   */
  private Map<String, Object> addRemovedProperty(Map<String, Object> removedProperties, 
                           String key, Object prop) 
  {
    // The map is created only on the first removal, so it stays null when nothing is removed.
    if(removedProperties == null)
    {
      removedProperties = new HashMap<String, Object>();
    }
    removedProperties.put(key, prop);
    return removedProperties;
  }

  /**
   * Retrieves the caption of the filler member's parent, used as the
   * filler member's caption.
   * 
   * @param dimension
   * @param memberKey
   * @return The parent's caption, or null if not available.
   */
  private String getParentCaption(IROLAPDimension dimension, ICacheKey memberKey)
  {
    String caption = null;
    if(memberKey == null)
    {
      return caption;
    }
    try
    {
      // Get the parent key.
      ROLAPCacheEngine metadataStorage = 
        dimension.getMetadataStorage();
      
      // Parent lookup goes through the cached PARENT_MEMBER_CACHE_KEY property, so the parent must
      // already be cached.
      ICacheKey parentKey = (ICacheKey)metadataStorage.getMemberPropValueFromCache(memberKey, 
          "PARENT_MEMBER_CACHE_KEY");
      
      if(parentKey == null)
      {
        return null;
      }
      // Pull off the caption from cube metadata.
      Object obj = metadataStorage.getMemberPropValueFromCache(parentKey, 
                                "CAPTION");
      
      if (obj instanceof ILocalizedString)
      {                            
        // A localized caption is resolved in the cube's default locale.
        caption = ((ILocalizedString)obj).toString(mCube.getDefaultLocale());
      }
      else 
      {
        if (obj != null)
        {
          caption = obj.toString();
        }
      }
    }
    catch(CacheException cacheException)
    {
      // If this throws as expected, the return below is not reached for a cache failure.
      ROLAPMemberCache.throwCacheGetException(cacheException, 
                              mCube.getName(), 
                              dimension.getName());
    }
    return caption;
  }
  
  /**
   * Gets the parent's name.
   * Called when the parent's caption is null
   * @param dimension
   * @param memberKey
   * @return The parent's name, or null if not available.
   */
  private String getParentName(IROLAPDimension dimension, ICacheKey memberKey)
  {
    String name = null;
    if(memberKey == null)
    {
      return name;
    }
    try
    {
      // Get the parent key.
      ROLAPCacheEngine metadataStorage = 
        dimension.getMetadataStorage();
      
      ICacheKey parentKey = (ICacheKey)metadataStorage.getMemberPropValueFromCache(memberKey, 
          "PARENT_MEMBER_CACHE_KEY");
      
      if(parentKey == null)
      {
        return null;
      }
      // Pull off the name from cube metadata.
      Object cachedObj = metadataStorage.getMemberPropValueFromCache(parentKey, 
                                "NAME");
      if (cachedObj != null)
      {                            
        name = cachedObj.toString();
      }
    }
    catch(CacheException cacheException)
    {
      ROLAPMemberCache.throwCacheGetException(cacheException, 
                              mCube.getName(), 
                              dimension.getName());
    }
    return name;
  }

  /**
   * The function is used to clean-up the balanced hierarchies when the <code>removeExtraneousPaddingMembers</code>
   * attribute set to true.
   * The function removes extraneous padding members from the cache, from the collected padding members
   * and from the parent-child members mapping <code>memberChildMap</code>, including the mappings
   * of the removed padding members themselves.
   *
   * @param memberChildMap - The mapping of parent-child members
   * @param levelChildMap - The mapping of level-child members
   * @param storage - Cache engine
   */
    public void removeExtraneousPaddingMembers(Map<ICacheKey, List<ICacheKey>> memberChildMap,
                                                   Map<ICacheKey, List<ICacheKey>> levelChildMap,
                                                   ROLAPCacheEngine storage)
    {
      // Does nothing unless the hierarchy enables the option and padding members were collected in
      // this pass.
      if(!mHierarchy.isRemoveExtraneousPaddingMembers() || mPaddingMembersMap.size() == 0){

              return;
      }
      // map of extraneous members
      Map<ICacheKey, ICacheKey> extraneousPathMembers = new HashMap<ICacheKey, ICacheKey>();
      Map<ICacheKey, ICacheKey[]> leafPaddingMemberMap = new HashMap<ICacheKey, ICacheKey[]>();
      // collect all leaf padding members
      collectLeafPaddingMembers(leafPaddingMemberMap);
      // collect potential extraneous members.
      collectExtraneousPathMembers(extraneousPathMembers, leafPaddingMemberMap, memberChildMap);
      if (extraneousPathMembers.size() > 0)
      {
              // remove extraneous members from cache
              removeCacheMembers(extraneousPathMembers.keySet(), storage);
              // remove extraneous from memberChildMap
              this.removeFromMemberChildMap(memberChildMap, extraneousPathMembers);
              // remove extraneous from levelChildMap
              this.removeFromLevelChildMap(levelChildMap, extraneousPathMembers.keySet());
              // Removed members are dropped from the collected padding members so later captioning
              // skips them.
              removePaddingMembers(mPaddingMembersMap,extraneousPathMembers);
              mHierarchy.setExtraneousMembersRemoved();
      }
}
  
  
/**
 * Collect all padding members which lie in the lowest level of hierarchy
 * It adds value to leafPaddingMemberMap
 * 
 * 
 * @param leafPaddingMemberMap
 */
  private void collectLeafPaddingMembers(Map<ICacheKey, ICacheKey[]> leafPaddingMemberMap)
  {
      for(Map.Entry<ICacheKey, ICacheKey[]> entry : mPaddingMembersMap.entrySet())
      {
        
          ICacheKey[] path = entry.getValue();
          ICacheKey paddingMember = entry.getKey();
          // Only padding members at the last position of their own path are leaves; keys are
          // compared by identity. An empty path throws here.
          int indexOfLeafLevel = path.length-1;
          if( path[indexOfLeafLevel] != null && paddingMember == path[indexOfLeafLevel]){
      
            leafPaddingMemberMap.put(paddingMember, path);
          }
       }
      
  }
  
  
  private void removePaddingMembers(Map <ICacheKey, ICacheKey[]> paddingMembersMap, 
                                                    Map<ICacheKey, ICacheKey> extraneousPathMembers)
  {
      Iterator<ICacheKey> extraneousMembersIterator = extraneousPathMembers.keySet().iterator();
     
      while(extraneousMembersIterator.hasNext()){
      
          paddingMembersMap.remove(extraneousMembersIterator.next());
          
      }
     
  }
  /**
   * Collect extraneous members that are in specific padding path
   * 
   * @param extraneousPathMembers
   * @param leafPaddingMembers
   * @param memberChildMap
   */
  private void collectExtraneousPathMembers(Map <ICacheKey, ICacheKey> extraneousPathMembers, 
          Map <ICacheKey,ICacheKey[]> leafPaddingMembers, 
          Map<ICacheKey, List<ICacheKey>> memberChildMap)
  {
    Map<ICacheKey, ICacheKey> extraneousMembers = new HashMap<ICacheKey, ICacheKey>();
    List <ICacheKey> nonExtraneousPaddingMembers=new ArrayList<ICacheKey>();
    Iterator<ICacheKey> leafPaddingMembersIterator = leafPaddingMembers.keySet().iterator();
    while(leafPaddingMembersIterator.hasNext())
    {
        // pick up the padding member
        ICacheKey[] path = leafPaddingMembers.get(leafPaddingMembersIterator.next());
        
        ICacheKey nonPaddingMemberParent = null;
        // go up in hierarchy until we find the member which is not padding member
        // once it has been found, nonPaddingMemberParent != null
        for( int i = path.length-1; i >= 0; i--){

            ICacheKey parent = null;
            
            if(i > 0)
            {
                parent = path[i - 1];
            }
            
            // The first non-padding ancestor ends the walk and is where verification starts.
            if(!mPaddingMembersMap.containsKey(path[i])){
        
                    nonPaddingMemberParent = path[i];
                    break;
            }
            
            extraneousMembers.put(path[i], parent);
                    
        }
            // A path made only of padding members has no non-padding ancestor and is not collected
            // at all.
            if(nonPaddingMemberParent != null)
            {
            // need to verify whether we were right and if the non padding parents (if exists) have only one child
               verifyExtraneousMembersInPath(nonPaddingMemberParent, path,false, nonExtraneousPaddingMembers,memberChildMap);
                    if(nonExtraneousPaddingMembers.size() > 0)
                    {
                            // remove all non extraneous parents, from extraneous member list.
                            for(ICacheKey key : nonExtraneousPaddingMembers)
                                    extraneousMembers.remove(key);
                    }

                    extraneousPathMembers.putAll(extraneousMembers);
                
            }
                
                // Both scratch collections are reused per leaf, so they are cleared even when
                // nothing was added.
                extraneousMembers.clear();
                nonExtraneousPaddingMembers.clear();
   }
    
   
}


/**
 * Walks down the path from the given member and collects the members
 * that must be kept in nonExtraneousPaddingMembers.
 */
private void verifyExtraneousMembersInPath(ICacheKey parent, ICacheKey[] path, 
                        boolean bExtraneous, List <ICacheKey> nonExtraneousPaddingMembers,
                        Map<ICacheKey, List<ICacheKey>> memberChildMap)
{
        List <ICacheKey> children = memberChildMap.get(parent);
        ICacheKey parentInPath = null, nextChildInPath = null;
        
        // Finds the member right after parent in the path, by identity; a parent at the end of the
        // path ends the recursion.
        for(int i = 0; i < path.length; i++)
        {
            if(parentInPath != null)
            {
                        nextChildInPath = path[i];
                        break;
            }
        
             if(path[i] == parent)
             {
                     parentInPath = path[i];
             }
        }
      
        //check if current member is not padding one.
        if(!mPaddingMembersMap.containsKey(parent))
        {
                // the member is not padding member, so it is kept
                nonExtraneousPaddingMembers.add(parent);
                // The flag is set only from the child count of the non-padding member, not carried
                // in from above.
                if ( children != null && children.size() != 0)
                {
                        // it has only one child
                        if(children.size() == 1)
                                bExtraneous = false;
                        else if(children.size() > 1)
                        {
                                // there are more children, extraneous members along the path should be marked
                                bExtraneous = true;
                                
                        }
                }
                else
                {
                        bExtraneous = false;
                }
        }
        else
        {
                //current member was padding member
                if(children != null && children.size() != 0)
                {
                        // A padding member with one child is kept only while the flag is clear;
                        // with the flag set it stays extraneous.
                        if(children.size() == 1 && !bExtraneous)
                        {
                                nonExtraneousPaddingMembers.add(parent);
                                bExtraneous = false;
                        }
                        else if(children.size() > 1 )
                        {
                                // A padding member with several children is a real branch point,
                                // so it is kept and the members below it are marked.
                                nonExtraneousPaddingMembers.add(parent);
                                bExtraneous = true;
                
                        }
                }
                else
                {
                        // A childless padding member is kept only while the flag is clear.
                        if(!bExtraneous)
                                nonExtraneousPaddingMembers.add(parent);
                }
        }

        if(nextChildInPath != null)
        {
                verifyExtraneousMembersInPath(nextChildInPath, path, bExtraneous,nonExtraneousPaddingMembers,memberChildMap);
        }

}

/** Helper method used by removeExtraneousPaddingMembers for removing the Cache Keys specified
 * 
 * @param members = Set containing the Cache Keys that must be removed
 * @param metadataStorage - Cache engine
 */
private void removeCacheMembers(Set<ICacheKey> members, ROLAPCacheEngine metadataStorage)
{
        try {
                
                // Removal is done in one bulk call over the whole set of keys.
                metadataStorage.bulkRemoveMembers(members);
        } catch (CacheException e) {

                Dimension d = (Dimension)(mHierarchy.getDimension());
                ROLAPCacheBase.throwCacheRemoveException(e, mCube.getName(), d.getName());
        }               
}

/** Helper method used by removeExtraneousPaddingMembers for removing the Extraneous Parent-Child Members mapping
 * 
 * @param childMemberMap - The mapping of parent-child members
 * @param members - A Map of extraneous member keys to their parent keys
 */

private void removeFromMemberChildMap(Map<ICacheKey, List<ICacheKey>> childMemberMap, Map<ICacheKey, ICacheKey> members)
{
        for (Map.Entry<ICacheKey, ICacheKey> entry : members.entrySet()) {

                ICacheKey child = entry.getKey();
            ICacheKey parent = entry.getValue();
            
            // Entries with a null parent, the top of a path, are not unlinked from any parent but
            // still lose their own child list below.
            if(child == null || parent == null)
                continue;
            
                
                List<ICacheKey> children = childMemberMap.get(parent);
                if(children != null){
                        if(children.contains(child))
                                children.remove(child);
                        
                }
            }
        
        for ( ICacheKey extraneousMemberKey : members.keySet()){
                
                // Also drops the extraneous members' own child lists, since their children are
                // removed too.
                childMemberMap.remove(extraneousMemberKey);
        }
        
}

/**
 * Helper method used by removeExtraneousPaddingMembers for removing the Extraneous members
 * from the Level Children mapping.
 * 
 * @param levelMemberMap -  The mapping of levels - to its Children
 * @param members - Set containing keys of extraneous members
 */

private void removeFromLevelChildMap(Map<ICacheKey, List<ICacheKey>> levelMemberMap, Set<ICacheKey> members)
{
        // The loop removes each key from the first level list holding it and then stops.
        for(ICacheKey extraneousMemberKey : members)
        {
                if(extraneousMemberKey == null)
                        continue;
                List<ICacheKey> levelMembers;
                for(Iterator<List<ICacheKey>> i = levelMemberMap.values().iterator(); i.hasNext();)
                {
                        levelMembers = i.next();
                        if ( levelMembers != null &&levelMembers.contains(extraneousMemberKey) )
                        {
                                        levelMembers.remove(extraneousMemberKey);
                                        // hierarchy members have single parent so there should not
                                        // be more then one occurance of extraneous key in levels.
                                        break;
                        }
                }
        }

}

private boolean isCubingServicesCompatible()
{
	return mCube.isCubingServicesCompatible();
}

}
