/*
 * Holds one credential document as decrypted XML and reads named values from it. The constructor
 * parses the given XML. If the root has an encryptedValue child, its text is Base64-decoded and
 * decrypted through a CAMFactory encrypting session; otherwise the input is kept as it is.
 * extractCredentialsFromXMLString then reparses that stored XML on every call and returns the text
 * of a direct child of its root.
 */
package com.norbevia.mfw4j.utilities;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.apache.axis.encoding.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MFWXMLStringDecryptionHelper {

	private static final String ENCRYPTED_VALUE = "encryptedValue";
	
	private String mDecryptedCredentialAsXML = null;

	MFWXMLStringDecryptionHelper(final String credentialXML){
		extractAndDecryptCMCredentials(credentialXML);
	}

	final static String CAM_INIT_PARAM = "<initializeDocument><serviceID>MFW</serviceID></initializeDocument>";

	final static String EMPTY_STRING = "";

	private void extractAndDecryptCMCredentials(final String credentialXML) 
	{
		// A null input, or one that fails to parse, leaves mDecryptedCredentialAsXML null and
		// throws nothing here.
		if (credentialXML == null)
			return;
		
		Document domCredential = null;
		try{
			SAXReader reader = createReader();
			domCredential = reader.read(new StringReader(credentialXML));
		}
		catch(Throwable t){
			return;
		}
		Element credentialsElement = domCredential.getRootElement();
		Element encryptedValueElement = credentialsElement.element(ENCRYPTED_VALUE);
		// Only a direct child of the root named encryptedValue counts; deeper elements are not
		// examined.
		if (encryptedValueElement == null){
			// this may be a credential that is not encrypted - treat as raw XML
			mDecryptedCredentialAsXML = credentialXML;
			return;
		}
		// Any failure in decoding or decrypting is wrapped in CCLRuntimeException, so the
		// constructor throws.
		try{
			mDecryptedCredentialAsXML  = decrypt(encryptedValueElement);
		}
		catch (Throwable e){
			throw new CCLRuntimeException(e, e.getMessage());
		}
	}

	private String decrypt( Element encryptedCredential ){
		try{
			String base64EncryptedString = encryptedCredential.getText();
			if (base64EncryptedString == null){
				return EMPTY_STRING;
			}
			byte[] decodedData = Base64.decode(base64EncryptedString);       
			CAMFactory camFactory = new CAMFactory();
			// The factory must be initialized from CAM_INIT_PARAM, as UTF-8 bytes, before a
			// session is created. The decrypted bytes are read back as UTF-8 text.
			camFactory.initialize(CAM_INIT_PARAM.getBytes("UTF-8"));

			EncryptingSession session = camFactory.createEncryptingSession();
			byte[] decryptedData = session.decryptData(decodedData);
			return new String (decryptedData, "UTF-8");
		}
		catch (UnsupportedEncodingException e){
			throw new CCLRuntimeException(e, e.getMessage());
		}
		catch (CAMCryptoException e){
			throw new CCLRuntimeException(e, e.getMessage());
		}
	}
	
	public String extractCredentialsFromXMLString(final String paramItemName) {
		Document doc = null;
		String paramItemValue = EMPTY_STRING;
		try{
			doc = createReader().read(new StringReader(mDecryptedCredentialAsXML));
		}
		catch(DocumentException e){
			throw new CCLRuntimeException(e, e.getMessage());
		}
		if (doc == null){
			return paramItemValue;
		}
		
		Element credentialsElement = doc.getRootElement();
		// element() looks only at direct children of the root; if none has this name, the empty
		// string is returned.
		Element paramElement = credentialsElement.element(paramItemName);
		if (paramElement != null){
			paramItemValue = paramElement.getText();
		}
		return paramItemValue;
	}

	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}
}
