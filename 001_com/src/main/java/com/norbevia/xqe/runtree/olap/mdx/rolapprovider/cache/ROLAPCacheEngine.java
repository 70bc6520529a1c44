package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheFaultHandler;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheStorage;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.cache.util.CacheableNameValueBasedArray;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Description: This is a wrapper for an ICacheEngine specific to the ROLAP Cache Engine.
 * It stores member, level and property data in the underlying cache storage and
 * delegates the generic cache operations to it.</p>
 */
public class ROLAPCacheEngine implements ICacheEngine {

    public final static String CACHED_NAME_PROP = "NAME";
    public final static String PARENT_MEMBER_CACHE_KEY = "PARENT_MEMBER_CACHE_KEY";
    public final static String CHILD_MEMBERS_CACHED_KEYS = "CHILD_MEMBERS_CACHED_KEYS";
    public final static String LEVEL_MEMBERS_CACHE_KEYS = "LEVEL_MEMBERS_CACHE_KEYS";
    public final static String CACHED_LEVEL_KEYS_PROP = "LEVEL_KEYS";
    public final static String CACHED_BUSINESSKEY_PROP = "BUSINESS_KEY";
    public final static String CACHED_MUN_PROP = "MEMBER_UNIQUE_NAME";
    public final static String CACHED_IS_DM_PROP = "IS_DATA_MEMBER";
    public final static String CACHED_ORDINAL_PROP = "MEMBER_ORDINAL";
    public final static String CACHED_CAPTION = "CAPTION";


    private final AtomicInteger mCachedMemberCount = new AtomicInteger(0);

    public int getCachedMemberCount() {
        return mCachedMemberCount.get();
    }

    private final AtomicInteger levelId = new AtomicInteger(0);
    private ICacheEngine storageImpl;

    //construct this class with a new cache storage implementation
    public ROLAPCacheEngine(ICacheEngine storage) {
        this.storageImpl = storage;
    }

    /**
     * @param memberCacheKey
     * @return A list of ICacheKeys that represents the siblings of the member cache key
     * @throws CacheException
     */
    public List<ICacheKey> getMemberSiblingsFromCache(ICacheKey memberCacheKey) throws CacheException {
        // Yields null, not an empty list, when the member has no cached parent, so a root member
        // and a member missing from the cache look the same to the caller.
        List<ICacheKey> ans = null;
        ICacheKey parentCacheKey = getMemberParentFromCache(memberCacheKey);
        if (parentCacheKey != null)
            ans = getMemberChildrenFromCache(parentCacheKey);
        return ans;
    }

    public ICacheKey getMemberParentFromCache(ICacheKey memberCacheKey) throws CacheException {
        return (ICacheKey) getMemberPropValueFromCache(memberCacheKey, PARENT_MEMBER_CACHE_KEY);
    }

    public String getMemberNameFromCache(ICacheKey memberCacheKey) throws CacheException {
        Object cachedObject = getMemberPropValueFromCache(memberCacheKey, CACHED_NAME_PROP);
        if (cachedObject != null) return cachedObject.toString();
        return null;
    }

    /**
     * @param parentCacheKey
     * @return A list of ICacheKeys that represents the children of the member cache key
     * @throws CacheException
     */
    public List<ICacheKey> getMemberChildrenFromCache(ICacheKey parentCacheKey) throws CacheException {
        // The stored value must be an ICacheKey array; any other type under this property fails
        // with a ClassCastException here.
        ICacheKey[] children = (ICacheKey[]) getMemberPropValueFromCache(parentCacheKey, CHILD_MEMBERS_CACHED_KEYS);
        if (children != null)
            return Arrays.asList(children);
        return null;
    }

    public List<ICacheKey> getLevelMembersFromCache(ROLAPLevel level) throws CacheException {
        // Reads from this engine's own storage, while addMembersToCachedLevel writes to the
        // dimension's metadata storage, so the two only agree when they are the same engine.
        ICacheableNameValueBasedContent cacheData = (ICacheableNameValueBasedContent) this.storageImpl.get(level.getCacheKey());
        if (cacheData != null) {
            ICacheKey[] members = (ICacheKey[]) cacheData.get(LEVEL_MEMBERS_CACHE_KEYS);
            if (members != null)
                return Arrays.asList(members);
        }
        return null;
    }

    /**
     * Update the value of a property in the cache
     *
     * @param cacheKey
     * @param prop
     * @param value
     */

