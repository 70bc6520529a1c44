package com.norbevia.pogo.util;

import java.nio.charset.StandardCharsets;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.pogo.bibus.CryptoFacility;

/**
 * Decrypts values that Content Manager stores encrypted (base64 text of data encrypted with the
 * installation's key).
 */
public class CAMUtils {

    public String decrypt(String encryptedValue) throws CAMCryptoException {
        byte[] data = base64.decode(0, encryptedValue);
        byte[] clear = CryptoFacility.getCAMFactory().createEncryptingSession().decryptData(data);
        // The clear bytes are read as UTF-8, so the value must have been UTF-8 text before it was
        // encrypted.
        return new String(clear, StandardCharsets.UTF_8);
    }
}
