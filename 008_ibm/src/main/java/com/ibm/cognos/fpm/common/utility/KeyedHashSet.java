package com.ibm.cognos.fpm.common.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set that gives each item a small int key (0, 1, 2, ... in the order items are added), so
 * callers can hold the key instead of the item.
 */
public class KeyedHashSet<T>
{
    private final Map<T, Integer> mKeys;
    private final List<T> mItems;

    public KeyedHashSet(int initialCapacity)
    {
        mKeys = new HashMap<T, Integer>(initialCapacity);
        mItems = new ArrayList<T>(initialCapacity);
    }

    /**
     * @return the key of the item, added now if it wasn't in the set.
     */
    public synchronized int addAndReturnKey(T item)
    {
        // The lookup and the add share one lock, so two threads adding the same item get the same
        // key.
        Integer key = mKeys.get(item);
        if (key == null)
        {
            // The key is the item's index in mItems. Nothing is ever removed, so keys stay valid
            // and dense.
            key = Integer.valueOf(mItems.size());
            mKeys.put(item, key);
            mItems.add(item);
        }
        return key.intValue();
    }

    /**
     * @return the key of the item, or -1 when it isn't in the set.
     */
    public synchronized int getKey(T item)
    {
        Integer key = mKeys.get(item);
        return key == null ? -1 : key.intValue();
    }

    /**
     * @return the item with the key.
     */
    public synchronized T get(int key)
    {
        // A key that was never handed out throws IndexOutOfBoundsException.
        return mItems.get(key);
    }

    public synchronized int size()
    {
        return mItems.size();
    }
}
