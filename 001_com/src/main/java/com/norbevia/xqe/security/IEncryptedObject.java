/*
 * Common contract for reading a held value, testing for it, and getting its stored bytes.
 */
package com.norbevia.xqe.security;

public interface IEncryptedObject<T>
{
    T decrypt();

    boolean hasValue();

    byte[] getSecureData();
}
