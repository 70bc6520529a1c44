/*
 * Stores booleans in a Trove byte list, turning each value into a byte with PrimitiveUtil.getByte
 * on the way in and back with PrimitiveUtil.getBoolean on the way out. The one backing list holds
 * all state, so order, duplicates and size follow that list.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.list.array.TByteArrayList;

/**
 * Wrapper for Trove's TByteArrayList to manage boolean data.
 */
public class ArrayListBoolean
{
    private TByteArrayList booleanArrayList;
    
    /**
     * Creates empty list.
     */
    public ArrayListBoolean()
    {
        booleanArrayList = new TByteArrayList();
    }
    
    public boolean add(boolean value)
    {
        return booleanArrayList.add(PrimitiveUtil.getByte(value));        
    }
    
    public boolean contains(boolean value)
    {
        return booleanArrayList.contains(PrimitiveUtil.getByte(value));
    }
    
    public boolean isEmpty()
    {
        return booleanArrayList.isEmpty();
    }
    
    public int size()
    {
        return booleanArrayList.size();
    }
    
    public void clear()
    {
        booleanArrayList.clear();
    }
    
    public boolean remove(boolean entry)
    {
        // Removes the first stored byte equal to the converted value, not an element at an index,
        // and returns false if there is none.
        return booleanArrayList.remove(PrimitiveUtil.getByte(entry));
    }
    
    public IteratorBoolean iterator()
    {
        return new IteratorBoolean(booleanArrayList.iterator());
    }
    
    public boolean get(int offset)
    {
        // offset must be in 0..size()-1.
        return PrimitiveUtil.getBoolean(booleanArrayList.get(offset));
    }
    
    public boolean addAll(ArrayListBoolean booleanArray)
    {
        // Appends the other list's stored bytes without converting them again, which works because
        // both lists encode values the same way.
        return booleanArrayList.addAll(booleanArray.booleanArrayList);
    }
}
