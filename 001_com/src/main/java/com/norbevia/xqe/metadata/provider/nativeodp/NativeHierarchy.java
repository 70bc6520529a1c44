package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Concrete implementation of the native metadata provider {@link IHierarchy}.
 *
 */
@BeanClassIntrospection(enabled = false)
public class NativeHierarchy extends NativeMetadata implements IHierarchy {

    /**
     * Local {@link BeanPropertySupport}.
     */
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT =
        new BeanPropertySupport(NativeHierarchy.class);

    /**
     * The owning dimension.
     */
    protected final NativeDimension dimension;

    /**
     * The hierarchy persistence record.
     */
    protected final HierarchyRecord record;

    /**
     * Stores the Levels. 
     */
    private volatile List<NativeLevel> levels = null;

    /**
     * Used to lock initialization of {@link #levels}.
     */
    private final Object levelsInitLock = new Object();

    /**
     * Used to lock initialization of {@link #multiRoot}.
     */
    private final Object multiRootInitLock = new Object();

    /**
     * Represents the default member.
     */
    private volatile NativeMember defaultMember = null;

    /**
     * Used to lock initialization of {@link #defaultMember}.
     */
    private final Object defaultMemberInitLock = new Object();

    /**
     * Represents the highest roll-up member.
     */
    private volatile NativeMember highestRollupMember = null;

    /**
     * Used to lock initialization of {@link #highestRollupMember}.
     */
    private final Object highestRollupMemberInitLock = new Object();

    /**
     * Represents the single root member.
     */
    private volatile NativeMember rootMember = null;

    /**
     * Used to lock initialization of {@link #rootMember}.
     */
    private final Object rootMemberInitLock = new Object();

    /**
     * HashMap of members indexed by member unique name.
     */
    private final Map<String, NativeMember> memberCache =
        new HashMap<String, NativeMember>();

    /**
     * Lock for {@link #memberCache}.
     */
    private final ReadWriteLock memberCacheLock =
        new ReentrantReadWriteLock(true);

    /**
     * Signifies that this hierarchy has more than one root member.
     */
    private Boolean multiRoot = null;
    
    /**
     * Construct a hierarchy object.
     *
     * @param theMDConnection native metadata connection object
     * @param theRecord hierarchy metadata record
     * @param theDimension parent dimension object
     */
    NativeHierarchy(final NativeMetadataConnection theMDConnection,
                    final HierarchyRecord theRecord,
                    final NativeDimension      theDimension) {

        super(theMDConnection);
        // The record and dimension are fixed for the object's lifetime. Everything else, such as
        // levels, members and flags, is loaded lazily on first use.
        record = theRecord;
        dimension = theDimension;
    }


    /**
     * Gets the metadata record backing this hierarchy.
     *
     * @return the hierarchy record
     */
    @Override
    protected MetadataRecord getRecord() {

        return record;
    }


    /**
     * Retrieves the {@link BeanPropertySupport} for this class.
     *
     * @return the {@link BeanPropertySupport} for this class.
     */
    @Override
    public BeanPropertySupport getBeanPropertySupport() {

        return BEAN_PROPERTY_SUPPORT;
    }


    /**
     * Create a new unique calculated member name.
     * <p>
     * Not supported by this hierarchy.
     *
     * @param calculatedMemberName the calculated member name to generate a unique name for.
     *
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    @Override
    public String createCalculatedMemberUniqueName(final String calculatedMemberName) {

        // Not supported.
        throw new UnsupportedOperationException();
    }



    /**
     * Gets the cardinality of this hierarchy.
     *
     * @return The cardinality of this hierarchy.
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public int getCardinality() {

        return record.getCardinality();
    }


    /**
     * Gets the default member for this hierarchy.
     *
     * @return default member of hierarchy
     */
    @Override
    public IMember getDefaultMember() {

        initializeDefaultMember();
        return defaultMember;
    }


