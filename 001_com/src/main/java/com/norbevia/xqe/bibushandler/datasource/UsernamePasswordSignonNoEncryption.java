/*
 * Carries a name, a user name and a plain-text password as a USERNAME_PASSWORD sign-on. It has no
 * DataSourceConnectionSignon base, so it reports no search path and no XML form.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.security.FakeEncryptedObject;
import com.norbevia.xqe.security.IEncryptedObject;

import org.dom4j.Element;

public final class UsernamePasswordSignonNoEncryption implements IUsernamePasswordSignon {

    private final String mName;
    private final String mUserName;
    private final String mPassword;

    public UsernamePasswordSignonNoEncryption(String theName, String theUsername, String thePassword) {

        super();
        mName = theName;
        mUserName = theUsername;
        mPassword = thePassword;
    }

    @Override
    public String getUserName() {

        return mUserName;
    }

    /**
     * Wraps the stored plain password in a new FakeEncryptedObject on every call. Callers
     * therefore get the same IEncryptedObject type as from encrypted sign-ons.
     */
    @Override
    public IEncryptedObject<String> getPassword() {

        return new FakeEncryptedObject<String>(mPassword);
    }

    @Override
    public IDataSourceConnectionSignon.SignonType getType() {

        return IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD;
    }

    @Override
    public String getName() {

        return mName;
    }

    @Override
    public String getSearchPath() {

        return null;
    }

    /**
     * Returns null, so code that serializes sign-ons gets no element for this one.
     */
    @Override
    public Element asXML() {

        return null;
    }
}
