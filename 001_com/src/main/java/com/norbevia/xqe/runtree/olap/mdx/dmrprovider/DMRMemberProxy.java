package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStoragePerLevel;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorageKey;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.DimensionContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.util.INullPlacement;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.ImmutableOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DMRMemberProxy extends MemberProxy implements INullPlacement, IDMRMember {

  
public final static String MEMBER_CAPTION_VALUE  = "MEMBER_CAPTION_VALUE";
public final static String MEMBER_BUSINESS_KEY_STR = "MEMBER_BUSINESS_KEY";
private final static String DESCRIPTION_VALUE = "DESCRIPTION_VALUE";

private boolean isFillerMember = false;
private int memberId;
private boolean gotAllChildren;
private HashMap<Integer, IMember> fillerMembers = null;
private final Map<Value, IDMRMember> indexedChildren;
private String v5Name = null;
private FormatId childrenFormatId = null;

protected MemberTypeEnum type = MemberTypeEnum.REGULAR;
protected RollupTypeEnum rollUpType = RollupTypeEnum.ROLLUP;
protected byte hierarchyMemberType = 0;

/**
 * A null key with an empty name marks a filler member. Any other null key fails at
 * memKey.getMemberId(), so real members must be given a key.
 */
public DMRMemberProxy(MemberStorageKey memKey, String memName, ILevel memLevel)
{
  super(memKey, memName, memLevel);
  if (memKey == null && memName != null && memName.equals(""))        
  {
    isFillerMember = true;
    // Filler members share index -1, so hashCode gives every filler 61 * -1 = -61.
    memberId = -1; // filler member values
  }
  else
  {
    memberId = memKey.getMemberId();
  }
  // Holds only children whose name is empty. They are found by business key value instead of by
  // name.
  this.indexedChildren = new HashMap<Value, IDMRMember>(2);
}

@Override
public MemberTypeEnum getType()
{
return this.type;
}

@Override
public RollupTypeEnum getRollupType()
{
  return this.rollUpType;
}


/**
* Return the string which is the uniqueName. It is the unique Name
* of either the parent, or the hierarchy,
* if there is no parent, with the name of this object appended.
* Filler members use their name as the unique name.
* @return the unique name of this object
*/
@Override
public String getUniqueName()
{
  // The unique name is computed once and cached. A later change of parent does not alter it.
  if (memberUniqueName == null) {
    if (isFillerMember()) {
      memberUniqueName = getName();
    }
    else {
    // A root member builds on the hierarchy's unique name, and any other member builds on its
    // parent's. Building a deep member therefore computes every ancestor's unique name first.
    memberUniqueName = createUniqueName();
    }
  }
  return memberUniqueName;
}

protected String createUniqueName()
{
  IMember parent = getParent();
  if (parent == null)
  {
    return UniqueNameGenerator.appendUniqueName(getHierarchy().getUniqueName(),
          getName());
  }
  else
  {
    return UniqueNameGenerator.appendUniqueName(parent.getUniqueName(), getName());
  }
}

/**
* This method return the property value associated with the
* property name from cache.
* @param propertyName the name of propery
* @return the property value associated with propertyName
*/
@Override
public Object retrievePropValueFromCache(String propertyName)
{
  Object value = null;

  // MEMBER_TYPE and ROLLUP_TYPE are answered here, before the filler check, so filler members
  // report them too.
  if(propertyName.equalsIgnoreCase("MEMBER_CAPTION") || propertyName.equalsIgnoreCase("memberCaption")) // member_caption
    propertyName = "CAPTION";
  else if (propertyName.equalsIgnoreCase("DESCRIPTION"))
    propertyName = "DESCRIPTION";
  else if (propertyName.equalsIgnoreCase("MEMBER_TYPE"))    // in case we need to return a property value as member_type.
    return this.getType();                  // we return member's type info instead of property value
  else if (propertyName.equalsIgnoreCase("ROLLUP_TYPE"))    // in case we need to return a property value as rollup_type.
    return this.getRollupType();

  
  // if filler member, deal with special case and simply return
  // the name of the filler member - important for formatting
  // place holder values and ordering on the right hand side of expression
  if (isFillerMember()) {
    // A filler member has no storage entry. Only the caption, caption value, business key and
    // unique name are answered, all with its name. Every other property is null.
    if (propertyName.equalsIgnoreCase("CAPTION") || 
        propertyName.equalsIgnoreCase(DMRMemberProxy.MEMBER_CAPTION_VALUE) ||
        propertyName.equalsIgnoreCase(DMRMemberProxy.MEMBER_BUSINESS_KEY_STR) ||
        propertyName.equalsIgnoreCase("MEMBER_UNIQUE_NAME")
       ){
      value = this.getName();
    }
  } else {
    // The cube's context id picks the per-context slot of the shared level storage, so members of
    // different cube contexts do not see each other's values.
    DMRMemberStoragePerLevel storage = ((DMRLevel)getLevel()).getLevelStorage();
    try{
      // If the property is 'caption' or 'businesskey' then we can retrieve it from cache
      // or if it's 'description' then we need to make sure that the description property exists;
      // any other property is looked up as a level property
    if (propertyName.equalsIgnoreCase("CAPTION"))
    {
        value = storage.getMemberPropValueFromCache((MemberStorageKey)getCacheKey(), "CAPTION", false, ((DMRCubeWithCaching)getDimension().getCube()).getCubeContext().getUniqueId());
    }
    else if (propertyName.equalsIgnoreCase(DMRMemberProxy.MEMBER_CAPTION_VALUE))
    {
      value = storage.getMemberPropValueFromCache((MemberStorageKey)getCacheKey(), DMRMemberProxy.MEMBER_CAPTION_VALUE, false, ((DMRCubeWithCaching)getDimension().getCube()).getCubeContext().getUniqueId());
    }
    else if (propertyName.equalsIgnoreCase(DMRMemberProxy.MEMBER_BUSINESS_KEY_STR))
    {
      value = storage.getMemberPropValueFromCache((MemberStorageKey)getCacheKey(), DMRMemberProxy.MEMBER_BUSINESS_KEY_STR, false, ((DMRCubeWithCaching)getDimension().getCube()).getCubeContext().getUniqueId());
    }
    else if (propertyName.equalsIgnoreCase("DESCRIPTION") || propertyName.equalsIgnoreCase(DESCRIPTION_VALUE))
    {
      // Both description names resolve through the level's description property. A level without
      // one yields null for both.
      String descriptionPropertyName = ((DMRLevel)getLevel()).getMemberDescriptionProperty();
      if(descriptionPropertyName != null){
        Object desc = retrievePropertyValue(storage,descriptionPropertyName);
        if(desc != null){
          // if the requested property value is description and we find a value
          if(propertyName.equalsIgnoreCase("DESCRIPTION")){
            // we want to return the value of description
            value = ((Value)desc).getV5formattedString();
          }else{
            // we just want to return the value 
            value = desc;
          }
        }
      }
    }
    else{
      value = retrievePropertyValue(storage,propertyName);
    }
    } catch (Exception e) {
     // rethrow as a runtime exception
     throw XQERuntimeException.wrap(e);
    }

  }
  return value;
}

/**
 * Business key and caption-alias properties are answered from their dedicated values. Any other
 * level property is looked up by its unique name, not by the name the caller passed.
 */
protected Object retrievePropertyValue(DMRMemberStoragePerLevel storage,String propertyName)
{
  Object value = null;

  DMRProperty dmrProperty = (DMRProperty)getLevel().getMemberProperty(propertyName);
  // if there is a DMRProperty and it's business key, then return the actual member business key value
  if (dmrProperty != null)
  {
    if (dmrProperty.isBusinessKey())
      return getBusinessKeyValue();
    // else if it's an alias of the caption property we need to return the membercaption value
    else if (dmrProperty.isMemberCaption()) {
      return getCaptionValue();
    }
    propertyName = dmrProperty.getUniqueName();
  }
  int contextId = ((DMRCubeWithCaching)getDimension().getCube()).getCubeContext().getUniqueId();
  
  // The true flag marks this as a dynamic level property, as opposed to the fixed caption and
  // business key lookups.
  value = storage.getMemberPropValueFromCache((MemberStorageKey)getCacheKey(), propertyName, true, contextId);

  // since we found *NO* value in the cache for this property and member,
  // we load the property values of this level into the buffer
  if (value == null)
  {
    // On a miss the whole level's values for this property are loaded at once. Later members of
    // the same level then hit the cache instead of the backend.
    try
    {
      ((DMRLevel)getLevel()).writeLock().lock();
      // make sure there is an open buffer for this member and property to be set
      ((DMRLevel)getLevel()).getLevelStorage().openBuffer(contextId);
      // load each and every property value for this level into the Level Buffer
      ((DMRLevel)getLevel()).dmrLoadLevelMembersProperty(propertyName);
      // read the value from the buffer, recording a null value if there is none
      value = storage.getDynamicPropValueFromBufferOrAddNullValue((MemberStorageKey)getCacheKey(), propertyName, contextId);
    }
    finally
    {
      // flush the buffer into the cache so that all property values are there so that we can do lookups in cache vs backend storage
      ((DMRLevel)getLevel()).getLevelStorage().flushToCache(contextId);
      ((DMRLevel)getLevel()).writeLock().unlock();
    }
  }

  return value;
}

/**
* Fetches the children of this member, either from the already loaded
* members of the child level or by loading them.
* @return the ordered map of children of this member
*/
@Override
protected IOrderedMap<IMember> fetchChildren()
{
  IOrderedMap<IMember> children;
  Level childLevel = (Level)getLevel().getNextLevel();
  if (childLevel == null)
  {
    children = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
  }
  else
  {
    try
    {
      if (childLevel.hasGotAllMembers())
      {
        List<IMember> mems = childLevel.getMembers();
        children = createOrderedMap();
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        for (IMember mem: mems)
        {
          // The scan of a large level checks for a cancelled request on each member.
          if ((null != cancelManager) && cancelManager.isRequestCancelled())
            throw new OperationCanceledException();
          // Identity comparison: only members whose parent is this very proxy count as children.
          if (mem.getParent() == this )
           children.put(mem);
        }
        // An empty result is swapped for the shared empty map, so callers must not add to it.
        if (children.size() == 0)
        {
          children = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
        }
      }
      else
      {
        // Provider failures reach the caller as a MetadataException that names this member.
        children = fetchChildMembers();
      }
    }
    catch (ProviderException e)
    {
      throw new MetadataException("X01493",new String[]{getName(),e.toString()},e);
    }
  }
  return children;
}


/**
 * This method add a child member to the business key map.
 */
@Override
public void addChildToBusinessKeyMap(IDMRMember child)
{
  if (childrenFormatId == null)
  {
    childrenFormatId = child.getBusinessKeyValue().getFormatId();
  }

  if (child.getName().equals(""))
  {    
    Value value = child.getBusinessKeyValue();
    indexedChildren.put(value, child);
  }
}


/**
* Loads the children of this member from the provider.
* @return the ordered map of children of this member
*/
public IOrderedMap<IMember> fetchChildMembers() throws MetadataException,ProviderException
{
  IOrderedMap<IMember>result = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;

   // members of the bottom level have no children
   if(((Level)getLevel()).isBottomLevel())
      return result;

    // first check whether this level has enough members
    DMRLevel currentLevel = (DMRLevel)getLevel();
    DMRLevel childLevel = (DMRLevel) getLevel().getNextLevel();

    DMRCube dmrCube = (DMRCube)this.getHierarchy().getDimension().getCube();
    // The cube may load one or more whole levels at once. When it chooses a level, children come
    // from that bulk load and no per-member query runs.
    DMRLevel loadLevel = dmrCube.getNextNLevelMembers(currentLevel, childLevel);
    if (loadLevel != null)
    {
      DMRLevel.dmrLoadLevelMembers(loadLevel);
      return getChildrenOrderedMap();
    }
    
    // record a cache miss
    DMRMemberStorage memberStorageForCacheMetrics = (DMRMemberStorage)((DMRCubeWithCaching)dmrCube).getMemberStorage();
    if (memberStorageForCacheMetrics != null)
      memberStorageForCacheMetrics.recordMemberCacheMiss();
    // run the v5 query to get the children
Pair loadCaptionAndProperties = new Pair();
List<Value[]> v5result = childLevel.runV5QueryForChildren(this, loadCaptionAndProperties);
// A null query result returns the empty map without marking children as loaded.
if (v5result == null) {
return result;
}

int contextId = ((DMRCubeWithCaching)getDimension().getCube()).getCubeContext().getUniqueId();
    try
    {
      // New children are written to the child level's buffer under its write lock. The buffer is
      // flushed in finally so it is closed even when building members fails.
      childLevel.writeLock().lock();
      childLevel.getLevelStorage().openBuffer(contextId);
      
      // Populate children from the rows in v5result
      DMRLevel.createMemberFromV5Result(1, v5result, childLevel, this, loadCaptionAndProperties);
    }
    finally
    {
      childLevel.getLevelStorage().flushToCache(contextId);
      childLevel.writeLock().unlock();
    }
    // Children are marked complete only after the flush, so a thread that sees the flag finds them
    // in the cache.
    setGotAllChildren();
        
    result = getChildrenOrderedMap();

    // A member with no children whose level maps to a relational column gets one filler child
    // (null key, empty name), so the next level is still represented.
    if ((result.size() < 1)  && (((DMRLevel)getLevel()).isMappedToRelationalColumn()))
    {
      DMRMemberProxy currentMember = new DMRMemberProxy(null, "", childLevel);
      getChildrenOrderedMap().put(currentMember);
      currentMember.setParentMember(this);
    }
    return result;
}

/**
* This method return whether we are a measure or not.
* @return true if the dimension of this member is the measures dimension, false otherwise
*/
@Override
public boolean isMeasure()
{
  return getDimension().isMeasuresDimension();
}

/**
* This method returns the IDataType of this member.
* @return the member data type
* @see IDataType
*/
@Override
public IDataType getDataType()
{
  return MemberType.MEMBERTYPE;
}

/**
* This method determines if other object equals this object.
* @param other, the other object compare to this object
* @return true if equals, otherwise false
*/
@Override
public boolean equals(Object other)
{
  if (this == other)
  {
    return true;
  }
  else if (!(other instanceof DMRMemberProxy))
  {
    if (other instanceof IMember)
    {
      return getUniqueName().equals(((IMember)other).getUniqueName());
    }
    return false;
  }
  else if (this.isFillerMember() && ((DMRMemberProxy)other).isFillerMember())
  {
    return getParent()==((DMRMemberProxy)other).getParent();
  }
  else if (this.isFillerMember() || ((DMRMemberProxy)other).isFillerMember())
  {    
    return false;
  }
  else
  {
    return getCacheKey().equals(((DMRMemberProxy)other).getCacheKey()) && hierarchyMemberType == ((DMRMemberProxy)other).hierarchyMemberType;
  }
}

/**
* Return the hash value of this object
* @return the hashCode based on the cache key and hierarchy member type,
* or on the member id if there is no cache key
*/
@Override
public int hashCode()
{
  if(hashCode == -1)
  {
        if(getCacheKey() != null)
        {
             // Example: a key hash of 10 and member type 2 give (61 * 10) * 61 + 2 = 37212.
             hashCode = 61 * getCacheKey().hashCode();
             hashCode = hashCode * 61  + hierarchyMemberType;
        }
        else
        {
         hashCode = 61 * memberId;
        }
  }
  return hashCode;
}

/**
* Return the compare result of this object with another.
* Other members are compared by unique name, DMR member proxies by
* cache key and hierarchy member type; filler members sort first.
* @param arg0, the object to be compared
* @return an integer indicates the comparison result
*/
@Override
public int compareTo(Object arg0)
{
  if (!(arg0 instanceof DMRMemberProxy))
  {
    if (arg0 instanceof IMember)
    {
      return getUniqueName().compareTo(((IMember)arg0).getUniqueName());
    }
    // Objects that are not members sort before this member.
    return -1;
  }
  else if (this.equals(arg0))
    return 0;
  else if (this.isFillerMember() && ((DMRMemberProxy)arg0).isFillerMember())
  {
    // This path calls getParent() on both sides, so both fillers are expected to have a parent.
    return getParent().compareTo(((DMRMemberProxy)arg0).getParent());
  }
  else if (this.isFillerMember())
  {
    return -1;
  }
  else if (((DMRMemberProxy)arg0).isFillerMember())
  {
    return 1;
  }
  else{
    int r = getCacheKey().compareTo(((DMRMemberProxy)arg0).getCacheKey());
    if(r == 0)
    {
            // Ties on the cache key are broken by hierarchy member type, matching what equals
            // compares.
            if(hierarchyMemberType > ((DMRMemberProxy)arg0).hierarchyMemberType)
                    r = 1;
                else if(hierarchyMemberType < ((DMRMemberProxy)arg0).hierarchyMemberType)
                    r = -1;
    }
    return r;
  }
}

@Override
public int getIndex()
{
  return memberId;
}

@Override
public int getIndexInParentsChildren()
{
  // Checked without the lock and set under it, so concurrent first callers may each compute the
  // same index. The value is cached afterwards.
  if (indexInParentsChildrenList == -1 )
  {
    synchronized (this) {
      IMember parentMember = this.getParent(true);
      if (parentMember == null) {
        // A root member's index is its position among the level's members, or -1 when the level
        // holds none.
        List<IMember> rootLevelMembers = this.getLevel().getMembers();
        if (rootLevelMembers.size() > 0 ) {
        indexInParentsChildrenList = rootLevelMembers.indexOf(this);
        }
        else {
          indexInParentsChildrenList = -1;
        }
      }
      else if (((IMemberCubics)parentMember).isFillerMember()) {
        // skip filler member parents up to the first real parent
        IMember realParent = parentMember;
        while (((IMemberCubics)realParent).isFillerMember() ) {
          realParent = realParent.getParent();
        }
        indexInParentsChildrenList = ((MemberProxy)realParent).getChildIndex(this);
      }
      else
        indexInParentsChildrenList = ((MemberProxy)parentMember).getChildIndex(this, true);
    }
  }
  return indexInParentsChildrenList;
}

@Override
public long getMemberId()
{
  return memberId;
}

@Override
public boolean isFillerMember()
{
  return isFillerMember;
}


/**
 * Returns null, not an empty list, when no fillers exist. Otherwise the list is a fresh copy, so
 * callers may change it without touching this member.
 */
@Override
public synchronized ArrayList<IMember> getChildFillerMembers()
{
  // when there are no filler members yet, we return null
  if (null == fillerMembers)
  return null;
  ArrayList<IMember> childFillerMembers = new ArrayList<IMember>();
  childFillerMembers.addAll(fillerMembers.values());
  return childFillerMembers;
}


public void setFillerMember(boolean theIsFillerMember)
{
  isFillerMember = theIsFillerMember;
}

@Override
public String getDescription()
{
  String value = (String)this.retrievePropValueFromCache("DESCRIPTION");
  return value;
}
/**
* Return the instance of value representing the description
* @return the description value
*/
@Override
public Value getDescriptionValue()
{
  Value value = (Value)this.retrievePropValueFromCache(DESCRIPTION_VALUE);
  return value;
}

/** This method returns the children of the receiver.  If the receiver is a ragged hierachy
*  and is not fully populated with all children, some of the children may be Filler Members.
*  If includeFillerMembers is set to true, then all children including Filler Member children
* will be returned, otherwise you will only obtain non-filler members. However, it is guaranteed
* that all child/descendent non-filler members will be returned, in some cases the non-filler members
* will be grandchildren of the original receiver.
*/
@Override
public List<IMember> getChildren(boolean includeFillerMembers, int maxLevelIndex)
{
  // Children are loaded first when needed. The ragged path below applies only to a ragged
  // hierarchy whose children are incomplete and whose maxLevelIndex is not -1.
  if(isPopulateChildrenRequired())
   populateChildren();
  if(hasGotAllChildren() || !getHierarchy().isRagged() || maxLevelIndex==-1)
    return getChildren(includeFillerMembers);
  else{
    ArrayList<IMember> result = new ArrayList<IMember>();
    IOrderedMap<IMember> children = getChildrenOrderedMap(maxLevelIndex);
    if (children != null)
    {
      if (includeFillerMembers)
      {
        result.addAll(children.toArrayList());
      }
      else
      {
        Iterator<IMember> it = children.iterator();
        while(it.hasNext())
        {
          IMemberCubics m = (IMemberCubics)it.next();
          if (m.isFillerMember())
          {
            // Without fillers, each filler child is replaced by its own non-filler descendants
            // down to maxLevelIndex. Real members may therefore come back as grandchildren or
            // deeper.
            List<IMember> nonFillerChildren = m.getChildren(false,maxLevelIndex);
            result.addAll(nonFillerChildren);
          }
          else
            result.add(m);
        }
      }
    }
    return result;
    }
}

@Override
public boolean isNullPlacement()
{
  // A null or empty caption places the member as a null value.
  String caption = getCaption();
  if ( caption == null || caption.length() == 0)
    return true;

  return false;
}

/**
* @return this is always TRUE for DMR members
*/
@Override
public boolean isDMR()
{
  return true;
}

@Override
public boolean hasGotAllChildren()
{
  return gotAllChildren;
}

/**
 * Both this class's flag and the superclass state are set, so hasGotAllChildren and the superclass
 * stay in step.
 */
@Override
public synchronized void setGotAllChildren()
{
  super.setGotAllChildren();
  gotAllChildren = true;
}

@Override
public IOrderedMap<IMember> getChildrenOrderedMap()
{
  // Every request for the child map counts as a new member request in the cache metrics. The
  // dimension's own storage is used when present, otherwise the cube's.
  DMRMemberStorage memberStorageForCacheMetrics = getStorage((DMRDimension)this.getHierarchy().getDimension());
  if (memberStorageForCacheMetrics != null)
    memberStorageForCacheMetrics.recordNewMemberRequest();
  initChildrenOrderedMap();
  return this.childrenOrderedMap;
}

private static DMRMemberStorage getStorage(DMRDimension dim)
{
  DMRMemberStorage memberStorageForCacheMetrics;
  DimensionContext context = dim.getStorage();
    if (context != null)
    {
      memberStorageForCacheMetrics = (DMRMemberStorage)(context.getMemberStorage()); 
    }
    else
    {
      DMRCubeWithCaching cube = (DMRCubeWithCaching)dim.getCube();
      memberStorageForCacheMetrics = (DMRMemberStorage)cube.getMemberStorage(); 
    }
  return memberStorageForCacheMetrics;
}

@Override
public boolean isPopulateChildrenRequired()
{
  DMRCube cube = (DMRCube) this.getLevel().getDimension().getCube();
  if (cube.getIncrementalMemberLoading() == DMRCube.IncrementalMemberLoading.NONE)
  {
    return !hasGotAllChildren();
  }
  if (hasGotAllChildren())
    return false;
  
  // if incremental member loading, we should check to see if there is already any cached children
  // if there is some children in cache, then we won't need to populate children
  if (((Level)getLevel()).getPushdownManager() != null)
  {
    return getChildrenOrderedMapSize() == 0;
  }
  DMRCube dmrCube = (DMRCube)this.getLevel().getDimension().getCube();
  Map.Entry<ILevel, List<BaseMember>> restriction = dmrCube.getRestrictionMembersForHierarchy(this.getHierarchy());
  if ( restriction == null || restriction.getValue().isEmpty())
  {
    return true;
  }
  
  // get the minimum level of the restrictions needed
  int highestRestrictionLevel = Integer.MAX_VALUE;
  for (BaseMember restrictionMember : restriction.getValue()) {
    int restrictionMemberLevel = restrictionMember.getLevel().getIndex();
    if (highestRestrictionLevel > restrictionMemberLevel) {
      highestRestrictionLevel = restrictionMemberLevel;
    }
  }

  // A restriction on a level above this one never loaded this member's children, so they must
  // always be fetched.
  if (highestRestrictionLevel < this.getLevel().getIndex()) {
    // if restrictions are at a level higher than this level, then this member would not have been loaded
    return true;
  }
  else
  {
    // At this member's own level, only the members named in the restriction had children loaded.
    // Any other member must fetch.
    if (highestRestrictionLevel == this.getLevel().getIndex()) {
      for (BaseMember restrictionMember : restriction.getValue()) {
        if (restrictionMember.getExternalName().equals(this.getUniqueName()))
        {
          return getChildrenOrderedMapSize() == 0;
        }
      }
      return true;
    }
    else {
      // A restriction on a deeper level loaded children here, so fetching is needed only when none
      // are cached.
      return getChildrenOrderedMapSize() == 0;
    }
  }
 }

@Override
protected OrderedMap<IMember> createOrderedMap()
{
  if (this.getLevel() instanceof DMRLevel)
    return ((DMRLevel)this.getLevel()).createOrderedMap();
  else
    return new OrderedMap<IMember>();
}
     

/**
* Return the child member that maps to given businesskey as defined in the source
*
* @return the matching child member, or null if none
*/
@Override
public IMember getChildMemberAsPerBusinessKeyValue(Value theBusinessKey)
{
  if (childrenFormatId == null)
    return null;

  IMember childMember;
  Value[] rtBusinessKey = {null};
  // The conversion may return a normalised key in rtBusinessKey. That key replaces the caller's
  // key for the map lookup.
  String childMemberName = DMRMember.convertBusinessKeyToDMRMemberName(theBusinessKey, childrenFormatId, rtBusinessKey);

  if (rtBusinessKey[0] != null)
    theBusinessKey = rtBusinessKey[0];

  // An empty converted name means the child is found by its key in indexedChildren rather than by
  // name.
  if (childMemberName.equals(""))
  {
    childMember = indexedChildren.get(theBusinessKey);
  }
  else
  {
    childMember = getChildMember(childMemberName);
  }

  return childMember;
}

/**
* Return the child member that maps to given businesskey as defined in the source
*
* @return the matching child member, or null if none
*/
@Override
public IMember searchChildMemberAsPerBusinessKeyValue(Value theBusinessKey)
{
  if (childrenFormatId == null)
    return null;

  IMember childMember;
  Value[] rtBusinessKey = {null};
  String childMemberName = DMRMember.convertBusinessKeyToDMRMemberName(theBusinessKey, childrenFormatId, rtBusinessKey);

  if (rtBusinessKey[0] != null)
    theBusinessKey = rtBusinessKey[0];

  if (childMemberName.equals(""))
  {
    childMember = indexedChildren.get(theBusinessKey);
  }
  else
  {
    childMember = this.searchChildrenOrderedMap(childMemberName);
  }

  return childMember;
}


/**
* This method will return the businesskey  value of this dimensional member
* @return the default business key for filler members, else the businesskey of the member
*/
@Override
public Value getBusinessKeyValue()
{
  // Filler members have no stored key and report the default business key.
  Value bkValue = DMRMember.DEFAULT_BUSINESSKEY;
  if(! isFillerMember()){
   bkValue = (Value)this.retrievePropValueFromCache(DMRMemberProxy.MEMBER_BUSINESS_KEY_STR);
  }
  return bkValue;
}



@Override
public synchronized String getV5Name()
{
  // The name set through setV5Name wins. Without it the member name is used.
  if(v5Name != null)
    return v5Name;
  return getName();
}

@Override
public synchronized void setV5Name(String name)
{
  v5Name = name;
}
 
@Override
public String getV5UniqueName()
{
  return DMRMember.createMemberV5UniqueName(this);
}
 
@Override
public boolean isRelational()
{
  return true;
}

/**
* This method will return the caption value of this dimensional member
* @return the caption value of the member
*/
@Override
public Value getCaptionValue()
{
  Value value = (Value)this.retrievePropValueFromCache(DMRMemberProxy.MEMBER_CAPTION_VALUE);
  return value;
}

/**
* Returns the caption of this member
*/
@Override
public String getCaption()
{
  String caption = (String)this.retrievePropValueFromCache("CAPTION");
  return caption;
}

/**
 * Stores the member in its level storage under this cube context and returns a proxy keyed by the
 * new storage key, carrying the member's type and rollup type.
 */
public static DMRMemberProxy cacheMember(DMRMember dmrMember, IMemberCubics parentMember)
  {
  DMRMemberStoragePerLevel storage = ((DMRLevel)dmrMember.getLevel()).getLevelStorage();
  DMRMemberStoragePerLevel.UniqueKey memberKey = (DMRMemberStoragePerLevel.UniqueKey)(storage.cacheMember(dmrMember,(DMRMemberProxy)parentMember, ((DMRCubeWithCaching)dmrMember.getDimension().getCube()).getCubeContext().getUniqueId()));
  
  DMRMemberProxy dmrMemberProxy = new DMRMemberProxy(memberKey,memberKey.getMUN(),dmrMember.getLevel());
  dmrMemberProxy.type = dmrMember.getType();
  dmrMemberProxy.rollUpType= dmrMember.getRollupType();
 
 return dmrMemberProxy;
 }

public static DMRMemberProxy cacheMemberRootMember(DMRMember dmrMember)
{
  DMRMemberStoragePerLevel storage = ((DMRLevel)dmrMember.getLevel()).getLevelStorage();
  DMRMemberStoragePerLevel.UniqueKey memberKey = (DMRMemberStoragePerLevel.UniqueKey)(storage.cacheRootMember(dmrMember));
  
  DMRMemberProxy dmrMemberProxy = new DMRMemberProxy(memberKey,memberKey.getMUN(),dmrMember.getLevel());
  dmrMemberProxy.type = dmrMember.getType();
  dmrMemberProxy.rollUpType= dmrMember.getRollupType();
 
 return dmrMemberProxy;
 }

/**
 * The clone shares the root's cache key, so equals and hashCode treat it as the same member. Its
 * own member id from storage makes getIndex and getMemberId differ.
 */
public static DMRMemberProxy cloneRootMember(DMRMemberProxy rootmember)
{
  DMRMemberProxy dmrMemberProxy = new DMRMemberProxy((MemberStorageKey)(rootmember.getCacheKey()), rootmember.getName(),rootmember.getLevel());
  dmrMemberProxy.type = rootmember.type;
  dmrMemberProxy.rollUpType= rootmember.rollUpType;

 DMRMemberStoragePerLevel storage = ((DMRLevel)rootmember.getLevel()).getLevelStorage();
 dmrMemberProxy.memberId = storage.getNewMemberID();
return dmrMemberProxy;
 }
  
@Override
public boolean hasProperty(String propertyName) 
{
  // The name normalisation matches retrievePropValueFromCache, so hasProperty agrees with what
  // lookup returns.
  if(propertyName.equalsIgnoreCase("MEMBER_CAPTION") || propertyName.equalsIgnoreCase("memberCaption")) // member_caption
    propertyName = "CAPTION";
  else
   if (propertyName.equalsIgnoreCase("DESCRIPTION"))
    propertyName = "DESCRIPTION";
  else if (propertyName.equalsIgnoreCase("MEMBER_TYPE")) // member_type
    return true;
  else if (propertyName.equalsIgnoreCase("ROLLUP_TYPE")) // rollup_type
    return true;
  
  // filler members only have the caption, business key and unique name properties
  if (isFillerMember()) {
   return (propertyName.equalsIgnoreCase("CAPTION") ||
        propertyName.equalsIgnoreCase(DMRMemberProxy.MEMBER_CAPTION_VALUE) || 
        propertyName.equalsIgnoreCase(DMRMemberProxy.MEMBER_BUSINESS_KEY_STR) ||
        propertyName.equalsIgnoreCase("MEMBER_UNIQUE_NAME")
          );
  }

  DMRMemberStoragePerLevel storage = ((DMRLevel)getLevel()).getLevelStorage();
  try{
    // caption, business key and unique name are always available;
    // 'description' exists only if the level has a description property
  if (propertyName.equalsIgnoreCase("CAPTION") || 
            propertyName.equalsIgnoreCase(DMRMemberProxy.MEMBER_CAPTION_VALUE) ||
            propertyName.equalsIgnoreCase(DMRMemberProxy.MEMBER_BUSINESS_KEY_STR) ||
            propertyName.equalsIgnoreCase("MEMBER_UNIQUE_NAME"))
  {
    return true; 
  }
  else if (propertyName.equalsIgnoreCase("DESCRIPTION") || propertyName.equalsIgnoreCase(DESCRIPTION_VALUE))
  {
    // From here on the level's description property name is checked instead of the requested name.
    propertyName = ((DMRLevel)getLevel()).getMemberDescriptionProperty();
    if(propertyName == null)
      return false;
  }
  DMRProperty dmrProperty = (DMRProperty)getLevel().getMemberProperty(propertyName);
  // a business key or caption alias property is always available
  if (dmrProperty != null)
  {
    if (dmrProperty.isBusinessKey())
      return true;
    else if (dmrProperty.isMemberCaption())
    {
      return true;
    }
  }
      
  // Other properties count as present only when a value is already cached for this member. A
  // property not yet loaded reports false.
  return storage.hasDynamicPropertyInCache((MemberStorageKey)getCacheKey(), propertyName,
      ((DMRCubeWithCaching)getDimension().getCube()).getCubeContext().getUniqueId());
  } catch (Exception e) {
    // rethrow as a runtime exception
    throw XQERuntimeException.wrap(e);
  }
  
  }
  
@Override
public void setProperty(String propName, Object propValue)
  {
   // Null values are ignored, and an existing value is never overwritten.
   if(propValue == null)
          return;
   DMRMemberStoragePerLevel storage = ((DMRLevel)getLevel()).getLevelStorage();
   storage.setDynamicPropertyIfNotExist((MemberStorageKey)getCacheKey(), propName, propValue,
                  ((DMRCubeWithCaching)getDimension().getCube()).getCubeContext().getUniqueId());
  }

 @Override
 public MetadataConnection getConnection()
 {
  throw new UnsupportedOperationException();
 }

 public byte getHierarchyMemberType()
 {
    return hierarchyMemberType;
 }

 public void setHierarchyMemberType(byte t)
 {
    hierarchyMemberType = t;
 }
 
 /**
   * Set the member's index in the parent's children
   *
   */
 @Override
 public void setIndexInParentsChildren(int index)
 {
  // Overwrites the cached index, including -1, which makes the next getIndexInParentsChildren call
  // recompute it.
  indexInParentsChildrenList = index;
 }
}
