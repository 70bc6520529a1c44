/*
 * Implements the member proxy for cubes whose members live in a security-aware member cache (the
 * SAL reached through LOLAPCube). Property reads go through retrievePropValueFromCache, which adds
 * replacement text, caption localization and on-demand attribute loading. Children and descendants
 * are built from cache keys returned by getMembersFromCache. Members already registered on a level
 * are reused; otherwise new proxies are created and registered. createFillerMemberChain inserts
 * filler members whenever a member sits more than one level below its parent. For ragged
 * hierarchies, childrenRetrievedLevelIndex records how deep a partial children load went. Uncached
 * members built from MemberRecords resolve their ancestors lazily in getParent.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorageKey;
import com.norbevia.xqe.data.providers.olap.securecache.SecurityAwareLayer;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.ImmutableOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A proxy is in one of three modes. It is a filler (null key and empty name), a dummy or uncached
 * member (memberId set to DUMMY_MEMBER_ID), or a cached member whose id and unique name come from
 * the SAL. Most overrides branch on these modes.
 */
public class LOLAPMemberProxy extends MemberProxy {
    /**
     * Name given to every dummy proxy; retrievePropValueFromCache returns it as both caption and
     * unique name for dummies.
     */
    private static final String DUMMY_MEMBER_NAME = "DummyMember";
    
    /**
     * Marker searched with lastIndexOf in initMemberProxy to cut the last bracketed segment out of
     * a parent unique name.
     */
    private static final String BRACE_STR = "[";
    /**
     * Both caption property spellings are accepted and compared case-insensitively; either one
     * triggers the replacement-text and localization path.
     */
    private static final String MEMBER_CAPTION_STR = "MEMBER_CAPTION";
    private static final String MEMBERCAPTION_STR = "memberCaption";
    /**
     * A hierarchy whose external or unique name equals this string is restricted by its dimension
     * name instead, in getMembersFromCache and cacheAlreadyRetrievedMember.
     */
    private static final String MEASURES_STR = "[Measures]";
    
    /**
     * The values are -1 for fillers, DUMMY_MEMBER_ID for dummy and uncached members, and the SAL
     * id for cached members. getIndex narrows it to int, and that int is the key under which
     * filler chains are stored in fillerMembers.
     */
    private long memberId;
    
    private boolean isDummyMember = false;
    /**
     * getParent compares against the same literal value to recognise a parent that was only a
     * placeholder and still needs resolving.
     */
    private static final int DUMMY_MEMBER_ID = 0x00FFFFFF;
    
    /**
     * Holds the replacement caption, or after a SAL read the LocalizedString itself, so later
     * caption requests skip both lookups and only re-localize. A null stored here means nothing
     * was found, and the lookup is repeated on the next call.
     */
    private Object replacementTextCaption = null;
    /**
     * Caches the description from replacement text or the SAL. As with captions, a null result is
     * looked up again next time.
     */
    private Object replacementTextDescription = null;
    private boolean isFillerMember = false;
    /**
     * Maps a descendant member's index to the filler directly below this member on the chain
     * leading to that descendant. It is created lazily and read or written only while holding this
     * object's monitor.
     */
    private HashMap<Integer, IMember> fillerMembers = null;
    /**
     * Set only by the MemberRecord constructor; getCaption prefers it for dummy and uncached
     * members.
     */
    private String mCaption = null;
    
    // A logger just for the SecurityAwareLayer related errors, logging member storage
    // timestamp details alongside the failure.
    private static XQELogger mMSErrorLogger = XQELog.getLogger(
                                              ServiceEnumeration.XQE, "XQE", "MemberStorage", LogLevel.ERROR);
    
    /**
     * Holds the maxLevelIndex passed to the last setChildren call. It is volatile because
     * hasGotAllChildren reads it without holding getChildrenLock.
     */
    private volatile int childrenRetrievedLevelIndex = -1; // -1 signals all children have been retrieved. 
    
    /**
     * Both parentLock and membersLock are only used inside getIndexInParentsChildren, around the
     * parent lookup and the root-member scan.
     */
    private final Lock parentLock = new ReentrantLock();
    private final Lock membersLock = new ReentrantLock();
    /**
     * Guards the write of indexInParentsChildrenList in getIndexInParentsChildren.
     */
    private final Lock childIndexLock = new ReentrantLock();
    /**
     * Serializes the check-and-fetch in initChildrenOrderedMap and the cache retrieval in
     * getDescendantsOrderedMap, so a member's children are fetched by one thread at a time.
     */
    private final Lock getChildrenLock = new ReentrantLock();
    
    /**
     * Message key passed to MetadataException when the provider fails during child or descendant
     * retrieval.
     */
    private static String providerException = "ProviderException";
    // This is set for multi-hierarchy slicers
    private boolean isMultiHierarchySlicer = false;
    
    /**
     * Cached members take their id and unique name from the SAL by key. The cube must be a
     * LOLAPCube, because the SAL is obtained through that cast.
     */
    public LOLAPMemberProxy(MemberStorageKey memKey, String memName, ILevel memLevel) {
        super(memKey, memName, memLevel);
        
        // A filler member has no key and an empty name
        if (memKey == null && memName != null && memName.equals("")) {
            // A filler gets id -1. Because no key exists, no SAL lookup is made for it.
            isFillerMember = true;
            memberId = -1L;
        } else {
            SecurityAwareLayer sal = ((LOLAPCube) getDimension().getCube()).getSAL();
            memberId = sal.getMemberIdFromCache(memKey);
            memberUniqueName = sal.getMemberUniqueNameFromCache(memKey);
        }
    }

    // Create a DummyMember object for the specified default member
    public LOLAPMemberProxy(IMember defaultMember) {
        // A dummy has no cache key and takes only its level from the default member. It is marked
        // uncached, so getCaption and getUniqueName do not consult the cache for it.
        super((ICacheKey) null, DUMMY_MEMBER_NAME, defaultMember.getLevel());
        isDummyMember = true;
        isCached = false;
        memberId = DUMMY_MEMBER_ID;
    }
    
    // Creates an uncached member proxy from a retrieved member record
    public LOLAPMemberProxy(MemberRecord record, ILevel level) {
        // Builds an uncached member from a provider record and keeps the record's caption. Below
        // the root level it attaches a placeholder parent whose name and unique name are both the
        // parent unique name. That placeholder carries DUMMY_MEMBER_ID, so getParent later treats
        // it as unresolved.
        super(record.getName(), record.getUniqueName(), level);
        mCaption = record.getCaption().toString();
        if (level.getIndex() > 0) {
	        IHierarchy hierarchy = level.getHierarchy();
	        ILevel parentLevel = hierarchy.getLevel(record.getParentLevelNumber());
	        IMember parent = new LOLAPMemberProxy(record.getParentUniqueName(), 
	                                              record.getParentUniqueName(),
	                                              parentLevel);
	        setParentMember(parent);
        }
        isCached = false;
        memberId = DUMMY_MEMBER_ID;
    }

    /**
     * Placeholder constructor used for record parents; the resulting proxy is uncached and carries
     * DUMMY_MEMBER_ID.
     */
    private LOLAPMemberProxy(String memName, String memUniqueName, ILevel level) {
        super(memName, memUniqueName, level);
        isCached = false;
        memberId = DUMMY_MEMBER_ID;
    }

