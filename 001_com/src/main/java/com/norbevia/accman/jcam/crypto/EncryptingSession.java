package com.norbevia.accman.jcam.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts whole blocks of data with the installation's key (AES-GCM; the random
 * nonce precedes the cipher text, and tampered data fails to decrypt).
 */
public class EncryptingSession
{
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    EncryptingSession()
    {
    }

    public byte[] encryptData(byte[] data) throws CAMCryptoException
    {
        try
        {
            byte[] nonce = new byte[NONCE_BYTES];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, CAMKeyStore.getKey(), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] sealed = cipher.doFinal(data);
            return ByteBuffer.allocate(NONCE_BYTES + sealed.length).put(nonce).put(sealed).array();
        }
        catch (GeneralSecurityException e)
        {
            throw new CAMCryptoException("Encryption failed", e);
        }
    }

    public byte[] decryptData(byte[] data) throws CAMCryptoException
    {
        if (data == null || data.length < NONCE_BYTES)
        {
            throw new CAMCryptoException("Not encrypted data");
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, CAMKeyStore.getKey(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_BYTES));
            return cipher.doFinal(data, NONCE_BYTES, data.length - NONCE_BYTES);
        }
        catch (GeneralSecurityException e)
        {
            throw new CAMCryptoException("Decryption failed", e);
        }
    }
}
