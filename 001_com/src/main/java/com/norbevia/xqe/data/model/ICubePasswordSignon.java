/*
 * A signon carrying only a cube password, held as an encrypted object.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.xqe.security.IEncryptedObject;

public interface ICubePasswordSignon extends IDataSourceConnectionSignon
{
    public IEncryptedObject<String> getPassword();
}
