package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.ibm.json.java.internal.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;

import org.dom4j.Element;

/**
 *  Holds a Boolean value.
 */
public class BooleanValue extends Value
{
    /**
     * Holds a two-valued boolean; the null state stands for SQL UNKNOWN.
     */
    static final long serialVersionUID = 4079593479635305149L;

    private static final String STRING_TRUE = "TRUE";
    private static final String STRING_FALSE = "FALSE";
    protected static final String STRING_UNKNOWN = "UNKNOWN";
    private static final String STRING_NUMERIC_TRUE = "1";
    private static final String STRING_NUMERIC_FALSE = "0";
    private static final int NUMERIC_TRUE = 1;
    private static final int NUMERIC_FALSE = 0;

    /**
     * True or false
     */
    private boolean value;

    /**
     * These shared constants are mutable instances, so callers must not call set on them.
     */
    public static final BooleanValue TRUE = getBooleanTrue();
    public static final BooleanValue FALSE = getBooleanFalse();
    public static final BooleanValue UNKNOWN = getBooleanUnknown();
    
    private static BooleanValue getBooleanTrue() {
        BooleanValue booleanValue = new BooleanValue();
        booleanValue.set(true);
        return booleanValue;
    }
    
    private static BooleanValue getBooleanFalse() {
        BooleanValue booleanValue = new BooleanValue();
        booleanValue.set(false);
        return booleanValue;
    }
    
    private static BooleanValue getBooleanUnknown() {
        BooleanValue booleanValue = new BooleanValue();
        booleanValue.setNull();
        return booleanValue;
    }
    
    /**
     * Type constructor.
     */
    BooleanValue() {
        super(DataTypeFactory.getBooleanType());
        // A new instance starts as not null with value false.
        setNotNull();
    }

    /**
     * Set a boolean value.
     * @param object    the boolean value to set.
     */
    @Override
    public void set(Object object) {
        if (object == null) {
            setNull();
        } else {
            if (object instanceof Boolean) {
                set(((Boolean) object).booleanValue());
            } else if (object instanceof Integer) {
                set(((Integer) object).intValue());
            } else if (object instanceof Short) {
                set(((Short) object).shortValue());
            } else if (object instanceof Float) {
                set(((Float) object).floatValue());
            } else if (object instanceof Double) {
                set(((Double) object).doubleValue());
            } else if (object instanceof Long) {
                set(((Long) object).longValue());
            } else if (object instanceof Byte) {
                set(((Byte) object).intValue());
            } else if (object instanceof BigDecimal) {
                set((BigDecimal) object);
            } else if (object instanceof String) {
                set((String) object);
            } else {
                super.set(object);
            }
        }
    }

    /**
     * Set the value.
     * @param sValue    the string value to set.
     */
    @Override
    public void set(String sValue) throws ValueConversionException
    {
        // Matching is case-insensitive. It accepts TRUE/FALSE, 1/0, or UNKNOWN (which means null);
        // anything else throws.
        if (sValue == null || sValue.compareTo("") == 0) {
            setNull();
        }
        else if (sValue.compareToIgnoreCase(STRING_TRUE) == 0) {
            value = true;
            setNotNull();
        }
        else if (sValue.compareToIgnoreCase(STRING_FALSE) == 0) {
            value = false;
            setNotNull();
        }
        else if (sValue.compareToIgnoreCase(STRING_NUMERIC_TRUE) == 0) {
            value = true;
            setNotNull();
        }
        else if (sValue.compareToIgnoreCase(STRING_NUMERIC_FALSE) == 0) {
            value = false;
            setNotNull();
        }
        else if (sValue.compareToIgnoreCase(STRING_UNKNOWN) == 0) {
            setNull();
        }
        else {
            throw new ValueConversionException(
                XQEMessageKeys.DAT_GeneralConversionError,
                "string",
                sValue,
                "boolean");
        }
    }

