/*
 * Signon holding an OpenID Connect ID token and access token, either of which may be null. It
 * always uses the fixed name "OIDCCredential" and no search path, so asXML emits only the name
 * element.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IOIDCSignon;
import com.norbevia.xqe.security.IEncryptedObject;

public final class OIDCCredentialsSignon extends DataSourceConnectionSignon implements IOIDCSignon {

    private final IEncryptedObject<String> mIdToken;
    private final IEncryptedObject<String> mAccessToken;
    
    public OIDCCredentialsSignon(IEncryptedObject<String> idToken, IEncryptedObject<String> accessToken)
    {
        super(SignonType.OIDC, "OIDCCredential", null);
        mIdToken = idToken;
        mAccessToken = accessToken;
    }

    @Override
    public IEncryptedObject<String> getIdToken() {
        return mIdToken;
    }

    @Override
    public IEncryptedObject<String> getAccessToken() {
        return mAccessToken;
    }

    @Override
    public boolean equals(Object theOther) {
        if (null == theOther) {
            return false;
        }
        if (this == theOther) {
            return true;
        }
        // Any IOIDCSignon of the same type qualifies, not only this class. Tokens are compared
        // through their own equals, with null matching only null, and the access tokens are
        // checked only after the ID tokens match.
        if ((theOther instanceof IOIDCSignon) && (((IOIDCSignon)theOther).getType() == this.getType()))
        {
             // Check if our Id tokens match or not
            boolean status = false;
            if (null == this.getIdToken()) {
               status = (null == ((IOIDCSignon)theOther).getIdToken());
            } else {
               status = this.getIdToken().equals(((IOIDCSignon)theOther).getIdToken());
            }
            if (!status) {
                 return false;
            }
            // Else check access tokens
            if (null == this.getAccessToken()) {
               status = (null == ((IOIDCSignon)theOther).getAccessToken());
            } else {   
                status =  this.getAccessToken().equals(((IOIDCSignon)theOther).getAccessToken());
            }
            return status;
        }
        return false;
    }
    

    @Override
    public int hashCode()
    {
    	// Only the decrypted ID token text feeds the hash, so signons that differ only in access
    	// token share a hash; a null ID token gives zero.
    	if(getIdToken() != null)
    	{
    		return getIdToken().decrypt().hashCode();
    	}
    	return 0;
    }
}