    public void setPropValueInCache(ICacheKey cacheKey, String prop, Object value, IDimension dim, ICube cube) {
        try {
            // The entry is read, changed and written back, so two threads updating the same key at
            // once can lose one of the updates.
            ICacheableNameValueBasedContent cachedContent = (ICacheableNameValueBasedContent) storageImpl.get(cacheKey);
            if (cachedContent != null) {
                cachedContent.put(prop, value);
                storageImpl.cacheObject(cachedContent);
            } else {
                // A missing key is reported as a runtime error rather than a CacheException; the
                // dimension must be non-null for the message.
                throw new XQERuntimeException(XQEMessageKeys.ROL_CacheKeyNotFoundInCache, cacheKey, dim.getName());
            }
        } catch (CacheException e) {
            // A storage failure is passed on through ROLAPCacheBase so the message names the cube
            // and the dimension.
            ROLAPCacheBase.throwCacheGetException(e, cube.getName(), dim.getName());
        }

    }

    public static ICacheableNameValueBasedContent createCacheableObject(MetadataCacheKey metadataCachekey, Map<String, Object> props) {
        ICacheableNameValueBasedContent obj = new CacheableNameValueBasedArray(metadataCachekey, props);
        return obj;
    }


    public ICacheKey createLevelCacheKey() {
        // Level keys are numbered from 0 upward per engine instance, so keys made by two different
        // engines can be equal.
        return new MetadataCacheKey(levelId.getAndIncrement());
    }

    /**
     * We are adding all the members associated with a given level
     */
    public void addMembersToCachedLevel(ROLAPHierarchy hier, ICacheKey levelCacheKey, List<ICacheKey> members) throws CacheException {

        // The level entry goes into the hierarchy's dimension metadata storage, not into
        // storageImpl.
        ICacheEngine storage = hier.getROLAPDimension().getMetadataStorage();
        ICacheKey[] emptyKeys = new ICacheKey[0];

        ICacheableNameValueBasedContent cacheData = (ICacheableNameValueBasedContent) storage.get(levelCacheKey);

        if (cacheData == null) {
            // Capacity 1 with load factor 1.0 fits the single entry without a resize.
            Map<String, Object> props = new HashMap<String, Object>(1, (float) 1.0);
            // Replaces any member list stored for the level; this does not merge with it.
            props.put(LEVEL_MEMBERS_CACHE_KEYS, members.toArray(emptyKeys));
            cacheData = createCacheableObject((MetadataCacheKey) levelCacheKey, props);
        } else {
            cacheData.put(LEVEL_MEMBERS_CACHE_KEYS, members.toArray(emptyKeys));
        }

        storage.cacheObject(cacheData);

        // The cardinality is set only after the members are stored, so a failed store leaves the
        // old cardinality in place.
        ROLAPLevel level = hier.getROLAPLevel(levelCacheKey);
        boolean dataMembersHidden = ((ROLAPHierarchy) level.getHierarchy()).isDataMemberHidden();

        // with hidden data members, only members that are not data members count towards the cardinality
        if (dataMembersHidden) {
            int memberCount = 0;
            ICacheKey cachedMemberKey = null;
            for (int i = 0; i < members.size(); i++) {
                cachedMemberKey = (MetadataCacheKey) members.get(i);
                // A member counts as a non-data member when it has no IS_DATA_MEMBER property at
                // all, whatever value that property holds. Example: with 5 members, 2 of which
                // carry the property, the cardinality is 3.
                if (getMemberPropValueFromCache(cachedMemberKey, CACHED_IS_DM_PROP) == null) {
                    memberCount++;
                }
            }
            level.setCardinality(memberCount);
        } else {
            level.setCardinality(members.size()); // similar as above, just avoid some operations.
        }
    }

    public void setMemberPropValueInCache(ICacheKey memberCacheKey, String prop, Object value)
            throws CacheException {

        // Changes the content map in place and never calls cacheObject, so the change only lasts
        // if storage hands back the live object; a missing member is silently ignored.
        ICacheableNameValueBasedContent memberData = (ICacheableNameValueBasedContent) this.storageImpl.get(memberCacheKey);
        if (memberData != null) {
            if (memberData.getContent() != null)
                memberData.getContent().put(prop, value);
        }
    }

