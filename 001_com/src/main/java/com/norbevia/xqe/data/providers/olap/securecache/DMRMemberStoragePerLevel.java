/*
 * Keeps the members of one hierarchy level. It gives each member a key that is unique under its
 * parent, buffers member property records per context id, and writes them to a disk, dynamic or
 * static cache engine when that context is flushed. Callers open a buffer for a context, cache
 * members into it, read or add properties, then flush. Reads look in the buffer before the cache
 * engine. Keys record whether their record has reached the engine, so later calls merge into the
 * stored record instead of replacing it. A cache failure sets the buffer map to null, after which
 * the buffer-based methods return early, and tells the owner to flush.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.cache.CacheEngineFactory;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.cache.util.CacheableNameValueBasedArray;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.IDynamicField;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberProxy;
import com.norbevia.xqe.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The owning storage creates each instance with a level id that becomes part of the cache file
 * name; the owner also supplies member ids and the configuration read at construction.
 */
public final class DMRMemberStoragePerLevel {

    private final DMRMemberStorage owner;

    /**
     * Maps a parent member's key to that parent's children by name. The root entry maps the root
     * key to a one-entry map holding itself, and getNumberOfMembers sums the sizes of all inner
     * maps.
     */
    private final ConcurrentMap<UniqueKey, ConcurrentMap<String, UniqueKey>> membersInLevel =
            new ConcurrentHashMap<UniqueKey, ConcurrentMap<String, UniqueKey>>();

    private final String levelUniqueName;

    /**
     * Member key whose equality and hash come only from the inherited long value, which has the
     * non-contextual member type, context 0 and the owner-issued id; the name and the in-cache
     * flag ride along. A plain MemberStorageKey with the same value therefore finds it in the
     * maps, and as an inner class each key refers to the storage that made it.
     */
    public final class UniqueKey extends MemberStorageKey {

        private static final long serialVersionUID = 3877976397791423709L;

        /**
         * Set once the member's record has been written to the cache engine. It is volatile
         * because flushToCache sets it while other threads read it to decide whether to query the
         * engine.
         */
        protected volatile boolean bInCache = false;

        protected String memberName;

        protected UniqueKey(final boolean inCache, final String name, final int id) {
            super(MemberStorageKey.NON_CONTEXTUAL_MEM_KEY, 0, id);
            this.memberName = name;
            this.bInCache = inCache;
        }

        public String getMUN() {
            return memberName;
        }

        /**
         * The stream form is the inherited long, then the name, then the flag; readFromStream must
         * read them back in this order. writeUTF caps the encoded name at 65535 bytes.
         */
        public void writeToStream(final ObjectOutputStream out) throws IOException {
            super.writeToStream(out);
            out.writeUTF(memberName);
            out.writeBoolean(bInCache);
        }

        public void readFromStream(final ObjectInputStream in) throws IOException, ClassNotFoundException {
            super.readFromStream(in);
            memberName = in.readUTF();
            bInCache = in.readBoolean();
        }
    }

    /**
     * Pending records per context id, keyed by member key. It is null after close or a cache
     * failure, and every buffer method checks that first.
     */
    private ConcurrentMap<Integer, ConcurrentMap<UniqueKey, ICacheableObject>> objs =
            new ConcurrentHashMap<Integer, ConcurrentMap<UniqueKey, ICacheableObject>>();

    private final ICacheEngine cache;

