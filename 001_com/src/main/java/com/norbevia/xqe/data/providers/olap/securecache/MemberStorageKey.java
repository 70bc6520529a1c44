/*
 * Packs a key type, a context id and an id into one long that serves as the cache key and drives
 * its equality, ordering, byte form and serialized form. The top four bits hold the type, the next
 * 28 bits the context id and the low 32 bits the id. Factory methods choose the type, and
 * accessors check the type before unpacking a field. Member and hierarchy keys carry context 0,
 * and getContextId throws for them.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheFaultHandler;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.StringKeyIndexerKey;
import com.norbevia.xqe.cache.storage.BTreeCacheStorage;
import com.norbevia.xqe.cache.util.CacheableNameValueBasedArray;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MemberStorageKey implements Serializable, ICacheKey {

    // masks used for read/writing long
    private static final long FIRST_INT_IN_LONG_BITMASK = 0x0fffffff00000000L;

    /**
     * Keeps the low 32 bits, which hold the id.
     */
    private static final long SECOND_INT_IN_LONG_BITMASK = 0xffffffffL;

    private static final int HASH_CODE_MAGIC_NUMBER = 61;

    private static final long serialVersionUID = 4369142657662043463L;

    private long keyValue;

    // Create keys unique for contexts

    private static final long KEY_TYPE_MASK = 0xf000000000000000L;

    /**
     * Type codes sit in the top four bits. Member-reference keys set the sign bit, so their long
     * values are negative and sort before every other type in compareTo.
     */
    protected static final long NON_CONTEXTUAL_MEM_KEY = 0x1000000000000000L;

    private static final long NON_CONTEXTUAL_HIE_KEY = 0x3000000000000000L;

    private static final long CONTEXT_KEY = 0x2000000000000000L;

    private static final long CONTEXT_LEVEL_KEY = 0x4000000000000000L;

    private static final long MEMBER_REF_KEY = 0x8000000000000000L;

    /**
     * Starts at -1, with all bits set, so its type bits match no defined type until readFromStream
     * or createKeyFromLong replaces the value.
     */
    public MemberStorageKey() {
        this.keyValue = -1;
    }

    /**
     * The context id is shifted up and masked to 28 bits, so larger context ids lose their top
     * bits; the id is OR-ed into the low half. Example: type CONTEXT_LEVEL_KEY, context 5 and id 7
     * give 0x4000000500000007.
     */
    private static long buildKeyValue(final long keyType, final int contextId, final int keyId) {
        return ((long) contextId << 32) & FIRST_INT_IN_LONG_BITMASK | keyId | keyType;
    }

    public int getContextId() {
        final long keyType = keyValue & KEY_TYPE_MASK;
        if ((keyType == NON_CONTEXTUAL_MEM_KEY) || (keyType == NON_CONTEXTUAL_HIE_KEY)) {
            throw new XQERuntimeException();
        } else {
            // Masking before the shift removes the type bits, so the result is never negative and
            // at most 0x0fffffff.
            return (int) ((keyValue & FIRST_INT_IN_LONG_BITMASK) >> 32);
        }
    }

    /**
     * Only member and member-reference keys carry a member id; any other type throws.
     */
    public int getMemberId() {
        final long keyType = keyValue & KEY_TYPE_MASK;
        if ((keyType == NON_CONTEXTUAL_MEM_KEY) || (keyType == MEMBER_REF_KEY)) {
            return (int) (keyValue & SECOND_INT_IN_LONG_BITMASK);
        } else {
            throw new XQERuntimeException();
        }
    }

    public boolean isMemberKey() {
        final long keyType = keyValue & KEY_TYPE_MASK;
        if (keyType == NON_CONTEXTUAL_MEM_KEY) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isHierarchyKey() {
        final long keyType = keyValue & KEY_TYPE_MASK;
        if (keyType == NON_CONTEXTUAL_HIE_KEY) {
            return true;
        } else {
            return false;
        }
    }

    protected MemberStorageKey(final long ktId, final int contextId, final int id) {
        keyValue = buildKeyValue(ktId, contextId, id);
    }

    public static MemberStorageKey createContextLevelKey(final int contextId, final int id) {
        return new MemberStorageKey(CONTEXT_LEVEL_KEY, contextId, id);
    }

    public static MemberStorageKey createMemberRefKey(final int contextId, final int id) {
        return new MemberStorageKey(MEMBER_REF_KEY, contextId, id);
    }

    public static MemberStorageKey createNonContextualKey(final int id) {
        return new MemberStorageKey(NON_CONTEXTUAL_MEM_KEY, 0, id);
    }

    public static MemberStorageKey createMemberKey(
            final StringKeyIndexerKey key,
            final int id) {
        return new MemberStorageMemberKey(key, id);
    }

    public static MemberStorageKey createHierarchyKey(final int id) {
        return new MemberStorageKey(NON_CONTEXTUAL_HIE_KEY, 0, id);
    }

    public static MemberStorageKey createContextKey(final int contextId) {
        return new MemberStorageKey(CONTEXT_KEY, contextId, 0);
    }

    public static MemberStorageKey createKeyFromLong(final long value) {
        final MemberStorageKey msKey = new MemberStorageKey();
        msKey.keyValue = value;
        return msKey;

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof MemberStorageKey) {
            return (keyValue == ((MemberStorageKey) obj).keyValue);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The cast applies before the multiply, so only the low 32 bits feed the hash. Keys that
        // differ only in type or context collide, and equals still tells them apart.
        return (int) keyValue * HASH_CODE_MAGIC_NUMBER;
    }

    public void writeToStream(final ObjectOutputStream out) throws IOException {
        out.writeLong(keyValue);
    }

    public void readFromStream(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.keyValue = in.readLong();
    }

    public long getKeyValue() {
        return keyValue;
    }

    public ICacheKey cloneKey() {
        // Returns the same instance, not a copy.
        return this;
    }

    public ICacheFaultHandler getFaultHandler() {
        return null;
    }

    public byte[] getBytes() {
        return BTreeCacheStorage.convertLong(keyValue);
    }

    public Class<?> getCacheableObjectClass() {
        return cachedClass;
    }

    /**
     * Static, so setCachedClass changes the reported record class for every key at once.
     */
    private static Class<?> cachedClass = CacheableNameValueBasedArray.class;

    public static void setCachedClass(final Class<?> clazz) {
        cachedClass = clazz;
    }

    /**
     * Keys of different concrete classes always compare as greater, so a plain key and a subclass
     * key with the same value are not ordered by value.
     */
    public int compareTo(final ICacheKey o) {
        if (o.getClass() != this.getClass()) {
            return 1;
        } else {
            final Long value = new Long(keyValue);
            return value.compareTo(((MemberStorageKey) o).keyValue);
        }

    }

    public long getLong() {
        return keyValue;
    }

    public Object getPartition() {
        return 0;
    }

    @Override
    public String toString() {
        return Long.toString(keyValue);
    }

    /**
     * Java serialization of this class's state goes through writeToStream, which a subclass may
     * override to append its own fields.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException, CacheException {
        writeToStream(out);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException, CacheException {
        readFromStream(in);
    }

}
