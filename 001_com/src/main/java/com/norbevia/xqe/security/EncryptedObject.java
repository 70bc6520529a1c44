package com.norbevia.xqe.security;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 
 * Objects that should not be stored as-is (i.e. passwords) should be wrapped in this class.
 * Only the encrypted version is kept in memory; the plaintext is produced on request.
 * <p>
 * This class keeps a cryptographic digest of the plaintext which can safely be logged for debugging purposes.
 * <p>
 * Methods are not synchronized - if two threads concurrently access an object of this class, they must synchronize it around all method calls.
 * <p>
 * Different threads may concurrently mutate different objects of this class, even if they have the same values.
 * <p>
 * Current implementation stores only strings and serializable objects.
 */

public final class EncryptedObject<T> implements Serializable, IEncryptedObject<T>
{
    private static final long   serialVersionUID = 1L;

    private static final String UTF_8            = "UTF-8";

    private static enum DataType
    {
        STRING, SERIALIZED;
    };

    /** type of the data - null if there is no data */
    private DataType            mType            = null;

    /** encrypted data - null if there is no data */
    private byte[]              mSecureData      = null;

    /** hashcode of the object - MIN_VALUE if not yet cached, will not compute precisely MIN_VALUE */
    private int                 mCachedHashCode  = Integer.MIN_VALUE;

    /** digest of the object - null if not yet cached, never an empty array */
    private byte[]              mCachedDigest    = null;

    /** used for generating the cryptographic digests */
    private transient MessageDigest mDigester    = createMD5Digester();

    /**
     * Wraps bytes that are already encrypted as a STRING value without encrypting them again. The
     * array is kept as given. Digest and hash stay uncached until first asked for.
     */
    public static EncryptedObject<String> fromProtectedUTF8( final byte[] protectedUT8 )
    {
        return new EncryptedObject<String>( protectedUT8, DataType.STRING );
    }