    @Override
    public String getCaption() {
        // Dummy and uncached members use the caption they were created with, if any
        return (isDummyMember || !isCached) && mCaption != null ? mCaption : super.getCaption();
    }
    
    @Override
    public Object retrievePropValueFromCache(String propName) {
        Object value = null;
        
        // For fillers and dummies only the caption, unique name and member type are answered, and
        // both the caption and unique name are the member name. Every other property yields null
        // without touching the SAL.
        if (isFillerMember() || isDummyMember()) {
            // Filler member has name as ""
            if (propName.equalsIgnoreCase(MEMBER_CAPTION_STR) ||
                propName.equalsIgnoreCase(MEMBERCAPTION_STR)) {
                value = getName();
            } else if (propName.equalsIgnoreCase("MEMBER_UNIQUE_NAME")) {
                value = getName();
            // Filler and dummy members are reported as regular members
            } else if (propName.equalsIgnoreCase("MEMBER_TYPE")) {
                value = MemberTypeEnum.REGULAR;
            }
        } else {
            LOLAPCube cube =(LOLAPCube) getDimension().getCube();
            SecurityAwareLayer sal = cube.getSAL();
            
            // All SAL reads below pass the same restrictions object. getReplacementTextValue adds
            // a dimension restriction to it.
            IRestrictions restrictions = cube.getCubeRestrictionsReference();
            try {
                // The caption is taken from replacement text if any exists, otherwise from the SAL
                // CAPTION property. The value is cast to LocalizedString and resolved for the
                // cube's locale language.
                if (propName.equalsIgnoreCase(MEMBER_CAPTION_STR) || propName.equalsIgnoreCase(MEMBERCAPTION_STR)) {
                    // get caption, to proceed with replacement text
                    if (replacementTextCaption != null) {
                        value = replacementTextCaption;
                    } else {
                        value = getReplacementTextValue("CAPTION", sal, restrictions);
                        replacementTextCaption = value;
                    }
                    
                    // Only when replacement text produced nothing is the cached caption read from
                    // the SAL.
                    if (replacementTextCaption == null) {
                        value = sal.getMemberPropValueFromCache(getCacheKey(), "CAPTION", restrictions);
                    }
                    
                    if (value != null) {
                        // We have to apply caption locale processing
                        Locale locale = cube.getLocale();
                        LocalizedString localizedCaption = (LocalizedString) value;
                        String caption = localizedCaption.toString(LocaleConverter.getLanguage(locale));
                        // Example of the fallback when no caption exists for the cube's language,
                        // say fr. If the storage's supported locales are known, exclude fr, and
                        // the cube does not trust provider captions, the member name is used.
                        // Otherwise the LocalizedString's default-locale text is used.
                        if (caption == null) {
                            Map<String, String> supportedLocales =
                                    sal.getMemberStorage().getSupportedLocales();
                            if (supportedLocales != null && !supportedLocales.containsKey(LocaleConverter.getLanguage(locale))
                                                      && !cube.trustProviderCaption()) {
                                    caption = getName();
                            } else {
                            	caption = localizedCaption.toString(localizedCaption.getDefaultLocale());        
                            }
                        }
                        // The LocalizedString is stored, not the resolved text, so a later call
                        // with a different cube locale still localizes correctly.
                        replacementTextCaption = value;
                        value = caption;
                    }
                } else if (cube.isMemberNameSupported(propName)) {
                    // Any property the cube accepts as a member-name property is answered from the
                    // cached MEMBER_NAME value.
                    value = sal.getMemberPropValueFromCache(getCacheKey(), "MEMBER_NAME", restrictions);
                } else if (cube.isMemberAnAttribute(propName, getLevel())) {
                    // Attempt to retrieve the hierarchical fully-qualified (unique) name 
                    // of the attribute property from the cache data.
                    String propertyName =
                            cube.getAttributeUniqueName(propName, getLevel());
                    value = sal.getAttributeValueFromCache(getCacheKey(),
                            propertyName, restrictions);
                    if (value == null) {
                        // Attribute value wasn't found in cache, retrieve from 
                        // the cube
                        ArrayList<IMember> memArrayList = new ArrayList<IMember>();
                        memArrayList.add(this);
                        IMember[] mems = memArrayList.toArray(new IMember[0]);
                        HashMap<String, Object> tupsMap =
                                cube.getAttributeValuesForMembers(propertyName, mems);
                        // Put attribute value in the cache 
                        value = tupsMap.get(getUniqueName());
                        sal.setDynamicProperty(getCacheKey(), propertyName, value);
                    }
                } else if (propName.equalsIgnoreCase("DESCRIPTION")) {
                    // get description, to proceed with replacement text
                    if (replacementTextDescription != null) {
                        value = replacementTextDescription;
                    } else {
                        value = getReplacementTextValue("DESCRIPTION", sal, restrictions);
                        replacementTextDescription = value;
                    }
                    
                    if (replacementTextDescription == null) {
                        value = sal.getMemberPropValueFromCache(getCacheKey(), propName, restrictions);
                        replacementTextDescription = value;
                    }
                } else {
                    // Any other property name is read straight from the cached member properties.
                    value = sal.getMemberPropValueFromCache(getCacheKey(), propName, restrictions);
                }
            } catch (Exception e) {
                // Failures are logged only when the request's and the cube's member storage
                // timestamps differ. The exception is rethrown wrapped in either case.
                String msTsInfo = gatherMemberStorageTimestampInfo(cube);
                if (msTsInfo != null) {
                    StringBuilder strBldr = new StringBuilder("SAL exception encountered while " +
                                                              "retrieving a property value from member cache. ");
                    strBldr.append(" Property is: ");
                    strBldr.append(propName);
                    strBldr.append(". Member is: ");
                    strBldr.append(getUniqueName());
                    strBldr.append(msTsInfo);
                    mMSErrorLogger.log(strBldr.toString());
                }
                
                throw XQERuntimeException.wrap(e);
            }
        }
        
        return value;
    }
    
    @Override
    public IOrderedMap<IMember> fetchChildren() {
       // Loads all children (maxLevelIndex -1) unless they are already fully loaded, then returns
       // the inherited field.
       initChildrenOrderedMap(-1);
        
        return childrenOrderedMap;
    }
    
