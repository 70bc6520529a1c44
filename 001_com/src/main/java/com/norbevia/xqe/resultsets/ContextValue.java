/*
 * Binds a single IValue to a result-set context from ContextBase and forwards the IValue contract
 * to it: data type, kind flags, comparison, null handling, hashing, equality and XML output.
 * Comparison unwraps other ContextValues and sends numeric operands through compareToNumeric, so
 * the wider numeric type decides the order. copyFrom copies the base context and then either
 * copies into the held value or takes a copy of the source's. With no held value it reports itself
 * null, and setNull then does nothing.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

public class ContextValue extends ContextBase implements IValue {

    /**
     * For Serializable
     */
    static final long serialVersionUID = 0L;

    /**
     * Null until set by a constructor, setValue or copyFrom. getDataType, toString, hashCode,
     * hashKey and equals call it directly, so they need it set.
     */
    private IValue mValue;
    
    public ContextValue() {

    }
    
    public ContextValue(IValue aValue){
        mValue = aValue;
    }

    public IDataType getDataType() {
        return mValue.getDataType();
    }

    public boolean isMetadata() {
        return mValue.isMetadata();
    }

    public boolean isPrimitive() {
        return mValue.isPrimitive();
    }
    
    public boolean isResultSet() {
        return mValue.isResultSet();
    }

    /**
     * Returns -1 for any operand that is neither ContextValue nor IValue, so this value orders
     * before it.
     */
    public int compareTo(Object o) {
        if (o == this) {
            return 0;
        }
        if (o instanceof ContextValue) {
            // Only the other operand's value is tested for being numeric; otherwise the plain
            // compareTo of this value is used.
            if (((ContextValue)o).getValue() instanceof NumericValue) {
                return compareToNumeric(((ContextValue)o).getValue());
            }
            else {
                return getValue().compareTo(((ContextValue)o).getValue());
            }
        }
        if (o instanceof IValue) {
            if (o instanceof NumericValue) {
                return compareToNumeric((IValue)o);
            }
            else {
                return getValue().compareTo(o);
            }
        }
        
        return -1;
    }

    /**
     * Compares using the value whose CCL type code is higher, so the wider
     * numeric type does the comparison.
     */
    private int compareToNumeric(final IValue o) {

        final int myTypeCode = getValue().getDataType().getCCLTypeCode();
        final int otherTypeCode = o.getDataType().getCCLTypeCode();
        
        if (myTypeCode >= otherTypeCode) {
            return getValue().compareTo(o);    
        }
        // E.g. with type code 3 here and 5 there, the other value compares. If it is larger it
        // returns 1, which is negated to -1, so this value orders first.
        return (o.compareTo(getValue()) * -1);
    }

    public Object copy() {
        ContextValue value = new ContextValue();
        value.copyFrom(this);
        return value;
    }
    
    public void copyFrom(IValue dValue) {
        ContextValue sourceValue = null;
        try {
            sourceValue = (ContextValue)dValue;
        }
        catch (ClassCastException cce) {
            // Any source that is not a ContextValue is reported as a conversion error naming both
            // type names.
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, cce, dValue.getDataType().getTypeName(), dValue.toString(), getDataType().getTypeName());
        }
        super.copy(sourceValue);
        
        // A source without a value leaves this value unchanged rather than clearing it. An
        // existing held value is updated in place through copyFrom; otherwise this object takes
        // the source value's copy().
        if (sourceValue.getValue() != null) {
            if (mValue == null) {
                mValue = (IValue) sourceValue.getValue().copy();
            } else {
                mValue.copyFrom(sourceValue.getValue());
            }
        }
    }


    public void setValue(IValue val) {
        mValue = val;
    }

    public IValue getValue() {
        return mValue;
    }

    public boolean contextIsAMember() {
        return false;
    }

    public boolean contextIsAValue() {
        return true;
    }

    /**
     * With no member context, a null context is never a summary; otherwise the value is a summary
     * exactly when its rowset is not a detail rowset.
     */
    public boolean isSummary() {
        ContextMember aContextMember = getContextMember();
        if (aContextMember == null) {
            if (isNullContext()) {
                return false;
            }
            return (!getRowset().isDetailRowset());
        } else {
            return aContextMember.isSummary();
        }
    }
    
    public boolean isQueryCalculation() {
        ContextMember aContextMember = getContextMember();
        if (aContextMember == null) {
            return false;
        } else {
            return aContextMember.isQueryCalculation();
        }
    }

    public String toString() {
        return mValue.toString();
    }

    /**
     * @see com.norbevia.xqe.resultsets.ContextBase#getContextTypeName()
     */
    protected String getContextTypeName() {
        return "ContextValue";
    }
    
    protected void dumpNestedObjects(XMLWriter xmlWriter) {
        super.dumpNestedObjects(xmlWriter);
        
        if (mValue != null) {
            mValue.toXML(xmlWriter);
        }
    }
    
    public void release() {
    }
    
    /**
     * A missing held value counts as null.
     */
    public boolean isNull(){
        if(mValue == null){
            return true;
        }else{
            return mValue.isNull();
        }
    }
    
    public void setNull()   {
        if(mValue != null){
            mValue.setNull();
        }
    }
    
    public int hashCode()   {
        return mValue.hashCode();
    }
    
    public boolean equals(Object obj)   {
        boolean result;
        if(obj != null && mValue.getClass().equals(obj.getClass()))    {
            result = mValue.equals(obj);
        }else   {
            result = false;
        }
        return result;
    }
    
    public Object hashKey()   {
        return mValue.hashKey();
    }
    
    public Object hashKey(final Collator collator)   {
        return mValue.hashKey(collator);
    }
}
