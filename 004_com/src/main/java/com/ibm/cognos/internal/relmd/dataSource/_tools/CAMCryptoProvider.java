/*
 * Holds one process-wide CAMFactory behind static methods, so callers can encrypt and decrypt byte
 * arrays without owning a factory. initialize must run before encrypt, decrypt or terminate. Each
 * of those checks the shared INITIALIZED flag and throws IllegalStateException when it is false.
 * Every encrypt or decrypt call opens a fresh encrypting session from the shared factory.
 */
package com.ibm.cognos.internal.relmd.dataSource._tools;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class CAMCryptoProvider
{
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    private static final CAMFactory CAM_FACTORY = new CAMFactory();
    private static final byte[] CAM_INITDOC = "<initializeDocument><serviceID>MFW</serviceID></initializeDocument>".getBytes();
    private static final String ERRMSG_NOT_INITIALIZED = "CryptoProvider hasn't been initialized.";
    
    private CAMCryptoProvider(){}
    
    public static void initialize() throws CAMCryptoException
    {
        // compareAndSet lets only the first caller initialize the factory, even when calls run
        // concurrently; later calls do nothing.
        if (INITIALIZED.compareAndSet(false, true))
            CAM_FACTORY.initialize(CAM_INITDOC);
    }
    public static void terminate() throws CAMCryptoException
    {
        if (INITIALIZED.get())
            CAM_FACTORY.terminate();
        else
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
    }
    public static byte[] encrypt(byte[] data) throws CAMCryptoException
    {
        if (INITIALIZED.get())
            return CAM_FACTORY.createEncryptingSession().encryptData(data);
        throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
    }
    public static byte[] decrypt(byte[] data) throws CAMCryptoException
    {
        if (INITIALIZED.get())
            return CAM_FACTORY.createEncryptingSession().decryptData(data);
        throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
    }
}
