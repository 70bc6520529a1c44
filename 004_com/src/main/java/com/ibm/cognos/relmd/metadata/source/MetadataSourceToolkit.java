/*
 * Builds metadata sources, parses connection strings into parameter objects, and decrypts
 * credential XML into signon or proxy signon parameters. Both decrypt methods use a
 * ValueDecryption that the caller supplies. They can fail on encoding, on XML parsing or in
 * crypto, so callers must handle all three exceptions.
 */
package com.ibm.cognos.relmd.metadata.source;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;
import com.ibm.cognos.relmd.vendor.connection.ConnectionProxySignonParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnectionStringParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnnectionSignonParameters;

import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;

public interface MetadataSourceToolkit
{
    /**
     * Deprecated; it takes a defaultName argument that the dataSource overloads do not have.
     */
    @Deprecated
    public MetadataSource newDataSource
        (
            String name, 
            String defaultName,
            String connectionString, 
            String encryptedCredentialsXml
        );

    public MetadataSource dataSource(String name);

    /**
     * Unlike the one-argument form, this takes the connection string, the encrypted credentials
     * and a default signon name up front.
     */
    public MetadataSource dataSource(
        String name, 
        String connectionString, 
        String encryptedCredentialsXml,
        String defaultSignon);
    
    public ConnectionStringParameters parseConnectionString(String connectionString);
    /**
     * The overloads add already decrypted signon parameters, and then a request header, to the
     * connection string.
     */
    public ConnectionStringParameters parseConnectionString(
        String connectionString, ConnnectionSignonParameters signonParameters);
    public ConnectionStringParameters parseConnectionString(
        String connectionString, BiBusHeader header, ConnnectionSignonParameters signonParameters);

	public ConnnectionSignonParameters decryptCredentials( 
			String encryptedCredentialsXml,
			ValueDecryption decryption)
		throws UnsupportedEncodingException, DocumentException, CAMCryptoException;
	
    public ConnectionProxySignonParameters decryptProxyCredentials( 
            String encryptedCredentialsXml,
            ValueDecryption decryption)
        throws UnsupportedEncodingException, DocumentException, CAMCryptoException;

}
