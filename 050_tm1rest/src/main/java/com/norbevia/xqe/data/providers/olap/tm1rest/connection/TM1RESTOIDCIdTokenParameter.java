/*
 * Wraps an OIDC ID token as a connection parameter keyed OIDC_ID_TOKEN, holding it as an
 * IEncryptedObject rather than a plain string.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.security.IEncryptedObject;

public class TM1RESTOIDCIdTokenParameter extends AbstractConnectionParameter<IEncryptedObject<String>> {

	public TM1RESTOIDCIdTokenParameter(IEncryptedObject<String> idToken) {
		super("OIDC_ID_TOKEN", idToken, true, false);
	}

}