    /**
     * Creates a new cryptographic digester.
     */
    private static MessageDigest createMD5Digester()
    {
        try
        {
            // Each instance gets its own digester because MessageDigest holds state between calls.
            // This is what lets different objects be changed by different threads at once. A
            // missing algorithm surfaces as an internal XQERuntimeException.
            return MessageDigest.getInstance( "MD5" );
        }
        catch ( final Exception ex )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex );
        }
    }

    /**
     * Restores the serialized fields and gives the restored object its own digester.
     */
    private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        mDigester = createMD5Digester();
    }

    /**
     * Default Constructor.
     * mSecureData must still be null and mType must still be null in order for this object to be considered as having no data.
     */
    public EncryptedObject()
    {

    }

    /**
     * Constructs a new secure object.
     * 
     * @param data the data to encrypt
     */
    public EncryptedObject( final T data )
    {
        set( data );
    }

    /**
     * Private constructor for creating an EncryptedObject from encrypted data.
     */
    private EncryptedObject( final byte[] secureData, final DataType type )
    {
        // The caches are left unset, so the first getDigest or hashCode call decrypts this data.
        mSecureData = secureData;
        mType = type;
    }

    @Override
    public boolean hasValue()
    {
        return null != mSecureData;
    }

    public boolean isString()
    {
        return DataType.STRING == mType;
    }

    public boolean isSerialized()
    {
        return DataType.SERIALIZED == mType;
    }

    /**
     * Sets the data this object should encapsulate.
     * <p>
     * Note: this method will clear the digest of the previous value.
     * 
     * @param data the data to encrypt
     */
    public void set( final T data )
    {
        // Caches are cleared before encrypting. If encryption then throws, the old ciphertext
        // stays and its digest is recomputed on demand.
        mCachedHashCode = Integer.MIN_VALUE;
        mCachedDigest = null;

        // A null value returns the object to the no-data state, and hasValue() becomes false.
        if ( null == data )
        {
            mSecureData = null;
            mType = null;
        }
        else if ( data instanceof String )
        {
            encryptString( (String) data );
        }
        else
        {
            // Any other value goes through Java serialization. A value that cannot be serialized
            // fails with SEC_EncryptionFailure.
            encryptObject( data );
        }
    }

    /**
     * Decrypts the encrypted data and returns it.
     * 
     * @return the clear-text equivalent of this object
     */
    @Override
    public T decrypt()
    {
        if ( null == mSecureData )
        {
            return null;
        }

        // mType is never null here because every path that sets mSecureData also sets mType.
        switch ( mType )
        {
            case STRING:
                return (T) decryptString();
            case SERIALIZED:
                return (T) decryptObject();
            default:
                throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Unexpected type." );
        }
    }

    /**
     * Returns the encrypted data.
     */
    @Override
    public byte[] getSecureData()
    {
        return mSecureData;
    }

    /**
     * Get a digest of the plaintext data - it should be safe to log this digest, since it is essentially
     * non-reversible.
     * <p>
     * Returns null if there is no data.
     */
    public byte[] getDigest()
    {
        if ( null != mCachedDigest )
        {
            return mCachedDigest;
        }
        // With no data there is nothing to digest, so null is returned and no set() call happens.
        if ( null == mSecureData )
        {
            return null;
        }

        // we need to set the values to calculate the digest
        set( decrypt() );

        // set() encrypted the decrypted value again, so mSecureData is now a new array and the
        // digest was filled as a side effect. This getter changes state, so shared objects need
        // outside synchronization even for reads.
        return mCachedDigest;
    }

    /**
     * Compare two EncryptedObjects. They're equal if they have the same type and the same digest.
     */
    @Override
    public boolean equals( final Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof EncryptedObject<?> ) )
        {
            return false;
        }

        final EncryptedObject<?> other = (EncryptedObject<?>) o;

        // A STRING and a SERIALIZED value are never equal, even if their digests match.
        if ( mType != other.mType )
        {
            return false;
        }
        // Identical ciphertext, including both null, settles equality without decrypting.
        // Otherwise both digests are compared, which may decrypt and encrypt again on both
        // objects.
        if ( Arrays.equals( mSecureData, other.mSecureData ) )
        {
            return true;
        }

        return Arrays.equals( getDigest(), other.getDigest() );
    }

    /**
     * Get a hash of this object which depends only on the digest of the underlying data.
     */
    @Override
    public int hashCode()
    {
        if ( Integer.MIN_VALUE != mCachedHashCode )
        {
            return mCachedHashCode;
        }

        // Arrays.hashCode(null) is 0, so an empty object hashes to 0. MIN_VALUE is the "not
        // cached" marker and is mapped to 0 so the cache stays valid.
        mCachedHashCode = Arrays.hashCode( getDigest() );
        if ( Integer.MIN_VALUE == mCachedHashCode )
        {
            mCachedHashCode = 0;
        }

        return mCachedHashCode;
    }

    /** ONLY FOR DEBUGGING, DO NOT UNDER ANY CIRCUMSTANCES DISPLAY THIS VALUE.
     * This method does not display the plaintext value.
     */
    @Override
    public String toString()
    {
        final StringBuilder buffer = new StringBuilder();
        buffer.append( "EncryptedObject[" );
        if ( null == mSecureData )
        {
            buffer.append( "null" );
        }
        else
        {
            buffer.append( "type=" ).append( mType );
            // Only ciphertext bytes are printed; the plaintext and digest never appear.
            buffer.append( ", secureData=" ).append( Arrays.toString( mSecureData ) );
        }
        buffer.append( "]" );

        return buffer.toString();
    }

    /**
     * Private (non-synchronized) helper method for encrypting string objects.
     */
    private void encryptString( final String data )
    {
        try
        {
            final byte[] stringData = data.getBytes( UTF_8 );

            // Reset drops any state a previous failed call left in the digester. The digest covers
            // the UTF-8 plaintext bytes, not the ciphertext.
            mDigester.reset();
            mDigester.update( stringData );

            mSecureData = CryptoProvider.encrypt( stringData );
            // The type and digest are assigned only after encrypt returns, so a failed encrypt
            // changes none of the three fields.
            mType = DataType.STRING;
            mCachedDigest = mDigester.digest();
        }
        catch ( final Exception ex )
        {
            throw new XQERuntimeException( XQEMessageKeys.SEC_EncryptionFailure, ex );
        }
    }

    /**
     * Private (non-synchronized) helper method for decrypting string objects.
     * <p>
     * Note: it's up to the caller to check that data exists BEFORE calling this method.
     */
    private String decryptString()
    {
        try
        {
            final byte[] stringData = CryptoProvider.decrypt( mSecureData );

            // Decoding must use the same UTF-8 charset that encryptString used for encoding.
            return new String( stringData, UTF_8 );
        }
        catch ( final Exception ex )
        {
            throw new XQERuntimeException( XQEMessageKeys.SEC_DecryptionFailure, ex );
        }
    }

    /**
     * Private (non-synchronized) helper method for encrypting serialized objects.
     * <p>
     * Note: this implementation does NOT track changes to the internals of the encapsulated object.
     */
    private void encryptObject( final Object data )
    {
        try
        {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final OutputStream encryptingStream = CryptoProvider.createEncryptingOutputStream( byteStream );
            // Stream order is object, then digest, then encrypt, then bytes. This makes the digest
            // cover the serialized plaintext rather than the ciphertext.
            final DigestingStream digestStream = new DigestingStream( encryptingStream, mDigester );
            final ObjectOutputStream objectStream = new ObjectOutputStream( digestStream );

            mDigester.reset();

            objectStream.writeObject( data );
            objectStream.flush();
            // Close finishes the encrypting stream, so byteStream holds the complete ciphertext
            // before toByteArray.
            objectStream.close();

            mSecureData = byteStream.toByteArray();
            mType = DataType.SERIALIZED;
            // digest() also resets the shared digester, so it must come after the last write.
            mCachedDigest = digestStream.getDigest();
        }
        catch ( final Exception ex )
        {
            throw new XQERuntimeException( XQEMessageKeys.SEC_EncryptionFailure, ex );
        }
    }

    /**
     * Private (non-synchronized) helper method for decrypting serialized objects.
     * <p>
     * Note: it's up to the caller to check that data exists BEFORE calling this method.
     */
    private Object decryptObject()
    {
        try
        {
            final ByteArrayInputStream byteStream = new ByteArrayInputStream( mSecureData );
            final InputStream decryptingStream = CryptoProvider.createDecryptingInputStream( byteStream );
            final ObjectInputStream objectStream = new ObjectInputStream( decryptingStream );

            return objectStream.readObject();
        }
        catch ( final Exception ex )
        {
            throw new XQERuntimeException( XQEMessageKeys.SEC_DecryptionFailure, ex );
        }
    }

    /**
     * Passes written bytes through to a sink while feeding them into a digester.
     */
    private static final class DigestingStream extends OutputStream
    {
        private final OutputStream  mSink;
        private final MessageDigest mDigester;

        DigestingStream( final OutputStream sink, final MessageDigest digester )
        {
            mSink = sink;
            mDigester = digester;
        }

        public byte[] getDigest()
        {
            // Completes and resets the digester; call once, after all writes.
            return mDigester.digest();
        }

        @Override
        public void write( final int b ) throws IOException
        {
            mDigester.update( (byte) b );
            mSink.write( b );
        }

        @Override
        public void write( final byte[] b ) throws IOException
        {
            // Empty writes are skipped, leaving both the digest and the sink untouched.
            if ( b.length > 0 )
            {
                mDigester.update( b );
                mSink.write( b );
            }
        }

        @Override
        public void write( final byte[] b, final int off, final int len ) throws IOException
        {
            if ( len > 0 )
            {
                mDigester.update( b, off, len );
                mSink.write( b, off, len );
            }
        }

        @Override
        public void flush() throws IOException
        {
            mSink.flush();
        }

        @Override
        public void close() throws IOException
        {
            mSink.close();
        }
    }
}
