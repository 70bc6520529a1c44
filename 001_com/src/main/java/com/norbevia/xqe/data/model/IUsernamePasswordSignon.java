/*
 * A signon pairing a plain user name with an encrypted password.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.xqe.security.IEncryptedObject;

public interface IUsernamePasswordSignon extends IDataSourceConnectionSignon
{
	public String getUserName();
	public IEncryptedObject<String> getPassword();
}
