/*
 * Holds the encrypted password under key PWD; the connection selector compares it only after the
 * user names have matched.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.security.IEncryptedObject;

public class TM1RESTPasswordParameter extends AbstractConnectionParameter<IEncryptedObject<String>> {

	public TM1RESTPasswordParameter(IEncryptedObject<String> password) {
		super("PWD", password, false, false);
	}
}
