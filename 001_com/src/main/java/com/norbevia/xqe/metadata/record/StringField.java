package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents a DynamicFieldBase column, an
 * identifier column, associated with a String value.
 *
 */

public class StringField extends DynamicFieldBase {

    private static final long serialVersionUID = 5232905495874842537L;

    @XMLElement
    private String value = "";

    /**
     * Constructor
     */
    public StringField()
    {
        super();
    }

    /**
     * Constructor
     * @param theName column name for the StringField
     */
    public StringField(String theName)
    {
        super(theName);
    }

    /**
     * Constructor
     * @param theName column name for the StringField
     * @param theValue field value for StringField
     */
    public StringField(String theName, String theValue)
    {
        super(theName);
        // The value is stored as given, and may be null when a caller passes null.
        value = theValue;
    }

    /**
     * Type code 7 tags this field as a String.
     */
    public int getTypeCode() {
        return 7;
    }

    /**
     * Return the StringField value as an Object.
     *
     * @return  Return the StringField value as an Object.
     * @exception ClassCastException for StringField
     */
    public Object objectValue() throws ClassCastException {
        return value;
    }

    /**
     * Return the StringField value as String.
     *
     * @return  Return the StringField value as String.
     * @exception ClassCastException for StringField
     */
    public String stringValue() throws ClassCastException
    {
        return value;
    }

    public void setStringValue(String theValue) throws ClassCastException
    {
        value = theValue;
    }

    /**
     *  Reads IField data from the DataInput.
     *  reuse the object that is passed in.  This will allow
     *  a memory block to be reused in sequence of calls.  However,
     *  Objects such as string, object, etc. will be reallocated
     *  no matter what.
     *  @param input the DataInput to read the StringField
     *  @throws java.io.IOException for IO error.
     */
    public void deexternalize(DataInput input) throws IOException {
        // The base class fields come first, matching the write order in externalize.
        super.deexternalize(input);

        // The string is read through ExternalizeUtil, so the encoding must stay paired with
        // externalizeString in externalize.
        value = ExternalizeUtil.deexternalizeString(input);
    }

    /**
     * Write StringField data.
     *  @param output the DataOutput to write the StringField
     *  @throws java.io.IOException for IO error.
     */
    public void externalize(DataOutput output) throws IOException
    {
        super.externalize(output);

        // This must stay symmetric with deexternalizeString in deexternalize.
        ExternalizeUtil.externalizeString(output, value);
    }

    /**
     *  Compare equality of two StringField objects.
     *  @param other object to compare
     *  @return  int value represent the comparison
     */
    public int compareTo(Object other)
    {
        if (null == other) return -1;
        if (!(other instanceof StringField)) return -1;

        StringField otherField = (StringField) other;
        // This throws NullPointerException if this field's value is null.
        return stringValue().compareTo(otherField.stringValue());
    }

    /**
     * return if the other object is equal to this StringField
     * @param other object to compare
     * @return true if equal
     */
    public boolean equals(Object other)
    {
        if (null == other) return false;
        if (!(other instanceof StringField)) return false;

        StringField otherField = (StringField) other;
        return stringValue().equals(otherField.stringValue());
    }

    /**
     * Compute and return the hashcode.
     * must compute with equals()
     * @return hash coded
     */
    public int hashCode()
    {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(stringValue());
        return hcb.toHashCode();
    }

    /**
     * Return a copy of this Field
     * @return copied StringField
     */
    public Object copy()
    {
        // Strings are immutable, so sharing the reference in the copy is enough.
        StringField newField = new StringField(getName(), stringValue());

        return newField;
    }
}
