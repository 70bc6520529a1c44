package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.BlobType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

import org.dom4j.Element;

/**
 *  Holding a value that is a Blob.
 *  This class is intended to serve as an undeclared place
 *  holding object for a blob value.
 */
public class BlobValue extends Value {
    static final long serialVersionUID = -8931617823567402600L;
    /**
     * Caps how many bytes getString renders.
     */
    private static final int MAX_SIZE = 20;

    /**
     *  Holds value.
     */
    private Blob value;

    /**
     * Type constructor.
     */
    BlobValue() {
        super(BlobType.BLOBTYPE);
    }

    /**
     * Set the value.
     * @param   object   object holding the value to set.
     */
    @Override
    public void set(Object object) throws XQERuntimeException {
        if (object == null) {
            value = null;
            setNull();
        } else {
            // Types other than Blob go to the base set; the state is still marked not null
            // afterwards.
            if (object instanceof Blob)
                value = (Blob)object;
            else
                super.set(object);
            setNotNull();
        }
    }

    /**
     * Set the value.
     * @param   sValue   string value to set.
     */
    @Override
    public void set(String sValue) {
        if (sValue == null || sValue.length() == 0) {
            setNull();
        } else {
            OutputStream os = null;
            try {    
                // This writes into the existing Blob, or makes a new one when none is held yet
                // (a SerialBlob cannot be written through a stream).
                // The platform default charset is used.
                if (value == null || value instanceof SerialBlob) {
                    value = new SerialBlob(sValue.getBytes());
                    setNotNull();
                    return;
                }
                os = value.setBinaryStream(1);
            } catch (SQLException e) {
                throw new XQERuntimeException(e);
            }            
            try {                
                os.write(sValue.getBytes());
                os.close();
            } catch (IOException e) {
                try { os.close(); } catch (IOException ignored) { }
                throw new XQERuntimeException(e);
            }
            setNotNull();
        }
    }
    
    /**
     * Set the value.
     * @param   cValue   char array value to set.
     */
    @Override
    public void set(char[] cValue) {
        if (cValue == null) {
            setNull();
        } else {
            set(String.valueOf(cValue));
        }
    }

    /**
     * Ignores the given value.
     * @param   v    object holding the new value.
     */
    @Override
    public void set(IValue v) throws XQERuntimeException {
    }

    /**
     * @see Value#getString()
     */
    @Override
    public String getString() {
        if (isNull()) {
            return (null);
        } else {
            try {
                // JDBC Blob positions start at 1; the length is cast to int, so blobs over 2 GB
                // cannot be read here.
                String result = convertByteArrayToString(value.getBytes(1, (int)value.length()), MAX_SIZE);
                return result;
            } catch (SQLException e) {
                throw new XQERuntimeException(e);
            }
        }
    }

    /**
     * @see Value#getCharArray()
     */
    @Override
    public char[] getCharArray() {
        return (null);
    }

    /**
     * Method to access the copy as an object. The Value must in an isOK
     * state. There is the potential for a null pointer exception.
     *
     * @return the Object holding the value.
     */
    @Override
    public Object getObject() {
        return (value);
    }

    /**
     * @see  com.norbevia.xqe.data.values.Value#getSQLLiteral
     */
    @Override
    public String getSQLLiteral() {
        return (null);
    }


    /** @see Value#copy() */
    @Override
    public Object copy() {
        BlobValue result = new BlobValue();
        // The copy shares the same Blob object rather than copying its content.
        result.set(value);
        return result;
    }


    /** @see Value#copyFrom */
    @Override
    public void copyFrom(IValue iValue) throws XQERuntimeException {
    	if (iValue.isNull()) {
            setNull();
        } else if (iValue instanceof BlobValue) {
            set(((BlobValue)iValue).value);
            setNotNull();
        } else {
            set(iValue.toString());
        }
    }


    /**
     * Blob values never compare equal in SQL terms.
     */
    public BooleanValue sqlCompareTo(Object pObject) {
        return BooleanValue.FALSE;
    }


    /** @see Value#compareTo */
    @Override
    public int compareTo(Object pObject) {
        // Every blob compares equal to anything, and hashCode is constant to stay consistent with
        // that.
        return 0;
    }


    /** @see Object#equals */
    @Override
    public boolean equals(Object pObject) {
        return compareTo(pObject) == 0;
    }


    /** @see Object#hashCode() */
    @Override
    public int hashCode() {
        return 0;
    }

    /** @see Value#decode
     */
    @Override
    public void decode(XDataContext context, DataInput iStream)
        throws IOException {
        // Blobs cannot be serialized through the data stream, in either direction.
        throw new IOException("Reading unknown type:" + getClass().getName());
    }

    /** @see Value#encode
     */
    @Override
    public void encode(XDataContext context, DataOutput oStream)
        throws IOException {
        throw new IOException("Writing unknown type:" + getClass().getName());
    }


    /**
     * Tests for equality of the base attributes, including value.
     * @param otherValue key value to compare with.
     */
    @Override
    public boolean exactlyEquivalent(Value otherValue) {
        boolean result = super.exactlyEquivalent(otherValue);

        if (result && isOK()) {
            if (null == value) {
                result = (null == ((BlobValue)otherValue).value);
            } else {
                // Equality is by the Blob object's equals, not by its bytes.
                result = value.equals(((BlobValue)otherValue).value);
            }
        }
        return result;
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
