package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.xqe.cache.ICacheFaultHandler;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.storage.BTreeCacheStorage;
import com.norbevia.xqe.cache.util.CacheableNameValueBasedArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents a key that is used for the cache.
 * The two parts of the key is placed into a 64 bit long. These two parts
 * consist of:
 * - metadatParentId: This is a 28 bit integer id of either
 * a dimension or a hierarchy
 * - memberChildId:
 * Id of a child of either a dimension or a hierarchy.
 * The MetadataCacheKey is used in the Cache, therefore, it follows the rules
 * for keys in Cache.
 */

public class MetadataCacheKey implements ICacheKey {

    private static final long serialVersionUID = 4369142657662043463L;

    /**
     * KEY_ID keeps the low 28 bits, so the key type nibble is dropped when the parent id is read
     * back.
     */
    private static final int  KEY_ID = 0x0FFFFFFF;
    // mask for the 28 bit parent id in the upper 32 bits
    private static final long KEYLONG_ID = 0x0FFFFFFF00000000L;
    /**
     * Multiplier for hashCode, which hashes only the low 32 bits of the key value.
     */
    private static final int NUMBER_61 = 61;

    // key type flags kept in the highest nibble
    private static final long MEMBER_KEY = 0x1000000000000000L;
    private static final long LEVEL_KEY = 0x2000000000000000L;
    
    private static int maxMembers;
    static {
        // With no property set, the divisor is Integer.MAX_VALUE, so every non-negative child id
        // stays in sub-partition 0.
        maxMembers = Integer.MAX_VALUE;
        String max = System.getProperty("MAX_MEMBERS_PER_CACHE_FILE");
        if (max != null) {
            // A non-numeric value throws NumberFormatException during class initialization, and
            // zero makes getPartition divide by zero.
            maxMembers = Integer.parseInt(max);
        }
    }
    
    // Keeps track of the value in the key
    private long keyValue;

    // Class type of Object being cached for this object
    private static Class<?> cachedClass;

    static {
        cachedClass = CacheableNameValueBasedArray.class;
    }

    /**
     * Default constructor, this sets the key to an invalid value
     */
    public MetadataCacheKey() {
        // -1 sets every bit, so it matches no member or level key built by the other constructors.
        this.keyValue = -1;
    }

    /**
     * Constructor which sets the value directly.
     */
    public MetadataCacheKey(long aKeyValue) {
        this.keyValue = aKeyValue;
    }

    /**
     * Index into the Cache object using the metadatParentId and metadatChildId
     */
    public MetadataCacheKey(int metadataParentId, int metadataChildId) {
        // metadataParentId is in the upper 32 bits below the key type nibble,
        // and the metadataChildId is in the lower 32 bits.
        this.keyValue = (((long) metadataParentId << 32) & KEYLONG_ID)
                | (metadataChildId & 0xFFFFFFFFL) | MEMBER_KEY;
    }
    
    /**
     * Index into the Cache object using the level id
     */
    public MetadataCacheKey(int levelId) {
	    // A negative levelId is sign-extended and fills the upper 32 bits, which overwrites the
	    // LEVEL_KEY flag.
	    this.keyValue = levelId | LEVEL_KEY;
    }

    /**
     * @return parent id of cache object
     */
    public int getMetadataParentId() {
        // For a level key the result is 0, so all level keys fall in partition "0".
        return (int) ((keyValue >> 32) & KEY_ID);
    }

    /**
     * @return child id of cache object
     */
    public int getMetadataChildId() {
        // (int) masking operation will automatically discard the 32 MSB bits
        return (int) keyValue;
    }

    /**
     * Keys are equal when their key values are equal.
     */
    public boolean equals(final Object obj) {

        if ( this == obj ) {
            return true;
        }

        try {
            // A null obj also ends up here; the cast passes and reading keyValue throws
            // NullPointerException, which is not caught.
            return this.keyValue == ((MetadataCacheKey) obj).keyValue;
        } catch (ClassCastException cce) {
            return false;
        }

    }

    /**
     * Simply hashes on the value and returns it.
     */
    public int hashCode() {
        // Only the low 32 bits are hashed, so member keys that differ only in parent id or key
        // type collide.
        return (int) this.keyValue * NUMBER_61;
    }

    public void writeToStream(ObjectOutputStream stream) throws IOException {
        // Exactly 8 bytes are written; readFromStream has to read them back in the same order.
        stream.writeLong(keyValue);
    }

    public void readFromStream(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        this.keyValue = stream.readLong();
    }

    /**
     * @return the value stored by the key
     */
    public long getKeyValue() {
        return this.keyValue;
    }

    public ICacheKey cloneKey() {
        // The same instance is returned, which only works while keyValue is left unchanged after
        // the key is stored.
        return this;
    }

    public ICacheFaultHandler getFaultHandler() {
        return null;
    }

    public byte[] getBytes() {
        return BTreeCacheStorage.convertLong(this.keyValue);
    }

    public Class<?> getCacheableObjectClass() {
        // This reads the shared static, so setCachedClass changes the result for every key,
        // including existing ones.
        return MetadataCacheKey.cachedClass;
    }

    public static void setCachedClass( Class<?> clazz ) {
        MetadataCacheKey.cachedClass = clazz;
    }

    public int compareTo(ICacheKey o) {
        if ( o.getClass() != this.getClass() ) {
            // Keys of another class always sort after this one, so the result is not antisymmetric
            // across classes.
            return 1;
        }

        Long value = new Long(this.keyValue);
        return value.compareTo(Long.valueOf(((MetadataCacheKey)o).keyValue));
    }

    public long getLong() {
        return this.keyValue;
    }

    /**
     * Metadata objects grouped by metadataParentId
     */
    public Object getPartition() {
        String partition = Integer.toString(getMetadataParentId());
        // A negative child id gives a negative sub-partition, e.g. "7.-1" when maxMembers is 1000
        // and the child id is -5.
        int subPartition = getMetadataChildId() / maxMembers;

        // Example: maxMembers 1000 and child id 2500 give "7.2" for parent 7, while child id 999
        // gives plain "7".
        if(subPartition == 0) {
            return partition;
        } else {
            return partition + "." + subPartition;
        }
    }
}