    /**
     * Set the value.
     * @param cValue char[] object holding the value to set.
     */
    @Override
    public void set(char[] cValue)
    {
        if (cValue == null) {
            setNull();
        } else {
            String text = new String(cValue);
            set(text);
        }
    }

    /**
     * Set the value.
     * @param bValue set the boolean value to bValue.
     */
    @Override
    public void set(boolean bValue)
    {
        value = bValue;
        setNotNull();
    }

    /**
     * Set the value.
     * @param sValue short value to set.
     */
    @Override
    public void set(short sValue)
    {
        if (sValue == 0) {
            value = false;
        } else {
            value = true;
        }
        setNotNull();
    }

    /**
     * Set the value.
     * @param iValue int value to set.
     */
    @Override
    public void set(int iValue)
    {
        if (iValue == 0) {
            value = false;
        } else {
            value = true;
        }
        setNotNull();
    }

    /**
     * Set the value.
     * @param lValue long value to set.
     */
    @Override
    public void set(long lValue)
    {
        if (lValue == 0L)
            value = false;
        else
            value = true;
        setNotNull();
    }

    /**
     * Set the value.
     * @param fValue float value to set.
     */
    @Override
    public void set(float fValue)
    {
        // Any non-zero value is true, including NaN.
        if (fValue == 0.0F) {
            value = false;
        } else {
            value = true;
        }
        setNotNull();
    }

    /**
     * Set the value.
     * @param dValue double value to set.
     */
    @Override
    public void set(double dValue)
    {
        if (dValue == 0.0D) {
            value = false;
        } else {
            value = true;
        }
        setNotNull();
    }

    /**
     * Set the value.
     * @param dValue BigDecimal value to set.
     */
    @Override
    public void set(BigDecimal dValue)
    {
        if (dValue == null) {
            setNull();
        } else {
            // Any non-zero value is true, including fractions such as 0.5.
            if (dValue.signum() == 0) {
                value = false;
            } else {
                value = true;
            }
            setNotNull();
        }
    }

    /**
     * Sets the value.
     * @param   v   new value
     */
    @Override
    public void set(IValue v)
    {
        BooleanValue bValue = (BooleanValue) v;
        if (bValue.isNull()) {
            setNull();
        } else {
            value = bValue.getBoolean();
            setNotNull();
        }
    }

    /**
     * Convert the boolean value to a readable presentation.
     * @return The value as a string.
     */
    @Override
    public String getString()
    {
        if (isNull()) {
            return STRING_UNKNOWN;
        } else if (value) {
            return STRING_TRUE;
        } else {
            return STRING_FALSE;
        }
    }

    /**
     * @see com.norbevia.xqe.data.values.Value#getV5Literal()
     */
    @Override
    public String getV5Literal()
    {
        return getString();
    }

    /**
     * @see  com.norbevia.xqe.data.values.Value#getFormattedLiteral(String).
     */
    @Override
    public String getFormattedLiteral(String formatSpec) {
        // formatSpec must hold three colon-separated parts for true:false:unknown, e.g. "Y:N:?";
        // fewer parts throw ArrayIndexOutOfBoundsException.
        String[] literals = formatSpec.split(":");
        if (isNull()) {
            return literals[2];
        } else if (value) {
            return literals[0];
        } else {
            return literals[1];
        }
    }
 
    
    /**
     * Convert the boolean value to a readable presentation.
     * @return The value as a char array.
     */
    @Override
    public char[] getCharArray()
    {
        if (isNull()) {
            return STRING_UNKNOWN.toCharArray();
        } else if (value) {
            return STRING_TRUE.toCharArray();
        } else {
            return STRING_FALSE.toCharArray();
        }
    }

    /**
     * Convert the boolean value to an SQL literal.
     * @return The value as a string.
     */
    @Override
    public String getSQLLiteral()
    {
        if (isNull())
            return STRING_UNKNOWN;
        else if (value)
            return STRING_TRUE;
        else
            return STRING_FALSE;
    }

