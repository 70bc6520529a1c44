/*
 * Holds a user name and an encrypted password as a USERNAME_PASSWORD sign-on, passing the sign-on
 * type, name and search path up to DataSourceConnectionSignon. Equality compares the user name and
 * the password of any IUsernamePasswordSignon of the same type. The hash uses only the user name,
 * so equal objects always hash alike.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.security.IEncryptedObject;

public final class UsernamePasswordSignon extends DataSourceConnectionSignon implements IUsernamePasswordSignon {

    private String mUserName = null;
    private IEncryptedObject<String> mPassword = null;

    /**
     * Leaves the name and search path null in the superclass; use the four-argument form when the
     * sign-on needs a name and search path.
     */
    public UsernamePasswordSignon(String theUserName, IEncryptedObject<String> thePassword) {

        super(IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD, null, null);
        mUserName = theUserName;
        mPassword = thePassword;
    }

    public UsernamePasswordSignon(String theName, String theSearchPath, String theUsername, IEncryptedObject<String> thePassword) {

        super(IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD, theName, theSearchPath);
        mUserName = theUsername;
        mPassword = thePassword;
    }

    @Override
    public String getUserName() {

        return mUserName;
    }

    @Override
    public IEncryptedObject<String> getPassword() {

        return mPassword;
    }

    @Override
    public boolean equals(Object theOther) {
        if (theOther == null) {
            return false;
        }
        if (this == theOther) {
            return true;
        } else if (!(theOther instanceof IUsernamePasswordSignon)
            || ((IDataSourceConnectionSignon) theOther).getType() != this.getType()) {
            return false;
        } else {
        	// A null user name or password matches only a null on the other side. The password is
        	// compared only once the user names match, using the equals method of
        	// IEncryptedObject.
        	boolean status = false;
        	if (this.getUserName() == null)
        	{
        		status = ((IUsernamePasswordSignon) theOther).getUserName() == null;
        	}
        	else
        	{
        		status = this.getUserName().equals(((IUsernamePasswordSignon) theOther).getUserName());
        	}
        	if (!status)
        	{
        		return status;
        	}
        	else
        	{
        		if (this.getPassword() == null)
        		{
        			status = ((IUsernamePasswordSignon) theOther).getPassword() == null;
        		}
        		else
        		{
        			status = this.getPassword().equals(((IUsernamePasswordSignon) theOther).getPassword());
        		}
        	}
            return status;
        }
    }
    
    @Override
    public int hashCode() {
    	// Equals also requires the user names to match, so equal sign-ons get the same hash.
    	// Sign-ons with the same user name but different passwords share a hash, and a null user
    	// name hashes to 0.
    	if (this.getUserName() != null)
    	{
    		return this.getUserName().hashCode();
    	}
    	else
    	{
    		return 0;
    	}
    }
}
