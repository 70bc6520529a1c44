/*
 * Holds an ordered array of element values for an ArrayType, keeping the null state in the Value
 * superclass. Elements are read 0-based through getElement, 1-based through get and in order
 * through iterator. compareTo orders arrays element by element and then by length, and equals and
 * sqlCompareTo build on it. encode writes the inherited header, an int count and then each
 * element, and decode reads them back in the same order. Some setters copy each element while
 * others keep the caller's array or elements, so whether elements are shared depends on which
 * setter filled the array.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.icu.text.Collator;
import com.ibm.json.java.JSONArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Element;

public class ArrayValue extends Value
    implements IElementRef, IAppendable, ICollection
{
    static final long serialVersionUID = 1L;
    /**
     * Stays null until a setter or decode fills it, and size, isEmpty and compareTo read its
     * length directly.
     */
    private IValue [] values;
    ArrayValue(ArrayType type)
    {
        super(type);
    }
    public IValue createValue(Collator collator)
    {
        // Makes a new empty value of the same array type; the collator is not used.
        return DataValueFactory.createArrayValue(this.dataType);
    }
    public void set(Object obj)
    {
        // Each raw object goes through a new element value of the element type, so {1, 2} becomes
        // two element values set from 1 and 2; the field is replaced only after all of them
        // succeed.
        Object [] contents = (Object [])obj;
        IDataType eType = ((ArrayType)this.dataType).getElementType();
        Value[] tmpValues = new Value[contents.length];
        for (int i = 0 ; i < contents.length; ++i)
        {
            tmpValues[i] = (Value)eType.createValue();
            tmpValues[i].set(contents[i]);
        }
        this.values = tmpValues;
        setNotNull();
    }

    public void set(Value v)
        throws XQERuntimeException
    {
        ArrayValue value = (ArrayValue)v;
        // getValues already returns copies and the Value[] overload keeps that fresh array, so no
        // element is shared with v.
        this.set(value.getValues());
    }

    public void set (IValue [] vArray)
    {
        this.values = new Value[vArray.length];
        for(int i = 0 ; i < vArray.length ; ++i)
        {
            this.values[i] = (Value)vArray[i].copy();
        }
        setNotNull();
    }
    public void set (Value [] vArray)
    {
        // A null array marks this value null rather than failing; a non-null array is kept, not
        // copied, so later writes into vArray show up here.
        if (vArray == null)
        {
            setNull();
            return;
        }
        this.values = vArray;
        setNotNull();
    }
    public Value [] getValues()
    {
        Value[] result = new Value[this.values.length];
        for(int i = 0 ; i < this.values.length ; ++i)
        {
            result[i] = (Value)this.values[i].copy();
        }
        return result;
    }
    public Object getObject()
    {
        if (isNull()) return null;

        Object [] arr = new Object[this.values.length];
        for (int i = 0 ; i < arr.length ; ++i)
        {
            arr[i] = ((Value)this.values[i]).getObject();
        }
        return (Object)arr;
    }
    public Object getObject(Class<?> componentType)
    {
        if (isNull()) return null;

        // componentType must be a reference type, because the Object[] cast fails for a primitive
        // array; each element is converted with the same componentType.
        Object [] arr = (Object [])Array.newInstance(componentType, this.values.length);
        for (int i = 0 ; i < arr.length ; ++i)
        {
            arr[i] = ((Value)this.values[i]).getObject(componentType);
        }
        return (Object)arr;
    }
    public String getString()
    {
        if(isNull()) return null;

        final String openBracket  = "[";
        final String closeBracket = "]";
        final String comaSpace    = ", ";

        StringBuilder builder = new StringBuilder();

        builder.append(openBracket);
        for(int i = 0 ; i < this.values.length; i++)
        {
            if(i > 0)
                builder.append(comaSpace);

            builder.append(((Value)this.values[i]).getString());
        }
        builder.append(closeBracket);

        return builder.toString();
    }

    public void set(Collection<IValue> coll)
    {
        // Elements are kept by reference in iteration order, not copied.
        this.values = new Value[coll.size()];
        Iterator<IValue> iter = coll.iterator();
        int i = 0;
        while (iter.hasNext())
        {
            this.values[i++] = (Value)iter.next();
        }
        setNotNull();

    }

    /**
     * return the size of the array
     */
    public int size()
    {
        return this.values.length;
    }


    /**
     * Returns whether any element equals the given value.
     */
    public boolean containsKey(Object iValue)
    {
        for (int i = 0; i < this.values.length; ++i)
        {
            if (this.values[i].equals(iValue))
            {
                return true;
            }
        }
        return false;
    }

    public IValue get(Object key)
    {
        // Key 1 reads values[0]; a key of 0, or one above the size, throws
        // IllegalArgumentException.
        int index = ((Value)key).getInteger() - 1; // keys are 1-based
        if ((index < 0) || (index >= this.values.length))
        {
            throw new IllegalArgumentException();
        }

        return this.values[index];
    }
    public IValue getElement(int index)
    {
        if ((index < 0) || (index >= this.values.length))
        {
            throw new IllegalArgumentException();
        }

        return this.values[index];
    }
    public void setValue(int index, IValue aValue)
    {
        if (this.values == null)
        {
            // A first write into an unset array allocates getMaxLength slots, so the index must be
            // below the type's maximum length, and slots that are never written stay null.
            this.values = new Value[dataType.getMaxLength()];
        }

        if ((index < 0) || (index >= this.values.length))
        {
            throw new IllegalArgumentException();
        }
        this.values[index] = (Value)aValue;
        setNotNull();
    }
    public boolean isEmpty()
    {
        return (this.values.length == 0);
    }

    public BooleanValue sqlCompareTo(Object pObject)
    {
        ArrayValue v = (ArrayValue)pObject;

        // If either side is null the answer is UNKNOWN rather than TRUE or FALSE.
        if (!isNull() && !v.isNull())
            if (compareTo(v) == 0)
                return BooleanValue.TRUE;
            else
                return BooleanValue.FALSE;

        return BooleanValue.UNKNOWN;
    }

    public int compareTo (Object pObject)
    {
        ArrayValue b = (ArrayValue)pObject;
        // A null array sorts before any non-null one, and two nulls compare equal.
        if(isNull() && b.isNull())
            return 0;
        else if((!isNull()) && b.isNull())
            return 1;
        else if(isNull() && (!b.isNull()))
            return -1;


        int result = 0;
        // Elements are compared in pairs up to the shorter length, and the first difference
        // decides; if all of them match, the shorter array is smaller, so [1, 2] < [1, 2, 3] and
        // [1, 3] > [1, 2, 3].
        int minLength = Math.min(this.values.length,b.getValues().length);
        for(int i = 0 ; i < minLength ; i++)
        {
            result = this.values[i].compareTo(b.getElement(i));
            if (result != 0)
                return result;
        }
        if(this.values.length == b.getValues().length)
            return 0;
        else if(this.values.length == minLength)
            return -1;
        else
            return 1;
    }

    public boolean equals(Object pObject)
    {
        // pObject must be an ArrayValue, since compareTo casts it.
        return compareTo(pObject) == 0;
    }

    public int hashCode()
    {
        // A constant hash stays consistent with equals, which treats separate arrays with equal
        // elements as equal.
        return 0;
    }

    public Object copy()
    {
        ArrayValue v = new ArrayValue((ArrayType)dataType);

        v.setState(getState());
        if (! (v.isNull()))
            v.set(getValues());

        return v;
    }
    public void copyFrom(IValue iValue) throws XQERuntimeException
    {
        ArrayValue pValue = (ArrayValue)iValue;
        // When the source is null only its state is taken, and the old elements stay in place
        // behind the null state.
        setState(pValue.getState());
        if (pValue.isNull())
            return;
        set(pValue.getValues());
    }


    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        super.decode(context, iStream);
        if (isNull())
            return;

        IDataType dType = ((ArrayType)dataType).getElementType();

        int length = iStream.readInt();

        Value[] tmpValues = new Value[length];
        for(int i = 0 ; i < length ; ++i)
        {
            // The element type must match the one used when encoding, because each element is
            // decoded by a value of that type.
            tmpValues[i] = (Value)dType.createValue();
            tmpValues[i].decode(context, iStream);
        }
        this.values = tmpValues;
    }

    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        super.encode(context, oStream);
        if(isNull() )
            return;
        oStream.writeInt(values.length);
        for(int i = 0 ; i < values.length ; i++)
            ((Value)values[i]).encode(context, oStream);
    }


    public boolean exactlyEquivalent (Value otherValue)
    {
        boolean result = super.exactlyEquivalent(otherValue);
        if(result && isOK())
        {
            ArrayValue otherArray = (ArrayValue)otherValue;
            // Arrays with different numbers of elements are not exactly equivalent.
            if (otherArray.values.length != values.length)
                result = false;
            else
            for(int i = 0 ; i < values.length ; i++)
                if(!((Value)values[i]).exactlyEquivalent((Value)otherArray.getElement(i)))
                {
                    result = false;
                    break;
                }
        }
        return result;
    }

    public void append(IValue otherValue)
    {
        IValue[] otherValues = ((ArrayValue)otherValue).values;
        // With a positive maximum length the result is capped: an array of 2 elements with a
        // maximum of 3 that appends 4 more keeps its own 2 and the first 1 of the others.
        int size = values.length + otherValues.length;
        if (dataType.getMaxLength() > 0)
        {
            size = Math.min(dataType.getMaxLength(),size);
        }

        Value[] tmpValue = new Value[size];
        // copy only as many elements as fit within the (possibly capped) size
        int copied = Math.min(this.values.length, size);
        System.arraycopy(values,0,tmpValue,0,copied);
        System.arraycopy(otherValues,0,tmpValue,copied,size - copied);
        // Elements are shared, not copied, and the null state is left as it was.
        this.values = tmpValue;
    }
    public void set(IValue otherValue)
    {
        // Takes the other array's elements by reference, cut down to a positive maximum length, so
        // 5 elements with a maximum of 3 keep the first 3.
        IValue[] otherValues = ((ArrayValue)otherValue).values;
        int size = otherValues.length;
        if (dataType.getMaxLength() > 0)
        {
            size = Math.min(dataType.getMaxLength(),size);
        }
        this.values = new Value[size];
        System.arraycopy(otherValues,0,this.values,0,size);
        setNotNull();
    }

    /**
     * Takes the first nElements elements of otherValue, sharing them rather than copying them.
     */
    public void set(ArrayValue otherValue, int nElements)
    {
        // An nElements above the other array's length makes arraycopy throw
        // IndexOutOfBoundsException.
        this.values = new Value[nElements];
        System.arraycopy(otherValue.values, 0,this.values, 0, nElements);
        setNotNull();
    }

    public Iterator<IValue> iterator()
    {
        // The iterator comes from a fixed-size list view, so calling remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(values).iterator();
    }

    public Object toJSON()
    {
        // A null array becomes null, not an empty JSONArray.
        if (isNull()) return null;

        JSONArray jArray = new JSONArray();
        for (int i = 0; i < values.length; i++)
        {
            Value currentValue = (Value)values[i];
            jArray.add(currentValue.getJSONLiteral());
        }
        return jArray;
    }

    public void persistAttributes(XQEPersistContext ctx)
    {
        super.persistAttributes(ctx);
    }

    public void restore(XQERestoreContext ctx, Element node)
    {
    }
}
