package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPProperty;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.SecurityPaddingOrderedMap;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.ImmutableOrderedMap;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ROLAPVirtualMemberProxy extends MemberProxy implements IROLAPVirtualMember {
    private static final String ONE = "1";
    
    private Map<String,Object> cachedMemberProps = null;
    
    private int unrestrictedChildrenCount = -1;
    
    private final IMember[] mSourceMembers;

    private String memberUniqueName = null;
    
    /**
     * Constructor.
     * @param memKey ICacheKey The cache key for this member
     * @param memName String THe full member name.
     * @param memLevel ILevel The members level.
     * @param parent IMember The parent member.
     * @param sourceMembers IMember[] The member/members that are used to create the virtual member.
     */
    public ROLAPVirtualMemberProxy(final ICacheKey memKey, final String memName, final ILevel memLevel, 
            final IMember parent, final IMember[] sourceMembers) {
        // The parent must be set before the unique name is prepared, because the name is derived
        // from the parent's unique name.
        super(memKey, memName, memLevel);
        setParentMember(parent);
        // The unique name is built and cached before mSourceMembers is assigned, so
        // prepareUniqueName must not read the source members; it only uses the parent, the
        // dimension and the name set by the two calls above.
        setPropValueInCache("MEMBER_UNIQUE_NAME", prepareUniqueName());
        mSourceMembers = sourceMembers;
    }
    
    /**
     * Set a property of this member in the metadata cache.
     * @param propName String The property name
     * @param propValue Object the property value
     */
    public void setPropValueInCache(final String propName, final Object propValue) {
        ICacheEngine metadataCache = ((IROLAPDimension)getLevel().getDimension()).getMetadataStorage();
        setPropValueInCache(metadataCache, (ROLAPVirtualDimension)getLevel().getDimension(), getCacheKey(), propName, propValue);
    }
    
    /**
     * Set a property of a member in the metadata cache. Null values are ignored.
     * @param metadataCache ICacheEngine The cache engine.
     * @param dim ROLAPVirtualDimension The rolap virtual dimension.
     * @param memberCacheKey ICacheKey The member cache key.
     * @param propName String The property name
     * @param propValue Object the property value
     */
    public static void setPropValueInCache(final ICacheEngine metadataCache, final ROLAPVirtualDimension dim,
                                           final ICacheKey memberCacheKey, final String propName, 
                                           final Object propValue) {
        try {
            // Null values are skipped entirely, so this cannot be used to clear a property; no
            // cache read or write happens in that case.
            if (propValue != null) {
                // Get the cached member
                ICacheableNameValueBasedContent cachedMemberContent = (ICacheableNameValueBasedContent)
                                                                           metadataCache.get(memberCacheKey);
                // When the member is not yet cached, a fresh cacheable entry is created for this
                // key so the property can still be stored.
                if (cachedMemberContent == null) {
                    cachedMemberContent = ROLAPCacheEngine.createCacheableObject(
                                                   (MetadataCacheKey)memberCacheKey, null);
                }
    
                // Add the property to the member
                cachedMemberContent.put(propName, propValue);
                
                // Recache the member
                metadataCache.cacheObject(cachedMemberContent);
            }
        }
        catch (CacheException e) {
            // Cache failures are rethrown through the shared helper with the cube and dimension
            // names attached.
            ROLAPCacheBase.throwCacheGetException(e, dim.getCube().getName(), dim.getName());
        }
    }    

    /**
     * Gets or creates this member's unique name from its ancestors unique name.
     * 
     * @return the members unique name.
     */
    private String prepareUniqueName() {
        // The name is computed once and kept; later changes to the parent or name are not
        // reflected.
        if (memberUniqueName != null) {
            return memberUniqueName;
        }
        StringBuilder result = new StringBuilder();
        IMember parent = getParent();
        // A top member has no parent, so its name starts from the dimension's unique name; for
        // example a member "East" with no parent becomes "<dimension unique name>.[East]".
        if (parent == null) {
            result.append(getDimension().getUniqueName());
        }
        else {
            result.append(parent.getUniqueName());
        }
        // Filler members add no segment of their own and share the unique name of their parent.
        if (!this.isFillerMember()) {
            result.append(".[");
            result.append(getName());
            result.append("]");
        }
        memberUniqueName = result.toString();
        return memberUniqueName;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getUniqueName() {
        return prepareUniqueName();
    }

    /**
     * Get's the cached property from the cube cache.
     * @param propName String The property name.
     * @return Object The property value
     */
    @Override
    public synchronized Object retrievePropValueFromCache(final String propName) {
        Object result = null;
        
        // The cached properties are read from the cube cache only once per instance; a missing
        // cache entry leaves the map null, so the lookup is retried on the next call.
        if (cachedMemberProps == null) {            
            IROLAPVirtualCube cube = (IROLAPVirtualCube)getLevel().getDimension().getCube();
            
            ICacheEngine metadataCache =  cube.getMetadataStorage(); 
    
            ICacheableNameValueBasedContent cachedMemberContent;
            try {
                // Get the cached member
                cachedMemberContent = (ICacheableNameValueBasedContent) metadataCache.get(getCacheKey());
            }  catch (CacheException e) {
                ROLAPCacheBase.throwCacheGetException(e, getDimension().getCube().getName(),
                                                          getDimension().getName());

                // Only reached if the helper returns without throwing; the property is then
                // reported as absent.
                return null;
            }
    
            if (cachedMemberContent != null) {
                // Keep the member's cached properties
                cachedMemberProps = cachedMemberContent.getContent();
            }
        }
        // Properties stay null when no cache entry exists for this member.
        if (cachedMemberProps!= null) {
             result = cachedMemberProps.get(propName);
        }
        return result;
    }

    /**
     * Get the non-null source members, each paired with its original position in the source members array.
     * 
     * @return Pair[] Pair[].right is an Integer that tells position of member in array before nulls
     *                 were removed
     */
    @Override
    public Pair[] getSourceMembers() {
        ArrayList<Pair> member = new ArrayList<Pair>();
        // The original index is kept with each member so callers can tell which source cube each
        // member came from even though nulls are dropped; for example sources [null, m] give one
        // pair (m, 1).
        for (int index = 0; index < mSourceMembers.length; index++) {
            IMember m = mSourceMembers[index];
            if (m != null) {
                member.add(new Pair(m, XQEIntegerPool.getInteger(index)));
            }
        }
        return member.toArray(new Pair[member.size()]);   
    }

    /**
     * Get one of the source members from the source members array
     * 
     * @param memberIndex position in the source members array
     * @return the source member at that position, possibly null
     */
    protected IMember getSourceMember(final int memberIndex) {
        return mSourceMembers[memberIndex];
    }
    
    /**
     * Get the IMember[] array containing the source members
     * @return the source members, possibly containing nulls
     */
    @Override
    public IMember[] getOrderedSourceMembers() {
        // The array itself is returned, not a copy, so callers can see nulls and must not modify
        // it.
        return mSourceMembers;
    }
    
    /**
     * Check if member B is missing while member A belongs to the second source cube.
     * 
     * @param memberA
     * @param memberB
     * @return true if memberB is null and memberA is from the second source cube
     */
    private boolean hasSingleMemberB(final IMember memberA, final IMember memberB) {
        Cube secondCube = null;
        Cube[] sourceCubes = ((ROLAPVirtualCube)this.getDimension().getCube()).getSourceCubes();
        // With fewer than two source cubes there is no second cube, so secondCube stays null and
        // the check can only match a member whose cube is null.
        if (sourceCubes.length > 1) {
            secondCube = sourceCubes[1];
        }
        return memberB == null && memberA != null && memberA.getDimension().getCube() == secondCube;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getProperty(final String propName) {
        Object result = null;
        // Parent-related properties come from the virtual hierarchy, not from the source members,
        // because a virtual member's parent can differ from its sources' parents.
        if ("PARENT_UNIQUE_NAME".equalsIgnoreCase(propName)) {
            IROLAPMember parent = getROLAPParent();
            if (parent != null) {
                return parent.getUniqueName();
            }
            return null;
        }
        else if ("PARENT_LEVEL".equalsIgnoreCase(propName)) {
            IROLAPMember parent = getROLAPParent();
            if (parent!= null) {
                return parent.getROLAPLevel().getROLAPLevelNumber();
            }
            return null;
        }        
        else if ("PARENT_COUNT".equalsIgnoreCase(propName)) {
            return getROLAPParentCount();
        }
        else if ("CHILDREN_CARDINALITY".equalsIgnoreCase(propName)) {
            return getROLAPChildrenCount();
        }
        else if ("AGGREGATION_FUNCTION_NULL".equalsIgnoreCase(propName)){
            // This is true if any source member reports true; a false or missing value from every
            // source gives null, not false.
            for (IMember member : mSourceMembers) {
                if (member != null) {
                    Boolean b = (Boolean) member.getProperty(propName);
                    if (b != null && b.booleanValue()){
                        return b;
                    }
                }
            }
            return null;
        }
        else if ("MEMBER_CAPTION".equalsIgnoreCase(propName) || "memberCaption".equalsIgnoreCase(propName)){
            //converted to captions
            return this.getCaption();
        }
        else {
            // Other properties take the first non-null value, in source-member order, so earlier
            // source cubes win when several define the property.
            for (IMember member : mSourceMembers) {
                if (member != null) {
                    result = member.getProperty(propName);
                    if (result != null) {
                        return result;
                    }
                }
            }
            //return null if all properties return null
            return result;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOrderedMap<IMember> fetchChildren() {
        ILevel nextLevel = getLevel().getNextLevel();
        IOrderedMap<IMember> result = null;
        // Members on the last level have no children and share the immutable empty map.
        if (nextLevel == null) {
            result = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
            return result;
        }
        
        //create ordered map to hold the children
        result = createOrderedMap();
        
        //virtual cube that holds the definitions of hidden and renamed members
        ROLAPVirtualCube cube = (ROLAPVirtualCube)getDimension().getCube();
        HashSet<String> hiddenMembers = cube.getROLAPVirtualCubeDef().getHiddenMembers();
        HashMap<String,String> fnNameToOutputName = cube.getROLAPVirtualCubeDef().getFqMemberNameToOutputName(); 
        HashMap<String, ArrayList<IMember>> memberMap = new HashMap<String, ArrayList<IMember>>();
        ArrayList<String> orderedNameList = new ArrayList<String>();
        HashMap<String, String> captions = new HashMap<String, String>();
        HashMap<String, StringBuilder> identifiers = new HashMap<String, StringBuilder>();
        boolean isCubingServicesCompatible = cube.isCubingServicesCompatible();
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        for (IMember member : mSourceMembers) {
            if (member != null) {
                IMember[] children = member.getChildMembers();
                // Whether a level is hidden is checked once, using the first child's level, which
                // assumes all children of one source member share that level.
                if (children.length > 0) {
                    ILevel level = children[0].getLevel();
                    if ((cube.getROLAPVirtualCubeDef().isSourceLevelHidden(level.getDimension().getCube(), level))){
                        continue;
                    }
                }
                for (IMember child : children) {
                    // Cancellation is checked for every child because a source member may have
                    // many children.
                    if(cancelManager != null && cancelManager.isRequestCancelled()) {
                        throw new OperationCanceledException();
                    }
                    String fqName = ROLAPVirtualCube.getFullyQualifiedUniqueName(child.getDimension().getCube(), child);
                    if (!hiddenMembers.contains(fqName)) {
                        // Children that map to the same output name are merged into one virtual
                        // child that has several source members; children with no mapping keep
                        // their own name and caption.
                        String outputName = fnNameToOutputName.get(fqName);
                        String caption = outputName;
                        if (outputName == null) {
                            outputName = child.getName();
                            caption = child.getCaption();
                        } else  if(!isCubingServicesCompatible){
                            String childIdentifier = child.getName();
                             StringBuilder identifier = identifiers.get(outputName);
                             if(identifier == null){
                                 identifier = new StringBuilder(childIdentifier);
                             } 
                             else {
                                 identifier.append("?").append(childIdentifier);
                             }
                             identifiers.put(outputName, identifier);
                        }
                        // If several children share an output name, the caption of the last one
                        // processed is kept.
                        captions.put(outputName, caption);
                        ArrayList<IMember> list = memberMap.get(outputName);
                        if (list == null) {
                            list = new ArrayList<IMember>();
                            memberMap.put(outputName, list);
                            // orderedNameList keeps first-seen order so the virtual children
                            // follow the source order, with earlier source members first.
                            orderedNameList.add(outputName);
                        }
                        list.add(child);
                    }
                }
            }
        }
        //if no members survive remove hidden members, insert padding member 
        if (orderedNameList.isEmpty() && !getHierarchy().isParentChild()) {
            String caption;
            if (((IROLAPHierarchy)getHierarchy()).getFillerCaptionType() ==
                      IROLAPHierarchy.FillerCaptionType.BLANK_CAPTION) {
                // The blank caption is a single space rather than an empty string.
                caption = " ";  //NO_I18N
            }
            else {
                caption = getCaption();
                if (caption == null) {
                    caption = getName();
                }
            }
            ROLAPVirtualMemberProxy cm = createVirtualMember(nextLevel, new IMember[0], caption, ""); //NO_I18N
            cm.setPaddingMember(true);
            result.put(cm);
        }   
        else {
            for (String outputName: orderedNameList) {
                ArrayList<IMember> list = memberMap.get(outputName);
                // The identifier and stored caption are passed to the cache call and the
                // constructor below.
                String identifier = outputName;
                if(!isCubingServicesCompatible){
                     StringBuilder sbIdentifier = identifiers.get(outputName);
                     if(sbIdentifier!= null){
                        identifier = sbIdentifier.toString();
                     }
                }
                MetadataCacheKey cacheKey = cube.cacheVirtualMemberData(list.toArray(new IMember[list.size()]),
                                                                        identifier, nextLevel, getCacheKey(),
                                                                        captions.get(outputName) );
                ROLAPVirtualMemberProxy cm = new ROLAPVirtualMemberProxy(cacheKey, identifier, nextLevel,
                        this, list.toArray(new IMember[list.size()]));
                result.put(cm);
                
            }
        }
        return result;
    }
    
    /**
     * Creates a child of this member on nextLevel, registered in the virtual cube cache with the
     * given caption.
     */
    private ROLAPVirtualMemberProxy createVirtualMember(final ILevel nextLevel, final IMember[] sourceMembers, 
                                                       final String caption, final String identifier) {
        
        IROLAPVirtualCube cube = (IROLAPVirtualCube)getDimension().getCube();
        MetadataCacheKey cacheKey = cube.cacheVirtualMemberData(sourceMembers, identifier, nextLevel,
                                                                getCacheKey(), caption);
        ROLAPVirtualMemberProxy cm = new ROLAPVirtualMemberProxy(cacheKey, identifier, nextLevel, this, sourceMembers);
        // This repeats the parent assignment already done by the constructor.
        cm.setParentMember(this);
        return cm;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(final boolean  includeSessionScoped) {
            // Calculated members come from the virtual cube and include session-scoped ones
            // whatever the flag passed in.
            return CollectionCast.uncheckedCast(((IROLAPVirtualCube)this.getLevel().getDimension().
                                                               getCube()).getCalculations(this));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getROLAPChildrenCount() {
       // By default, when security is on only 0 or 1 is returned, which avoids loading every
       // secured child.
       return getROLAPChildrenCount(true);
    }

    /**
     * Get a security manager.
     * @return SecurityManagerInterface The security manager.
     */
    private SecurityManagerInterface getSecurityManager() {
        IROLAPVirtualCube cube = (IROLAPVirtualCube)getDimension().getCube(); 
        SecurityManagerInterface securityManager = cube.getSecurityManager(cube.getProvider());
        return securityManager;
    }

    /**
     * Get the number of children of this member, including calculated members.
     * @param onlyEstimateCountWhenSecurityIsEnabled with security enabled, only return 0 or 1
     * @return the children count
     */
    public int getROLAPChildrenCount(final boolean  onlyEstimateCountWhenSecurityIsEnabled) {
        int childrenCount = 0;
        
        SecurityManagerInterface securityManager = getSecurityManager();
        if (securityManager != null) {
            if (onlyEstimateCountWhenSecurityIsEnabled) {
                // If security is enabled and the caller just wants to know whether there are any children (true/false)
                // then we can just get the unsecured children count. If the unsecured children count is > 0, then 
                // we have a non zero set of children and the true/false answer is "true".
                if (getUnrestrictedChildrenCount(true) + 
                        this.getROLAPCalculatedMembers(true).size() == 0) {
                    childrenCount = 0;
                } 
                else {
                    childrenCount = 1;
                }
            }
            else {
                // If security is enabled and the caller just wants the actual count, then there's no means of 
                // telling how many children this person sees without getting the full children set.
                ArrayList<IMember> relationList = new ArrayList<IMember>();
                // A failure while loading the children is reported as zero children instead of
                // being thrown.
                try {
                    getRelationsOf(1, true, relationList);
                } 
                catch (Exception ex) {
                    relationList.clear();
                }
                childrenCount = relationList.size();
            }
        } 
        else {
            // If security is disabled then just return the cached children count + the cached childrenCalculatedmember count.
            childrenCount = getUnrestrictedChildrenCount(false) + 
                        this.getROLAPCalculatedMembers(true).size();
        }
        return childrenCount;
    }

    /**
     * Initialise the cache value for unrestricted children count.
     * 
     * @param securityEnabled
     */
    private synchronized void initUnrestrictedChildrenCount(final boolean securityEnabled) {
        // -1 means the count has not been computed yet; the check is repeated here under the lock
        // so only one thread fills it.
        if (unrestrictedChildrenCount == -1) {
            // With security on, the count of the first non-null source member is used, so children
            // merged from other sources are not counted.
            if (securityEnabled) {
                for (IMember member : mSourceMembers) {
                    if (member != null) {
                        unrestrictedChildrenCount = ((IROLAPMember)member).getROLAPChildrenCount();
                        break;
                    }
                }
            } else {
                ArrayList<IMember> relationList = new ArrayList<IMember>();
                try {
                    getRelationsOf(1, false, relationList);
                } 
                catch (Exception ex) {
                    relationList.clear();
                }
                // A failed load is cached as 0 and is never retried for this instance.
                unrestrictedChildrenCount = relationList.size();
            }
        }
    }
    /**
     * Get the number of children of the source member if security is disabled.
     * 
     * @param securityEnabled
     * 
     */
    private int getUnrestrictedChildrenCount(final boolean securityEnabled) {
        // The unsynchronized check skips the lock once the value is known. The first caller's
        // securityEnabled flag decides how the cached value is computed for all later callers.
        if (unrestrictedChildrenCount == -1) {
            initUnrestrictedChildrenCount(securityEnabled);
        }
        return unrestrictedChildrenCount;
    }
    
    /**
     * Return the default locale from the ROLAP providers dimension.
     */
    @Override
    public String getDefaultLocale() {
        return getROLAPDimension().getROLAPCube().getDefaultLocale();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IROLAPDimension getROLAPDimension() {
        return (IROLAPDimension) getLevel().getDimension();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IROLAPHierarchy getROLAPHierarchy() {
        return (IROLAPHierarchy) getHierarchy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IROLAPLevel getROLAPLevel() {
        return (IROLAPLevel) getLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getROLAPOrdinal() {
        return getIndex();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IROLAPMember getROLAPParent() {
        ArrayList<IMember> relationList = new ArrayList<IMember>();
        try {
            // Tree operation 4 is used here to fetch the parent; a failure is treated as having no
            // parent.
            getRelationsOf(4, true, relationList);
        } catch (Exception ex) {
            relationList.clear();
        }
        
        if (relationList.isEmpty()) {
            return null;
        }
        // else
        return (IROLAPMember) relationList.get(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getROLAPParentCount() {
        if (getROLAPParent() != null) {
            return 1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getROLAPType() {
        // 1 is used when the type is unknown or the source members disagree
        int result = 1;
        boolean initialized = false;
        for (IMember member : mSourceMembers) {
            if (member != null && member instanceof IROLAPMember) {
                if (!initialized) {
                    initialized = true;
                    result = ((IROLAPMember)member).getROLAPType();
                }
                else if (result != ((IROLAPMember)member).getROLAPType()){
                    return 1;
                }
            }
        }
        return result;
    }

    /**
     * Get the values of all properties available on the source members.
     * @return the property values, in the order of the collected property names
     */
    public Object[] getProperties() {
        ArrayList<String> names = new ArrayList<String>();
        for (IMember member : mSourceMembers) {
            // Names are gathered from every source, including nulls, which the helper skips, so
            // the values come back in first-seen order without duplicates.
            fetchMemberPropertyNames(names, member);
        }
        Object[] props = new Object[names.size()];
        for (int index = 0; index < names.size(); index++ ) {
            // Each value goes through getProperty, so the same first-non-null and special-property
            // rules apply here.
            props[index] = getProperty(names.get(index));
        }
        return props;
    }
    
    /**
     * Collects the property names of a given member into names, skipping duplicates.
     * @param names
     * @param member
     */
    private void fetchMemberPropertyNames(final ArrayList<String> names, final IMember member) {
        if (member != null) {
            if (member instanceof IROLAPMember) {
                IROLAPProperty[] properties = ((IROLAPMember)member).getROLAPLevel().getProperties();
                for (int index = 0; index < properties.length; index++) {
                    String propName = properties[index].getName();
                    // contains on a list is linear, so collecting names is quadratic in the number
                    // of properties.
                    if (!names.contains(propName)) {
                        names.add(propName);
                    }
                }
            }
            else {
                final Set<String> propertiesNames = member.getLevel().getAvailableProperties();
                Iterator<String> itr = propertiesNames.iterator();
                while(itr.hasNext()) {
                    String propName = itr.next();
                    if (!names.contains(propName)) {
                        names.add(propName);
                    }
                }
             }
        }
    }
 

    /**
     * Collects the members related to this member by the given tree operation.
     * 
     * @param treeOp
     * @param includeCalcMembers
     * @param relationList IN/OUT The array list passed in is populated with a list of IMembers
     * 
     */
    @Override
    public void getRelationsOf(final int treeOp, final boolean includeCalcMembers, 
                               final ArrayList<IMember> relationList) throws Exception {
        ROLAPMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
    }

     /**
      * Compares this member with member b to determine their order in a hierarchical context.
      * 
      * @param b the member to compare against
      * @param postOrder Whether or not to use post order traversal
      * @return 0 if the current member is equal to member b, otherwise -1 or 1
      * @throws MetadataException In the event one member could not be found in the context of the current member 
      * 
      */
     @Override
     public int hierarchyCompare(final IMember b, final boolean postOrder) throws MetadataException {
          //call the helper routine
          return hierarchyCompare(this, b, postOrder);
     }
    
     /**
      * Helper routine to perform hierarchical compare on virtual members.
      * 
      * @param a First member to compare
      * @param b Second member to compare
      * @param postOrder order of traversal
      * @return 0 if the members are equal, otherwise -1 or 1
      * @throws MetadataException In the event one member could not be found in the context of the current member
      */
     private int hierarchyCompare(final IMember a, final IMember b, final boolean postOrder) throws MetadataException {
          IMember currentA = a;
          IMember currentB = b;
          IMember prevA = a;
          IMember prevB = b;
          int levelA, levelB;
       
          // check for same members in same hierarchy
          if (a == b) {
           return 0;
          }

           // check which member is higher in the hierarchy
          levelA = ((Level) currentA.getLevel()).getIndex();
          levelB = ((Level) currentB.getLevel()).getIndex();
          while (levelA > levelB &&
                  ((IMemberCubics) currentA).getParent(true) != null) {
              prevA = currentA;
              currentA = ((IMemberCubics) currentA).getParent(true);
              levelA = ((Level) currentA.getLevel()).getIndex();
              if (levelA < levelB) {
                  while (levelB > levelA &&
                          ((IMemberCubics) currentB).getParent(true) != null) {
                      prevB = currentB;
                      currentB = ((IMemberCubics) currentB).getParent(true);
                      levelB = ((Level) currentB.getLevel()).getIndex();
                  }
              }
          }
          while (levelB > levelA &&
                  ((IMemberCubics) currentB).getParent(true) != null) {
              prevB = currentB;
              currentB = ((IMemberCubics) currentB).getParent(true);
              levelB = ((Level) currentB.getLevel()).getIndex();
              if (levelA > levelB) {
                  while (levelA > levelB &&
                          ((IMemberCubics) currentA).getParent(true) != null) {
                      prevA = currentA;
                      currentA = ((IMemberCubics) currentA).getParent(true);
                      levelA = ((Level) currentA.getLevel()).getIndex();
                  }
              }
          }
          // If the walk up reaches the other member, one is the ancestor of the other: the
          // ancestor comes first in pre-order and last in post-order.
          if (currentA == currentB) {
              // one member is a direct ancestor of the other
              if (currentA == b) {
                  if (postOrder) {
                      return 1;
                  } else {
                      return -1;
                  }
              } else if (currentB == a) {
                  if (postOrder) {
                      return -1;
                  } else {
                      return 1;
                  }
              }
          }        
          // Both members walk up in step until they reach a common ancestor; prevA and prevB then
          // hold the two distinct children of that ancestor.
          while (currentA != null && currentB != null &&
                  currentA != currentB) {
              prevA = currentA;
              currentA = ((IMemberCubics) currentA).getParent(true);
              prevB = currentB;
              currentB = ((IMemberCubics) currentB).getParent(true);
          }
          if (prevA == null || prevB == null) {
              String msg =
                  "Could not work out which member was higher in hierarchyCompare function. Members may not be in the same dimension";
              throw new MetadataException(msg);
          }
          // Calculated members sort before regular siblings, and among themselves by member id.
          if (prevA instanceof CalculatedMember) {
              if (prevB instanceof CalculatedMember) {
                  if (((IMemberCubics) prevA).getMemberId() <
                      ((IMemberCubics) prevB).getMemberId()) {
                      return -1;
                  }
                  return 1; 
              }
              return -1;
          }
          else if (prevB instanceof CalculatedMember) {
              return 1;
          }
          // For two filler siblings, the members' own positions are compared instead of the
          // fillers' positions.
          if (((IMemberCubics) prevA).isFillerMember() &&
              ((IMemberCubics) prevB).isFillerMember()) {
              if ( ((IMemberCubics) a).getIndexInParentsChildren() < ((IMemberCubics) b).getIndexInParentsChildren()) {
                  return 1;
              } else {
                  return -1;
              }
          }
          // A lower index in the parent's children gives 1 here, so the sign is the reverse of
          // plain index order.
          if (((IMemberCubics) prevA).getIndexInParentsChildren() <
              ((IMemberCubics) prevB).getIndexInParentsChildren()) {
              return 1;
          } else {
              return -1;
          }
      }

    /**
     * Whether this member has been flagged as a padding member in the cache.
     * @return True if this member is a padding member.
     */
    @Override
    public boolean isPaddingMember() {
        // Only whether the flag is present matters; its value is never read.
        return retrievePropValueFromCache("PADDING_MEMBER") != null;
    }
    
    @Override
    public boolean isSecurityPaddingMember() {
        return retrievePropValueFromCache("SECURITY_PADDING_MEMBER") != null;
    }

    /**
     * Flags or unflags this member as a security padding member in its cached properties.
     */
    @Override
    public void setSecurityPaddingMember(final boolean paddingMember) {
        if (paddingMember) {
            // This writes straight into the locally held map and not back to the cache, so it
            // needs retrievePropValueFromCache to have loaded the map already and it does not
            // persist in the cache.
            cachedMemberProps.put("SECURITY_PADDING_MEMBER", ONE);
        }
        else {
            cachedMemberProps.remove("SECURITY_PADDING_MEMBER");
        }
    }
    
    /**
     * @return The localized caption, which is the same as the localized name.
     */
    @Override
    public ILocalizedString getLocalizedCaption() {
        // In a virtual cube there is no difference betwen caption or name in the virtual model.
        return getLocalizedName();
    }
    
    /**
     * @return localized name.
     * Uses the caption of the member definition in the virtual hierarchy if there is one,
     * otherwise the member caption in the default locale.
     */
    @Override
    public ILocalizedString getLocalizedName() {
        ILocalizedString lcName = null;
        ROLAPVirtualMemberModelRef memberModelRef
                = ((ROLAPVirtualHierarchy)getHierarchy()).getMemberDefinition(getName());
        if (memberModelRef != null) {
            lcName = memberModelRef.getCaption();
        }
        if (lcName == null) {
            lcName = AbstractSingleLocaleString.getSingleLocaleString(getDefaultLocale(),
                                                                       getCaption());
        }
        return lcName;
    }
    
    /**
     * @return Empty
     */
    @Override
    public LocalizedString getLocalizedDescription() {
        return LocalizedString.emptyString();
    }
    
    /**
     * Members on the first level have no parent level number (-1).
     * 
     * {@inheritDoc}
     */
    @Override
    public int getParentLevelNumber() {
        ILevel level = getLevel();
        // Level index 0 is the first level, which has no parent level.
        if (level.getIndex() == 0) {
            return -1;
        }
        else {
            return super.getParentLevelNumber();
        }
    }
    
    /**
     * Flags this member as a padding member. The argument is ignored.
     * @param paddingMember boolean Indicates this is a padding member.
     */
    public void setPaddingMember(final boolean paddingMember) {
        // The flag is set in the shared metadata cache, so it is seen by other proxies that use
        // the same cache key.
        setPropValueInCache("PADDING_MEMBER", ONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getV5UniqueName() {
        return getV5UniqueName(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getV5UniqueName(final String cubeName) {
        String uniqueName = getUniqueName();
        return UniqueNameGenerator.createMemberV5UniqueName(cubeName, getLevel(), uniqueName);
    }

    /**
     * getAllChildren() is not supported for virtual member proxy.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public List<IMember> getAllChildren(String cubeName) throws MetadataException, ProviderException {
        throw new UnsupportedOperationException("ROLAPmember.getAllChildren not supported");
    }

    /**
     * Method to create the ordered map.
     */
    @Override
    protected IOrderedMap<IMember> createOrderedMap() {
        // The children map is a SecurityPaddingOrderedMap so that padding entries can be handled
        // when children are filtered for security.
        return new SecurityPaddingOrderedMap<IMember>();
    }
 
}
