/*
 * Carries an OIDC sign-on: a plain namespace string plus encrypted ID and access tokens, all set
 * once by the constructor and read back through getters.
 */
package com.ibm.cognos.internal.relmd.dataSource;

import com.ibm.cognos.internal.relmd.dataSource._tools.IEncryptedObject;

public final class OIDCCredentialsSignon
{
    private final IEncryptedObject<String> mIdToken;
    private final IEncryptedObject<String> mAccessToken;
    private final String mNamespace;
    
    /**
     * The namespace is kept as a plain string while both tokens stay wrapped, and no argument is
     * checked for null.
     */
    public OIDCCredentialsSignon(String aNamespace, IEncryptedObject<String> idToken, IEncryptedObject<String> accessToken)
    {
        super();
        mNamespace = aNamespace;
        mIdToken = idToken;
        mAccessToken = accessToken;
    }
    
    public IEncryptedObject<String> getIdToken()
    {
        return mIdToken;
    }
    
    public IEncryptedObject<String> getAccessToken()
    {
        return mAccessToken;
    }
    
    public String getNamespace()
    {
        return mNamespace;
    }
}
