/*
 * Wraps an arbitrary Java object as a query value of RefType.REFTYPE. The object reference is
 * stored as given, and copy and copyFrom share that same object between values. Ordering treats
 * all instances as equal, while exactlyEquivalent compares the held objects.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.RefType;

import org.dom4j.Element;

public class RefValue extends Value
{
    static final long serialVersionUID = -4231132006736867360L;

    private Object   value;

    RefValue()
    {
        super(RefType.REFTYPE);
    }

    @Override
    public void set(Object obj)
    {
        // The reference is kept as is, not cloned, so later changes to the caller's object show
        // through this value.
        value = obj;
        setNotNull();
    }

    @Override
    public Object getObject()
    {
        return value;
    }

    @Override
    public String getString()
    {
        return value.toString();
    }

    @Override
    public Object copy()
    {
        RefValue v = new RefValue();
        v.copyFrom(this);
        return v;
    }

    @Override
    public void copyFrom(IValue iValue)
    {
        Value pValue = (Value) iValue;
        if (pValue.isNull())
        {
            setNull();
            return;
        }
        // Takes whatever getObject returns from the source, which for another RefValue is its held
        // reference.
        value = pValue.getObject();
        setNotNull();
    }

    @Override
    public int hashCode()
    {
    	return value == null ? 0 : value.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return value.equals(obj);
    }

    @Override
	public int compareTo(Object o)
	{
		// Every pair compares as equal, so sorting leaves RefValues in their incoming order.
		return 0;
	}
    
    @Override
    public boolean exactlyEquivalent(Value otherValue) {
    	boolean result = super.exactlyEquivalent(otherValue);
    	// Held objects are only compared once the base check passes and isOK holds; a null
    	// reference matches only another null.
    	if(result && isOK()) {
    		RefValue otherRef = (RefValue)otherValue;
    		if(value == null)
    			result = otherRef.value == null;
    		else
    			result = value.equals(otherRef.value);
    	}
    	return result;
    }

    @Override
    public void restore(XQERestoreContext ctx, Element node)
    {
    }

    @Override
    public void persistAttributes(XQEPersistContext ctx)
    {
        super.persistAttributes(ctx);

    }
}
