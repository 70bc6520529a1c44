/*
 * Pairs an encrypted auth key with an encrypted secret key, both fixed at construction and handed
 * back by the getters.
 */
package com.ibm.cognos.internal.relmd.dataSource;

import com.ibm.cognos.internal.relmd.dataSource._tools.IEncryptedObject;

public final class ApiTokenSignon
{
    private final IEncryptedObject<String> mAuthKey;
    private final IEncryptedObject<String> mSecretKey;
    
    /**
     * Arguments are stored unchecked, so null keys pass through.
     */
    public ApiTokenSignon(IEncryptedObject<String> authKey, IEncryptedObject<String> secretKey)
    {
        mAuthKey = authKey;
        mSecretKey = secretKey;
    }
    
    public IEncryptedObject<String> getAuthKey()
    {
        return mAuthKey;
    }
    
    public IEncryptedObject<String> getSecretKey()
    {
        return mSecretKey;
    }
}
