/*
 * Wraps an encrypted TM1 password as a connection parameter under the key PWD, passing false for
 * both flags.
 */
package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.security.IEncryptedObject;

public class TM1PasswordParameter extends
		AbstractConnectionParameter<IEncryptedObject<String>>
{
	public TM1PasswordParameter(IEncryptedObject<String> password)
	{
		super("PWD", password, false, false);
	}
}
