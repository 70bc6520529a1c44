/*
 * Variant of the array-backed map whose set of ids is fixed when it is built. put can change the
 * values of those ids but rejects any other name, so the arrays never grow. The caller supplies
 * the id array, which must be sorted ascending, as getIdsForProps returns it.
 */
package com.norbevia.xqe.cache.util;

import com.norbevia.xqe.cache.ICacheKey;

import java.util.Arrays;
import java.util.Map;

/**
 * This is same as CacheableNameValueBasedArray except that this requires a call to getIdsForProps prior
 * to construct. This is to force the use of this class is correct.
 *
 */
public class CacheableNameValueBasedArrayImmutableKeys
        extends CacheableNameValueBasedArray {

    protected static final long serialVersionUID = 1763751091792259148L;

    public CacheableNameValueBasedArrayImmutableKeys() {
        super();
    }

    public CacheableNameValueBasedArrayImmutableKeys(ICacheKey key,
            int[] ids,
            Map<String, Object> nameValueContent) {
        cacheKey = key;
        // The ids array is kept as given, not copied. valueArray starts with a null slot for each
        // id, and addContent then fills the slots.
        idArray = ids;
        valueArray = new Object[ids.length];
        addContent(nameValueContent);
    }

    @Override
    public void addContent(Map<String, Object> nameValueContent) {
        // Each entry goes through put, so a name outside the fixed ids throws
        // UnsupportedOperationException.
        for (Entry<String, Object> entry : nameValueContent.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object put(String key, Object value) {
        Integer id = nameToId(key);
        int index = Arrays.binarySearch(idArray, id);
        if (index >= 0) {
            Object oldValue = valueArray[index];
            valueArray[index] = value;
            return oldValue;
        }
        throw new UnsupportedOperationException(
                "Cannot put key '" + key + "' since it's id is not already in the map.");
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sorts the ids and rewrites props in place into the same order, so props[i] names the slot
     * for ids[i]. For props {"x", "y"} with ids 7 and 3, ids becomes [3, 7] and props becomes
     * {"y", "x"}.
     */
    public static int[] getIdsForProps(String[] props) {
        int[] ids = new int[props.length];
        int i = 0;
        for (String prop : props) {
            ids[i++] = nameToId(prop);
        }
        Arrays.sort(ids);
        for (i = 0; i < ids.length; i++) {
            props[i] = idToName(ids[i]);
        }
        return ids;
    }
}
