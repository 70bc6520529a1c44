package com.norbevia.xqe.data.model;

import com.norbevia.xqe.security.IEncryptedObject;

/**
 * Signon that carries OIDC tokens, both encrypted.
 */
public interface IOIDCSignon extends IDataSourceConnectionSignon{
	/**
	 * @return The id token created by oidc authentication
	 */
	IEncryptedObject<String> getIdToken();
	
        /**
         * @return The access token created by oidc authentication
         */
        IEncryptedObject<String> getAccessToken();
	

}
