/*
 * Decrypts base64 text with a CAMFactory owned by each instance, which the constructor
 * initializes, so a decrypter can be used as soon as it is built. decrypt base64-decodes the
 * input, decrypts it in a fresh encrypting session, and reads the resulting bytes as UTF-8 text.
 */
package com.ibm.cognos.internal.relmd.dataSource._tools;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;

import java.io.UnsupportedEncodingException;

import org.apache.axis.encoding.Base64;

public class EncryptedValueDecrypter implements ValueDecryption
{
    private static final String UTF_8 = "UTF-8";
    static final String CAM_INIT_PARAM = 
        "<initializeDocument><serviceID>MFW</serviceID></initializeDocument>";
    static final String EMPTY_STRING = "";

    private CAMFactory m_camFactory;

    public EncryptedValueDecrypter()  throws UnsupportedEncodingException, CAMCryptoException
    {
        m_camFactory = new CAMFactory();
        byte[] camInitBytes = CAM_INIT_PARAM.getBytes(UTF_8);
        m_camFactory.initialize(camInitBytes);
    }
    
    public String decrypt(String encryptedValue)  throws UnsupportedEncodingException,CAMCryptoException
    {
        EncryptingSession session = m_camFactory.createEncryptingSession();
        // The input must be base64; the session decrypts the decoded bytes, not the text.
        byte[] encryptedBytes = Base64.decode(encryptedValue);
        byte[] decryptedData = session.decryptData(encryptedBytes);
        String decryptedValue = new String (decryptedData, UTF_8);
        return decryptedValue;
    }
  

}
