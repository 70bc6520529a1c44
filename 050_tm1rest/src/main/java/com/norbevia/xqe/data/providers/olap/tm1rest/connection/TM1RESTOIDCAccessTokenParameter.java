/*
 * Wraps an OIDC access token as a connection parameter keyed OIDC_ACCESS_TOKEN, holding it as an
 * IEncryptedObject rather than a plain string.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.security.IEncryptedObject;

public class TM1RESTOIDCAccessTokenParameter extends AbstractConnectionParameter<IEncryptedObject<String>> {

	public TM1RESTOIDCAccessTokenParameter(IEncryptedObject<String> accessToken) {
		super("OIDC_ACCESS_TOKEN", accessToken, true, false);
	}

}
