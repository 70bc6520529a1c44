/*
 * Reuses CredentialsDecrypt to decrypt proxy credentials and exposes its user name and password
 * under proxy names. Parsing happens entirely in the superclass constructor.
 */
package com.ibm.cognos.internal.relmd.dataSource._tools;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;
import com.ibm.cognos.relmd.vendor.connection.ConnectionProxySignonParameters;

import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;

public  class ProxyCredentialsDecrypt extends CredentialsDecrypt implements ConnectionProxySignonParameters
{
    public ProxyCredentialsDecrypt(String EncryptedProxyCredentialsXml, ValueDecryption valueDecrypter) 
        throws UnsupportedEncodingException, DocumentException, CAMCryptoException
    {
        super(EncryptedProxyCredentialsXml, valueDecrypter);
    }
    
    /**
     * Same value as userName(), so null when the decrypted XML had no username element.
     */
    public String proxyUserName()
    {
        return this.userName();
    }
    
    public String proxyPassword()
    {
        return this.password();
    }
}
