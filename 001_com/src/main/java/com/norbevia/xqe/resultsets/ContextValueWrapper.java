/*
 * Lets an edge update replace the value of a ContextValue without modifying the held value.
 * updateV5Row stores a new Value or value state in mChangedValue. Each overridden method, from
 * data type and flags to toString, XML output, null handling, hashing and equality, uses that
 * override when it exists and otherwise defers to ContextValue. Property updates are handed to a
 * ContextMemberWrapper that replaces the context member. Because getValue is overridden, the
 * inherited compareTo and copyFrom also see the changed value.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.runtree.v5.edgeupdate.XEdgeUpdateSpec;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

public final class ContextValueWrapper extends ContextValue {
    /**
     * Null until the first VALUE or VALUE_STATE update. Once set it takes over from the inherited
     * value, since nothing here clears it.
     */
    private Value mChangedValue;
    

    public ContextValueWrapper(ContextValue contextValue) {
        copyFrom(contextValue);
    }
    
    
    public ContextValueWrapper() {
        
    }
    
    @Override
    public IDataType getDataType() {
        if (mChangedValue != null) {
            return mChangedValue.getDataType();
        }
        else {
            return super.getDataType();
        }
    }
    
    @Override
    public boolean isMetadata() {
        if (mChangedValue != null) {
            return mChangedValue.isMetadata();
        }
        else {
            return super.isMetadata();
        }
    }
    
    @Override
    public boolean isPrimitive() {
        if (mChangedValue != null) {
            return mChangedValue.isPrimitive();
        }
        else {
            return super.isPrimitive();
        }
    }

    @Override
    public boolean isResultSet() {
        if (mChangedValue != null) {
            return mChangedValue.isResultSet();
        }
        else {
            return super.isResultSet();
        }
    }
    
    private void changeValue(Value value) {
        mChangedValue = value;
    }
    
    private void changeValueState(final ValueState newState) {
        if (mChangedValue == null) {
            // no changed value yet, so use a string value to carry the state
            mChangedValue = DataValueFactory.createStringValue();
        }
        // E.g. a NULL state with no earlier change yields a string Value in the null state, so
        // isNull returns true and getDataType reports the string value's type.
        mChangedValue.setState(newState);
    }
    
    
    public void updateV5Row(XEdgeUpdateSpec updateSpec)  {
        switch (updateSpec.getUpdateType()) {
            case VALUE:
                // The Value from the spec is kept by reference.
                changeValue((Value)updateSpec.getNewValueOrState());
                break;
                
            case VALUE_STATE: {

                final ValueState newState = (ValueState) updateSpec.getNewValueOrState();
                
                changeValueState(newState);

                break;
            }
            
            case PROPERTY_VALUE:
            case PROPERTY_VALUE_STATE: {
                // The new wrapper copies the current member, including the overrides of an earlier
                // wrapper, so repeated property updates accumulate. The updated wrapper then
                // replaces the member on this value.
                final ContextMember contextMember = getContextMember();
                final ContextMemberWrapper wrapper = new ContextMemberWrapper(contextMember);
                wrapper.updateV5Row(updateSpec);
                setContextMember(wrapper);
                
                break;
            }
                
            default:
                throw new IllegalStateException();
        }
    }
    
    @Override
    public Object copy() {
       final ContextValueWrapper value = new ContextValueWrapper();
       value.copyFrom(this);
       return value;
    }
    
    @Override
    public void copyFrom(IValue dValue) {
        // The changed value is taken only from a wrapper source; for any other source this
        // object's own override stays.
        if (dValue instanceof ContextValueWrapper) {
            final ContextValueWrapper sourceWrapper = (ContextValueWrapper)dValue;
            // The changed value is cloned, so setNull on one copy is not seen by the other.
            mChangedValue = sourceWrapper.mChangedValue == null
                    ? null : (Value) sourceWrapper.mChangedValue.copy();
        }
        // ContextValue.copyFrom reads the source through getValue, which on a wrapper returns its
        // changed value. So when an override exists, the copy's base value also takes it.
        super.copyFrom(dValue);
    }
    
    @Override
    public IValue getValue() {
        if (mChangedValue != null) {
            return mChangedValue;
        }
        else {
            return super.getValue();
        }
    }

    @Override
    public String toString() {
        if (mChangedValue != null) {
            return mChangedValue.toString();
        }
        else {
            return super.toString();
        }
    }
    
    @Override
    protected void dumpNestedObjects(XMLWriter xmlWriter) {
        // With an override, the context member, if any, and then the changed value are written in
        // place of the inherited nested output.
        if (mChangedValue != null) {
            ContextMember context = getContextMember();
            if (context != null) {
                context.toXML(xmlWriter);
            }
            mChangedValue.toXML(xmlWriter);
        }
        else {
            super.dumpNestedObjects(xmlWriter);
        }
    }
    
    @Override
    public boolean isNull(){
        if (mChangedValue != null) {
            return mChangedValue.isNull();
        }
        else {
            return super.isNull();
        }
    }
    
    @Override
    public void setNull()   {
        // Once an override exists, setNull affects only it; the inherited value keeps its state.
        if (mChangedValue != null) {
            mChangedValue.setNull();
        }
        else {
            super.setNull();
        }
    }
    
    @Override
    public int hashCode()   {
        if (mChangedValue != null) {
            return mChangedValue.hashCode();
        }
        else {
            return super.hashCode();
        }
    }
    
    @Override
    public boolean equals(Object obj)   {
        // Once the override is set, equality and hashing use it alone.
        if (mChangedValue != null) {
            return mChangedValue.equals(obj);
        }
        else {
            return super.equals(obj);
        }
    }
    
    @Override
    public Object hashKey()   {
        if (mChangedValue != null) {
            return mChangedValue.hashKey();
        }
        else {
            return super.hashKey();
        }
    }
    
    @Override
    public Object hashKey(final Collator collator)   {
        if (mChangedValue != null) {
            return mChangedValue.hashKey(collator);
        }
        else {
            return super.hashKey(collator);
        }
    }
}
