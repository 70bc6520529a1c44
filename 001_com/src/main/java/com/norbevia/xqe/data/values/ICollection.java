package com.norbevia.xqe.data.values;

import java.util.Collection;

/**
 * A collection of values that can be iterated.
 */
public interface ICollection extends Iterable<IValue>
{   
    public void set(Collection<IValue> list);
    
    public int size();

    /**
     * Only check if the key is exists, do not check the value part.
     */
    public boolean containsKey(Object key);
    
    /**
     * @return true if the collection is empty.
     */
    public boolean isEmpty();    
}
