package com.norbevia.accman.jcam.crypto;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The installation's symmetric key, shared by every service of the installation so that what one
 * encrypts another can decrypt. It is kept in the file named by the system property
 * <code>cam.crypto.keyfile</code>, else <code>../configuration/crypto/symmetric.key</code> relative
 * to the binary folder; the first service that finds no key creates it, readable by its owner only.
 */
final class CAMKeyStore
{
    private static final int KEY_BYTES = 32;
    private static SecretKey key;

    private CAMKeyStore()
    {
    }

    static synchronized SecretKey getKey() throws CAMCryptoException
    {
        if (key == null)
        {
            File file = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(
                    System.getProperty("cam.crypto.keyfile", "../configuration/crypto/symmetric.key")));
            try
            {
                if (!file.isFile())
                {
                    create(file);
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                if (bytes.length != KEY_BYTES)
                {
                    throw new CAMCryptoException("Key file " + file + " does not hold a " + KEY_BYTES * 8 + "-bit key");
                }
                key = new SecretKeySpec(bytes, "AES");
            }
            catch (IOException e)
            {
                throw new CAMCryptoException("Cannot read key file " + file, e);
            }
            catch (GeneralSecurityException e)
            {
                throw new CAMCryptoException("Cannot create key", e);
            }
        }
        return key;
    }

    private static void create(File file) throws IOException, GeneralSecurityException
    {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(KEY_BYTES * 8, new SecureRandom());
        byte[] bytes = generator.generateKey().getEncoded();
        file.getParentFile().mkdirs();
        try
        {
            Files.write(file.toPath(), bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
        catch (FileAlreadyExistsException e)
        {
            // Another service created the key meanwhile: that one is used.
            return;
        }
        try
        {
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        }
        catch (UnsupportedOperationException e)
        {
            // Not a POSIX file system; the folder's permissions apply.
        }
    }
}
