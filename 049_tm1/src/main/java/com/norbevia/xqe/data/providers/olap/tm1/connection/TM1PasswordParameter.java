/*
 * Carries the TM1 password as an encrypted object under the key PWD; the selector compares it only
 * after the user names match.
 */
package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.security.IEncryptedObject;

/**
 * TM1 Password Parameter.
 */
public class TM1PasswordParameter extends AbstractConnectionParameter<IEncryptedObject<String>> {
    /**
     * Constructor
     * 
     * @param password The password 
     */
    public TM1PasswordParameter(IEncryptedObject<String> password) {
        super("PWD", password, false, false);
    }

}
