/*
 * Keeps Referenceable objects in insertion order in the wrapped ArrayList, while m_map maps each
 * name to its list position for lookup by name. Adding refuses a second object with a name already
 * present but always accepts nameless objects, which are never indexed. Every removal path
 * rebuilds the index from the list, because removing an object shifts the positions of the objects
 * after it.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The {@link ReferenceableSetElem} is a SortedMap and a List of Referenceable
 * objects identified by their names.
 * 
 * @param <T>
 *            a Referenceable object
 * 
 */
public class ReferenceableSetElem<T extends Referenceable> extends CollectionAddDecorator<T> implements
        ReferenceableSet<T>
{

    /**
     * Maps each name to its zero-based list position; the map is sorted by name, which is also the
     * order toString() prints.
     */
    private SortedMap<String,Integer> m_map = new TreeMap<String,Integer>();

    public ReferenceableSetElem()
    {
        super (new ArrayList<T>());
    }

    /**
     * Walks the list up to the stored position instead of indexing it: for position 2 the loop
     * runs with objectIdx -1, 0 and 1, so the third object is returned. An unknown name gives
     * null.
     */
    public T find(String objectName)
    {
        T retVal = null;
        Integer objectPosition = m_map.get(objectName);
        if (objectPosition != null)
        {
            Iterator<T> sourceIter = super.iterator();
            for (int objectIdx = -1; sourceIter.hasNext() && (objectPosition.intValue() > objectIdx); objectIdx++)
            {
                retVal = sourceIter.next();
            }
        }
        return retVal;
    }

    public boolean add(T o)
    {
        String objectName = o.objectName();
        boolean badded = false;
        // Nameless objects skip the index, so any number of them can be added, but find() cannot
        // return them.
        if (o.objectName() == null)
        {
            badded = true;
            super.add(o);
        }
        else
        {
            Integer foundIndex = m_map.get(objectName);
            badded = (foundIndex == null);
            if (badded)
            {
                super.add(o);
                // The new object is at the end, so its position is size()-1 after the add; for
                // example, the first object added to an empty set gets 0, and earlier nameless
                // objects count toward the position.
                m_map.put(objectName, super.size() - 1);
            }
        }
        return badded;
    }

    public boolean addAll(Collection<? extends T> c)
    {
        boolean bAdded = false;
        Iterator<? extends T> cIter = c.iterator();
        while (cIter.hasNext())
        {
            T currentObject = cIter.next();
            if (add(currentObject))
            {
                bAdded = true;
            }
        }
        return bAdded;
    }

    public void clear()
    {
        m_map.clear();
        super.clear();
    }
    
    public boolean remove(Object o)
    {
        boolean bRemoved = super.remove(o);
        rebuildMap();
        return bRemoved;
    }

    private void rebuildMap()
    {
        m_map.clear();
        int objectIdx = 0;
        for (Iterator<T> sourceIter = super.iterator(); sourceIter.hasNext(); objectIdx++)
        {
            String objectName = sourceIter.next().objectName();
            // Only the first object with a given name is indexed, which matches add(), since add()
            // never lets a duplicate name in.
            if (objectName != null && !m_map.containsKey(objectName))
            {
                m_map.put(objectName, objectIdx);
            }
        }
    }

    public boolean removeAll(Collection<?> c)
    {
        boolean bRemoved = super.removeAll(c);
        rebuildMap();
        return bRemoved;
    }
    
    public boolean retainAll(Collection<?> c)
    {
        boolean bChanged = super.retainAll(c);
        rebuildMap();
        return bChanged;
    }    
    
    public T find(Referenceable referenceable)
    {
        return referenceable == null ? null : find(referenceable.objectName());
    }

    /**
     * 
     * @return String representation of the list
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("{");
        for (String k : m_map.keySet())
        {
            buffer.append(k);
            buffer.append(":");
            buffer.append(m_map.get(k));
        }
        buffer.append("}");
        return buffer.toString();
    }

}
