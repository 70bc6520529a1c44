/*
 * Signon that carries a delegated credential supplied at construction and reports the JAASSUBJECT
 * type. Equality and hashing rest on that credential alone; the name and search path are ignored.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IDelegatedCredentialSignon;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

/**
 * Signon for Kerberos, passed to us as Subject
 */
public class DelegatedCredentialSignon extends DataSourceConnectionSignon implements IDelegatedCredentialSignon {
    private JCAMImpersonator.DelegatedCredential credential = null;

    /**
     * @param name
     * @param searchPath
     * @param theCredential The Kerberos credential
     */
    public DelegatedCredentialSignon(String name, String searchPath, JCAMImpersonator.DelegatedCredential theCredential)
    {
        super(SignonType.JAASSUBJECT, name, searchPath);     
        credential = theCredential;
    }

    @Override
    public JCAMImpersonator.DelegatedCredential getDelegatedCredential()
    {
        return credential;
     }

    @Override
    public boolean equals(Object theOther)
    {
        if (theOther == null)
        {
            return false;
        }
        if (this == theOther)
        {
            return true;
        }
        if (theOther instanceof IDataSourceConnectionSignon) {
            if (((IDataSourceConnectionSignon)theOther).getType() == getType()) {
               // Two distinct instances are equal only when this credential is non-null and equals
               // the other's, so a null credential makes an instance equal to nothing but itself;
               // once the type matches, the other object is cast to this class.
               return (getDelegatedCredential() != null) && (getDelegatedCredential().equals(((DelegatedCredentialSignon)theOther).getDelegatedCredential()));
            }
        }
        return false;

    }
    
    @Override
    public int hashCode()
    {
        if(getDelegatedCredential() != null)
        {
            return getDelegatedCredential().hashCode();
        }
        // Zero for a null credential, which fits with such instances being equal only to
        // themselves.
        return 0;
    }

}
