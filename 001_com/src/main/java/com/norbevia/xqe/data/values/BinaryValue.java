package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.BinaryType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarBinaryType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQELogger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.dom4j.Element;

/**
 * Holds raw bytes for both fixed and variable binary types; the string form is hex with two digits
 * per byte.
 */
public class BinaryValue extends Value implements IAppendable, IPosition {
    static final long serialVersionUID = 1L;
    
    /**
     * Number of bits held by one hex digit.
     */
    private static final int C_4 = 4;
    /**
     * Internal binary data representation
     */
    private byte[] value;

    /**
     * Type constructor.
     * @param   aDataType   data type of this value.
     */
    BinaryValue(BinaryType aDataType) {
        super(aDataType);
    }

    /**
     * Type constructor.
     * @param   aDataType   data type of this value.
     */
    BinaryValue(VarBinaryType aDataType) {
        super(aDataType);
    }

    /**
     * Use an object to populate this value.
     *
     * @param   object  holds the value to be assigned.
     */
    @Override
    public void set(Object object) throws XQERuntimeException {
        if (object == null) {
            setNull();
        } else if (object instanceof byte[]) {
            set((byte[]) object);
        } else if (object instanceof ByteBuffer) {
            set((ByteBuffer) object);
        }
    }
    
    /**
     * Set the value from a hex string.
     * @param   sValue   string value to set.
     */
    @Override
    public void set(String sValue) {
        // A null or empty string makes the value null rather than a zero-length array.
        if (sValue != null && sValue.length() != 0) {
            String bStr = sValue;
            // An odd-length hex string gets a leading zero so each byte has two digits, e.g. "ABC"
            // becomes "0ABC" and gives bytes 0x0A, 0xBC.
            if (bStr.length() % 2 != 0){
                bStr = '0' + sValue;
            }
            value = new byte[bStr.length()/2];
            int index = 0;
            for (int i = 0; i < value.length; i++) {
                // The first digit of each pair is the high nibble, shifted up by C_4 bits.
                int byteValue = Character.digit(bStr.charAt(index++), 16) << C_4;
                byteValue |= Character.digit(bStr.charAt(index++), 16);
                value[i] = (byte)byteValue;
            }
            setNotNull();
        } else {
            setNull();
        }
    }        
    
    /**
     * Set the value.
     * @param   bValue   byte array value to set.
     */
    @Override
    public void set(byte[] bValue) {
        if (bValue == null) {
            setNull();
        } else {
            // The caller's array is kept as it is, so later changes to that array show through
            // this value.
            value = bValue;
            setNotNull();
        }
    }

    /**
     * Set the value.
     * @param   bValue   byte buffer value to set.
     */
    @Override
    public void set(ByteBuffer bValue) {
        if (bValue == null) {
            setNull();
        } else {
            // A fresh array is allocated, since the existing one may be shared with a caller or
            // another value.
            value = new byte[bValue.remaining()];
            // This reads the buffer's remaining bytes and advances its position to the limit.
            bValue.get(value);
            setNotNull();
        }
    }
    
    /**
     * Sets the value.
     * @param   v    object holding the new value.
     */
    @Override
    public void set(IValue v) throws XQERuntimeException {
        set(((Value)v).isNull() ? (byte[]) null : ((Value)v).getByteArray());
    }

    /** @see Value#copy() */
    @Override
    public Object copy() {
        // The copy is built with the same kind of type as this value.
        BinaryValue result = (dataType instanceof VarBinaryType)
                ? new BinaryValue((VarBinaryType) dataType) : new BinaryValue((BinaryType) dataType);
        result.copyFrom(this);
        return result;
    }

    /**
     *  Copy state and a private copy of the bytes from iValue into this value.
     *
     *  @param iValue to copy from.
     */
    @Override
    public void copyFrom(IValue iValue) throws XQERuntimeException {
        Value pValue = (Value) iValue;
        setState(pValue.getState());
        if (!pValue.isNull()) {
            byte[] source = pValue.getByteArray();
            // A fresh array is made so the copy shares no bytes with the source.
            value = new byte[source.length];
            System.arraycopy(source, 0, value, 0, source.length);
        }
    }

