package com.norbevia.xqe.util;

import com.norbevia.xqe.util.apache.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public interface IOrderedMap<V> extends Cloneable, Iterable<V> {

    /**
     * Obtain a write lock on the map
     */
    public void lock();

    /**
     * Release the write lock on the map
     */
    public void unlock();

    /**
     * The interface defines no rule on whether changes to this list affect the map.
     */
    public ArrayList<V> getList();

    /**
     * May be called to fix the insertion order of the list (i.e. make it
     * immutable).
     * 
     */
    public void fixate();

    /**
     * Adds the list-like subset of implemented methods of List.
     * 
     * @see java.util.List#listIterator()
     */
    public ListIterator<V> listIterator();

    public ListIterator<V> listIterator(int index);

    public int lastIndexOf(V pMember);

    public List<V> subList(int fromIndex, int toIndex);

    /**
     * Removes the element at the specified position in this Map. Shifts any
     * subsequent elements to the left. Note that this is an expensive
     * operation. So for very large lists it may be better to collect all
     * targetted elements and then use retainAll() instead.
     * 
     * @param index
     *            the position of the element to be removed.
     * @return the element that was removed from the list.
     */
    public V remove(int index);

    public boolean remove(V pMember);

    /**
     * Keeps only the listed elements, the bulk alternative to calling remove(int) many times.
     */
    public boolean retainAll(Collection<V> pKeysToRetain);

    /**
     * Adds the element at the given position index. The String key is
     * calculated (and the object added to the hashmap) keyed by the key value
     * returned by orderableKey(object).
     * 
     * @param index
     *            the index at which to add element
     * @param pMember
     *            the element to add
     */
    public void add(int index, V pMember);

    public V set(int index, V pMember);

    /**
     * How duplicate keys are handled is left to the implementation.
     */
    public boolean add(V pMember);

    /**
     * Returns the key associated with an object for use in the ordered list.
     * Defaults to the toString method, but you may override as you wish.
     * 
     * @param pMember
     *            the object whose key we wish to determine
     * @return the object's key in the Map or list.
     */
    public String getObjectKey(V pMember);

    public void clear();

    public Iterator<V> iterator();

    /**
     * Rather than obtain members from the linked list directly, this method is
     * available to obtain a value using its unique key.
     * 
     * @param key
     *            (object's toString) of the Map member we want to retrieve.
     * @return the Map member for <CODE>key</CODE>. null if the member cannot be
     *         found.
     */
    public V get(String key);

    public V get(int index);

    /**
     * Keys come from getObjectKey, which defaults to toString.
     */
    Set<String> keySet();

    int indexOf(V object);

    public boolean contains(String key);

    /**
     * Add the Map member to the collection, using pMember's <CODE>toString()
     * </CODE> method as key.
     * 
     * @param pMember
     *            the Map member to add.
     */
    public void put(Named pMember);

    /**
     * If sKey is the same as an existing key then it is overwritten and the old
     * object is removed from the linked list.
     * 
     * @param sKey
     * @param oObject
     */
    public void put(String sKey, V oObject);

    /**
     * Each element is keyed through getObjectKey.
     */
    public void putAll(Collection<V> pCollection);

    public void putAll(IOrderedMap<V> pMap);

    public int size();

    /**
     * Returns an array of the values in this map.
     * 
     * @return an array of the values in this Map.
     */
    public V[] toArray();

    /**
     * Follows the Collection.toArray(T[]) contract for the array passed in.
     */
    Object[] toArray(Object[] array);

    /**
     * Returns an ArrayList containing just the values in this Map.
     * 
     * @return an ArrayList containing the values.
     */

    public ArrayList<V> toArrayList();

    /**
     * The copy method is a independent implementation on all sub-classes (object
     * specific), and a non-deep copy (so the objects still point to the same
     * references).
     * 
     * @return a copy of this Map.
     */
    public Object copy();

    /**
     * A standard ordered-map only allows unique keys in a map. However,
     * SQL-related objects often have to deal with column names or query item
     * names that are ambiguous in their original form. This method does a
     * case-insensitive search and returns ALL OrderableObjectables that match
     * this key.
     * 
     * @param key
     *            to search in the map.
     * @return a collection of all matching objects, or an empty list.
     */
    List<V> getDuplicates(String key);

    /**
     * This needs to be done in order for us to get things sorted. Please use it
     * with care since it will sort the list based on the comparator that you
     * are passing in. The recommended way is to pass in a comparator which has
     * natural ordering.
     * 
     * @param comparator
     *            the comparator used to sort the list.
     */
    public void sort(Comparator<V> comparator);

}
