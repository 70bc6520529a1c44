package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.JSONType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.json.java.JSON;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

/**
 * Represents instances with JSON type.
 *
 */
public class JSONValue extends Value
{

    private static final long serialVersionUID = 1L;

    public static final String JSON_NULL = "null";

    String value;

    /**
     * Creates a value of the given JSON type.
     */
    JSONValue(JSONType pType)
    {
        super(pType);
    }

    public static boolean compliesJSONFormat(String v) throws IOException
    {
        // Validity is signalled only by parse not throwing; the parsed result is discarded and the
        // original text is stored.
        JSON.parse(v);
        //If no exceptions thrown it means that the String is a valid JSON 
        //conversion
        return true;
    }

    /**
     * Set the value according to the specified Object.
     * <p>
     * If <code>object</code> is not a JSON format compliant then an
     * <code>XQERuntimeException</code> is thrown.
     *
     * @param object the object where get the value
     * @throws XQERuntimeException if object is not a JSON format compliant
     */
    @Override
    public void set(Object object)
    {
        if (object == null) {
            setNull();
            return;
        }
        try {
            if (compliesJSONFormat(object.toString())) {
                // The text is stored as given, so equal JSON with different spacing compares
                // unequal below.
                value = object.toString();
                setNotNull();
            }
        }
        catch (IOException e) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidJSONFormat, e);
        }
    }

    /**
     * Set the value according to the specified String.
     *
     * @param sValue String to use for the value.
     * @throws XQERuntimeException if the String sValue is not a JSON format compliant
     */
    @Override
    public void set(String sValue)
    {
        if (sValue == null || sValue.compareTo("") == 0) {
            setNull();
            return;
        }
        try {
            if (compliesJSONFormat(sValue)) {
                value = sValue;
                setNotNull();
            }
        }
        catch (IOException e) {
            throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidJSONFormat, e);
        }

    }

    /**
     * Set the value according to the specified array of chars.
     *
     * @param cValue array of chars to be converted to JSON.
     * @throws XQERuntimeException if the char array is not a JSON format compliant
     */
    @Override
    public void set(char[] cValue)
    {
        if (cValue == null) {
            setNull();
            return;
        }
        set(String.valueOf(cValue));
    }

    /**
     * Set the value according to the specified IValue.
     *
     * @param v the value to be converted to Json.
     * @throws XQERuntimeException if the value is not a JSON format compliant
     */
    @Override
    public void set(IValue v) throws XQERuntimeException
    {
        if (v == null) {
            setNull();
            return;
        }
        set(((JSONValue) v).getString());

    }

    /**
     * Get the String representation of the Value.
     *
     * @return null if value is null. The string representation of the value if Value is different from null.
     */
    @Override
    public String getString()
    {
        if (isNull()) {
            return null;
        }
        return value;
    }

    /**
     * JSON values have no SQL literal.
     */
    @Override
    public String getSQLLiteral()
    {
        return null;
    }

    /**
     * It returns the JSON value
     */
    @Override
    public Object getObject()
    {
        return this;
    }

    /**
     * Always returns <code>BooleanValue.FALSE</code>.
     */
    public BooleanValue sqlCompareTo(Object pObject)
    {
        // JSON values never compare equal in SQL, not even to themselves.
        return BooleanValue.FALSE;
    }

    @Override
    public int compareTo(Object pObject)
    {
        Value pValue = (Value) pObject;
        if (isNull()) {
            if (pValue.isNull()) {
                return 0;
            }
            return -1;
        }

        if (pValue.isNull()) {
            return 1;
        }

        // Ordering and equality are plain string comparison of the stored text.
        return getString().compareTo(pValue.getString());

    }

    @Override
    public boolean equals(Object pObject)
    {
        if (pObject == null) {
            return false;
        }

        return compareTo(pObject) == 0;
    }

    /**
     * The attribute used as a hashCode value is the String that represents this JSON value
     */
    @Override
    public int hashCode()
    {
        // Uses the stored text even when the value is flagged null, so a nulled value may keep its
        // earlier hash.
        if (value != null) {
            return value.hashCode();
        }
        return 0;
    }

    @Override
    public Object copy()
    {
        JSONValue v = DataValueFactory.createJSONValue();
        v.set(this);
        return v;
    }

    @Override
    public void copyFrom(IValue iValue) throws XQERuntimeException
    {
        Value pValue = (Value) iValue;
        if (pValue.isNull()) {
            setNull();
        }
        else {
            set(pValue.getString());
        }
    }

    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        super.decode(context, iStream);
        if (isOK()) {
            set(iStream.readUTF());
        }
    }

    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        super.encode(context, oStream);
        if (isOK()) {
            // writeUTF limits the encoded text to 65535 bytes; longer JSON fails with
            // UTFDataFormatException.
            oStream.writeUTF(toString());
        }
    }

    public static int getEncodedSize()
    {
        // -1 marks a variable-length encoding.
        return -1;
    }

    @Override
    public boolean exactlyEquivalent(Value otherValue)
    {
        throw new UnsupportedOperationException(getClass().getName());
    }

    @Override
    public String getJSONLiteral()
    {
        return getString();
    }

    @Override
    public Object toJSON()
    {
        return getJSONLiteral();
    }

    @Override
    public void persistAttributes(XQEPersistContext ctx)
    {
        super.persistAttributes(ctx);
    }

    @Override
    public void restore(XQERestoreContext ctx, Element node)
    {
    }
}
