/*
 * Wraps a Value so that hash-based grouping matches entries by exactlyEquivalent instead of the
 * value's own equals. Most IValue calls are forwarded to the wrapped value, so changes such as
 * setNull or copyFrom alter the shared wrapped object. equals, hashCode and both hashKey methods
 * define the matching, while compareTo and toJSON throw UnsupportedOperationException.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

/**
 * Support class for XQE SQL grouping and partitioning.
 * 
 * This is just a wrapper around a Value that provides a means of override hashcode and equals
 * to support exact matches. These values match on data type and isExactlyEquivalent logic vs. SQL logic.
 *
 */
public class ExactMatchValue implements IValue
{
    /**
     * Held by reference, not copied, so the caller and this wrapper share one object.
     */
    private Value wrappedValue;

    public ExactMatchValue(Value theValue)
    {
        wrappedValue = theValue;
    }

    /**
     * Returns the wrapped value's own copy, so the result carries no ExactMatchValue wrapper.
     */
    @Override
    public Object copy() throws UnsupportedOperationException
    {
        return wrappedValue.copy();
    }

    @Override
    public void copyFrom(IValue value) throws UnsupportedOperationException
    {
        wrappedValue.copyFrom(value);
    }

    @Override
    public int fastHash()
    {
        return wrappedValue.fastHash();
    }

    @Override
    public IDataType getDataType()
    {
        return wrappedValue.getDataType();
    }

    /**
     * Returning the wrapper rather than the wrapped value makes hash containers keyed by hashKey
     * use this class's equals and hashCode.
     */
    @Override
    public Object hashKey()
    {
        // Return this object
        return this;
    }

    /**
     * The collator is ignored, so exact matching never applies collation.
     */
    @Override
    public Object hashKey(Collator collator)
    {
        // Return this object
        return this;
    }

    @Override
    public boolean isMetadata()
    {
        return wrappedValue.isMetadata();
    }

    @Override
    public boolean isNull()
    {
        return wrappedValue.isNull();
    }

    @Override
    public boolean isPrimitive()
    {
        return wrappedValue.isPrimitive();
    }

    @Override
    public boolean isResultSet()
    {
        return wrappedValue.isResultSet();
    }

    @Override
    public void setNull()
    {
        wrappedValue.setNull();
    }

    @Override
    public int sizeOf()
    {
        return wrappedValue.sizeOf();
    }

    @Override
    public void toXML(XMLWriter xmlWriter)
    {
        wrappedValue.toXML(xmlWriter);
    }

    @Override
    public Object toJSON()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Ordering is unsupported, so the wrapper cannot be sorted.
     */
    @Override
    public int compareTo(Object o)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * A bare Value is accepted too, so a lookup with the unwrapped value can match; any other type
     * is unequal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ExactMatchValue)
        {
            return wrappedValue.exactlyEquivalent(((ExactMatchValue)o).wrappedValue);
        }
        if (o instanceof Value)
        {
            return wrappedValue.exactlyEquivalent((Value)o);
        }

        return false;
    }

    /**
     * Delegates so a wrapper hashes the same as its wrapped value.
     */
    @Override
    public int hashCode()
    {
        return wrappedValue.hashCode();
    }

    @Override
    public void release()
    {
        wrappedValue.release();
    }

    public Value getWrappedValue()
    {
        return wrappedValue;
    }

}
