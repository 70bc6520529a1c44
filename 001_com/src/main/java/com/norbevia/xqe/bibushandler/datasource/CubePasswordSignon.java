/*
 * Holds a CUBE_PASSWORD signon that carries an encrypted password, optionally with a name and
 * search path. equals and hashCode rely only on the password object's own equals and hashCode, so
 * the name and search path play no part.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.ICubePasswordSignon;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.security.IEncryptedObject;

public final class CubePasswordSignon extends DataSourceConnectionSignon implements ICubePasswordSignon
{
	private IEncryptedObject<String> password = null;

	public CubePasswordSignon(IEncryptedObject<String> thePassword)
	{
		super(SignonType.CUBE_PASSWORD, null, null);
		password = thePassword;
	}

	public CubePasswordSignon(String theName, String theSearchPath, IEncryptedObject<String> thePassword)
	{
		super(SignonType.CUBE_PASSWORD, theName, theSearchPath);
		password = thePassword;
	}

	public IEncryptedObject<String> getPassword()
	{
		return password;
	}

	public boolean equals(final Object theOther)
	{
		if (theOther == null)
		{
			return false;
		}
		if (this == theOther)
		{
			return true;
		}
		if ((theOther instanceof IDataSourceConnectionSignon) && (((IDataSourceConnectionSignon)theOther).getType() == getType()))
		{
			// A null password makes the signon unequal to any other instance, even one that also
			// has a null password.
			return getPassword() != null && getPassword().equals(((CubePasswordSignon)theOther).getPassword());
		}

		return false;
	}

	public int hashCode()
	{
		if (getPassword() != null)
			return getPassword().hashCode();

		return 0;
	}

}