    /**
     * newRestrictions is the same object as restrictions, so the dimension restriction is added to
     * the caller's restrictions. Replacement text is returned only when the SAL reports a
     * replacement variable for them and the cube's caption map contains this member. The
     * description is also looked up under that caption-map check. Any other replacementText value
     * yields null.
     */
    private Object getReplacementTextValue(String replacementText, SecurityAwareLayer sal, IRestrictions restrictions) {
        Object value = null;
        IRestrictions newRestrictions = restrictions;
        newRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, getDimension().getUniqueName());
        if (sal.isReplacementVariableUsedFor(newRestrictions)) {
            LOLAPCube cube = (LOLAPCube) getDimension().getCube();
            sal.setCube(cube);
            if (cube.getReplacementTextCaptions().containsKey(getUniqueName())) {
                if (replacementText.equals("CAPTION")) {
                    value = cube.getReplacementTextCaptions().get(getUniqueName());
                } else if (replacementText.equals("DESCRIPTION")) {
                    value = cube.getReplacementTextDescrips().get(getUniqueName());
                }
            }
        }
        return value;

    }

    /**
     * The cache keys are turned into an ordered map of proxies. When a child skips levels, the
     * entry at each position is the head of its filler chain. A last level yields the shared empty
     * map without querying the cache, and so does an empty result.
     */
    private IOrderedMap<IMember> fetchChildren(int maxLevelIndex) {
        
        IOrderedMap<IMember> children = null;
        int parentLevelIndex = ((Level)getLevel()).getIndex();
        // Lots of code shared with getDescendants within the while loop below.  If you make changes to either, consider
        // refactoring to move common code into new private method.

        Level nextLevel = (Level)getLevel().getNextLevel();
        if (nextLevel == null) {
            children = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
        }
        else {
            children = new OrderedMap<IMember>();
            
            SecurityAwareLayer sal = null;
            List<ICacheKey> childKeys = null;
            try {
                sal = ((LOLAPCube)getDimension().getCube()).getSAL();
                childKeys = getMemberChildrenFromCache(maxLevelIndex);
                if(childKeys != null) {
                    // The cancel manager may be null, in which case the loop is never interrupted.
                    CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment()
                            .getCancelManager();
                    
                    for (ICacheKey childKey : childKeys) {
                        // Checked once per key, so a cancelled request stops partway and the
                        // partial map is discarded by the thrown exception.
                        if (cancelManager != null && cancelManager.isRequestCancelled()) {
                            throw new OperationCanceledException();
                        }
                        IMember memberShell = null;
                        int childLevelIndex = -1;
                        String childName = null;
                        // Assume that for a hierarchy, its child levels will be within the original hierarchy
                        Level childLevel = null;
                        boolean memberShellCreated = false;
                        childName = ((LOLAPCube) getDimension().getCube()).getMemberName(childKey);
                        // The SAL's level index is mapped to this hierarchy's level index before
                        // the level is looked up. That level determines both the reused member and
                        // whether fillers are needed.
                        childLevelIndex =
                                ((LOLAPCube) getDimension().getCube()).getCorrespondingLOLAPLevelIndex(
                                    getHierarchy(), sal.getMemberLevelIndexFromCache(childKey));
                        childLevel = (Level) getHierarchy().getLevel(childLevelIndex);
                        int childMemberId = sal.getMemberIdFromCache(childKey);
                        // An existing level member is reused when both name and SAL id match, so
                        // repeated fetches share one proxy per member.
                        memberShell = childLevel.getMember(childName, childMemberId);
                        if (memberShell == null) {
                            memberShell = new LOLAPMemberProxy((MemberStorageKey) childKey,
                                                               childName,
                                                               childLevel);
                            memberShellCreated = true;
                            // Let the SAL determine whether it is a data member
                            sal.isDataMember(childKey);
                        }
                        // Create a filler member chain if needed, to make sure both the non-filler member and
                        // filler member children can be returned for a ragged hierarchy
                        IMember childMember = createFillerMemberChain(this,
                                                                      parentLevelIndex,
                                                                      (LOLAPMemberProxy) memberShell,
                                                                      childLevelIndex);
                        ((IMemberCubics)childMember).setIndexInParentsChildren(children.size());
                        children.put(childMember);
                        if (memberShellCreated){
                            // A new proxy is registered on its level only after it has been linked
                            // into the children map.
                            childLevel.addMember(memberShell);
                        }
                    }
                }
            } catch (ProviderException e) {
                // Unable to retrieve children of this member.
                throw new MetadataException(providerException, e);
            }
            if (children.size() == 0) {
                children = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
            }
        }
        
        return children;
    }
    
    // upperLevelIndex is the level index of the upper member proxy
    // lowerLevelIndex is the level index of the lower member proxy
    private static IMember createFillerMemberChain(LOLAPMemberProxy upperMember, 
                                                   int upperLevelIndex, 
                                                   LOLAPMemberProxy lowerMember, 
                                                   int lowerLevelIndex) {
        // Returns the member that belongs directly under upperMember. That is lowerMember itself
        // when it is one level below, otherwise the first filler of a chain that fills the skipped
        // levels. Example: upper at level 1, lower at level 4. Fillers are made at levels 2 and 3,
        // the level-3 filler's only child is lower, and the level-2 filler is returned. The
        // caller, not this method, adds the returned member to upper's children.
        IMember result = null;
        int lowerMemberId = lowerMember.getIndex();
        // check if filler members needed
        int i =  upperLevelIndex + 1;
        // A gap of at least one level exists only when lowerLevelIndex exceeds upperLevelIndex +
        // 1.
        if (i < lowerLevelIndex){
            // See if a filler member chain for lowerMember exists yet
            synchronized(upperMember) {
                if (upperMember.fillerMembers != null) {
                    result = upperMember.fillerMembers.get(Integer.valueOf(lowerMemberId));
                }
            }
        } else {
            result = lowerMember;  
            synchronized(lowerMember) {
                // An adjacent member keeps any parent it already has; the parent is only filled in
                // when missing.
                if (lowerMember.getParent() == null) {
                    lowerMember.setParentMember(upperMember);
                }
            }
        }
        
        if (result == null) {
            // The lookup is repeated under the lock because another thread may have built the
            // chain for the same member since the first check.
            synchronized(upperMember) {
                IMember result2 = null;
                if (upperMember.fillerMembers != null) {
                    result2 = upperMember.fillerMembers.get(Integer.valueOf(lowerMemberId));
                }
                if (result2 == null) {
                    LOLAPMemberProxy parentMember = upperMember;
                    LOLAPMemberProxy fillerMember = null;
                    while (i < lowerLevelIndex) {
                        // A null key with an empty name is exactly what the first constructor
                        // recognises as a filler.
                        fillerMember = new LOLAPMemberProxy((MemberStorageKey)null,
                                                            "",
                                                            upperMember.getHierarchy().getLevel(i));
                        fillerMember.setParentMember(parentMember);
                        
                        // Only the first filler is returned. Each deeper filler becomes the sole
                        // child of the previous one, and setChildren also marks that filler's
                        // children as fully loaded.
                        if (i == upperLevelIndex + 1) {
                            result = fillerMember;
                        } else {
                            OrderedMap<IMember> childFillers = new OrderedMap<IMember>();
                            childFillers.put(fillerMember);
                            parentMember.setChildren(childFillers);
                        }
                        if (parentMember.fillerMembers == null) {
                            parentMember.fillerMembers = new HashMap<Integer, IMember>();
                        }
                        // Every member along the chain maps the lower member's index to its own
                        // next filler, so a later call can find the existing chain from
                        // upperMember.
                        parentMember.fillerMembers.put(Integer.valueOf(lowerMemberId), fillerMember);
                        parentMember = fillerMember;
                        i++;
                    }
                    // After the loop fillerMember is the deepest filler, at lowerLevelIndex - 1.
                    // The lower member is re-parented to it even if it had a parent before.
                    if (fillerMember != null) {
                        lowerMember.setParentMember(fillerMember);
                        OrderedMap<IMember> nonFillerChildren = new OrderedMap<IMember>();
                        nonFillerChildren.put(lowerMember);
                        fillerMember.setChildren(nonFillerChildren);
                    }
                } else {
                    result = result2;
                }
            }
        }

        return result;
    }
    
    private List<ICacheKey> getMemberChildrenFromCache(int maxLevelIndex) {
        // Children requests pass descRangeFlag 0, because the flag is only added to restrictions
        // for descendant requests.
        return getMembersFromCache((LOLAPLevel)getLevel(), getUniqueName(), maxLevelIndex, 
                                   TreeOperatorEnum.CHILDREN, 0);
    }

    /**
     * Fetches descendant keys while holding getChildrenLock, then rebuilds the parent links from
     * the flat key list with a stack of candidate parents. When the walk moves away from a parent,
     * that parent's collected children are installed on it. maxFetchedDepth marks the deepest
     * level whose members had their children fetched. For example, with a member at level 1 and
     * depth 2, BEFORE gives 2, SELF or SELF_AND_BEFORE give 3, and other flags give the
     * hierarchy's last level.
     */
    @Override
    public IOrderedMap<IMember> getDescendantsOrderedMap(int depth, int descRangeFlag)
    {
        IOrderedMap<IMember> descendants = null;
        int maxHierarchyDepth = getLevel().getHierarchy().getLevelCount() - 1;
        // Determine depth of maximum fetched member
        int maxFetchedDepth = maxHierarchyDepth;
        if(descRangeFlag == DescendantsRangeFlagEnum.BEFORE) {
            maxFetchedDepth = getLevel().getIndex() + depth - 1;
        } else if(descRangeFlag == DescendantsRangeFlagEnum.SELF || descRangeFlag == DescendantsRangeFlagEnum.SELF_AND_BEFORE) {
            maxFetchedDepth = getLevel().getIndex() + depth;
        }
        
        SecurityAwareLayer sal = null;
        List<ICacheKey> descendantKeys = null;
        
        getChildrenLock.lock();
        try {
            sal = ((LOLAPCube)getDimension().getCube()).getSAL();
            descendantKeys = getMembersFromCache((LOLAPLevel)getLevel(), getUniqueName(), 
            		                             depth, TreeOperatorEnum.DESCENDANTS, descRangeFlag);
        } catch (ProviderException e) {
            // Unable to retrieve children of this member.
            throw new MetadataException(providerException, e);
            
        } finally {
            getChildrenLock.unlock();
        }
        
        // A null key list yields the shared empty map; no members are created or linked.
        if(descendantKeys == null) {
            descendants = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
            
        } else {
            descendants = new OrderedMap<IMember>();
            // Hold on to the parents so that each descendant can be added to their parent's list of children.
            // Need to keep track of the order they were added as they possess no order information, a map of
            // parent-to-children-list is also needed
            Map<ICacheKey, IOrderedMap<IMember>> parentChildrenMap = new HashMap<ICacheKey, IOrderedMap<IMember>>();
            int storedParentLevelIndex = -1;
            int currentDescLevelIndex = -1;
            IMember memberShell = null;
            ICacheKey storedParentKey = null;
            ICacheKey currentDescendantKey = null;
            ICacheKey nextDescendantKey = null;
            String currentDescName = null;
            Level currentDescLevel = null;
            
            // The oldest parent in descendants list.
            LOLAPMemberProxy storedParentMember = this;
            
            Stack<LOLAPMemberProxy> parents = new Stack<LOLAPMemberProxy>();
            
            // Seed the search with the oldest parent
            parents.push(this);
            IOrderedMap<IMember> cachedChildrenOrderedMap = null;
            
            LOLAPCube cube = (LOLAPCube) getDimension().getCube();
            IHierarchy hierarchy = getHierarchy();
            MemberStorageKey currentParentKey;
            
            int size = descendantKeys.size();
            for (int i = 0; i < size; i++) {
                currentDescendantKey = descendantKeys.get(i);
                storedParentKey = storedParentMember.getCacheKey();
                
                // A key equal to the current stored parent, at first this member, is the member
                // itself. It is added to the result as is.
                if(currentDescendantKey.equals(storedParentKey)) {
                    descendants.put(storedParentMember);
                } else {
                    // The children are determined by the parent in the cache.
                    currentParentKey = sal.getParentMemberRefKeyFromCache(currentDescendantKey);
                    
                    // Walk up the stack of parents until the current descendant's parent is found,
                    // completing the children of each parent that is left behind
                    while (currentParentKey != null && !storedParentKey.equals(currentParentKey) && !parents.empty()) {
                        storedParentMember = parents.lastElement();
                        storedParentKey = storedParentMember.getCacheKey();
                        
                        if(!storedParentKey.equals(currentParentKey)) {
                            cachedChildrenOrderedMap = parentChildrenMap.get(storedParentKey);
                            int memberLevelIndex = storedParentMember.getLevel().getIndex();
                            // A max-level member cannot have children, so if it is not present in the
                            // map of children, it's safe to assume this parent has no children.
                            boolean isLeaf = cachedChildrenOrderedMap == null && (memberLevelIndex == maxHierarchyDepth || memberLevelIndex < maxFetchedDepth);
                            if (isLeaf) {
                                cachedChildrenOrderedMap = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
                            }
                            
                            // This member now has all of its children.
                            if (cachedChildrenOrderedMap != null) {
                                storedParentMember.setChildren(cachedChildrenOrderedMap);
                                storedParentMember.setGotAllChildren();
                            }
                            
                            parents.pop();
                        }
                    }
                    
                    storedParentLevelIndex = storedParentMember.getLevel().getIndex();
                    currentDescLevelIndex =
                            cube.getCorrespondingLOLAPLevelIndex(
                                hierarchy, sal.getMemberLevelIndexFromCache(currentDescendantKey));
                    
                    // Attempt to get the current descendant as a member of the level it is on.
                    memberShell = null;
                    currentDescName = null;
                    // Assume that for a hierarchy, its child levels will be within the original hierarchy
                    currentDescLevel = null;
                    currentDescName = cube.getMemberName(currentDescendantKey);
                    currentDescLevel = (Level) hierarchy.getLevel(currentDescLevelIndex);
                    int currentDescMemberId = sal.getMemberIdFromCache(currentDescendantKey);
                    // As in fetchChildren, an existing level member with the same name and id is
                    // reused. Here, however, a new proxy is registered on its level immediately.
                    memberShell = currentDescLevel.getMember(currentDescName, currentDescMemberId);
                    if (memberShell == null) {
                        memberShell = new LOLAPMemberProxy((MemberStorageKey) currentDescendantKey,
                                                  currentDescName,
                                                  currentDescLevel);
                        // The descendant is added to level.members collection
                        currentDescLevel.addMember(memberShell);
                        // Let the SAL determine whether it is a data member
                        sal.isDataMember(currentDescendantKey);
                    }
                    
                    // Insert filler members between the stored parent and the descendant if levels are skipped.
                    IMember childOfCurrentStoredParent = createFillerMemberChain(storedParentMember,
                            storedParentLevelIndex,
                            (LOLAPMemberProxy) memberShell,
                            currentDescLevelIndex);
                    
                    // Filler members should not be included in the descendants returned by this method.
                    if(((LOLAPMemberProxy) childOfCurrentStoredParent).isFillerMember) {
                        childOfCurrentStoredParent = memberShell;
                    }
                    
                    // Add the current descendant to the complete descendants map.
                    descendants.put(childOfCurrentStoredParent);
                    
                    // Add the current descendant to the list of children held by the stored parent
                    cachedChildrenOrderedMap = parentChildrenMap.get(storedParentKey);
                    if (cachedChildrenOrderedMap == null) {
                        cachedChildrenOrderedMap = new OrderedMap<IMember>();
                        parentChildrenMap.put(storedParentKey, cachedChildrenOrderedMap);
                    }
                    
                    cachedChildrenOrderedMap.put(childOfCurrentStoredParent);
                    
                    // One-key lookahead. For example, with keys A (this), B, C where C's parent is
                    // B, B is pushed when it is processed, because C's parent is not A. When C
                    // comes, the pop loop stops at B.
                    if (i + 1 < size) {
                        nextDescendantKey = descendantKeys.get(i + 1);
                        currentParentKey = sal.getParentMemberRefKeyFromCache(nextDescendantKey);
                        // if the next descendant is not a child of the stored parent
                        if(!storedParentKey.equals(currentParentKey)) {
                            // The current descendant becomes a parent of the following descendants
                            parents.push((LOLAPMemberProxy) memberShell);
                        }
                    }
                }
            }
        }
        
        return descendants;
    }

   /**
    * A static method to get the list of selected Dimension Properties from the Data Context and return the list.
    * @param dum - the Dimension Unique Name for which the selected Dimension Properties are to be obtained.
    * @return a String Set of the selected Dimension Properties for the specified Dimension, or null if there was no Data Context
    *         or if the list of selected Dimension Properties was not found.
    */
   @SuppressWarnings("unchecked")
   public static Set<String> getDimenstionProperties(String dum) {
       // Returns null when there is no execution environment, no data context, or no
       // axesDimensionProperties map.
       ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
       if (execEnv == null) {
           return null;
       }

       XDataContext dataContext = execEnv.getDataContext();
       if (dataContext == null) {
           return null;
       }
       Map<String, Set<String>> dimProperties = MapCast.uncheckedCast((Map) dataContext.getProperty("axesDimensionProperties"));
       Set<String> propertyList = null;
       if (dimProperties != null) {
           propertyList = dimProperties.get(dum);
           // For data sources whose type is not "EB", native properties are merged in. When the
           // dimension already has a set, nativeProperties are added to that same set inside the
           // map. Otherwise the nativeProperties set itself is returned.
           if (!execEnv.getDataSource().getType().equals("EB")) {
              // Load native Properties for this dim.
               if (propertyList != null) { // propertyList will be null if this is the first time Native Properties for this dim are requested.
                   propertyList.addAll(dimProperties.get("nativeProperties"));
               } else { // if propertyList is null, then use only the Native Properties for this dim
                   propertyList = dimProperties.get("nativeProperties");
               }
           }
       }
       return propertyList;

   }
   
    /*
     * Performs actual SAL retrieval of member children or descendants using input params and restrictions.
     * Returns member keys in the cache.
     * Caller is responsible to create member proxy objects for these keys.
     */
    public static List<ICacheKey> getMembersFromCache(LOLAPLevel level, String mun, int maxLevelIndex, TreeOperatorEnum treeOp, int descRangeFlag)
    {
       // Builds the restriction set step by step (dimension, hierarchy, level, then member and
       // tree operation, then selected properties) and dispatches to the matching secured provider
       // or SAL call.
       LOLAPDimension dim = (LOLAPDimension) level.getDimension();
       LOLAPCube cube = (LOLAPCube) dim.getCube();
       IRestrictions restrictions = cube.getCubeRestrictions(); 

       String dimName = dim.getExternalName();
       restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimName);

       LOLAPHierarchy hier = (LOLAPHierarchy) level.getHierarchy();
       IHierarchy modelHier = hier.getModelHierarchy();
       // KEY_DATE is dropped when the model hierarchy has neither a validFrom nor a validTo value.
       // If a model hierarchy is absent, KEY_DATE is kept.
       if(restrictions.contains(RestrictionType.KEY_DATE) && modelHier != null && 
               (modelHier.getValidFrom() == null && modelHier.getValidTo() == null)) {
                   restrictions.remove(RestrictionType.KEY_DATE);
       }

       String hierName = hier.getExternalName();
       if(hierName.equals("") || hierName.equals(MEASURES_STR))
       {
           hierName = dimName;
       }
       restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierName);

       String levelName = level.getExternalName();
       // Levels are restricted by external name when they have one, otherwise by level number.
       if (!levelName.equals(""))  {
           restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levelName);
       } else {
           restrictions.add(RestrictionType.LEVEL_NUMBER, level.getIndex());
       }

       // Without a member unique name no tree operation is added. Descendant requests also carry
       // the range flag, and they pass maxLevelIndex as the level distance, which is the depth
       // argument from getDescendantsOrderedMap.
       if (mun != null) {
           restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, mun);
           if (treeOp == TreeOperatorEnum.CHILDREN)  {
               restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMCHILDREN);
           } else if (treeOp == TreeOperatorEnum.DESCENDANTS) {
               restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMDESCENDANTS);
			   restrictions.add(RestrictionType.DESCENDANTSOPT, descRangeFlag);
               restrictions.add(RestrictionType.DESCENDANTSLEVELDISTANCE, maxLevelIndex);
           }
       }

       // Gather the selected Dimension Properties' names of this dimension and add to restrictions
       Set<String> propertiesList = getDimenstionProperties(dim.getUniqueName());
       if (propertiesList != null) {
           // The property names are joined with ", ". For example, the set {A, B} becomes "A, B"
           // in the set's iteration order.
           StringBuilder properties = new StringBuilder();
           for (Iterator<String> propIt = propertiesList.iterator(); propIt.hasNext();) {
               String prop = propIt.next();
               if (properties.length() == 0) {
                   properties.append(prop);
               } else {
                   properties.append(", " + prop);
               }
           }
           restrictions.add(RestrictionType.DIMENSION_PROPERTIES, properties.toString());
       }
       
       List<ICacheKey> cacheKeys = null;
       
       try {
           SecurityAwareLayer sal = cube.getSecuredMetadataProvider().getSAL();
           if (sal.isReplacementVariableUsedFor(restrictions)) {
               sal.setCube(cube);
           }
           // maxLevelIndex -1 with any operation other than descendants goes to
           // collectMembersInCache. That covers whole-level loads and full children loads. Other
           // combinations need a member unique name: children go with their level limit,
           // descendants go without one.
           if (maxLevelIndex == -1 && treeOp != TreeOperatorEnum.DESCENDANTS) {
               cacheKeys = cube.getSecuredMetadataProvider().collectMembersInCache(restrictions);
           }
           else if (mun != null) {
               String userId = cube.getSecuredMetadataProvider().getUserId();
               if (treeOp == TreeOperatorEnum.CHILDREN) {
                   cacheKeys = sal.getMemberChildren(userId, restrictions, maxLevelIndex);
               } 
               else if (treeOp == TreeOperatorEnum.DESCENDANTS) {
                   cacheKeys = sal.getMemberDescendants(userId, restrictions);
               }
           } else {
               // Reached when no member unique name is given but a level limit or the descendants
               // operation is, so a partial or descendant load always names its anchor member.
               throw new XQERuntimeException();
           }
       } catch (Exception e) {
           String msTsInfo = gatherMemberStorageTimestampInfo(cube);
           
           if (msTsInfo != null) {
               StringBuilder strBldr = new StringBuilder("SAL exception encountered. ");
               strBldr.append("LUN is " + levelName);
               if (mun != null) {
                   strBldr.append(". MUN is " + mun);
               }
               strBldr.append(msTsInfo);
               mMSErrorLogger.log(strBldr.toString());
           }
           throw XQERuntimeException.wrap(e);
       } 
       
       // Loaded properties are recorded on the level only for whole-level loads; propertiesList
       // may be null here.
       if (mun == null) {
           // Only need to mark properties as loaded when retrieving whole levels rather than specific member children.
           level.updateLoadedProperties(propertiesList);
       }

       return cacheKeys;
    }
    
    /**
     * Describes a mismatch between the request context's and the cube's member storage
     * timestamps, or returns null if they match.
     */
    public static String gatherMemberStorageTimestampInfo(LOLAPCube cube) {
        // Returns text that starts with ". ", so callers can append it directly to their log
        // message. For example, timestamps 100 and 120 give a mismatch message quoting both. Equal
        // timestamps give null, and the callers then skip logging.
        String memberStorageTimestampInfo = null;
        
        long requestCtxMSTimestamp =
                cube.getSecuredMetadataProvider().getSAL().
                                      getMemberStorage().getTimestamp();

        long cubeMSTimestamp = cube.getMemberStorage().getTimestamp();
        
        if (requestCtxMSTimestamp != cubeMSTimestamp) {
            // Unexpected MemberStorage timestamp mismatch
            memberStorageTimestampInfo = 
                    new String(". Unexpected MemberStorage timestamp mismatch. " +
                               "Request context MS timestamp: " + requestCtxMSTimestamp + 
                               ". Cube MS timestamp: " + cubeMSTimestamp);
        } 
        
        return memberStorageTimestampInfo;
    }
    
    public static ICacheKey cacheAlreadyRetrievedMember(IMember member, 
                                                        LOLAPCube cube,
                                                        MemberRecord memberRecord) {
        // Convenience overload that starts from the cube's restrictions from getCubeRestrictions.
        IRestrictions restrictions = cube.getCubeRestrictions();
        return cacheAlreadyRetrievedMember(member, cube, restrictions, memberRecord);
    }

    /*
     * Call SAL to cache the already retrieved member
     * Return the ICacheKey for the retrieved Member
     */
    public static ICacheKey cacheAlreadyRetrievedMember(IMember member,
                                                        LOLAPCube cube, 
                                                        IRestrictions restrictions,
                                                        MemberRecord memberRecord) {
        // Adds the dimension restriction, and the hierarchy restriction with the same
        // dimension-name fallback as getMembersFromCache (here also for a null name). The secured
        // provider then caches the member and returns its cache key. Any failure is logged on a
        // timestamp mismatch and rethrown wrapped.
        String dimName = member.getDimension().getUniqueName();
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimName);

        IHierarchy hier = member.getHierarchy();
        String hierName = hier.getUniqueName();
        if(hierName == null || hierName.equals("") || hierName.equals(MEASURES_STR)) {
                    hierName = dimName;
        }
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierName);
        
        ICacheKey cacheKey = null;
        
        try {
            SecurityAwareLayer sal = cube.getSecuredMetadataProvider().getSAL();
            if (sal.isReplacementVariableUsedFor(restrictions)) {
                sal.setCube(cube);
            }
            
            cacheKey = cube.getSecuredMetadataProvider().cacheAlreadyRetrievedMember(member, restrictions, memberRecord);
        } catch (Exception e) {
            String msTsInfo = gatherMemberStorageTimestampInfo(cube);    
           
            if (msTsInfo != null) {
                StringBuilder strBldr = new StringBuilder("SAL exception encountered for member ");
                strBldr.append(member.getUniqueName());
                strBldr.append(msTsInfo);
                mMSErrorLogger.log(strBldr.toString());
            }
            throw XQERuntimeException.wrap(e);
        }
        
        return cacheKey;
    }

    /**
     * Always creates a new proxy for the key; it does not first look for one on the level. The
     * proxy is linked to its parent, with fillers between them when levels are skipped, and then
     * registered on the given level.
     */
    public static LOLAPMemberProxy initMemberProxy(ICacheKey memberKey, Level level) {
        LOLAPCube c = (LOLAPCube) level.getDimension().getCube();
        LOLAPHierarchy hier = (LOLAPHierarchy) level.getHierarchy();
        LOLAPMemberProxy memberShell = null;
        
        try {
            SecurityAwareLayer sal = c.getSAL();
            
            String name = c.getMemberName(memberKey);
            String pun = sal.getParentUniqueNameFromCache(memberKey);
            int memberLevelNumber =
                    c.getCorrespondingLOLAPLevelIndex(hier, sal.getMemberLevelIndexFromCache(memberKey));
            memberShell = new LOLAPMemberProxy((MemberStorageKey) memberKey, name, level);
            
            // SAL needs this call to determine if this is a data mem
            sal.isDataMember(memberKey);
            
            LOLAPMemberProxy parentMemberShell = null;
            // The parent name is taken from pun after its last "[", which may be wrong
            // when the name itself contains special characters
            if (memberLevelNumber > 0 && pun != null) {
                int parentLevelNumber =
                        c.getCorrespondingLOLAPLevelIndex(hier, sal.getParentLevelIndexFromCache(memberKey));
                MemberStorageKey parentCacheKey = sal.getParentMemberRefKeyFromCache(memberKey);
                // Takes the text between the last "[" and the final character. For example,
                // "[Geo].[Europe]" gives "Europe".
                String parentName = pun.substring(pun.lastIndexOf(BRACE_STR) + 1, pun.length() - 1);
                // The parent is looked up by name and id on its level only when the SAL reports
                // its reference as fully cached; otherwise, or if that finds nothing, the
                // hierarchy is searched by name.
                if (sal.isParentMemberRefFullyCached(memberKey)) {
                    parentMemberShell =
                        (LOLAPMemberProxy) ((Level) hier.getLevel(parentLevelNumber)).
                            getMember(parentName, sal.getMemberIdFromCache(parentCacheKey));
                }
                
                if (parentMemberShell == null) {
                    parentMemberShell = (LOLAPMemberProxy) hier.findMember(parentName);
                }
                
                // The return value is not needed here, because the chain call sets the new
                // member's parent to its parent or to its deepest filler.
                createFillerMemberChain(parentMemberShell, parentLevelNumber, memberShell, memberLevelNumber);
            }
            // The member is added to level.members collection
            level.addMember(memberShell);
            return memberShell;
        } catch (Exception e) {
            String msTsInfo = gatherMemberStorageTimestampInfo(c);
            
            if (msTsInfo != null) {
                StringBuilder strBldr = new StringBuilder(
                        "SAL exception encountered during an individual member load");
                strBldr.append(msTsInfo);
                mMSErrorLogger.log(strBldr.toString());
            }
            
            throw XQERuntimeException.wrap(e);
     }
    }

    /**
     * Get the v5_unique name for this member.  
     * @return The v5 unique name for the member.
     */
    @Override
	public String getV5UniqueName() {
        // Measures delegate to the cube's measure object found by this member's unique name; other
        // members get a name generated from level and unique name.
        if(getDimension().isMeasuresDimension())
        {
            IMember measure = ((LOLAPCube)getDimension().getCube()).getMeasure(getUniqueName());
			return measure.getV5UniqueName();
        }
        else
        {
			return UniqueNameGenerator.createMemberV5UniqueName(getLevel(), getUniqueName());
        } 
    }

    /**
     * Is this Member's dimension the measures dimension
     * @return True iff this Object's dimension is Measures, false otherwise
     */
    @Override
	public boolean isMeasure() {
        return getDimension().isMeasuresDimension();
    }

    @Override
	public IDataType getDataType(){
        return MemberType.MEMBERTYPE;
    }

    @Override
	public int getIndex() {
        // Narrows memberId to int, which gives -1 for fillers and DUMMY_MEMBER_ID for dummy and
        // uncached members.
        return (int)memberId;
    }
    
    @Override
	public int getIndexInParentsChildren() {
        // The result is computed only while the stored index is -1 and then kept, so a lookup that
        // finds nothing is repeated on every call. Root members are located in the hierarchy's
        // root member list. Otherwise the parent is asked for this member's position.
        if (indexInParentsChildrenList == -1){
            int index = -1;
            IMember parentMember = null;
            parentLock.lock();
            try {
                parentMember = getParent(true);
            } finally {
                parentLock.unlock();
            }
            if (parentMember == null) {
                List<IMember> rootLevelMembers = null;
                membersLock.lock();
                try {
                    rootLevelMembers = ((LOLAPHierarchy)getLevel().getHierarchy()).getRootMembers();
                    if (rootLevelMembers.size() > 0){
                        index = rootLevelMembers.indexOf(this);
                    }else {
                        index = -1;
                    }
                } finally {
                    membersLock.unlock();
                }
            }else {
                parentLock.lock();
                try {
                    // A filler parent is skipped by climbing to the first non-filler ancestor, so
                    // the index is relative to that real ancestor.
                    if (((IMemberCubics)parentMember).isFillerMember()) {
                        IMember realParent = parentMember;
                        while (((IMemberCubics)realParent).isFillerMember()) {
                            realParent = realParent.getParent();
                        }
                        index = ((MemberProxy) realParent).getChildIndex(this);
                    } else {
                        // For a real parent, the two-argument getChildIndex includes filler
                        // members. On a LOLAPMemberProxy parent this loads children only down to
                        // this member's level.
                        index = ((MemberProxy)parentMember).getChildIndex(this, true);
                    }
                } finally {
                    parentLock.unlock();
                }
            }
            
            // indexInParentsChildrenList is shared between threads; the write is guarded by a lock.
            childIndexLock.lock();
            try {
                indexInParentsChildrenList = index;
            } finally {
                childIndexLock.unlock();
            }
        }
        return indexInParentsChildrenList;
    }

    @Override
    public long getMemberId() {
        return memberId;
    }
    
    @Override
    public void setMemberId(long id) {
        memberId = id;
    }
    
    @Override
    public String getMUNPropValue() {
        // The property name that holds the member unique name is chosen by the cube; the result is
        // cast to String.
        return (String)retrievePropValueFromCache(((LOLAPCube)getDimension().getCube()).getCachedMUNPropName());
    }
    
    @Override
    public boolean isFillerMember() {
        return isFillerMember;
    }
    
    @Override
    public synchronized ArrayList<IMember> getChildFillerMembers() {
        if(fillerMembers == null) {
            return null;
        }
        ArrayList<IMember> childFillerMembers = new ArrayList<IMember>();
        childFillerMembers.addAll(fillerMembers.values());
        return childFillerMembers;
    }
    
    /**
     * Changes how property reads and descendant results treat this member, because both branch on
     * this flag.
     */
    public void setFillerMember(boolean theIsFillerMember) {
        isFillerMember = theIsFillerMember;
    }
    
    @Override
    public boolean isDummyMember() {
        return isDummyMember;
    }
    
    @Override
    public String getDescription() {
       // A String or StringValue description is returned as text; any other type, or null, gives
       // null.
       String sDescription=null;
       Object description = retrievePropValueFromCache("DESCRIPTION");
       if (description instanceof String){
          sDescription = (String) description;
       } else if (description instanceof StringValue) {
          sDescription = ((StringValue)description).getString();
       }
       return sDescription;
    }

    @Override
    public Value getDescriptionValue() {
       // A String is wrapped in a new string value, a StringValue is returned as is, and anything
       // else gives null.
       Value v=null;
       Object description = retrievePropValueFromCache("DESCRIPTION");
       if (description instanceof String) {
          v = DataValueFactory.createStringValue();
          v.set((String)description);
       } else if (description instanceof StringValue) {
          v = (StringValue)description;
       }
       return v;
    }
    
    @Override
    public List<IMember> getChildren(boolean includeFillerMembers, int maxLevelIndex){

        // A partial load happens only for ragged hierarchies that are not fully loaded and only
        // when a level limit is given; every other case uses the inherited full children list.
        if (!hasGotAllChildren() && this.getHierarchy().isRagged()) {
            if (maxLevelIndex == -1) {
                return getChildren(includeFillerMembers);
            } else {
                ArrayList<IMember> result = new ArrayList<IMember>();
                IOrderedMap<IMember> children = getChildrenOrderedMap(maxLevelIndex);
                if (children != null) {
                    if (includeFillerMembers)
                    {
                        result.addAll(children.toArrayList());
                    } else {
                        // Fillers are flattened by recursively taking their own non-filler
                        // children with the same limit. For example, children [F, Y], where F is a
                        // filler whose only child is X, give [X, Y].
                        List<IMember> nonFillerChildren = null;
                        Iterator<IMember> it = children.iterator();
                        while (it.hasNext()) {
                            IMemberCubics m = (IMemberCubics) it.next();
                            if (m.isFillerMember()) {
                                nonFillerChildren = 
                                        m.getChildren(false, maxLevelIndex);
                                result.addAll(nonFillerChildren);
                            } else {
                                result.add(m);
                            }
                        }
                    }
                }
                return result;
            }
        } else {
            return getChildren(includeFillerMembers);
        }
    }
    
    @Override
    public int getChildIndex(IMember child, boolean includeFillerMembers) {
        // Loads children only down to the child's level. It returns -1 when that list is empty or
        // the child is not in it.
        List<IMember> children = getChildren(includeFillerMembers, child.getLevel().getIndex());
        if (children.size() > 0) {
            return children.indexOf(child);
        }
        return -1;
    }

    @Override
    public IOrderedMap<IMember> getChildrenOrderedMap(int maxLevelIndex) {
        // The default is always to load all children
        if (!this.getHierarchy().isRagged()) {
            return getChildrenOrderedMap();
        }else {
            // Ragged hierarchies reuse the current map when it already reaches maxLevelIndex;
            // otherwise it is fetched to that depth first.
            if (hasGotAllChildren(maxLevelIndex)) {
                return this.childrenOrderedMap;
            } else {
                initChildrenOrderedMap(maxLevelIndex);
                return this.childrenOrderedMap;
            }
        }
    }
    
    private void initChildrenOrderedMap(int maxLevelIndex) {
        getChildrenLock.lock();
        try{
            // The check is repeated under the lock, so concurrent callers fetch a given depth once
            // and later callers use the stored map.
            if(!hasGotAllChildren(maxLevelIndex)) {
                setChildren(fetchChildren(maxLevelIndex), maxLevelIndex);
            }
        }
        finally{
            getChildrenLock.unlock();
        }
        
    }
    @Override
    public void setChildren(IOrderedMap<IMember> children) {
        // The default is always to load all children
        setChildren(children, -1);
    }
    private void setChildren(IOrderedMap<IMember> children, int maxLevelIndex) {
        // Records the depth of this load so both hasGotAllChildren variants can tell a partial map
        // from a full one.
        childrenRetrievedLevelIndex = maxLevelIndex;
        super.setChildren(children);
    }

    /*
     * Determine whether the MemberProxy object has retrieved all of its children from the metadata provider.
     *
     * @return true if all children for this objects have been retrieved from the provider, false otherwise.
     */
    @Override
    public boolean hasGotAllChildren()
    {
        // A map loaded only down to some level does not count as complete here, even if the
        // inherited flag is set.
        return super.hasGotAllChildren() && this.childrenRetrievedLevelIndex == -1;
    }
    
    /*
     * Determine whether the MemberProxy object has retrieved its children from the metadata provider
     * down to the requested level.
     *
     * @param maxLevelIndex the level number to which the children are being requested to.
     * @return true if the requested children for this objects have been retrieved from the provider, false otherwise.
     */
    private boolean hasGotAllChildren(int maxLevelIndex)
    {
        // For example, after a load down to level 3, requests for level 2 or 3 are satisfied.
        // Requests for level 4, or for all children (-1), are not. After a full load every request
        // is satisfied.
        return super.hasGotAllChildren() && (this.childrenRetrievedLevelIndex == -1 ||
                                             (maxLevelIndex != -1 && maxLevelIndex <= this.childrenRetrievedLevelIndex));
    }
    
    /**
     * Return the business key value for TM1/TMR cubes else call the MemberProxy version
     * @return businessKeyValue
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy#getBusinessKeyValue()
     */
    @Override
    public Value getBusinessKeyValue() {
        // TM1 and TMR cubes use the cached MEMBER_KEY property as the business key, wrapped in a
        // new string value.
        ICube.CubeTypeEnum cubeType = this.getDimension().getCube().getType();
        if(ICube.CubeTypeEnum.TM1 == cubeType || ICube.CubeTypeEnum.TMR == cubeType) {
            StringValue key = DataValueFactory.createStringValue();
            key.set(retrievePropValueFromCache("MEMBER_KEY"));
            return key;
        }
        return super.getBusinessKeyValue();
    }
    
    public boolean isMultiHierarchySlicer() {
        return isMultiHierarchySlicer;
    }

    public void setMultiHierarchySlicer(boolean value) {
        isMultiHierarchySlicer = value;
    }
    /**
     * See IMember.getParent().
     */
    @Override
	public IMember getParent()
    {
        // Ancestors are resolved only for uncached members whose parent is missing or still a
        // placeholder carrying the DUMMY_MEMBER_ID value. The provider is asked for the anchor
        // member's ancestors only.
        if( !this.isCached && (null == this.parentMember || ((LOLAPMemberProxy)this.parentMember).getMemberId() == 0x00FFFFFF)) {
        	LOLAPCube cube = (LOLAPCube) this.getDimension().getCube();
        	IRestrictions restrictions = cube.getCubeRestrictions();
            
            // Request only the anchor member info, not child/sibling info.
            restrictions.add(RestrictionType.DATA_QUERY, true);
    
            restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, this.getDimension().getUniqueName());
            restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, this.getHierarchy().getUniqueName());
            restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, this.getUniqueName());
            restrictions.add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMANCESTORS);
            
            List<MemberRecord> memberRecords = cube.getSecuredMetadataProvider().getMembers(restrictions);
    
            // With no ancestor records, a known parent that has a level is returned through the
            // inherited method; otherwise the result is null.
            if (memberRecords.isEmpty()) {
                // No ancestors were found; fall back to the known parent, if any.
                if(null != this.parentMember && this.parentMember.getLevel() != null) {
                    return super.getParent();
                }
                else {
                    return null;
                }
            }
            else {
                SecurityAwareLayer sal = cube.getSAL();
                IHierarchy hierarchy = this.getHierarchy();
                HashMap<Integer, LOLAPMemberProxy> ancestorsByLevel = new HashMap<Integer, LOLAPMemberProxy>();
                
                // Create the ancestors
                for (final MemberRecord record : memberRecords) {
                    int levelNumber = record.getLevelNumber();
                    ILevel level = hierarchy.getLevel(levelNumber);
                    // An ancestor already registered on its level under the record's unique name
                    // is reused. Otherwise a new proxy is built from the record and cached through
                    // the SAL, and the returned key and SAL id are stored on it.
                    LOLAPMemberProxy cachedMember = (LOLAPMemberProxy) level.getMember(record.getUniqueName());
                    if(cachedMember != null) {
                        ancestorsByLevel.put(levelNumber, cachedMember);
                        continue;
                    }
                    LOLAPMemberProxy member = new LOLAPMemberProxy(record, level);
                    ancestorsByLevel.put(levelNumber, member);
                    ICacheKey cacheKey = cacheAlreadyRetrievedMember(member, cube, record);
                    member.setCacheKey(cacheKey);
                    member.setMemberId(sal.getMemberIdFromCache(cacheKey));
                }
                
                // Populate the parents of but not the children of the ancestors.
                for (int i = this.getLevel().getIndex() - 1; i > 0; i--) {
                    LOLAPMemberProxy ancestor = ancestorsByLevel.get(i);
                    if(ancestor != null) {
                        ancestor.setParentMember(ancestorsByLevel.get(i - 1));
                    }
                }

                // Set parent on this member.
                LOLAPMemberProxy parent = ancestorsByLevel.get(this.getLevel().getIndex() - 1);
                
                this.setParentMember(parent);
                
                return parent;
            }
        }

        return super.getParent();
    }

    @Override
    public String getParentUniqueName() {    
        if (this.parentMember != null) {
            // For an uncached parent its own unique name is used, because the inherited lookup is
            // not used for it.
            if (!((LOLAPMemberProxy)this.parentMember).isCached()) {
                return this.parentMember.getUniqueName();
            }
        }
        
        return super.getParentUniqueName();
    }

    @Override
    public String getUniqueName() {
        // Uncached members answer from their stored unique name field instead of the inherited
        // lookup.
        if (!isCached()) {
            return this.memberUniqueName;
        }

        return super.getUniqueName();
    }
}
