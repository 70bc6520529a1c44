package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.values.Value;

/**
 * This class represents a DynamicFieldBase with a null value as
 * opposed to a zero value or a "" for the IField. null sorts as
 * smaller than all other values of DynamicFieldBase. for comparisons.
 */

public class NullField extends DynamicFieldBase {

    private static final long serialVersionUID = 4246271062290542690L;

    /**
     * Constructor
     */
    public NullField()
    {
        super();
    }

    /**
     * Constructor
     * @param theName column name for the NullField
     */
    public NullField(String theName)
    {
        super(theName);
    }

    /**
     * Type code -1 sets a null field apart from the typed fields, which use codes such as 2, 7 and
     * 8.
     */
    public int getTypeCode() {
        return -1;
    }

    /**
     * A null field has no value, so every accessor returns null rather than throwing.
     */
    public Object objectValue() throws ClassCastException {
        return null;
    }

    public String stringValue() throws ClassCastException {
        return null;
    }

    public Value value() throws ClassCastException {
        return null;
    }

    /**
     * A null field sorts before any field that is not a NullField, and before a null argument, by
     * returning -1; two null fields compare as 0.
     */
    public int compareTo(Object other) {
        if (null == other) return -1;
        if (!(other instanceof NullField)) return -1;

        return 0;
    }

    public boolean equals(Object other)
    {
        if (null == other) return false;
        if (!(other instanceof NullField)) return false;

        // a null field never equals another null field
        return false;
    }

    /**
     * A constant hash keeps every NullField in one bucket, which stays consistent with equals
     * whatever equals returns.
     */
    public int hashCode()
    {
        return 0; //all null fields share the same hashcode
    }

    /**
     * Only the name is carried over because there is no value to copy.
     */
    public Object copy()
    {
        NullField newField = new NullField(getName());

        return newField;
    }
}