    /**
     *  @see Value#getString()
     */
    @Override
    public String getString() {
        if (isNull()) {
            return (null);
        } else {
            return convertByteArrayToString(value, value.length);
        }
    }

    /**
     *  Method to access the copy as a byte[]. The Value must in an
     *  isOK state.  There is the potential for a null pointer exception.
     *
     *  @return     the byte[] holding the value.
     */
    @Override
    public byte[] getByteArray() {
        return (value);
    }

    /**
     * Object getter.
     * @return  byte[]
     */
    @Override
    public byte[] getObject() {
        return getByteArray();
    }

    /**
     * Return the value as an SQL hex literal.
     */
    @Override
    public String getSQLLiteral() {
        return isNull() ? "NULL" : getFormattedLiteral("X'%s'");
    }

    /**
     * @see  com.norbevia.xqe.data.values.Value#getFormattedLiteral(String).
     */
    @Override
    public String getFormattedLiteral(String formatSpec) {
        return (String.format(formatSpec, getString()));
    }

    /**
     *  Append a Value to this Value.
     *  @param pValue  the Value to append.
     */
    @Override
    public void append(IValue pValue) throws XQERuntimeException
    {
        append(((Value)pValue).getByteArray());
    }

    /**
     * Append a byte[] to this value.
     * @param pValue   value to append.
     */
    public void append(byte[] pValue) throws XQERuntimeException
    {
        // Both this value and pValue must be non-null; a null on either side throws
        // NullPointerException.
        byte[] bytes = new byte[value.length + pValue.length];
        System.arraycopy(value, 0, bytes, 0, value.length);
        System.arraycopy(pValue, 0, bytes, value.length, pValue.length);
        value = bytes;
    }

    /**
     * Binary values never compare equal in SQL terms.
     */
    public BooleanValue sqlCompareTo(Object pObject) {
        return BooleanValue.FALSE;
    }

    /** Compares the relationship two objects
     * @param pObject another object
     * @return 1, 0, or -1 if this object is
     * greater than, equal to, or less than the object
     */
    @Override
    public int compareTo(Object pObject) {
        Value other = (Value) pObject;
        // A null sorts below any non-null value, and two nulls compare equal.
        if (isNull() && other.isNull()) {
            return 0;
        } else if (!isNull() && other.isNull()) {
            return 1;
        } else if (isNull() && !other.isNull()) {
            return -1;
        } else {
            byte[] arr1 = value;
            byte[] arr2 = other.getByteArray();

            // Bytes are compared as signed, so 0x80 sorts below 0x00. If one array is a prefix of
            // the other, the shorter one sorts first.
            int length = Math.min(arr1.length, arr2.length);
            for (int i = 0; i < length; i++) {
                if (arr1[i] < arr2[i])
                    return -1;
                else if (arr1[i] > arr2[i])
                    return 1;
            }
            if (arr1.length == arr2.length)
                return 0;
            if (arr1.length < arr2.length)
                return -1;
            return 1;
        }
    }

    /** Indicates whether some other object is "equal to" this one.
     * @param   pObject  the reference object with which to compare.
     * @return  true if this object is the same as the obj argument;
     * false otherwise.
     * @see #hashCode()
     */
    @Override
    public boolean equals(Object pObject) {
        // Equality follows compareTo, so the argument must be a Value or this throws
        // ClassCastException.
        return compareTo(pObject) == 0;
    }

    /** Returns a hash code value for the object.
     * @return  a hash code value for this object.
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // Equal byte content gives equal hashes, which matches compareTo for non-null values; all
        // nulls hash alike.
        return Arrays.hashCode(value);
    }

    /** Decode
     * @param               iStream input stream
     * @exception IOException if an error occured
     */
    @Override
    public void decode(XDataContext context, DataInput iStream)
        throws IOException {
        super.decode(context,iStream);
        if (isOK()) {
            // The wire format is a 4-byte length followed by exactly that many bytes, and it is
            // written only when the base state is OK.
            int length = iStream.readInt();
            value = new byte[length];
            iStream.readFully(value);
        }
    }

    /** Encode
     * @param               oStream output stream
     * @exception IOException if an error occured
     */
    @Override
    public void encode(XDataContext context, DataOutput oStream)
        throws IOException {
        super.encode(context,oStream);
        if (isOK()) {
            oStream.writeInt(value.length);
            oStream.write(value, 0, value.length);
        }
    }

