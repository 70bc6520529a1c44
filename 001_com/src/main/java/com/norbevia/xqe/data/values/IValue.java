package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

/**
 * Common contract for all values. Comparable takes Object, so implementations cast the argument to
 * their own type.
 */
public interface IValue extends Comparable<Object>, IReleasable
{
    public IDataType getDataType();

    public boolean isPrimitive();

    public boolean isMetadata();

    public boolean isResultSet();

    /**
     * @return true iff the value is null. False if this is not null -- could be an error or some other state like DIV_BY_ZERO
     */
    public boolean isNull();

    public void setNull();

    public void toXML(XMLWriter aStream);

    public Object toJSON();

    public Object copy();

    /* Copy from another IValue to this value without an allocation */
    public void copyFrom(IValue value);

    public Object hashKey();

    public Object hashKey(Collator collator);

    /**
     * A hash intended to be cheap; it may differ from hashCode.
     */
    public int fastHash();

    public int sizeOf();
}
