/*
 * Holds longs in a Trove TLongArrayList behind the ICollectionLong interface. Single-value calls
 * forward to the backing list, while addAll walks any ICollectionLong through its IteratorLong.
 * Because of that walk, addAll accepts collections other than this class.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.list.array.TLongArrayList;

public class ArrayListLong implements ICollectionLong
{
    private TLongArrayList longArrayList;
    
    public ArrayListLong()
    {
        longArrayList = new TLongArrayList();
    }
    
    @Override
    public boolean add(long value)
    {
        return longArrayList.add(value);
    }
    
    @Override
    public boolean contains(long value)
    {
        return longArrayList.contains(value);
    }
    
    @Override
    public boolean isEmpty()
    {
        return longArrayList.isEmpty();
    }
    
    @Override
    public int size()
    {
        return longArrayList.size();
    }
    
    @Override
    public void clear()
    {
        longArrayList.clear();
    }
    
    @Override
    public boolean remove(long entry)
    {
        // entry is a value, not an index: the first equal element is removed, and false is
        // returned if none matches.
        return longArrayList.remove(entry);
    }
    
    @Override
    public IteratorLong iterator()
    {
        return new IteratorLong(longArrayList.iterator());
    }
    
    public long get(int offset)
    {
        return longArrayList.get(offset);
    }
    
    @Override
    public boolean addAll(ICollectionLong longCollection)
    {
        // The source is read only through its iterator, so any ICollectionLong can be appended, in
        // iteration order.
        IteratorLong iter = longCollection.iterator();
        // Stays false when the source is empty, so appending an empty collection returns false.
        boolean collectionModified = false;
        while (iter.hasNext())
        {
            if (longArrayList.add(iter.next()))
            {
                collectionModified = true;
            }
        }
        
        return collectionModified;
    }
}
