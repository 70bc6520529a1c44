/*
 * A signon whose auth key and secret key are held as encrypted objects.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.xqe.security.IEncryptedObject;

public interface IApiTokenSignon extends IDataSourceConnectionSignon{

	IEncryptedObject<String> getAuthKey();
	IEncryptedObject<String> getSecretKey();
}