    /**
     * Returns null when the member is absent, when it has no content, or when the property is
     * unset; callers cannot tell these cases apart.
     */
    public Object getMemberPropValueFromCache(ICacheKey memberCacheKey, String prop) throws CacheException {
        ICacheableNameValueBasedContent memberData = (ICacheableNameValueBasedContent) this.storageImpl.get(memberCacheKey);

        Object propValue = null;
        if (memberData != null) {
            if (memberData.getContent() != null)
                propValue = memberData.getContent().get(prop);
        }
        return propValue;
    }

    public void bulkCacheMembers(List<ICacheableObject> members) throws CacheException {
        this.storageImpl.cacheAll(members);
        // The count goes up by the list size even if some keys were already cached, so it counts
        // insert calls, not distinct members.
        this.mCachedMemberCount.addAndGet(members.size());
    }

    public void bulkRemoveMembers(Set<ICacheKey> members) throws CacheException {
        Iterator<ICacheKey> itr = members.iterator();
        while (itr.hasNext()) {
            ICacheKey key = itr.next();
            // The count drops once per key whether or not that key was in storage, so it can fall
            // below the number of entries actually held and even go negative.
            this.storageImpl.remove(key);
            this.mCachedMemberCount.decrementAndGet();
        }

    }

    public void cacheMember(ICacheableObject obj) throws CacheException {
        this.storageImpl.cacheObject(obj);
        this.mCachedMemberCount.incrementAndGet();
    }

    /**
     * Stores the given children on the cached parent member, replacing any
     * children stored before. The parent must already be in the cache.
     */
    public void addChildrenToCachedParent(ICacheKey parentMemberKey, List<ICacheKey> members) throws CacheException {

        ICacheKey[] emptyKeys = new ICacheKey[0];

        ICacheableNameValueBasedContent cacheData = (ICacheableNameValueBasedContent) this.storageImpl.get(parentMemberKey);
        if (cacheData == null)
        // We try to add children to cache without caching the parent
        {
            // A parent that is not cached is a hard error, since the children list is stored on
            // the parent's own entry.
            throw new XQERuntimeException();
        } else {
            cacheData.put(CHILD_MEMBERS_CACHED_KEYS, members.toArray(emptyKeys));
        }

        this.storageImpl.cacheObject(cacheData);
    }

    /**
     * Appends a member to the cached members of the given level,
     * creating the level cache entry if it does not exist yet.
     *
     * @param level
     * @param memberCacheKey
     * @throws CacheException
     */
    public void addMemberToCachedLevel(ROLAPLevel level, ICacheKey memberCacheKey) throws CacheException {

        ICacheKey[] emptyKeys = new ICacheKey[0];

        // Each append copies the whole array, so adding n members one at a time costs O(n
        // squared).
        ICacheableNameValueBasedContent levelCacheData = (ICacheableNameValueBasedContent) this.storageImpl.get(level.getCacheKey());
        if (levelCacheData == null) {
            Map<String, Object> props = new HashMap<String, Object>(1, (float) 1.0);
            List<ICacheKey> levelMembers = new ArrayList<ICacheKey>();
            levelMembers.add(memberCacheKey);
            props.put(LEVEL_MEMBERS_CACHE_KEYS, levelMembers.toArray(emptyKeys));
            // The level key must be a MetadataCacheKey or this cast fails.
            levelCacheData = createCacheableObject((MetadataCacheKey) level.getCacheKey(), props);
        } else {
            ICacheKey[] cachedMembers = (ICacheKey[]) levelCacheData.get(LEVEL_MEMBERS_CACHE_KEYS);
            List<ICacheKey> levelMembers = new ArrayList<ICacheKey>();
            if (cachedMembers != null) {
                levelMembers.addAll(Arrays.asList(cachedMembers));
            }
            levelMembers.add(memberCacheKey);
            levelCacheData.put(LEVEL_MEMBERS_CACHE_KEYS, levelMembers.toArray(emptyKeys));
        }

        this.storageImpl.cacheObject(levelCacheData);
    }


    /**
     * @param key
     * @throws CacheException
     * @see com.norbevia.xqe.cache.ICacheEngine#contains(com.norbevia.xqe.cache.ICacheKey)
     */
    @Override
    public boolean contains(ICacheKey key) throws CacheException {
        return storageImpl.contains(key);
    }

    /**
     * @param obj
     * @throws CacheException
     * @see com.norbevia.xqe.cache.ICacheEngine#cacheObject(com.norbevia.xqe.cache.ICacheableObject)
     */
    @Override
    public void cacheObject(ICacheableObject obj) throws CacheException {
        storageImpl.cacheObject(obj);
    }

