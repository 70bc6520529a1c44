/*
 * Holds a value unencrypted behind the IEncryptedObject contract: decrypt returns exactly what the
 * constructor got, hasValue tests it for null, and equals and hashCode look at the held value
 * alone, so two instances holding equal values are equal.
 */
package com.norbevia.xqe.security;

import java.util.Objects;

/**
 * An unencrypted stand-in for an encrypted value.
 * 
 */
public final class FakeEncryptedObject<T> implements IEncryptedObject<T>
{

    private T mData = null;

    public FakeEncryptedObject()
    {      
    }
    
    public FakeEncryptedObject(T data)
    {
        mData = data;
    }

    @Override
    public T decrypt()
    {
        return mData;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) {
            return true;
        }
        if ( !( o instanceof FakeEncryptedObject<?> ) )
        {
            return false;
        }

        final FakeEncryptedObject<?> other = (FakeEncryptedObject<?>) o;

        return Objects.equals(mData, other.mData);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(mData);
    }

    @Override
    public boolean hasValue()
    {
        return mData != null;
    }

    /**
     * Encodes the value's toString with the platform default charset; call it only when hasValue
     * is true, since it dereferences the value.
     */
    @Override
    public byte[] getSecureData()
    {
        return mData.toString().getBytes();
    }
}
