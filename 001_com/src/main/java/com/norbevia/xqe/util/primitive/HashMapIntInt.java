package com.norbevia.xqe.util.primitive;

import gnu.trove.map.hash.TIntIntHashMap;

/**
 * A map that can associate primitive int keys to primitive int values.
 * This implementation provides no guarantee to the order of the map.
 */
public class HashMapIntInt
{
    /**
     * The underlying hash map of int to int.
     */
    private TIntIntHashMap intToIntHashMap;
    
    /**
     * Primitive hash map.
     */
    public HashMapIntInt()
    {
        // Uses the library's default no-entry key and value.
        this.intToIntHashMap = new TIntIntHashMap();
    }

    /**
     * Create a new instance that uses the given primitives to represent absent keys and values.
     * The no entry value is returned when a key is not in the map.
     * @param newNoEntryKey the no entry key.
     * @param newNoEntryValue the no entry value.
     */
    public HashMapIntInt(int newNoEntryKey, int newNoEntryValue)
    {
        // Initial capacity 10, with a load factor of 0.5 that makes the map resize once it is half
        // full.
        this.intToIntHashMap = new TIntIntHashMap(10, 0.5f, newNoEntryKey, newNoEntryValue);
    }

    /**
     * The map's no entry key value.
     * @return the value.
     */
    public int getNoEntryKey()
    {
        return this.intToIntHashMap.getNoEntryKey();
    }
    
    /**
     * The map's no entry value.
     * @return the value.
     */
    public int getNoEntryValue()
    {
        return this.intToIntHashMap.getNoEntryValue();
    }

    /**
     * Add the given key value pair.
     * @param key the entry's key.
     * @param value the entry's value.
     * @return the value previously associated with the key, or the no entry value if there was none.
     */
    public int put(int key, int value)
    {
        // The same no-entry value comes back for a new key and for a key that held that value.
        return this.intToIntHashMap.put(key, value);
    }

    /**
     * Obtains the value associated with the given key.
     * @param key the entry's key.
     * @return the value associated with the key or the no-entry value if not found.
     */
    public int get(int key)
    {
        // An absent key returns the no-entry value. Where that value can also be stored,
        // containsKey is needed to tell the two cases apart.
        return this.intToIntHashMap.get(key);
    }

    /**
     * Checks if the given key exists in the map.
     * @param key the entry's key.
     * @return a flag to indicate if the key exists.
     */
    public boolean containsKey(int key)
    {
        return this.intToIntHashMap.containsKey(key);
    }

    /**
     * A flag indicating that the map is empty or not.
     * @return a flag to indicate if the map is empty.
     * {@code true} if map is empty. {@code false} if not empty.
     */
    public boolean isEmpty()
    {
        return this.intToIntHashMap.isEmpty();
    }

    /**
     * The number of entries in this map.
     * @return the number of entries.
     */
    public int size()
    {
        return this.intToIntHashMap.size();
    }

    /**
     * Clear the map.
     */
    public void clear()
    {
        this.intToIntHashMap.clear();
    }

}