    protected DMRMemberStoragePerLevel(final DMRMemberStorage iowner, final int id, final String levelUniName) {
        owner = iowner;
        levelUniqueName = levelUniName;
        final String cacheName = FileUtil.makeJavaIdentifier(owner.uniqueCacheName);
        final String cacheDir = MemberStorage.getCacheDir();
        final File cacheDirFile = new File(cacheDir);

        if (!cacheDirFile.exists() && !cacheDirFile.mkdirs()) {
            throw new XQERuntimeException(XQEMessageKeys.CSH_DirectoryCreationError, cacheDir);
        }

        // Joins the owner's cache name, made identifier-safe, with the level id; level 3, for
        // example, ends in _membercache_level_3, so each level gets its own file in the shared
        // directory.
        final String fileName = "[" + FileUtil.makeJavaIdentifier(cacheName) + "]_membercache_level_" + id;

        boolean replace = false;
        // Disk and dynamic engines need the replaceExistingFiles setting, and the dynamic engine
        // also needs maxMembers; the casts require these config values to be a Boolean and an
        // Integer. Other storage modes get a static engine with no files.
        if (owner.isDiskCached()) {
            replace = (Boolean) owner.getStorageConfigValue("replaceExistingFiles");
            try {
                cache = CacheEngineFactory.createDiskCache(cacheDir, fileName, replace);
            } catch (final CacheException e) {
                throw new XQERuntimeException(e);
            }
        } else if (owner.isDynamicallyCached()) {
            final int maxMembers = (Integer) owner.getStorageConfigValue("maxMembers");
            replace = (Boolean) owner.getStorageConfigValue("replaceExistingFiles");
            try {
                cache = CacheEngineFactory.createDynamicCache(maxMembers, fileName, cacheDir, replace);
            } catch (final CacheException e) {
                throw new XQERuntimeException(e);
            }
        } else {
            cache = CacheEngineFactory.createStaticCache();
        }
    }

    /**
     * Nulls the buffer map before closing the engine, so buffers not yet flushed are dropped and
     * later buffer calls return early.
     */
    public void close() throws CacheException {
        objs = null;
        cache.close();
    }

    /**
     * Creates an empty buffer for the context if it has none; an existing buffer keeps its pending
     * records. cacheMember and the dynamic-property setters do nothing for a context whose buffer
     * was not opened.
     */
    public void openBuffer(final Integer contextId) {
        if (objs == null) {
            return;
        }
        if (objs.get(contextId) == null) {
            objs.put(contextId, new ConcurrentHashMap<UniqueKey, ICacheableObject>());
        }
    }

    /**
     * Writes all of the context's pending records to the engine in one call, then marks their keys
     * as in cache and drops the buffer. Marking happens only after cacheAll succeeds, so no key
     * sends reads to the engine for a record it failed to store. A context without a buffer is a
     * no-op.
     */
    public void flushToCache(final Integer contextId) {
        if (objs == null) {
            return;
        }
        final ConcurrentMap<UniqueKey, ICacheableObject> buffer = objs.get(contextId);
        if (buffer != null) {
            try {
                cache.cacheAll(new ArrayList<ICacheableObject>(buffer.values()));
                for (final UniqueKey k : buffer.keySet()) {
                    k.bInCache = true;
                }
            } catch (final CacheException e) {
                // On failure the buffer map is discarded and the owner is told to flush; because
                // of the throw, the remove below is skipped.
                objs = null;
                owner.markAsFlushCandidate();
                throw new XQERuntimeException(e);
            }
            objs.remove(contextId);
        }
    }

    /**
     * Stores the level's root member straight into the engine, bypassing the buffers, so its key
     * starts with the in-cache flag set. The unsynchronized check returns an existing key cheaply;
     * the second check inside the lock stops two threads from each creating a root.
     */
    public MemberStorageKey cacheRootMember(final DMRMember dmrMember) {

        if (!membersInLevel.isEmpty()) {
            return membersInLevel.keySet().iterator().next();
        }
        synchronized (this) {
            if (!membersInLevel.isEmpty()) {
                return membersInLevel.keySet().iterator().next();
            }
            final UniqueKey key = new UniqueKey(true, dmrMember.getName(), owner.getNewMemberID());
            try {
                cache.cacheObject(createCacheableObject(key, dmrMember));
            } catch (final CacheException e) {
                objs = null;
                owner.markAsFlushCandidate();
                throw new XQERuntimeException(e);
            }
            // Registers the root under its own key, so a later child lookup of the root's name
            // under that key returns this same key, and the member count includes it.
            final ConcurrentMap<String, UniqueKey> members = new ConcurrentHashMap<String, UniqueKey>();
            members.put(dmrMember.getName(), key);
            membersInLevel.put(key, members);
            return key;
        }

    }

