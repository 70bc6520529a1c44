package com.ibm.cognos.aurora.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives each distinct item an id in the order items are first inserted (0, 1, 2, ...), so a
 * writer can send an item once and then only its id, and a reader inserting the same items in the
 * same order gets the same ids.
 */
public class Dictionary<T>
{
    private final Map<T, Integer> mIds = new HashMap<T, Integer>();
    private final List<T> mItems = new ArrayList<T>();

    /**
     * @return the id of the item if it was inserted before; -1 when it is new (it then gets the
     *         next id).
     */
    public int insert(T item)
    {
        Integer id = mIds.get(item);
        if (id != null)
        {
            return id.intValue();
        }
        // The new id is the list size before adding, so ids stay equal to list positions:
        // inserting a, b, a returns -1, -1, 0.
        mIds.put(item, Integer.valueOf(mItems.size()));
        mItems.add(item);
        return -1;
    }

    /**
     * @return the item with the id.
     */
    public T lookup(int id)
    {
        // An id never handed out throws IndexOutOfBoundsException.
        return mItems.get(id);
    }

    public int size()
    {
        return mItems.size();
    }
}
