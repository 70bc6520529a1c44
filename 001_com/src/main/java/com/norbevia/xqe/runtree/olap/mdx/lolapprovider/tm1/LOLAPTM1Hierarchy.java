/*
 * Runtime TM1 hierarchy that builds its levels, default member, visible roots and named-set
 * members from the model hierarchy and the cube's member cache. Member lookups share one pattern:
 * resolve a cache key by unique name through the cube, read the member id and name from the
 * security-aware layer, then reuse the member the level already holds or create a proxy under that
 * level's lock. Named-set members come from the secured metadata provider and can be memoized per
 * set and property list. Newly created members get their parent chain linked by a second,
 * ancestors query. Every lookup indexes the levels created by initializeLevels.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.SecurityAwareLayer;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class LOLAPTM1Hierarchy extends LOLAPHierarchy
{

    /**
     * Visible root members, computed on the first non-measures call to getVisibleRoots and
     * returned unchanged afterwards.
     */
    private List<IMember> rootMembers;
    /**
     * Named-set members keyed by set unique name plus the joined dimension property list; only
     * filled when the subset cache setting is on, and only read or written under the write lock of
     * membersLock.
     */
    private HashMap<String,IMember[]> subsets;
    /**
     * Configuration key for the boolean that turns the subset cache on; it is read on each
     * named-set call, with default false.
     */
    private static final String CACHE_TM1_SUBSETS = "queryExecution.cacheTM1Subsets[@value]";

    public LOLAPTM1Hierarchy(String name, LOLAPDimension dimension, IHierarchy theModelHierarchy)
    {
        super(name, dimension, theModelHierarchy,  false);
        subsets = new HashMap<String,IMember[]>();
    }

    public LOLAPTM1Hierarchy(String name, LOLAPDimension dimension, IHierarchy theModelHierarchy,
        boolean setHierarchyWithDefaultHierarchy) {
        super(name, dimension, theModelHierarchy, setHierarchyWithDefaultHierarchy);
        subsets = new HashMap<String,IMember[]>();
    }
    
    /**
     * Load Default Member from the FrameWork model or provider
     * 
     */
    @Override
    protected void initDefaultMember() throws MetadataException
    {
        IMember member = null;
        // Internal dimensions skip the cache lookup and take the first member of level 0 as their
        // default.
        if (getDimension().getType() == DimensionTypeEnum.INTERNAL)
        {
            setDefaultMember(((Level) getLevel(0)).getMember(0));
            return;
        }

        LOLAPCube cube = (LOLAPCube) getDimension().getCube();

        // The model default member's unique name is looked up in the cube member cache first; on a
        // miss the provider's default member is fetched and looked up instead, and a second miss
        // throws InternalError naming the hierarchy.
        IMember mfwDefaultMem = modelHierarchy.getDefaultMember();
        ICacheKey memberKey = null;
        String mdxName = mfwDefaultMem.getUniqueName();
        memberKey = cube.getSingleMemberFromCache((LOLAPDimension)getDimension(), this, mdxName);
        if (memberKey == null)
        {
            // Retrieve default member from ExternalProvider
            mfwDefaultMem = modelHierarchy.getDefaultMemberFromProvider();
            memberKey = cube.getSingleMemberFromCache((LOLAPDimension)getDimension(), this, mfwDefaultMem.getUniqueName());
        }

        if (memberKey == null)
            throw new InternalError("Error retrieving default member. Hierarchy: " + getExternalName());

        SecurityAwareLayer sal = cube.getSAL();
        // The level comes from the level index stored with the cached key, so the member sits at
        // the level the cache recorded.
        Level level = (Level) getLevel(sal.getMemberLevelIndexFromCache(memberKey));
        String memberName = cube.getMemberName(memberKey);
        int memberId = sal.getMemberIdFromCache(memberKey);
        // Lookup and creation happen while holding the level's lock, so concurrent callers
        // resolving the same name and id share one member object instead of creating two.
        synchronized (level)
        {
            member = level.getMember(memberName, memberId);
            if (member == null)
            {
                // Measure dimensions need a LOLAPMeasure wrapping the model measure, registered
                // with the cube; other dimensions get a proxy built from the cache key.
                if (getDimension().isMeasuresDimension())
                {
                    member = new LOLAPMeasure((IMeasure) mfwDefaultMem, level);
                    cube.cacheLOLAPMeasure((LOLAPMeasure) member);
                }
                else
                {
                    member = LOLAPMemberProxy.initMemberProxy(memberKey, level);
                }
            }
        }
        setDefaultMember(member);
    }

    /**
     * In case of LOLAPTM1Hierarchy Levels should be initialized from the Framework Model
     */
    @Override
    public void initializeLevels()
    {
        LOLAPDimension dim = (LOLAPDimension) getDimension();
        // When the model has no default hierarchy, the model's getLevels is called and its result
        // discarded before the level count and levels are read.
        if (dim.isDefaultHierarchyExistInModel() == false)
            modelHierarchy.getLevels();
        int levelCount = modelHierarchy.getLevelCount();
        for (int i = 0; i < levelCount; i++)
        {      
            ILevel level = modelHierarchy.getLevel(i);
            new LOLAPTM1Level(level.getName(), this, level);           
        }
    }
    
    @Override
    protected List<IMember> getVisibleRoots(){
        
        // Measures use the generic roots; for other dimensions the list is built once and then
        // kept in rootMembers.
        if (getDimension().isMeasuresDimension())
            return super.getVisibleRoots();
        if (rootMembers == null) {
          List<IMember> roots = new ArrayList<IMember>();
          // A model root member gives a single-root list resolved through the member cache, with
          // the level taken from the cached level index.
          if(modelHierarchy.getRootMember() != null) {
              ICacheKey memberKey = null;
              IMember mfwRootMem = modelHierarchy.getRootMember();   
              String mdxName = mfwRootMem.getUniqueName();
              LOLAPCube cube = (LOLAPCube) getDimension().getCube();
              memberKey = cube.getSingleMemberFromCache((LOLAPDimension)getDimension(), this, mdxName);
              SecurityAwareLayer sal = cube.getSAL();
              int memberId = sal.getMemberIdFromCache(memberKey);
              String memberName = cube.getMemberName(memberKey);
              
              Level level = (Level) getLevel(sal.getMemberLevelIndexFromCache(memberKey));
              IMember member;
              // Same per-level locking as for the default member, so an existing member is reused
              // and a proxy is created at most once per name and id.
              synchronized (level) {
                  member = level.getMember(memberName, memberId);
                  if (member == null) member = LOLAPMemberProxy.initMemberProxy(memberKey, level);
              }
              roots.add(member);
          }else {
              // Without a model root, the secured provider is asked for the roots this user may
              // see, narrowed to this dimension and hierarchy by external names; each record's own
              // level number picks the level.
              LOLAPDimension dim = (LOLAPDimension) getDimension();
              LOLAPCube cube = (LOLAPCube) dim.getCube();
              IRestrictions restrictions = cube.getCubeRestrictions();
              String dimName = dim.getExternalName();
              restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimName);
              restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getExternalName());
              List<MemberRecord> rootRecords = cube.getSecuredMetadataProvider().getSAL().getHierarchyVisibleRoots(cube.getSecuredMetadataProvider().getUserId(),restrictions);
              for (MemberRecord record: rootRecords) {
                  ICacheKey memberKey = null;
                  String mdxName = record.getUniqueName();
                  memberKey = cube.getSingleMemberFromCache((LOLAPDimension)getDimension(), this, mdxName);
                  SecurityAwareLayer sal = cube.getSAL();
                  int memberId = sal.getMemberIdFromCache(memberKey);
                  String memberName = cube.getMemberName(memberKey);

                  Level level = (Level) getLevel(record.getLevelNumber());
                  IMember member;
                  synchronized (level) {
                      member = level.getMember(memberName, memberId);
                      if (member == null) member = LOLAPMemberProxy.initMemberProxy(memberKey, level);
                  }
                  roots.add(member);
              }
          }
          rootMembers = roots;
        }
      return rootMembers;
    }

    @Override
    public boolean isMultiRoot()
    {
      // Asked of the model hierarchy once; the Boolean field stays null until then, after which
      // the stored answer is returned.
      if (isMultiRoot == null) isMultiRoot = modelHierarchy.isMultiRoot();
      return isMultiRoot;
    }

    @Override
    public IMember[] getMembers()
    {
        // Before the combined member array exists, each level is made to load its members so the
        // parent class's getMembers sees all of them.
        if(allMembers==null){
          for (ILevel level:getLevels()) {
            level.getMembers();
          }
        }
        return super.getMembers();
    }
     
     @Override
      public IMember[] getHierarchyNamedSetMembers(String[] identifiers)
      {
          LOLAPCube cube = (LOLAPCube)getDimension().getCube();
          // Only TMR data sources have named sets here; other sources and measure dimensions get
          // null without any query.
          if( !DataSourceTypeEnum.isTMR(cube.getDatasourceType()) || getDimension().isMeasuresDimension() )
              return null;
          XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
          boolean bCacheTM1Subsets = configuration.getBooleanProperty(CACHE_TM1_SUBSETS,false);
          String namedSetName="";
          IMember[] members;
          if(bCacheTM1Subsets)
          {
              // With the subset cache on, the key is the generated set unique name followed by the
              // dimension's property names joined by bare commas, so properties A and B append
              // A,B. With it off, the key stays empty and the map is never touched.
              Set<String> propertiesList = LOLAPMemberProxy.getDimenstionProperties(
                      getDimension().getUniqueName());
              StringBuilder properties = new StringBuilder();
              if(propertiesList != null)
              {
                Iterator<String> propIt = propertiesList.iterator();
                while (propIt.hasNext())
                {
                    String prop = propIt.next();
                    if (properties.length() == 0)
                    {
                        properties.append(prop);
                    }
                    else
                    {
                        properties.append(",");
                        properties.append(prop);
                    }
                }
              }
              namedSetName = UniqueNameGenerator.createUniqueName(identifiers) + properties.toString();
          }
          // The write lock is taken even for cache hits, so the check and the put act as one step
          // and two callers cannot load the same set at once; the finally block releases it on
          // every path.
          membersLock.writeLock().lock();
          try {
              try
              {
                if(bCacheTM1Subsets && subsets.containsKey(namedSetName))
                {
                    members = subsets.get(namedSetName);
                }
                else
                {
                   // A null result, meaning no matching named set, is stored too, so later calls
                   // with the same key get null from the map without querying again.
                   members = initHierarchyNamedSetMembers(cube, identifiers);
                   if(bCacheTM1Subsets)
                   {
                       subsets.put(namedSetName,members);
                   }
                }
              }
              catch (Exception e)
              {
                  // Any failure while loading leaves as an XQERuntimeException.
                  throw XQERuntimeException.wrap(e);
              }
              }
              finally {
                membersLock.writeLock().unlock();
              }
          return members;
      }
    
     private IMember[] initHierarchyNamedSetMembers(LOLAPCube cube, String[] identifiers) 
      {
         // The restrictions object from getCubeRestrictions is filled with the data-query flag,
         // this dimension and hierarchy by unique name, and the set name generated from the
         // identifiers.
         String namedSetUniqueName = UniqueNameGenerator.createUniqueName(identifiers);
         IRestrictions restrictions = cube.getCubeRestrictions();
         restrictions.add(RestrictionType.DATA_QUERY, true); // Set flag to indicate that Data will be queried 
         restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
         restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
         restrictions.add(RestrictionType.SET, namedSetUniqueName);
         Set<String> propertiesList = LOLAPMemberProxy.getDimenstionProperties(
                  getDimension().getUniqueName());
         // Here the property names are joined with comma and space; the string is read back below
         // and turned into a set of names by the security-aware layer.
         if(propertiesList != null)
         {
             StringBuilder properties = new StringBuilder();
             Iterator<String> propIt = propertiesList.iterator();
             while (propIt.hasNext())
             {
                 String prop = propIt.next();
                 if (properties.length() == 0)
                 {
                     properties.append(prop);
                 }
                 else
                 {
                     properties.append(", ");
                     properties.append(prop);
                 }
             }
             restrictions.add(RestrictionType.DIMENSION_PROPERTIES, properties.toString());
         }
         
         List<HierarchyNamedSetRecord> namedSets = cube.getSecuredMetadataProvider().
                 getHierarchyNamedSets(restrictions);
         
         // An empty named-set list means the set does not exist for these restrictions, reported
         // as null rather than an empty array.
         if(namedSets.isEmpty())
             return null;
         
         List<MemberRecord> memberRecords = 
                 cube.getSecuredMetadataProvider().getNamedSetMembers(restrictions);
         
         // The array is sized to the record count and filled in record order; each record fills
         // exactly one slot through either the reuse path or the create path.
         IMember[] members = new IMember[memberRecords.size()]; 
         int memIndex=0;

         SecurityAwareLayer sal = cube.getSAL();
         boolean loadAncestors = false;
         for(MemberRecord record:memberRecords){
             Level level = (Level)getLevel(record.getLevelNumber());
             
             String retrievedDimProperties = restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
             TreeSet<String> retrievedPropNames = null ;
             if (retrievedDimProperties != null) {
                 retrievedPropNames = sal.getProperties(retrievedDimProperties);
             }         
           
             
             // A member that is both cached and present in its level is reused after its cached
             // properties are refreshed from the record; a cache hit whose level lookup fails
             // falls through to creation.
             ICacheKey key = sal.getCachedKey(record.getUniqueName());
             if (key != null) {
                 sal.updateCachedMemberProperties(retrievedPropNames, record);
                 int memberId = sal.getMemberIdFromCache(key);
                 String name = cube.getMemberName(key);
                 LOLAPMemberProxy member = (LOLAPMemberProxy) level.getMember(name,memberId);
                 if (member != null)
                 {
                     members[memIndex++] = member;
                     continue;
                 }
             }
             // Member not yet known: create and cache it, its ancestors are loaded afterwards
             loadAncestors = true;
             // The new member is cached through the cube first so the returned key can supply its
             // member id, then added to the level so later lookups find it.
             LOLAPMemberProxy member = new LOLAPMemberProxy(record,level);
             members[memIndex++] = member;
             ICacheKey cacheKey = LOLAPMemberProxy.cacheAlreadyRetrievedMember(member, cube, record);
             member.setCacheKey(cacheKey);
             int memberId = sal.getMemberIdFromCache(cacheKey);
             member.setMemberId(memberId);
             level.addMember(member);
         }
         // The ancestor query runs only if at least one member was newly created in this call.
         if(loadAncestors) {
           fetchNamedSetAncestors(members, restrictions);
         }
         return members;
     }
     
     private void fetchNamedSetAncestors(IMember[] members, IRestrictions restrictions) 
      {
       LOLAPCube cube = (LOLAPCube) getDimension().getCube();
       SecurityAwareLayer sal = cube.getSAL();
       
       // The same restrictions object is reused with the ancestors tree operation added, so the
       // query covers the same set and properties but returns ancestors; this changes the object
       // the caller passed in.
       restrictions.add(RestrictionType.TREEOP,MetadataUtil.TREEOPENUMANCESTORS);
       
       List<MemberRecord> ancestorMemberRecords =
                 cube.getSecuredMetadataProvider().getNamedSetMembers(restrictions);
       
       // With no ancestor records nothing is linked and the members keep whatever parents they
       // already had.
       if(ancestorMemberRecords.isEmpty())
           return;
       
       // Ancestor records are indexed by unique name for parent lookups, and resolved ancestor
       // members go into a second map so each is resolved only once.
       HashMap<String, MemberRecord> mapAncestorRecords 
               = new HashMap<String, MemberRecord>();
       for(MemberRecord member:ancestorMemberRecords)
           mapAncestorRecords.put(member.getUniqueName(), member);
       HashMap<String, IMember> mapAncestorMembers = 
               new HashMap<String, IMember>(); 
       
       String retrievedDimProperties = 
               (String) restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);
           TreeSet<String> retrievedPropNames = null ;
           if (retrievedDimProperties != null) {
               retrievedPropNames = sal.getProperties(retrievedDimProperties);
           } 
       updateParentRecords(members, mapAncestorRecords, mapAncestorMembers, retrievedPropNames);
      }
     
     /**
      * Links each member to its parent, resolving parents recursively up the chain. Example:
      * members X and Y both under P, whose parent is R. X resolves P, the call on P resolves R,
      * and the call on R stops because R's parent is not among the records; P gets R and X gets P,
      * while Y finds P in the map and is linked directly.
      */
     private void updateParentRecords(IMember[] members, 
             HashMap<String, MemberRecord> mapAncestorRecords,
             HashMap<String, IMember> mapAncestorMembers, 
             TreeSet<String> retrievedPropNames) 
      {
        LOLAPCube cube = (LOLAPCube) getDimension().getCube();
        SecurityAwareLayer sal = cube.getSAL();
        for(IMember member:members)
        {
          String parentUniqueName = member.getParentUniqueName(); 
          MemberRecord parent = mapAncestorRecords.get(parentUniqueName);
          // Members whose parent is not among the ancestor records are left unchanged.
          if (parent != null) {
             LOLAPMemberProxy parentMember =
                     (LOLAPMemberProxy) mapAncestorMembers.get(parent.getUniqueName());
             if (parentMember == null) {
                 // Parent resolution mirrors the member path: reuse a cached member found in its
                 // level after refreshing its properties, otherwise create, cache and add a new
                 // proxy.
                 ICacheKey key = sal.getCachedKey(parentUniqueName);
                 Level level = (Level) getLevel(parent.getLevelNumber());
                 if (key != null) {
                     sal.updateCachedMemberProperties(retrievedPropNames, parent);
                     int memberId = sal.getMemberIdFromCache(key);
                     String name = cube.getMemberName(key);
                     parentMember = (LOLAPMemberProxy) level.getMember(name,memberId);
                 }
                 if (parentMember == null) {
                     parentMember = new LOLAPMemberProxy(parent, level);
                     ICacheKey cacheKey = LOLAPMemberProxy.
                             cacheAlreadyRetrievedMember(parentMember, cube, parent);
                     parentMember.setCacheKey(cacheKey);
                     int memberId = sal.getMemberIdFromCache(cacheKey);
                     parentMember.setMemberId(memberId);
                     level.addMember(parentMember);
                 }
                 IMember[] parentMembers = new IMember[1];
                 parentMembers[0] = parentMember;
                 // The parent is recorded before recursing so its siblings reuse it, and recursion
                 // happens only for parents not seen before, so each ancestor is walked once.
                 mapAncestorMembers.put(parentMember.getUniqueName(), parentMember);
                 updateParentRecords(parentMembers, mapAncestorRecords, mapAncestorMembers, retrievedPropNames);
             }
             // The cast holds for the arrays built in this class, whose entries are all
             // LOLAPMemberProxy instances.
             LOLAPMemberProxy currentMemberItr = (LOLAPMemberProxy) member;
             currentMemberItr.setParentMember(parentMember);
          }
        }
      }
}
