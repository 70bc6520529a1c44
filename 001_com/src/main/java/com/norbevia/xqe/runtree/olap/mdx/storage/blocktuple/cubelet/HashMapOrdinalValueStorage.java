/*
 * Keeps ordinal values in a hash map in which each stored OrdinalValue is both key and value, so a
 * lookup with a probe object finds the stored entry and copies its value into the probe. Entries
 * are added until fixImpl wraps the map as read-only. Lookups depend on OrdinalValue's equals and
 * hashCode, and access by index throws.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.util.JavaObjectMemorySize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This stores {@link OrdinalValue} objects in a hash map keyed by the ordinal value.
 *
 */
public class HashMapOrdinalValueStorage extends BaseOrdinalValueStorage 
{
    private Map<OrdinalValue, OrdinalValue> values;
    
    protected HashMapOrdinalValueStorage() 
    {
        values = new HashMap<OrdinalValue, OrdinalValue>(512);
    }

    /**
     * @see BaseOrdinalValueStorage#getImpl(OrdinalValue)
     */
    @Override
    public boolean getImpl( OrdinalValue ordinalValue ) 
    {
        OrdinalValue value = values.get(ordinalValue);
        // On a miss the probe is returned unchanged, so callers must rely on the false result and
        // not on its value.
        if (value == null) {
            return false;
        }
        else 
        {
            ordinalValue.setValue(value.getValue());
            return true;
        }
    }

    /**
     * @see BaseOrdinalValueStorage#putImpl(OrdinalValue)
     */
    @Override
    public void putImpl( OrdinalValue ordinalValue ) 
    {
        // An equal key already present keeps its original key object, but its mapped value is
        // replaced.
        values.put(ordinalValue, ordinalValue);
    }

    @Override
    public void fixImpl() 
    {
        // After this, any further putImpl throws UnsupportedOperationException from the
        // unmodifiable wrapper.
        values = Collections.unmodifiableMap(values);
    }


    /* (non-Javadoc)
     * @see BaseOrdinalValueStorage#estimateSizeToHoldValues()
     */
    @Override
    protected long estimateSizeToHoldValues() 
    {
        // For 10 entries this is getJavaObjectSize(0, 10) plus 10 times getJavaObjectSize(0, 2).
        return JavaObjectMemorySize.getJavaObjectSize(0, values.size()) + JavaObjectMemorySize.getJavaObjectSize(0, 2) * values.size();
    }


    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.IOrdinalValueStorage#get(int, com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue)
     */
    @Override
    public OrdinalValue get(int index, OrdinalValue ordinalValue) 
    {
        throw new UnsupportedOperationException("The get(int, OrdinalValue) method is not yet implemented");
    }


    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.IOrdinalValueStorage#getIndex(com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue)
     */
    @Override
    public int getIndex(OrdinalValue ordinalValue) 
    {
        throw new UnsupportedOperationException("The getIndex(OrdinalValue) method is not yet implemented");
    }

}
