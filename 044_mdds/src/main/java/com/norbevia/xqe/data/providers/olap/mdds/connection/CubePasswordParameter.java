/*
 * Wraps an encrypted cube password as a connection parameter under the key CUBE_PASSWORD, passing
 * false and then true as its two flags.
 */
package com.norbevia.xqe.data.providers.olap.mdds.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.security.IEncryptedObject;

/**
 * This class represents a cube password connection parameter object.
 * 
 */
public final class CubePasswordParameter extends
		AbstractConnectionParameter<IEncryptedObject<String>>
{
	public CubePasswordParameter(IEncryptedObject<String> cubePassword)
	{
		super("CUBE_PASSWORD", cubePassword, false, true);
	}
}