    /**
     * Minus one marks a variable encoded size, since the length prefix depends on the data.
     */
    public static int getEncodedSize() {
        return -1;
    }

    /**
     * Tests for equality of the base attributes, including value.
     * @param otherValue key value to compare with.
     */
    @Override
    public boolean exactlyEquivalent(Value otherValue) {
        boolean result = super.exactlyEquivalent(otherValue);

        if (result && isOK()) {
            byte[] otherBytes = ((BinaryValue)otherValue).value;

            if (null == value && null == otherBytes) {
                result = true;
            } else if (null == value && null != otherBytes) {
                result = false;
            } else {
                result = Arrays.equals(value, otherBytes);
            }
        }
        return result;
    }

    /**
     * @see Value#validate
     *
     */
    @Override
    public void validate(IDataType iDataType, XQELogger aLogger) {
        if (value == null) return;
        BinaryType dType = (BinaryType)dataType;
        // Bytes past the type's maximum length may be dropped only if they are all zero. Any
        // non-zero byte there raises an overflow error.
        if (value.length > dType.getMaxLength()) {
            for (int i = dType.getMaxLength(); i < value.length; i++) {
              // verify that we are not truncating a non-zero value
              if (value[i] != 0) {
                  throw new ValueConversionException(XQEMessageKeys.DAT_BinaryOverflowError,
                          Integer.toString(value.length), dType.getTypeName(), Integer.toString(dType.getMaxLength()));
              }
            }
            // After the check passes, the value is cut down to exactly the maximum length.
            byte[] bytes = new byte[dType.getMaxLength()];
            System.arraycopy(value, 0, bytes, 0, bytes.length);
            value = bytes;
        }
    }
    
    /**
     * return bytes[] within range [index, length)
     * @param index index of the start of the returned bytes[] within the internal bytes[]
     */
    public byte[] substring(int index) throws ValueConversionException {
    	if (isNull()) {
    		return null;
    	} else if (index < 0 || index > value.length - 1) {
            throw new ValueConversionException(XQEMessageKeys.DAT_BinarySubstringFunctionError, 
                                       Integer.toString(index), Integer.toString(value.length), Integer.toString(value.length));
        } else {
        	return substring(index, value.length);
        }
    }
    
    /**
     * return bytes[] within range [indexStart, indexEnd)
     * @param indexStart index of the start of the returned bytes[] within the internal bytes[]
     * @param indexEnd index of the end of the returned bytes[] within the internal bytes[]
     */
    public byte[] substring(int indexStart, int indexEnd) throws ValueConversionException {
    	if (isNull()) {
    		return null;
    	} else if (indexStart < 0 || indexStart > indexEnd || indexEnd > value.length) {
            throw new ValueConversionException(XQEMessageKeys.DAT_BinarySubstringFunctionError, 
                                       Integer.toString(indexStart), Integer.toString(indexEnd), Integer.toString(value.length));
        } else {            
        	return Arrays.copyOfRange(value, indexStart, indexEnd);
        }
    }
    
    
    /**
     * find the position of the first occurrence of pattern in the current hex string
     * @see com.norbevia.xqe.data.values.IPosition#position(com.norbevia.xqe.data.values.IValue)
     */
    @Override
    public long position(IValue pattern) {

        // The search runs on the hex text, so a match starting at an odd offset falls between two
        // bytes and is rejected.
        int index = getString().indexOf(pattern.toString());
        // Positions are 1-based byte positions, e.g. hex index 4 gives position 3. Not found (-1)
        // is odd, so it also gives -1.
        if(index % 2 != 0)
            return -1;
        else
            return index/2+1;
    }    

    /**
     * @see com.norbevia.xqe.ast.XQEPersistable#persistAttributes(com.norbevia.xqe.ast.XQEPersistContext)
     */
    @Override
    public void persistAttributes(XQEPersistContext ctx) {
        super.persistAttributes(ctx);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.XQEPersistable#restore(com.norbevia.xqe.ast.XQERestoreContext, org.dom4j.Element)
     */
    @Override
    public void restore(XQERestoreContext ctx, Element node) {
    }

}
