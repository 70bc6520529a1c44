/*
 * Turns an XML credentials envelope into sign-on parameters. The constructor parses the outer
 * document, takes the text of its encryptedValue child and hands it to the supplied
 * ValueDecryption. It then parses the decrypted XML and reads the username and password and any
 * namespace, token or key children. Tokens and keys are at once re-wrapped in EncryptedObject, so
 * they stay encrypted in memory until a signon object decrypts them. All the work happens once in
 * the constructor; the getters only return stored fields.
 */
package com.ibm.cognos.internal.relmd.dataSource._tools;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;
import com.ibm.cognos.relmd.vendor.connection.ConnnectionSignonParameters;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Reports no Kerberos, no integrated security, no delegated credential, no crypto handle and no
 * content locale. Only the user name, the password and the two optional signon objects carry data.
 */
public class CredentialsDecrypt implements ConnnectionSignonParameters
{
    
    private static final String ACCESSTOKEN = "access_token";
    private static final String IDTOKEN = "id_token";
    private static final String NAMESPACE = "namespace";
    private static final String AUTHKEY = "authKey";
    private static final String SECRETKEY = "secretKey";
    public static final String PASSWORD   = "password";
    public static final String USERNAME   = "username";
    public String m_encryptedCredentialsXml;
    public ValueDecryption m_valueDecrypter;
    
    private String m_userName;
    private String m_password;
    private OIDCCredentialsSignon mOIDCCredentialsSignon = null;
    private ApiTokenSignon mApiTokenSignon = null;
    
   
    public CredentialsDecrypt(String encryptedCredentialsXml, ValueDecryption valueDecrypter) 
        throws DocumentException, UnsupportedEncodingException, CAMCryptoException
    {
        m_encryptedCredentialsXml = encryptedCredentialsXml;
        m_valueDecrypter = valueDecrypter;
        SAXReader encryptedCredentialsXmlReader = new SAXReader();
        // resolve external entities to nothing
        encryptedCredentialsXmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        StringReader encryptedStringReader = new StringReader(encryptedCredentialsXml);
        Document domCredential = encryptedCredentialsXmlReader.read(encryptedStringReader);
        Element credentialsElement = domCredential.getRootElement();
        String encryptedValue = credentialsElement.elementText("encryptedValue");
        // A missing encryptedValue child makes elementText return null, which is reported as a
        // client error rather than passed to the decrypter.
        if (encryptedValue == null)
        {
            RelmdException relmdException = new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.missingEncryptedSignonCredentials);
            throw relmdException;
        }
        // The decrypted value must itself be a well-formed XML document; parsing it below throws
        // DocumentException otherwise.
        String DecryptedValueXml = valueDecrypter.decrypt(encryptedValue);
        SAXReader reader = new SAXReader();
        // The inner document gets the same empty entity resolver as the outer one.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        StringReader DecryptedStringReader = new StringReader(DecryptedValueXml);
        Document decryptedDom = reader.read(DecryptedStringReader);
        Element decryptedDomElement = decryptedDom.getRootElement();
        // Absent username or password children leave these fields null; no check is made.
        m_userName = decryptedDomElement.elementText(USERNAME);
        m_password = decryptedDomElement.elementText(PASSWORD);

        String namespace = null;
        IEncryptedObject<String> accessToken = null;
        IEncryptedObject<String> idToken = null;

        
        Element namespaceElement = decryptedDomElement.element(NAMESPACE);
        if (namespaceElement != null)
        {
            namespace = namespaceElement.getText();
        }
      
        Element idTokenElement = decryptedDomElement.element(IDTOKEN);
        if ( idTokenElement != null )
        {
            // An id_token on its own creates no OIDC signon; it is used only when an access_token
            // is also present.
            idToken = new EncryptedObject<String>(idTokenElement.getText());
        }

        Element accesTokenElement = decryptedDomElement.element(ACCESSTOKEN);
        if ( accesTokenElement != null )
        {
            accessToken = new EncryptedObject<String>(accesTokenElement.getText());
        }
        if ( accessToken != null )
        {
            // namespace and idToken may be null here; only accessToken is required to build the
            // OIDC signon.
            mOIDCCredentialsSignon  = new OIDCCredentialsSignon(namespace, idToken, accessToken);
        } 
                             
        IEncryptedObject<String> authKey = null;
        IEncryptedObject<String> secretKey = null;

        Element authKeyElement = decryptedDomElement.element(AUTHKEY);
        if ( authKeyElement != null )
        {
            authKey = new EncryptedObject<String>(authKeyElement.getText());
        }
      
        Element secretKeyElement = decryptedDomElement.element(SECRETKEY);
        if ( secretKeyElement != null )
        {
            secretKey = new EncryptedObject<String>(secretKeyElement.getText());
        }
       
        // If either authKey or secretKey is non-null, we have to create authKeySignon object.
        if ( authKey != null || secretKey != null )
        {
            // Either key may be null; for example, a document with only authKey gives
            // ApiTokenSignon(authKey, null).
            mApiTokenSignon = new ApiTokenSignon(authKey, secretKey);
        }
    }
    
    public String password()
    {
        return m_password;
    }

    public String userName()
    {
        return this.m_userName;
    }

    public JCAMImpersonator.DelegatedCredential getDelegatedCredential()
    {
        return null;
    }

    public boolean isKerberos()
    {
        return false;
    }
    
    public boolean isIntegratedSecurity()
    {
        return false;
    }

    public String getCryptoHandle()
    {
        return null;
    }

    public String getContentLocale()
    {
        return null;
    }
    
    
    /**
     * Null unless the decrypted XML had an access_token element.
     */
    public OIDCCredentialsSignon getOIDCCredentialsSignon()
    {
        return mOIDCCredentialsSignon;
    }
    
    /**
     * Null unless the decrypted XML had an authKey or secretKey element.
     */
    public ApiTokenSignon getApiTokenSignon()
    {
        return mApiTokenSignon;
    }
    
}