    /**
     * Builds the record stored for a member: three fixed properties plus a DYNAMIC_FIELDS list
     * that holds each available property whose value is not null. Properties skipped for being
     * null stay absent from the list, so the insert-if-missing methods can add them later.
     */
    protected CacheableNameValueBasedArray createCacheableObject(final UniqueKey key, final DMRMember dmrMember) {
        final Map<String, Object> memberProps = new HashMap<String, Object>();

        memberProps.put("MEMBER_BUSINESS_KEY", dmrMember.getBusinessKeyValue());
        memberProps.put("CAPTION", dmrMember.getCaption());
        memberProps.put("MEMBER_CAPTION_VALUE", dmrMember.getCaptionValue());

        final List<IDynamicField> emptyList = Collections.emptyList();

        final SALDynamicFieldsList fields = new SALDynamicFieldsList(emptyList);

        final Set<String> fieldSet = dmrMember.getAvailableProperties();

        for (final String fieldName : fieldSet) {
            final Object value = dmrMember.getProperty(fieldName);
            if (value != null) {
                fields.updateDynamicField(fieldName, value);
            }
        }
        memberProps.put("DYNAMIC_FIELDS", fields);

        return new CacheableNameValueBasedArray(key, memberProps);

    }

    /**
     * Returns null without caching when storage is closed or the context has no open buffer. A
     * member already in the engine gets only its missing dynamic fields merged in. A member not
     * yet stored has its buffered record replaced, so the latest call's properties win until the
     * flush.
     */
    public MemberStorageKey cacheMember(
            final DMRMember dmrMember,
            final DMRMemberProxy parentMember,
            final Integer contextId) {
        if (objs == null) {
            return null;
        }
        final ConcurrentMap<UniqueKey, ICacheableObject> buffer = objs.get(contextId);
        if (buffer == null) {
            return null;
        }

        // The parent proxy's cache key must be a UniqueKey, or the cast fails.
        final UniqueKey key = getOrCreateChildUniqueKey((UniqueKey) parentMember.getCacheKey(), dmrMember.getName());

        if (key.bInCache) {
            insertNewPropertyIfNotExist(buffer, key, dmrMember);
        } else {
            buffer.put(key, createCacheableObject(key, dmrMember));
        }
        return key;
    }

    /**
     * Finds or creates the key for a child name under a parent, using putIfAbsent at both map
     * levels so concurrent callers with the same parent and name share one key. A thread that
     * loses the race keeps the winner's key, and the member id it drew goes unused.
     */
    private UniqueKey getOrCreateChildUniqueKey(final UniqueKey parentKey, final String childName) {
        ConcurrentMap<String, UniqueKey> membersOfParent = membersInLevel.get(parentKey);
        if (membersOfParent == null) {
            membersOfParent = new ConcurrentHashMap<String, UniqueKey>();
            final ConcurrentMap<String, UniqueKey> previous = membersInLevel.putIfAbsent(parentKey, membersOfParent);
            if (previous != null) {
                membersOfParent = previous;
            }
        }
        UniqueKey k = membersOfParent.get(childName);
        if (k == null) {
            k = new UniqueKey(false, childName, owner.getNewMemberID());
            final UniqueKey previous = membersOfParent.putIfAbsent(childName, k);
            if (previous != null) {
                k = previous;
            }
        }
        return k;
    }

    /**
     * Merges an incoming member's new dynamic properties into the record already in the engine.
     * The caption check catches two different members that share a parent and name: a stored
     * caption "East" against an incoming "West" throws the duplicate-member error. Existing fields
     * are never overwritten.
     */
    private void insertNewPropertyIfNotExist(
            final ConcurrentMap<UniqueKey, ICacheableObject> buffer,
            final UniqueKey key,
            final DMRMember dmrMember) {
        try {
            final ICacheableNameValueBasedContent propertyData =
                    (ICacheableNameValueBasedContent) cache.get(key);
            // Check if caption matches between 2 members
            final Object propValue = propertyData.get("CAPTION");
            if (propValue != null) {
                if (!dmrMember.getCaptionValue().getString().equals(propValue.toString())) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_DuplicateMember, dmrMember.getHierarchy()
                            .getV5UniqueName(), dmrMember.getV5UniqueName(), propValue, dmrMember
                            .getCaptionValue());
                }
            }

