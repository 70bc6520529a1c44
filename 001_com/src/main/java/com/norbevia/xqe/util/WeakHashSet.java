package com.norbevia.xqe.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A Set whose elements are held only weakly: an element that nothing else references may vanish at
 * any time, so size, isEmpty and iteration can change without any call on this set. Backed by
 * WeakHashMap keys with a shared placeholder value; membership uses equals and hashCode.
 */
public class WeakHashSet<E> extends AbstractSet<E> implements Set<E> {

    /**
     * Single shared value for every key; only key presence matters.
     */
    private static final Object DUMMY_VALUE = new Object();
    private final Map<E, Object> mBackingMap;

    /**
     * Constructs a new instance.
     *
     */
    public WeakHashSet() {
        mBackingMap = new WeakHashMap<E, Object>();
    }

    /**
     * Constructs a new instance.
     */
    public WeakHashSet(final Collection<? extends E> c) {
        mBackingMap = new WeakHashMap<E, Object>();
        addAll(c);
    }

    /**
     * Adds the specified object to this set.
     *
     * @param o
     *            The object to add.
     * @return true if the object was not already present.
     */
    @Override
    public boolean add(final E o) {
        // Checking first keeps an existing key's entry untouched and gives the Set return
        // contract; put alone would also report nothing about prior presence.
        if (mBackingMap.containsKey(o)) {
            return false;
        }
        mBackingMap.put(o, DUMMY_VALUE);
        return true;
    }

    /**
     * Remove all previously added objects from this set.
     */
    @Override
    public void clear() {
        mBackingMap.clear();
    }

    /**
     * Test the presence of the specified object in this set.
     *
     * @param o
     *            Object to test.
     * @return <code>true</code> if the object is present, <code>false</code> otherwise.
     */
    @Override
    public boolean contains(final Object o) {
        return mBackingMap.containsKey(o);
    }


    /**
     * Test the presence of all objects in the the specified Collection in this set.
     *
     * @param c
     *                Collection of object to test.
     * @return <code>true</code> if all objects are present, <code>false</code> otherwise.
     */
    @Override
    public boolean containsAll(final Collection<?> c) {
        return mBackingMap.keySet().containsAll(c);
    }

    /**
     * Test if this set is empty.
     *
     * @return <code>true</code> if this set contains no objects,
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean isEmpty() {
        return mBackingMap.isEmpty();
    }

    /**
     * Returns an iterator over the elements in this set. The iterator does not
     * return elements in any particular order.
     *
     * @return Iterator<E>
     */
    @Override
    public Iterator<E> iterator() {
        // Iterates the WeakHashMap key set, so order is unspecified and entries whose keys were
        // collected do not appear.
        return mBackingMap.keySet().iterator();
    }

    /**
     * Remove the specified element from this set.
     *
     * @param o
     *            The object to remove.
     * @return <code>true</code> if the removal was successful,
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean remove(final Object o) {
        return mBackingMap.keySet().remove(o);
    }

    /**
     * Remove all object found in the specified collection from this set.
     *
     * @param c
     *            Collection of object to remove.
     * @return <code>true</code> if this set changed,
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean removeAll(final Collection<?> c) {
        return mBackingMap.keySet().removeAll(c);
    }

    /**
     * Retains only the elements in this set that are contained in the specified
     * collection. In other words, removes from this set all of its elements
     * that are not contained in the specified collection.
     *
     * @param c
     *                The collection of object to retain.
     * @return true if this set changed, false otherwise.
     */
    @Override
    public boolean retainAll(final Collection<?> c) {
        return mBackingMap.keySet().retainAll(c);
    }

    /**
     * Get the total size of this set.
     *
     * @return the number of elements
     */
    @Override
    public int size() {
        // May count entries whose keys were collected but not yet purged by the map.
        return mBackingMap.size();
    }

    /**
     * Returns an array containing all of the elements in this set.
     *
     * @return <code>Object[]</code> An array containing all of the elements in this set.
     */
    @Override
    public Object[] toArray() {
        return mBackingMap.keySet().toArray();
    }

    /**
     * Returns an array containing all of the elements in this set whose runtime type is
     * that of the specified array.
     *
     * @param a
     *            Array to be stored the set.
     * @return An array containing all of the elements in this set.
     */
    @Override
    public <T>T[] toArray(final T[] a) {
        return mBackingMap.keySet().toArray(a);
    }

    /**
     * @return String Converts the set of object into a <code>String</code>.
     */
    @Override
    public String toString() {
        return mBackingMap.keySet().toString();
    }
}