    /**
     * @param objects
     * @throws CacheException
     * @see com.norbevia.xqe.cache.ICacheEngine#cacheAll(java.util.List)
     */
    @Override
    public void cacheAll(List<ICacheableObject> objects) throws CacheException {
        storageImpl.cacheAll(objects);
    }

    /**
     * @param key
     * @return
     * @throws CacheException
     * @see com.norbevia.xqe.cache.ICacheEngine#get(com.norbevia.xqe.cache.ICacheKey)
     */
    @Override
    public ICacheableObject get(ICacheKey key) throws CacheException {
        return storageImpl.get(key);
    }

    /**
     * @param key
     * @param trackerInterface
     * @return
     * @throws CacheException
     * @see com.norbevia.xqe.cache.ICacheEngine#get(com.norbevia.xqe.cache.ICacheKey, com.norbevia.xqe.cache.CacheMetricsTracker)
     */
    @Override
    public ICacheableObject get(ICacheKey key, CacheMetricsTracker trackerInterface) throws CacheException {
        return storageImpl.get(key, trackerInterface);
    }

    /**
     * @param keys
     * @return
     * @throws CacheException
     * @see com.norbevia.xqe.cache.ICacheEngine#getAll(java.util.List)
     */
    @Override
    public List<ICacheableObject> getAll(List<ICacheKey> keys) throws CacheException {
        return storageImpl.getAll(keys);
    }

    /**
     * @param keys
     * @param trackerInterface
     * @return
     * @throws CacheException
     * @see com.norbevia.xqe.cache.ICacheEngine#getAll(java.util.List, com.norbevia.xqe.cache.CacheMetricsTracker)
     */
    @Override
    public List<ICacheableObject> getAll(List<ICacheKey> keys, CacheMetricsTracker trackerInterface) throws CacheException {
        // Always returns null and never passes the call on to storage, unlike the overload without
        // a tracker.
        return null;
    }

    /**
     * @param key
     * @throws CacheException
     * @see com.norbevia.xqe.cache.ICacheEngine#remove(com.norbevia.xqe.cache.ICacheKey)
     */
    @Override
    public void remove(ICacheKey key) throws CacheException {
        storageImpl.remove(key);

    }

    /**
     * @param cacheStorage
     * @see com.norbevia.xqe.cache.ICacheEngine#addStorage(com.norbevia.xqe.cache.ICacheStorage)
     */
    @Override
    public void addStorage(ICacheStorage cacheStorage) {
        storageImpl.addStorage(cacheStorage);
    }

    /**
     * @param handler
     * @see com.norbevia.xqe.cache.ICacheEngine#addFaultHandler(com.norbevia.xqe.cache.ICacheFaultHandler)
     */
    @Override
    public void addFaultHandler(ICacheFaultHandler handler) {
        storageImpl.addFaultHandler(handler);

    }

    /**
     * Closes this object.
     *
     * @throws CacheException
     *             if this cache cannot be closed.
     */
    @Override
    public void close() throws CacheException {

    }

    /**
     * Flushes the underlying cache storage.
     *
     * @throws CacheException
     *             if there's a problem flushing the cache.
     */
    @Override
    public void flush() throws CacheException {
        storageImpl.flush();
    }

    /**
     * Clears the contents of this cache.
     *
     * @throws CacheException
     *             if there's a problem clearing this cache.
     */
    @Override
    public void clear() throws CacheException {
        storageImpl.clear();
    }

    /**
     * Gets the number of elements in this cache.
     *
     * @return Returns the number of elements in the cache.
     */
    @Override
    public int getCacheSize() {
        return storageImpl.getCacheSize();
    }

    /**
     * Returns the approximate number of bytes being used by this cache.
     *
     * @return The number of bytes being used by this cache.
     */
    @Override
    public int getCacheSizeBytes() {
        return storageImpl.getCacheSizeBytes();
    }

    /**
     * Gets a tracker that is used to trace cache metrics.  After sucessful
     * insertion or retrival of an object the cache will tracker will be updated
     * with stats about cache hits and misses.
     *
     * @return The cache metrics track.
     * @see com.norbevia.xqe.cache.ICacheEngine#getMetrics()
     */
    @Override
    public CacheMetricsTracker getMetrics() {
        return storageImpl.getMetrics();
    }

    /**
     * @return free slot in the cache-size
     * @see com.norbevia.xqe.cache.ICacheEngine#getFreeSize()
     */
    @Override
    public int getFreeSize() {
        return storageImpl.getFreeSize();
    }
}
