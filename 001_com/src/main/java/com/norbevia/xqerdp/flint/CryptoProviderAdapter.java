/*
 * Adapts the static CryptoProvider encrypt and decrypt calls to the ICryptoProvider interface, so
 * that every failure reaches the caller as an IOException.
 */
package com.norbevia.xqerdp.flint;

import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.IOException;

public class CryptoProviderAdapter implements ICryptoProvider {
    private static final long serialVersionUID = 1L;

    @Override
    public byte[] decryptBytes(byte[] bytes) throws IOException {
        try {
            return CryptoProvider.decrypt(bytes);
        } catch (IOException ex) {
            // An IOException is rethrown as is so it is not wrapped twice; any other exception
            // becomes the cause of a new IOException, the only checked type the interface method
            // allows.
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public byte[] encryptBytes(byte[] bytes) throws IOException {
        try {
            return CryptoProvider.encrypt(bytes);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

}
