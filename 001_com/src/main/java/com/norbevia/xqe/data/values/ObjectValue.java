package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.ObjectType;

import org.dom4j.Element;

/**
 * Any object is converted to java String.
 */

public class ObjectValue extends Value {

    // The single quote string.
    private static final String QUOTE = "'";

    /**
     * The serial version id.
     */
    static final long serialVersionUID = -4231132006736867360L;

    /**
     * The actual object
     */
    private Object value;

    /**
     * Constructor for ObjectValue
     */
    ObjectValue() {
        super(ObjectType.OBJECTTYPE);
    }

    /**
     * Method set
     * 
     * @see com.norbevia.xqe.data.values.Value#set(java.lang.Object)
     */
    @Override
    public void set(Object obj) {
        value = obj;
        // A null argument clears the object and marks the value null.
        if (value != null) {
            this.setNotNull();
        } else {
            this.setNull();
        }
    }

    /**
     * Method getObject
     * 
     * @see com.norbevia.xqe.data.values.Value#getObject()
     */
    @Override
    public Object getObject() {
        return value;
    }

    /**
     * @see IValue#getString()
     */
    @Override
    public String getString() {
        if (value == null) {
            return null;
        } else
           return value.toString();
    }

    /**
     * Method copy
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object copy() {
        ObjectValue v = new ObjectValue();
        v.copyFrom(this);
        return v;
    }

    @Override
    public void copyFrom(IValue iValue) {
        Value pValue = (Value) iValue;

        if (pValue.isNull()) {
            this.setNull();
            return;
        }

        // The object is shared with the source, not duplicated.
        value = pValue.getObject();
        this.setNotNull();
    }

    /**
     * Method hashCode
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // This returns 0 when no object is set.
        return value == null ? 0 : value.hashCode();
    }

    /**
     * Method equals
     * 
     * @param obj
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // This compares the wrapped object against the argument's wrapped object.
        if (!(obj instanceof ObjectValue)) {
            return false;
        }
        Object other = ((ObjectValue) obj).value;
        return value == null ? other == null : value.equals(other);
    }

    /**
     * Method compareTo
     * 
     * @param o
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     * @return always 0
     */
    @Override
    public int compareTo(Object o) {
        // Every pair compares equal, so sorting keeps the input order.
        return 0;
    }

    /**
     * Test for equivalence.
     * 
     * @see com.norbevia.xqe.data.values.Value#exactlyEquivalent(com.norbevia.xqe.data.values.Value)
     */
    @Override
    public boolean exactlyEquivalent(Value otherValue) {
        boolean result = super.exactlyEquivalent(otherValue);

        if (result && this.isOK()) {
            ObjectValue otherObject = (ObjectValue) otherValue;
            if (this.value == null) {
                result = (otherObject.value == null);
            } else {
                result = this.value.equals(otherObject.value);
            }
        }

        return result;
    }

    @Override
    public void persistAttributes(XQEPersistContext ctx) {
        super.persistAttributes(ctx);
    }

    @Override
    public void restore(XQERestoreContext ctx, Element node) {
    }

    /**
     * Accesses SQL literal for the object with quoting.
     * 
     * @return SQL literal with quotes to string validation.
     * @throws UnsupportedOperationException
     * @see com.norbevia.xqe.data.values.IValue#getSQLLiteral()
     */
    @Override
    public String getSQLLiteral() throws UnsupportedOperationException {
        // Embedded single quotes are doubled. For example, O'Neil becomes 'O''Neil'. A null object
        // throws NullPointerException.
        return QUOTE + this.value.toString().replace(QUOTE, QUOTE + QUOTE) + QUOTE;
    }
}