    /**
     * Return the boolean value; false when null.
     * @return The value as a boolean.
     */
    @Override
    public boolean getBoolean()
    {
        // The numeric getters below likewise treat null as false or zero.
        if (isNull()) {
            return false;
        }
        return value;
    }

    /**
     * Return a short version of the boolean value.
     * @return The value as a short.
     */
    @Override
    public short getShort()
    {
        if (isNull()) {
            return 0;
        } else if (value) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Return an int version of the boolean value.
     * @return The value as an int.
     */
    @Override
    public int getInteger()
    {
        if (isNull()) {
            return 0;
        } else if (value) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Return a long version of the boolean value.
     * @return The value as a long.
     */
    @Override
    public long getLong()
    {
        return getInteger();
    }

    /**
     * Return a float version of the boolean value.
     * @return The value as a float.
     */
    @Override
    public float getFloat()
    {
        if (isNull()) {
            return 0.0F;
        } else if (value) {
            return 1.0F;
        } else {
            return 0.0F;
        }
    }

    /**
     * Return a double version of the boolean value.
     * @return The value as a double.
     */
    @Override
    public double getDouble()
    {
        if (isNull()) {
            return 0.0D;
        } else if (value) {
            return 1.0D;
        } else {
            return 0.0D;
        }
    }

    /**
     * Return a BigDecimal version of the boolean value.
     * @return The value as a BigDecimal.
     */
    @Override
    public BigDecimal getBigDecimal()
    {
        if (isNull()) {
            // The double constructor is exact for 0 and 1.
            return (new BigDecimal(0.0D));
        } else if (value) {
            return (new BigDecimal(1.0D));
        } else {
            return (new BigDecimal(0.0D));
        }
    }

    /**
     * Accessor to this type.
     *
     * @return The type of this value.
     */
    public BooleanType getBooleanType()
    {
        return ((BooleanType) dataType);
    }

    /**
     * Accessor to this value.
     *
     * @return The this boolean value as Java type Object.
     */
    @Override
    public Object getObject()
    {
        if (isNull()) {
            return null;
        } else {
            return (value ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    /**
     * Use the compareTo() method to implement the equals method.
     *
     * @param o (IN) The object to compare to.
     * @return The result of the compare.
     */
    @Override
    public boolean equals(Object o)
    {
        return compareTo(o) == 0;
    }

    /**
     * Calculate a hash code based on the state of the value.
     *
     * @return The hash code for this object.
     */
    @Override
    public int hashCode()
    {
        // The hash must agree with compareTo-based equals: nulls share one hash, and other non-OK
        // states hash by state.
        if (!isOK()) {
            if (isNull()) {
                return NULL_STRING_HASH;
            } else {
                return getState().hashCode();
            }
        } else {
            return Boolean.hashCode(value);
        }
    }

    /**
     * Compare for order, returns 1 if this greater than o, -1 is this less than o  0 if this equals o.
     *
     * @param pObject the object to compare to.
     */
    @Override
    public int compareTo(Object pObject, NullBehavior nullHandling) {
        Value pValue = (Value) pObject;
        // Errors sort below everything else, including nulls.
        if (isError()) {
            if (pValue.isError()) {
                return 0;
            }
            return -1;
        }
        if (pValue.isError()) {
            return 1;
        }
        // Numeric operands own the comparison; the sign is flipped to keep this side's view.
        if (pValue.isNumeric()) {
            return -1 * pValue.compareTo(this, nullHandling);
        }
        boolean thisValue = false, thatValue = false;
        if (this.isNull() && pValue.isNull()) {
            return 0;
        } else if (this.isNull()) {
            // Under the ZERO behaviors a null counts as false. Under SQL, null sorts first. Any
            // other behavior leaves both as false, so they compare equal.
            if (nullHandling == NullBehavior.ZERO || nullHandling == NullBehavior.ZERO_STABLE_ELSE_FIRST || nullHandling == NullBehavior.ZERO_STABLE_ELSE_LAST) {
                thisValue = false;
                thatValue = pValue.getBoolean();
            } else if (nullHandling == NullBehavior.SQL) {
                return -1;
            }
        } else if (pValue.isNull()) {
            if (nullHandling == NullBehavior.ZERO || nullHandling == NullBehavior.ZERO_STABLE_ELSE_FIRST || nullHandling == NullBehavior.ZERO_STABLE_ELSE_LAST) {
                thisValue = this.value;
                thatValue = false;
            } else if (nullHandling == NullBehavior.SQL) {
                return 1;
            }
        } else {
            thisValue = this.value;
            thatValue = pValue.getBoolean();
        }
        if (thisValue == thatValue)
            return 0;
        // False orders before true.
        if (thisValue && ! thatValue)
            return 1;
        return -1;
    }

    @Override
    public int compareTo(Object object) {
        // Plain compareTo, and so equals, uses SQL null ordering, which makes two nulls equal.
        return compareTo(object, NullBehavior.SQL);
    }
    
    /**
     * SQL equality: TRUE or FALSE when both values are known, UNKNOWN otherwise.
     * @param   object  the object to compare to.
     */
    public BooleanValue sqlCompareTo(Object object)
    {
        BooleanValue other = (BooleanValue) object;

        if (isNull() || other.isNull()) {
            // This is three-valued logic: any null operand yields UNKNOWN.
            return UNKNOWN;
        } else if (this.value == other.getBoolean()) {
            return TRUE;
        } else {
            return FALSE;
        }
    }

    /**
     * Make a copy of this value.
     * @return An equivalent boolean object.
     */
    @Override
    public Object copy() {
        BooleanValue result = new BooleanValue();
        result.set(this);
        return result;
    }

    /**
     *  Copy data from iValue into this value
     *
     *  @param iValue to copy from.
     */
    @Override
    public void copyFrom(IValue iValue)
    {
        Value pValue = (Value) iValue;

        if (pValue.isNull()) {
            setNull();
        } else {
            setNotNull();
            value = pValue.getBoolean();
        }
    }

    /**
     * Loads this boolean value from the DataInput stream.
     * @param iStream The stream to read the data from.
     */
    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        super.decode(context,iStream);
        if (isOK()) {
            value = iStream.readBoolean();
        }
    }

    /**
     * Saves this value to the DataOutput stream.
     * @param oStream The stream to use to save the state in.
     */
    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        super.encode(context,oStream);
        if (isOK()) {
            oStream.writeBoolean(value);
        }
    }

    public static int getEncodedSize() {
        // The size is one byte for the boolean on top of the base header.
        return Value.getEncodedSize() + 1;
    }

    /**
     * Tests for equality of the base attributes, including value.
     * @param otherValue key value to compare with.
     */
    @Override
    public boolean exactlyEquivalent(Value otherValue)
    {
        boolean result = super.exactlyEquivalent(otherValue);

        if (result && isOK()) {
            result = value == ((BooleanValue) otherValue).value;
        }
        return result;
    }

    /**
     * Convert this value to the json literal.
     */
    @Override
    public String getJSONLiteral() {
        StringWriter writer = new StringWriter();
        Serializer srl = new Serializer(writer);
        try {
            try {
                if (isNull()) {
                    srl.writeNull().flush();
                } else {
                    srl.writeBoolean(value).flush();
                }

                return writer.toString();
            } finally {
                // The finally block closes both writers even when serialization throws.
                srl.close();
                writer.close();
                srl = null;
                writer = null;
            }
        } catch (IOException e) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidJSONFormat, e); 
        }
    }
    
    @Override
    public void persistData(XQEPersistContext ctx) {
        // Only the boolean is persisted, so a null state is written as false.
        ctx.data(Boolean.toString(value));
    }
    
    @Override
    public void restoreData(XQERestoreContext ctx, Element node) {
        String text = node.getText();
        // Empty or missing text leaves the current value unchanged.
        if ((text != null) && (!text.isEmpty())) {
            this.value = Boolean.parseBoolean(text);
        }
    }
}
