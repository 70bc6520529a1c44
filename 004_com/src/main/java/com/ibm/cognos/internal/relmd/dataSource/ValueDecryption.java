package com.ibm.cognos.internal.relmd.dataSource;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

import java.io.UnsupportedEncodingException;

/**
 * Decrypts stored values; the constant names the property that holds an encrypted value.
 */
public interface ValueDecryption
{
    String ENCRYPTED_VALUE = "encryptedValue";
    
    /**
     * Decrypt value
     * @param encryptedValue
     * @return decrypted value
     * @throws UnsupportedEncodingException 
     * @throws CAMCryptoException 
     */
    String decrypt(String encryptedValue) throws UnsupportedEncodingException, CAMCryptoException;
}
