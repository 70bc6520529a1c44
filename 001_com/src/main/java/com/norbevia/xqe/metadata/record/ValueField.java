package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class represents a DynamicFieldBase column, an
 * identifier column, associated with a Value value.
 *
 */

public class ValueField extends DynamicFieldBase {

    private static final long serialVersionUID = -5523750984652694311L;

    /**
     * Serialized to XML through the value's getString method rather than as the object itself.
     */
    @XMLElement(callMethod="getString")
    private Value value = DataValueFactory.createStringValue();

    /**
     * Constructor
     */
    public ValueField()
    {
        super();
    }

    /**
     * Constructor
     * @param theName column name for the ValueField
     */
    public ValueField(String theName)
    {
        super(theName);
    }

    /**
     * Constructor
     * @param theName column name for the ValueField
     * @param theValue field value for ValueField
     */
    public ValueField(String theName, Value theValue)
    {
        super(theName);
        // The Value reference is stored as given, without a copy.
        value = theValue;
    }

    /**
     * Type code 8 tags this field as a Value.
     */
    public int getTypeCode() {
        return 8;
    }

    /**
     * Return the ValueField value as an Object.
     *
     * @return  Return the ValueField value as an Object.
     * @exception ClassCastException for ValueField
     */
    public Object objectValue() throws ClassCastException {
        return value;
    }

    /**
     * Return the ValueField value as Value.
     *
     * @return  Return the ValueField value as Value.
     * @exception ClassCastException for ValueField
     */
    public Value value() throws ClassCastException
    {
        return value;
    }

    public void setValue(Value theValue) throws ClassCastException
    {
        value = theValue;
    }

    /**
     *  Reads IField data from the DataInput.
     *  reuse the object that is passed in.  This will allow
     *  a memory block to be reused in sequence of calls.  However,
     *  Objects such as string, object, etc. will be reallocated
     *  no matter what.
     *  @param input the DataInput to read the ValueField
     *  @throws java.io.IOException for IO error.
     */
    public void deexternalize(DataInput input) throws IOException {
        // The base class fields come first, matching the write order in externalize.
        super.deexternalize(input);

        // The value is assigned through setValue, so an override of setValue also sees
        // deserialized values.
        setValue( ExternalizeUtil.deexternalizeValue(input) );
    }

    /**
     * Write ValueField data.
     *  @param output the DataOutput to write the ValueField
     *  @throws java.io.IOException for IO error.
     */
    public void externalize(DataOutput output) throws IOException
    {
        super.externalize(output);

        // This must stay paired with deexternalizeValue so the stream can be read back.
        ExternalizeUtil.externalizeValue(output, value);
    }

    /**
     *  Compare equality of two ValueField objects.
     *  @param other object to compare
     *  @return  int value represent the comparison
     */
    public int compareTo(Object other)
    {
        if (null == other) return -1;
        if (!(other instanceof ValueField)) return -1;

        ValueField otherField = (ValueField) other;
        return value().compareTo(otherField.value());
    }

    /**
     * return if the other object is equal to this ValueField
     * @param other object to compare
     * @return true if equal
     */
    public boolean equals(Object other)
    {
        if (null == other) return false;
        if (!(other instanceof ValueField)) return false;

        ValueField otherField = (ValueField) other;
        return value().equals(otherField.value());
    }

    /**
     * Compute and return the hashcode.
     * must compute with equals()
     * @return hash coded
     */
    public int hashCode()
    {
        return value().hashCode();
    }

    /**
     * Return a copy of this Field
     * @return copied ValueField
     */
    public Object copy() throws CloneNotSupportedException
    {
        // The Value is deep-copied through its own copy method, so the new field does not share a
        // mutable value. Copy may throw CloneNotSupportedException, which propagates.
        ValueField newField = new ValueField(getName(), (Value) value().copy() );

        return newField;
    }

}
