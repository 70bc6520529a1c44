package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * DynamicField class for Long primitives. Based on {@link DynamicFieldBase}
 */
public class LongField extends DynamicFieldBase {

    private static final long serialVersionUID = -7519111998922534248L;
    @XMLElement
    private long value;

    /**
     * Create an empty LongField.
     */
    public LongField() {
        super();
        this.value = 0;
    }

    /**
     * Create a LongField with the given Name
     * 
     * @param theName
     *            the name of this DynamicField
     */
    public LongField(String theName) {
        super(theName);
        this.value = 0;
    }

    /**
     * Create a LongField with the given name and value
     * 
     * @param theName
     *            the name of this DynamicField
     * @param theValue
     *            the value of this DynamicField
     */
    public LongField(String theName, long theValue) {
        super(theName);
        this.value = theValue;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int getTypeCode() {
        // The type code 4 identifies this field kind. It must stay unique among the
        // DynamicFieldBase subclasses and stable across releases.
        return 4;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Object objectValue() throws ClassCastException {
        return Long.valueOf(this.value);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public long longValue() throws ClassCastException {
        return this.value;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void setLongValue(long theValue) throws ClassCastException {
        this.value = theValue;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void deexternalize(DataInput input) throws IOException {
        // The superclass portion comes first, followed by exactly one 8-byte long, matching
        // externalize.
        super.deexternalize(input);
        this.value = input.readLong();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void externalize(DataOutput output) throws IOException {
        super.externalize(output);
        output.writeLong(this.value);
    }

    /**
     * Compare this LongField to the specified LongField. If the other object is
     * not a LongField, this call returns <code>-1</code>.
     * 
     * @param other
     *            the other field to be compared.
     * @return <code>-1</code> if this LongField is less than the other,
     *         <code>1</code> if this LongField is greater than the other,
     *         <code>0</code> otherwise
     */
    @Override
    public int compareTo(Object other) {

        // A null or non-LongField argument always sorts as less and never throws. Because of this
        // the ordering is not symmetric for mixed field types, so the sort order depends on which
        // side does the compare.
        if(null == other) {
            return -1;
        }

        if(!(other instanceof LongField)) {
            return -1;
        }

        LongField otherField = (LongField) other;

        // Uses explicit comparisons rather than subtraction, so extreme values such as
        // Long.MIN_VALUE against Long.MAX_VALUE cannot overflow to the wrong sign.
        long lhs = this.longValue();
        long rhs = otherField.longValue();

        if(lhs < rhs) {
            return -1;
        }
        if(lhs > rhs) {
            return 1;
        }
        return 0;
    }

    /**
     * Test if this LongField is equal to the specified object. The result is
     * <code>true</code> if and only if the argument is not <code>null</code>
     * and is a LongField object that contains the same value as this field.
     * 
     * @param other
     *            the target object to be compared for equality
     * @return <code>true</code> if objects are equal, <code>false</code>
     *         otherwise
     */
    @Override
    public boolean equals(Object other) {

        if(null == other) {
            return false;
        }

        if(!(other instanceof LongField)) {
            return false;
        }

        LongField otherField = (LongField) other;

        // Equality looks only at the value; the field name is ignored. This keeps it consistent
        // with hashCode, which also hashes only the value.
        return this.longValue() == otherField.longValue();
    }

    /**
     * The hashcode for LongField is based on the primitive hashcode for the
     * field's value.
     */
    @Override
    public int hashCode() {
        // Hashes only the value, matching equals, so two fields with different names but the same
        // value collide by design.
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(this.longValue());
        return hcb.toHashCode();
    }

    /**
     * Create a copy of this field with the same name and value.
     */
    @Override
    public Object copy() {
        // fields are value objects - no deep copy
        return new LongField(this.getName(), this.longValue());
    }
}