            final SALDynamicFieldsList dynamicFields = (SALDynamicFieldsList) propertyData
                    .get("DYNAMIC_FIELDS");
            boolean bInsert = false;
            final Set<String> fieldSet = dmrMember.getAvailableProperties();
            for (final String fieldName : fieldSet) {
                final Object value = dmrMember.getProperty(fieldName);
                if (value != null && !dynamicFields.containsFieldName(fieldName)) {
                    dynamicFields.updateDynamicField(fieldName, value);
                    bInsert = true;
                }
            }
            // Only a changed record is queued for the next flush; putIfAbsent leaves in place any
            // record already buffered for this key.
            if (bInsert) {
                buffer.putIfAbsent(key, propertyData);
            }
        } catch (final CacheException e) {
            objs = null;
            owner.markAsFlushCandidate();
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Looks up a property first in the context's pending record, which is the newer one, then in
     * the engine if the key has been flushed; returns null when neither holds the member. The
     * dynamic flag selects the DYNAMIC_FIELDS list instead of a fixed property. This works without
     * an open buffer as long as storage is not closed.
     */
    public Object getMemberPropValueFromCache(
            final MemberStorageKey key,
            final String propName,
            final boolean dynamic,
            final Integer contextId) {

        if (objs == null) {
            return null;
        }

        final ConcurrentMap<UniqueKey, ICacheableObject> buffer = objs.get(contextId);

        if (buffer != null) {

            final ICacheableNameValueBasedContent propertyData =
                    (ICacheableNameValueBasedContent) buffer.get(key);

            if (propertyData != null) {
                if (!dynamic) {
                    return propertyData.get(propName);
                } else {
                    final SALDynamicFieldsList dynamicFields =
                            (SALDynamicFieldsList) propertyData.get("DYNAMIC_FIELDS");
                    return dynamicFields.getFieldValue(propName);
                }
            }
        }
        // The key must be a UniqueKey; the engine is read only for keys that have been flushed.
        if (((UniqueKey) key).bInCache) {
            try {
                final ICacheableNameValueBasedContent propertyData =
                        (ICacheableNameValueBasedContent) cache.get(key);

                if (!dynamic) {
                    return propertyData.get(propName);
                } else {
                    final SALDynamicFieldsList dynamicFields =
                            (SALDynamicFieldsList) propertyData.get("DYNAMIC_FIELDS");
                    return dynamicFields.getFieldValue(propName);
                }
            } catch (final CacheException e) {
                owner.markAsFlushCandidate();
                throw new XQERuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Returns a dynamic property. If the member's record lacks it, the method stores
     * DMRMember.DEFAULT_BUSINESSKEY under that name, queues the record for the next flush and
     * returns that default. It returns null when storage is closed, the context has no buffer, or
     * neither the buffer nor the engine holds a record.
     */
    public Object getDynamicPropValueFromBufferOrAddNullValue(
            final MemberStorageKey key,
            final String propName,
            final Integer contextId) {

        if (objs == null) {
            return null;
        }
        final ConcurrentMap<UniqueKey, ICacheableObject> buffer = objs.get(contextId);
        if (buffer == null) {
            return null;
        }
        ICacheableNameValueBasedContent propertyData =
                (ICacheableNameValueBasedContent) buffer.get(key);

        if (propertyData == null && ((UniqueKey) key).bInCache) {
            try {
                propertyData = (ICacheableNameValueBasedContent) cache.get(key);
            } catch (final CacheException e) {
                objs = null;
                owner.markAsFlushCandidate();
                throw new XQERuntimeException(e);
            }
        }
        final Object defaultValue = DMRMember.DEFAULT_BUSINESSKEY;
        if (propertyData != null) {
            final SALDynamicFieldsList dynamicFields =
                    (SALDynamicFieldsList) propertyData.get("DYNAMIC_FIELDS");
            if (!dynamicFields.containsFieldName(propName)) {
                dynamicFields.updateDynamicField(propName, defaultValue);
                // A record loaded from the engine is queued here so the added field is written at
                // the next flush; a record taken from the buffer is already queued.
                buffer.putIfAbsent((UniqueKey) key, propertyData);
                return defaultValue;
            } else {
                return dynamicFields.getFieldValue(propName);
            }
        }
        return null;

    }

    /**
     * Reports whether the member's record, pending or stored, already has the dynamic property. A
     * buffered record without the field still falls through to the engine check.
     */
    public boolean hasDynamicPropertyInCache(
            final MemberStorageKey key,
            final String propName,
            final Integer contextId) {

        if (objs == null) {
            return false;
        }

        ICacheableNameValueBasedContent propertyData;

        final ConcurrentMap<UniqueKey, ICacheableObject> buffer = objs.get(contextId);
        if (buffer != null) {
            propertyData = (ICacheableNameValueBasedContent) buffer.get(key);
            if (propertyData != null) {
                final SALDynamicFieldsList dynamicFields =
                        (SALDynamicFieldsList) propertyData.get("DYNAMIC_FIELDS");
                if (dynamicFields.containsFieldName(propName)) {
                    return true;
                }
            }
        }

        if (((UniqueKey) key).bInCache) {
            try {
                propertyData = (ICacheableNameValueBasedContent) cache.get(key);

                if (propertyData == null) {
                    return false;
                }

                final SALDynamicFieldsList dynamicFields =
                        (SALDynamicFieldsList) propertyData.get("DYNAMIC_FIELDS");
                if (!dynamicFields.containsFieldName(propName)) {
                    return false;
                } else {
                    return true;
                }
            } catch (final CacheException e) {
                objs = null;
                owner.markAsFlushCandidate();
                throw new XQERuntimeException(e);
            }
        }

        return false;
    }

    /**
     * Adds a dynamic property only if it is absent and never overwrites. A buffered record is
     * changed in place and needs no requeue; a record loaded from the engine is changed and then
     * queued for the next flush. Nothing happens without an open buffer, or when neither place
     * holds the member.
     */
    public void setDynamicPropertyIfNotExist(
            final MemberStorageKey key,
            final String propName,
            final Object propValue,
            final Integer contextId) {

        if (objs == null) {
            return;
        }

        ICacheableNameValueBasedContent propertyData;

        final ConcurrentMap<UniqueKey, ICacheableObject> buffer = objs.get(contextId);
        if (buffer == null) {
            return;
        }

        propertyData = (ICacheableNameValueBasedContent) buffer.get(key);

        if (propertyData != null) {
            final SALDynamicFieldsList dynamicFields =
                    (SALDynamicFieldsList) propertyData.get("DYNAMIC_FIELDS");
            if (!dynamicFields.containsFieldName(propName)) {
                dynamicFields.updateDynamicField(propName, propValue);

            }
        } else if (((UniqueKey) key).bInCache) {
            try {
                propertyData = (ICacheableNameValueBasedContent) cache.get(key);

                if (propertyData == null) {
                    return;
                }

                final SALDynamicFieldsList dynamicFields =
                        (SALDynamicFieldsList) propertyData.get("DYNAMIC_FIELDS");
                if (!dynamicFields.containsFieldName(propName)) {
                    dynamicFields.updateDynamicField(propName, propValue);
                    buffer.putIfAbsent((UniqueKey) key, propertyData);
                }
            } catch (final CacheException e) {
                objs = null;
                owner.markAsFlushCandidate();
                throw new XQERuntimeException(e);
            }
        }
    }

    public String getLevelUniqueName() {
        return levelUniqueName;
    }

    /**
     * Counts every child entry across all parents, the root included; inserts made while the sum
     * runs may or may not be counted.
     */
    public int getNumberOfMembers() {
        int count = 0;
        for (final ConcurrentMap<String, UniqueKey> members : membersInLevel.values()) {
            count += members.size();
        }
        return count;
    }

    /**
     * Returns the live maps, not copies: index 0 is the parent-to-children map and index 1 the
     * per-context buffers, which is null after close or a failure.
     */
    public Object[] getTempObjects() {
        final Object[] tempObj = new Object[2];
        tempObj[0] = membersInLevel;
        tempObj[1] = objs;
        return tempObj;
    }

    /**
     * Ids come from the owner's counter, the same source this class uses when creating keys.
     */
    public int getNewMemberID() {
        return owner.getNewMemberID();
    }

}
