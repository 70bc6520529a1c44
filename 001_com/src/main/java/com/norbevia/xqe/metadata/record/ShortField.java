package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents a DynamicFieldBase column, an
 * identifier column, associated with a short value.
 *
 */

public class ShortField extends DynamicFieldBase {

    private static final long serialVersionUID = 5708699791930991618L;

    @XMLElement
    private short value = (short)0;

    /**
     * Constructor
     */
    public ShortField()
    {
        super();
    }

    /**
     * Constructor
     * @param theName column name for the ShortField
     */
    public ShortField(String theName)
    {
        super(theName);
    }

    /**
     * Constructor
     * @param theName column name for the ShortField
     * @param theValue field value for ShortField
     */
    public ShortField(String theName, short theValue)
    {
        super(theName);
        value = theValue;
    }
    /**
     * Type code 2 tags this field as a short.
     */
    public int getTypeCode() {
        return 2;
    }

    /**
     * Return the ShortField value as an Object.
     *
     * @return  Return the ShortField value as an Object.
     * @exception ClassCastException for ShortField
     */
    public Object objectValue() throws ClassCastException {
        // The short is autoboxed, so callers receive a Short.
        return value;
    }

    /**
     * Return the ShortField value as short.
     *
     * @return  Return the ShortField value as short.
     * @exception ClassCastException for ShortField
     */
    public short shortValue() throws ClassCastException
    {
        return value;
    }

    public void setShortValue(short theValue) throws ClassCastException
    {
        value = theValue;
    }

    /**
     *  Reads IField data from the DataInput.
     *  reuse the object that is passed in.  This will allow
     *  a memory block to be reused in sequence of calls.  However,
     *  Objects such as string, object, etc. will be reallocated
     *  no matter what.
     *  @param input the DataInput to read the ShortField
     *  @throws java.io.IOException for IO error.
     */
    public void deexternalize(DataInput input) throws IOException {
        // The base class fields are read first so the order matches externalize; swapping the two
        // reads would misread the stream.
        super.deexternalize(input);

        // This reads exactly the two bytes that writeShort writes in externalize.
        value = input.readShort();
    }

    /**
     * Write ShortField data.
     *  @param output the DataOutput to write the ShortField
     *  @throws java.io.IOException for IO error.
     */
    public void externalize(DataOutput output) throws IOException
    {
        // The base class data is written before the value, the same order deexternalize reads it
        // back.
        super.externalize(output);

        output.writeShort(value);
    }

    /**
     *  Compare equality of two ShortField objects.
     *  @param other object to compare
     *  @return  int value represent the comparison
     */
    public int compareTo(Object other)
    {
        if (null == other) return -1;
        if (!(other instanceof ShortField)) return -1;

        ShortField otherField = (ShortField) other;

        short lhs = shortValue();
        short rhs = otherField.shortValue();

        // For example, lhs 3 and rhs 7 gives -1, and equal values give 0.
        if (lhs < rhs) {
            return -1;
        }
        if (lhs > rhs) {
            return 1;
        }
        return 0;
    }

    /**
     * return if the other object is equal to this ShortField
     * @param other object to compare
     * @return true if equal
     */
    public boolean equals(Object other)
    {
        if (null == other) return false;
        if (!(other instanceof ShortField)) return false;

        ShortField otherField = (ShortField) other;

        return shortValue() == otherField.shortValue();
    }

    /**
     * Compute and return the hashcode.
     * must compute with equals()
     * @return hash coded
     */
    public int hashCode()
    {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(shortValue());
        return hcb.toHashCode();
    }

    /**
     * Return a copy of this Field
     * @return copied ShortField
     */
    public Object copy()
    {
        // A short is a primitive, so the copy shares no state with this field.
        ShortField newField = new ShortField(getName(), shortValue());

        return newField;
    }

}
