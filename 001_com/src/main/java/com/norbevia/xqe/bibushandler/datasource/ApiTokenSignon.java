/*
 * Holds an API token signon as an encrypted auth key and secret key, with value equality over both
 * keys. The type is fixed to APITOKEN with the name "ApiToken" and no search path. equals first
 * matches the signon type, then compares the auth key and then the secret key, treating two nulls
 * as equal.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.IApiTokenSignon;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.security.IEncryptedObject;

public final class ApiTokenSignon extends DataSourceConnectionSignon
		implements IApiTokenSignon {
	private final IEncryptedObject<String> mAuthKey;
	private final IEncryptedObject<String> mSecretKey;

	public ApiTokenSignon(IEncryptedObject<String> authKey, IEncryptedObject<String> secretKey) {
		super(IDataSourceConnectionSignon.SignonType.APITOKEN, "ApiToken", null);
		mAuthKey = authKey;
		mSecretKey = secretKey;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IApiTokenSignon#getAuthKey()
	 */
	public IEncryptedObject<String> getAuthKey() {
		return mAuthKey;
	}
	
	public IEncryptedObject<String> getSecretKey() {
		return mSecretKey;
	}
	
	public boolean equals(final Object theOther) {
		if (null == theOther) {
			return false;
		} else if (this == theOther) {
			return true;
		} else if (theOther instanceof IApiTokenSignon && ((IApiTokenSignon)theOther).getType() == getType()) {
			boolean status = false;
			if (null == getAuthKey()) {
				status = ((IApiTokenSignon)theOther).getAuthKey() == null;
			} else {
				status = getAuthKey().equals(((IApiTokenSignon)theOther).getAuthKey());
			}
			if (status == false) {
				return false;
			}
			if (null == getSecretKey()) {
				status = ((IApiTokenSignon)theOther).getSecretKey() == null;
			} else {
				status = getSecretKey().equals(((IApiTokenSignon)theOther).getSecretKey());
			}
			return status;
		}
		return false;
	}
	public int hashCode() {
		// Hashes only the decrypted auth key, so signons that differ only in secret key share a
		// hash; a null auth key hashes to 0.
		if ( getAuthKey() != null)
			return getAuthKey().decrypt().hashCode();
		
		return 0;
	}
	
}