    /**
     * Gets the parent dimension.
     *
     * @return parent dimension
     */
    @Override
    public IDimension getDimension() {

        return dimension;
    }


    /**
     * Gets the highest roll up member for this hierarchy.
     *
     * @return The highest roll up member in this hierarchy.
     */
    @Override
    public IMember getHighestLevelRollup() {

        initializeHighestRollupMember();
        return highestRollupMember;
    }


    /**
     * Gets level at specified index.
     *
     * @param index index of level
     * @return level per index
     */
    @Override
    public ILevel getLevel(final int index) {

        initializeLevels();
        // The index is the level number, with 0 as the top level. An index out of range throws
        // IndexOutOfBoundsException.
        return levels.get(index);
    }


    /**
     * Gets level with the specified name.
     *
     * @param levelUniqueName unique name of the level
     * @return level per unique name
     */
    @Override
    public ILevel getLevel(final String levelUniqueName) {

        NativeCube cube = (NativeCube) dimension.getCube();
        // Levels are looked up in the cube-wide cache first. The linear scan below covers names
        // not yet cached and also triggers level initialization. It returns null when no level
        // matches.
        ILevel result = cube.getCachedLevel(levelUniqueName);
        if (null != result) {
            return result;
        }
        for (ILevel level : getLevels()) {
            if (level.getUniqueName().equals(levelUniqueName)) {
                return level;
            }
        }
        return null;
    }


    /**
     * Gets the number of levels in this hierarchy.
     *
     * @return number of levels
     */
    @Override
    public int getLevelCount() {

        initializeLevels();
        return levels.size();
    }


    /**
     * Gets the index of the specified level.
     *
     * @param l level
     * @return index of level l
     */
    @Override
    public int getLevelIndex(final ILevel l) {

        initializeLevels();
        // Returns -1 for a level that is not in this hierarchy.
        return levels.indexOf(l);
    }


    /**
     * Gets a list of the all levels in this heirarchy.
     *
     * @return list of levels in this hierarchy
     */
    @Override
    public List<ILevel> getLevels() {

        initializeLevels();
        // The list is wrapped as unmodifiable so callers cannot change the shared levels list,
        // which other threads read without locking.
        List<NativeLevel> result = Collections.unmodifiableList(levels);
        return CollectionCast.upcast(result, ILevel.class);
    }

    /**
     * Get an iterator of all {@link IMember}s of this Hierarchy arranged in 
     * preorder&#45;traversal.
     *
     * @return preorder&#45;traversal iterator of this hierarchy's members
     */
    public Iterator<IMember> getMemberIterator() {

        // The traversal starts at the root member, which is null for multi-root hierarchies and
        // for hierarchies whose first level does not hold exactly one member.
        Iterator<IMetadata> result =
            MetadataUtil.descendantsIterator(getRootMember(), true);
        return CollectionCast.downcast(result, IMetadata.class, IMember.class);
    }

    /**
     * Gets a list of all members in this hierarchy.
     *
     * @return list of all members in this hierarchy
     */
    @Override
    public IMember[] getMembers() {

        // This copies every member into memory through a full preorder walk, so it can cost a lot
        // on large hierarchies.
        LinkedList<IMember> members = new LinkedList<IMember>();
        Iterator<IMember> memberIter = getMemberIterator();
        while(memberIter.hasNext()) {
            members.add(memberIter.next());
        }
        return members.toArray(new IMember[0]);
    }


    /**
     * Gets member with the specified unique name.
     *
     * @param memberUniqueName unique name of the member
     * @return member represented by memberUniqueName
     */
    @Override
    public IMember getMember(final String memberUniqueName) {

        return fetchMember(memberUniqueName);
    }


    /**
     * Gets the names of related hierarchies if this is an inferred hierarchy.
     *
     * @param lowestLevel level as reference
     * @return names of related hierarchies
     */
    @Override
    public List<String> getRelatedHierarchyNames(final ILevel lowestLevel) {

        // Not supported.
        return null;
    }


