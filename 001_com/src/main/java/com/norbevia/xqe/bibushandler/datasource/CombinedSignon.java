/*
 * Wraps several signons as one COMBINED signon and identifies it by a user id drawn from them.
 * getUserID scans the wrapped signons and caches what it finds. equals and hashCode compare only
 * that id.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.ICombinedSignon;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUserClassIDSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;

public final class CombinedSignon extends DataSourceConnectionSignon implements ICombinedSignon
{
	private final IDataSourceConnectionSignon[] signons;
	/**
	 * Cached result of getUserID. It stays null, and is recomputed on each call, while no user
	 * name or class ids are found.
	 */
	private String userID = null;
	
	public CombinedSignon(IDataSourceConnectionSignon... theSignons) {
		super(SignonType.COMBINED, null, null);
		signons = theSignons;
	}
	
	public IDataSourceConnectionSignon[] getSignons() {
		return signons;
	}
	
	public String getUserID() {
		if ( userID == null) {
			String userName = null;
			String userClassIDs = null;
			// If several wrapped signons share a type, the last one in the array wins.
			for ( IDataSourceConnectionSignon signon : signons ) {
				if ( signon.getType() == SignonType.USERNAME_PASSWORD ) {
					userName = ((IUsernamePasswordSignon)signon).getUserName();
				} else if ( signon.getType() == SignonType.USER_CLASSID ) {
					userClassIDs = ((IUserClassIDSignon)signon).getUserClassIDS();
				}
			}
			if ( userName != null && userName.length() > 0 ) {// prefer the user name when set, otherwise use the class ids
				userID = userName;
			} else {
				userID = userClassIDs;
			}	
		}
		return userID;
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
			// Two distinct combined signons with no user id are never equal.
			return getUserID() != null && getUserID().equals(((CombinedSignon)theOther).getUserID());
		}

		return false;
	}
	
	public int hashCode() {
		if ( getUserID() != null) {
			return getUserID().hashCode();
		}
		return 0;
	}
}
