/*
 * Holds ints in a Trove TIntArrayList and exposes them through ICollectionInt, plus index-based
 * get/set, bulk append and array export. Every call forwards to the one backing list, and
 * iterator() wraps that list's iterator in an IteratorInt.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.list.array.TIntArrayList;

/**
 * Wrapper for TIntArrayList with additional methods.
 */
public class ArrayListInt implements ICollectionInt
{
    private TIntArrayList intArrayList;
    
    public ArrayListInt()
    {
        intArrayList = new TIntArrayList();
    }
    
    /**
     * initialSize sets the starting capacity only; the list still starts empty, so size() is 0.
     */
    public ArrayListInt(int initialSize)
    {
        intArrayList = new TIntArrayList(initialSize);
    }
    
    @Override
    public boolean add(int value)
    {
        return intArrayList.add(value);
    }
    
    @Override
    public boolean contains(int value)
    {
        return intArrayList.contains(value);
    }
    
    @Override
    public boolean isEmpty()
    {
        return intArrayList.isEmpty();
    }
    
    @Override
    public int size()
    {
        return intArrayList.size();
    }
    
    @Override
    public void clear()
    {
        intArrayList.clear();
    }
    
    /**
     * Shrinks the backing capacity to the current size, which saves memory once the list is full.
     */
    public void trimToSize()
    {
        intArrayList.trimToSize();
    }
    
    @Override
    public boolean remove(int entry)
    {
        // entry is a value, not an index: the first equal element is removed, and false is
        // returned if none matches.
        return intArrayList.remove(entry);
    }
    
    @Override
    public IteratorInt iterator()
    {
        return new IteratorInt(intArrayList.iterator());
    }
    
    public int get(int offset)
    {
        return intArrayList.get(offset);
    }
    
    /**
     * Returns the value that was at offset before the write.
     */
    public int set(int offset, int value)
    {
        return intArrayList.set(offset, value);
    }
    
    public boolean addAll(ArrayListInt intArray)
    {
        // Appends all of the other list's values after this list's own, keeping their order.
        return intArrayList.addAll(intArray.intArrayList);
    }

	public int[] toArray()
	{		
		return intArrayList.toArray();
	}

	@Override
	public int[] toArray(int[] array)
	{
		return intArrayList.toArray(array);
	}
}
