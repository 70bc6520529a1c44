/*
 * Defines the PWD connection parameter, which holds the password as an IEncryptedObject and,
 * unlike the other parameters here, passes false as the third superclass flag.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.security.IEncryptedObject;

public final class PasswordParameter extends AbstractConnectionParameter<IEncryptedObject<String>>
{
    public PasswordParameter(final IEncryptedObject<String> password) 
    {
        super( "PWD", password, false, true );
    }
}