    /**
     * Gets the root member of the hierarchy.
     *
     * @return root member of this hierarchy.
     */
    @Override
    public IMember getRootMember() {

        initializeRootMember();
        return rootMember;
    }


    /**
     * Checks if hierarchy is auto-generated.
     *
     * @return true if hierarchy is auto-generated
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public boolean isAutoGenerated() {

        return record.getDynamicFieldAsBoolean("AUTO_GENERATED") == Boolean.TRUE;
    }


    /**
     * Determines if this hierarchy has more than one root member.
     *
     * @return true if hierarchy has multiple root members
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public boolean isMultiRoot() {

        initializeMultiRoot();
        // Unboxing is safe here because initializeMultiRoot always sets the field before it
        // returns.
        return multiRoot;
    }

    /**
     * Initializing {@link #multiRoot}.
     */
    private void initializeMultiRoot() {

        // multiRoot is not volatile, so the unlocked read may miss a value set by another thread.
        // In that case the locked recheck catches it. A Boolean is used so that null can mean "not
        // yet computed".
        if (null != multiRoot) {
            return;
        }
        synchronized (multiRootInitLock) {
            if (null != multiRoot) {
                return;
            }
            NativeCube cube = (NativeCube) dimension.getCube();
            MetadataRestriction restrictions = new MetadataRestriction();
            restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getName());
            restrictions.add(RestrictionType.CUBE, cube.getName());
            restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName());
            restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
            List<MemberRecord> memberRecords = getMetadataProvider().getHierarchyRootMembers(restrictions);
            // Only the count of root member records matters: zero or one root gives false and two
            // or more give true. The result is computed once and never refreshed.
            if (memberRecords.size() > 1) {
                multiRoot = true;
            } else {
                multiRoot = false;
            }
        }
    }

    /**
     * Checks if this hierarchy is a parent&#45;child.
     *
     * @return true if hierarchy is a parent-child hierarchy
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public boolean isParentChild() {

        return record.isParentChild();
    }


    /**
     * Checks if this hierarchy is a ragged.
     *
     * @return true if hierarchy is a ragged hierarchy
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public boolean isRagged() {

        return record.isRagged();
    }


    /**
     * Checks if this hierarchy is a shell.
     * <p>
     * Always <tt>false</tt>.
     *
     * @return false always
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public boolean isShell() {

        return false;
    }


    /**
     * Checks if this hierarchy is unbalanced.
     *
     * @return true if hierarchy is unbalanced
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public boolean isUnbalanced() {

        // The record stores whether the hierarchy is balanced, so the value is negated.
        return !record.isBalanced();
    }


    /**
     * Gets the xqe IDataType.
     *
     * @return the xqe data type enum
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public IDataType getDataType() {

        // Hierarchy unique name data type.
        return DataTypeFactory.getHierarchyUniqueNameType();
    }


    /**
     * Gets the metadata object type.
     *
     * @return MetadataType enum
     */
    @Override
    @BeanMethodIntrospection(enabled = true)
    public MetadataType getObjectType() {

        return MetadataType.HIERARCHY;
    }


    /**
     * Gets the parent metadata object.
     *
     * @return parent metadata object per this metadata
     */
    @Override
    public IMetadata getParentObject() {

        return dimension;
    }


    /**
     * Checks if this metadata object has children.
     *
     * @return true if this metadata has child metadata
     */
    @Override
    public boolean hasChildMetadataObjects() {

        initializeLevels();
        return levels.size() > 0;
    }


    /**
     * Gets list of children of this metadata object.
     *
     * @return list of metadata children
     */
    @Override
    public List<IMetadata> getChildMetadataObjects() {

        initializeLevels();
        List<NativeLevel> result = Collections.unmodifiableList(levels);
        return CollectionCast.upcast(result, IMetadata.class);
    }

    /**
     * Get {@link NativeMember} with specified unique name.
     * @param memberUniqueName
     *            unique name of member to be fetched
     * @return fetched NativeMember
     */
    public NativeMember fetchMember(final String memberUniqueName) {

        // A cache hit avoids a provider round trip. Misses, including names that do not exist, are
        // not cached, so they query the provider again on every call.
        NativeMember result = getCachedMember(memberUniqueName);
        if (null != result) {
            return result;
        }
        NativeMetadataConnection connection = getNativeConnection();
        NativeCube cube = (NativeCube) dimension.getCube();
        MetadataRestriction restrictions = new MetadataRestriction();
        restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getName());
        restrictions.add(RestrictionType.CUBE, cube.getName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
        restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUniqueName);
        restrictions.add(RestrictionType.TREEOP, EnumSet.of(TreeOperatorEnum.SELF));
        List<MemberRecord> memberRecords = getMetadataProvider().getMembers(restrictions);
        if (!memberRecords.isEmpty()) {
            // The SELF tree operator should give at most the member itself, so only the first
            // record is used. Its level number is used as an index into the levels list.
            NativeLevel level = (NativeLevel) getLevel(memberRecords.get(0).getLevelNumber());
            result = new NativeMember(connection, memberRecords.get(0), level);
            // Two threads missing at the same time may each build a member. The later put replaces
            // the earlier, so callers may hold different instances for the same unique name.
            putCachedMember(result);
        }
        return result;
    }

    /**
     * Fetch the parent member for the member identified by the provided UMN.
     * 
     * @param memberUniqueName
     *            UMN of member to get the parent
     * @return The parent member for the member identified by the provided UMN
     */
    public NativeMember fetchParentMember(final String memberUniqueName) {

        NativeMetadataConnection connection = getNativeConnection();
        NativeCube cube = (NativeCube) dimension.getCube();
        MetadataRestriction restrictions = new MetadataRestriction();
        restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getName());
        restrictions.add(RestrictionType.CUBE, cube.getName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
        restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUniqueName);
        restrictions.add(RestrictionType.TREEOP, EnumSet.of(TreeOperatorEnum.PARENT));
        List<MemberRecord> memberRecords = getMetadataProvider().getMembers(restrictions);
        NativeMember result = null;
        if (!memberRecords.isEmpty()) {
            // There should be only one parent member for each member.
            MemberRecord tempRecord = memberRecords.get(0);
            // Only the parent lookup queries the provider every time. Its result is checked
            // against the cache so that an already known parent instance is reused.
            result = getCachedMember(tempRecord.getUniqueName());
            if (null != result) {
                return result;
            }
            NativeLevel level = (NativeLevel) getLevel(tempRecord.getLevelNumber());
            result = new NativeMember(connection, tempRecord, level);
            putCachedMember(result);
        }
        return result;
    }

    /**
     * Gets a list of child members of member indicated by memberUniqueName.
     *
     * @param memberUniqueName
     *            UMN of member to get children of
     * @return list of child NativeMembers, empty if there are none
     */
    public List<NativeMember> fetchChildMembers(final String memberUniqueName) {

        NativeMetadataConnection connection = getNativeConnection();
        NativeCube cube = (NativeCube) dimension.getCube();
        MetadataRestriction restrictions = new MetadataRestriction();
        restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getName());
        restrictions.add(RestrictionType.CUBE, cube.getName());
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME,
                dimension.getUniqueName());
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
        restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, memberUniqueName);
        restrictions
                .add(RestrictionType.TREEOP, EnumSet.of(TreeOperatorEnum.CHILDREN));
        List<MemberRecord> memberRecords = getMetadataProvider().getMembers(restrictions);
        if (memberRecords.isEmpty()) {
            // An empty result returns the shared immutable empty list, so callers must not add to
            // it.
            return Collections.emptyList();
        }
        ArrayList<NativeMember> children =
            new ArrayList<NativeMember>(memberRecords.size());
        for (MemberRecord memberRecord : memberRecords) {
            // Cached instances are reused so each unique name maps to one shared member object
            // where possible. The returned list keeps the order of the provider's records.
            NativeMember member = getCachedMember(memberRecord.getUniqueName());
            if (null == member) {
                NativeLevel level = (NativeLevel) getLevel(memberRecord.getLevelNumber());
                member = new NativeMember(connection, memberRecord, level);
                putCachedMember(member);
            }
            children.add(member);
        }
        return children;
    }

    /**
     * Get the cached member for this hierarchy identified by the provided
     * UMN.
     * 
     * @param memberUniqueName
     *            UMN of cached member to retrieve.
     * @return The cached member for this hierarchy identified by the provided
     *         UMN or null if not found.
     */
    NativeMember getCachedMember(final String memberUniqueName) {

        try {
            // The read lock is taken inside try, so if lock() itself throws, the finally block
            // calls unlock() without holding the lock and throws IllegalMonitorStateException.
            memberCacheLock.readLock().lock();
            return memberCache.get(memberUniqueName);
        } finally {
            memberCacheLock.readLock().unlock();
        }
    }

    /**
     * Cache the provided member.
     * 
     * @param theMember
     *            The member to cache.
     */
    void putCachedMember(final NativeMember theMember) {

        try {
            memberCacheLock.writeLock().lock();
            // The key is the member's own unique name, so members fetched by name or found through
            // parent or child lookups all share one entry per name.
            memberCache.put(theMember.getUniqueName(), theMember);
        } finally {
            memberCacheLock.writeLock().unlock();
        }
    }

    /**
     * Initialize any required information. Create NativeLevels and add it to XQE
     * {@link NativeHierarchy#levels} wrapper.
     */
    private void initializeLevels() {

        // This is double-checked initialization. The unlocked check on the volatile field avoids
        // taking the lock once the levels exist, and the check inside the lock stops two threads
        // from both building and caching levels.
        if (null != levels) {
            // Already initialized.
            return;
        }
        synchronized (levelsInitLock) {
            // Guard against multiple entry.
            if (null != levels) {
                // Another thread already did the work.
                return;
            }

            NativeMetadataConnection connection = getNativeConnection();
            NativeCube cube = (NativeCube) dimension.getCube();
            NativeLevel theLevel;
            ArrayList<NativeLevel> theList = new ArrayList<NativeLevel>();
            MetadataRestriction restrictions = new MetadataRestriction();
            restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getName());
            restrictions.add(RestrictionType.CUBE, cube.getName());
            restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName());
            restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, getUniqueName());
            List<LevelRecord> levelRecords = getMetadataProvider().getLevels(restrictions);
            theList.ensureCapacity(levelRecords.size());
            // The list is pre-filled with nulls so that set and get by level number work
            // regardless of the order the provider returns records in. Any slot left null stays
            // null in the published list.
            for (int i = 0; i < levelRecords.size(); i++) {
                theList.add(null);
            }
            for (LevelRecord levelRecord : levelRecords) {
                theLevel = null;
                // Level records are placed at the slot given by their level number, not by arrival
                // order. Two records with the same number abort initialization, and a level number
                // at or beyond the record count makes get throw IndexOutOfBoundsException. For
                // example, records numbered 0, 1, 2 fill a list of size three, while numbers 0 and
                // 3 in a two-record result fail.
                if (null != theList.get(levelRecord.getLevelNumber())) {
                    throw new XQERuntimeException(
                            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "Hierarchy has non-unique level number.");
                }
                if (getDimension().isMeasuresDimension()){
                    // Hierarchies of the measures dimension get measure levels. This cast assumes
                    // that such a hierarchy is always a NativeMeasureHierarchy, otherwise it
                    // throws ClassCastException.
                    theLevel = new NativeMeasureLevel(connection, levelRecord, (NativeMeasureHierarchy)this);
                }
                else {
                    theLevel = new NativeLevel(connection, levelRecord, this);
                }
                theList.set(levelRecord.getLevelNumber(), theLevel);
                // Each level is also registered in the cube cache, which is what lets
                // getLevel(String) find it without scanning the levels.
                cube.putCachedLevel(theLevel);
            }
            // The volatile field is assigned only after the list is fully built, so readers that
            // skip the lock never see a partly filled list. Nothing adds to the list after this
            // point, and callers only get unmodifiable views of it.
            levels = theList;
        }
    }

    /**
     * Initializing {@link #defaultMember}.
     */
    private void initializeDefaultMember() {

        if (null != defaultMember) {
            return;
        }
        synchronized (defaultMemberInitLock) {
            if (null != defaultMember) {
                return;
            }
            String defaultMUN = record.getDefaultMemberUniqueName();
            if (null == defaultMUN) {
                // Without an explicit default member, use the highest roll-up member.
                defaultMember = (NativeMember)getHighestLevelRollup();
            }
            else {
                // If the named default member does not exist, fetchMember returns null and the
                // fallback below is used.
                defaultMember = fetchMember(defaultMUN);
            }
            if (null != defaultMember) {
                return;
            }
            // This is the last fallback when neither the explicit default nor the highest roll-up
            // member resolves. It takes the first member of level 0, and throws if that level has
            // no members.
            defaultMember = (NativeMember)getLevel(0).getMembers(0, 1).get(0);
        }
    }

    /**
     * Initializing {@link #highestRollupMember}.
     */
    private void initializeHighestRollupMember() {

        if (null != highestRollupMember) {
            return;
        }
        synchronized (highestRollupMemberInitLock) {
            if (null != highestRollupMember) {
                return;
            }
            String highestRollupMUN = record.getHighestRollupMemberUniqueName();
            if (null != highestRollupMUN) {
                highestRollupMember = fetchMember(highestRollupMUN);
            }
            if (null != highestRollupMember) {
                return;
            }
            else {
                // If the record names no roll-up member, or the named one is not found, the first
                // member of level 0 is used. This throws if level 0 has no members.
                highestRollupMember = (NativeMember)getLevel(0).getMembers(0, 1).get(0);
                return;
            }
        }
    }

    /**
     * Initializing {@link #rootMember}. Fetch the root member if hierarchy is
     * not multi-root and {@link #rootMember} is not already initialized.
     */
    private void initializeRootMember() {

        if (null != rootMember) {
            return;
        }
        // A multi-root hierarchy never gets a root member, so getRootMember returns null for it.
        // The check runs before the lock because isMultiRoot does its own locked initialization
        // and may query the provider.
        if (isMultiRoot()) {
            return;
        }
        synchronized (rootMemberInitLock) {
            if (null != rootMember) {
                return;
            }
            // Fetch up to two members to tell whether the first level holds a single root.
            List<IMember> rootLevelMembers = getLevel(0).getMembers(0, 2);
            if (rootLevelMembers.size() != 1) {
                return;
            }
            rootMember = (NativeMember)rootLevelMembers.get(0);
        }
    }


    /**
     * Not supported by this hierarchy.
     *
     * @param theIC interpreter context
     * @return null always
     */
    @Override
    public IMember[] getMembers(InterpreterContext theIC) {
        return null;
    }


    /**
     * Gets the hierarchy calculated members.
     * Not supported by this hierarchy.
     *
     * @return null always
     */
    @Override
    public List<IMember> getCalculatedMembers() {
        return null;
    }


    /**
     * Gets the hierarchy's validFrom attribute value.
     * Not supported by this hierarchy.
     *
     * @return null always
     */
    @Override
    public String getValidFrom() {
        return null;
    }


    /**
     * Gets the hierarchy's validTo attribute value.
     * Not supported by this hierarchy.
     *
     * @return null always
     */
    @Override
    public String getValidTo() {
        return null;
    }


    /**
     * Gets the hierarchy's default member from provider.
     * Not supported by this hierarchy.
     *
     * @return null always
     */
    @Override
    public IMember getDefaultMemberFromProvider() {
        return null;
    }
}
