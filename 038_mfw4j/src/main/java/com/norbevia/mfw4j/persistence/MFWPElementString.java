package com.norbevia.mfw4j.persistence;

import com.norbevia.mfw4j.utilities.MFWException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * String persistent element.
 *
 * Reusable to reduce calls to garbage collection.
 */
public final class MFWPElementString implements MFWPElement
{
    /**
     * The stored record is this hash followed by the byte address. Comparisons check the hash
     * first so that bytes are fetched only when the hashes match.
     */
    int mHashCode;  //  The string hashCode
    String mStrValue;   // Optional link to the string value
    byte [] mByteValue; // Optional link to the byte values of the string
    /**
     * Zero means no bytes have been written to or read from the store yet.
     */
    int mByteValueAddr; //  The disk location of the string bytes

    public MFWPElementString(String inStr)
    {
        reset(inStr);
    }

    public MFWPElementString()
    {
        mHashCode = 0;
        mStrValue = null;
        mByteValue = null;
        mByteValueAddr = 0;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#persist(com.norbevia.mfw4j.persistence.MFWPStore, int)
     */
    public void persist(MFWPStore aStore, int aPosition)
    {
        // Encodes the string as UTF-8 or takes the cached bytes, so that mByteValue is set before
        // it is written.
        getByteValue(aStore);
        if (mByteValue != null)
        {
            // Each persist appends a new copy of the bytes and points the record at it. Earlier
            // copies stay in the store.
            mByteValueAddr = aStore.putBytes(mByteValue);
       }
        // Fixed 8-byte record: the hash at aPosition and the byte address at aPosition + 4, which
        // is why sizeof returns 2 * 4.
        aStore.updateInt(aPosition, mHashCode);
        aStore.updateInt(aPosition + 4, mByteValueAddr);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#load(com.norbevia.mfw4j.persistence.MFWPStore, int)
     */
    public void load(MFWPStore aStore, int aPosition)
    {
        mHashCode = aStore.getInt(aPosition);
        mByteValueAddr = aStore.getInt(aPosition + 4);
        // Drops any cached text from an earlier use of this instance, so the next read comes from
        // the new address.
        mByteValue = null;
        mStrValue = null;
    }

    /**
     * Obtains the persistence store file position of the string bytes.
     * @return the persistence store position
     */
    public int getPosition()
    {
        return mByteValueAddr;
    }

    /**
     * Obtains the string value.
     * @param aStore the persistence store being used
     * @return the string
     */
    public String getString(MFWPStore aStore)
    {
        // A string given through reset or a previous read is returned without touching the store.
        if (mStrValue != null)
        {
            return mStrValue;
        }
        // Reaching this point without an address means the element was neither loaded nor given a
        // string, and there is nothing to read.
        MFWException.ASSERT(mByteValueAddr != 0, "MFWPElementString:Invalid string buffer address");
        mByteValue = aStore.getBytes(mByteValueAddr);
        try
        {
            // Must use the same UTF-8 encoding as toBytes, or text read back would differ from
            // what was persisted.
            mStrValue = new String(mByteValue, "UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported by the Java platform, so this only wraps a checked
            // exception.
            throw new RuntimeException(e);
        }
        return mStrValue;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#sizeof()
     */
    public short sizeof()
    {
        return 2 * 4;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#isEqual(com.norbevia.mfw4j.persistence.MFWPStore, com.norbevia.mfw4j.persistence.MFWPElement)
     */
    public boolean isEqual(MFWPStore aStore, MFWPElement that)
    {
        MFWPElementString thatStr = (MFWPElementString)that;
        // Different hashes prove inequality without decoding or reading either string.
        if (mHashCode != thatStr.mHashCode)
        {
            return false;
        }
        // Equal hashes can still collide, so the encoded bytes decide. Either side may read its
        // bytes from the store here.
        return Arrays.equals(getByteValue(aStore), thatStr.getByteValue(aStore));
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#getHashCode()
     */
    public int getHashCode()
    {
        return mHashCode;
    }

    public MFWPElementString reset(String inStr)
    {
        // Throws NullPointerException for a null string. The hash is String.hashCode, so it stays
        // the same across loads.
        mHashCode = inStr.hashCode();
        mStrValue = inStr;
        mByteValue = null;
        // Clears the old address so that persist and getByteValue use the new string rather than
        // stale stored bytes.
        mByteValueAddr = 0;
        return this;
    }

    /**
     * Obtains the byte values of the string. Conversion from string to bytes (or vice-versa) only occurs when required.
     * @param aStore The persistence store being used
     * @return the byte representation of the string
     */
    private byte[] getByteValue(MFWPStore aStore)
    {
        if (mByteValue != null)
        {
            return mByteValue;
        }
        if (mStrValue != null)
        {
            // The cached bytes also serve later persist and isEqual calls.
            mByteValue = toBytes(mStrValue);
        }
        else
        {
            // Loaded elements have only an address, so the bytes are fetched from the store on
            // first need.
            mByteValue = aStore.getBytes(mByteValueAddr);
        }
        return mByteValue;
    }

    /**
     * Helper routine for string to bytes.
     * @param inString the input string to convert to byte array
     * @return the byte array of the string
     */
    private static byte[] toBytes(String inString)
    {
        byte[] outBytes = null;
        try
        {
            outBytes = inString.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
        return outBytes;
    }
}
