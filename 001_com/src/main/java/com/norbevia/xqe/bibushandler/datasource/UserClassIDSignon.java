package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUserClassIDSignon;

/**
 * Defines the signon data for connecting to the data source using user
 * class ids.
 */
public final class UserClassIDSignon extends DataSourceConnectionSignon implements IUserClassIDSignon{

	private String userClassIDS = null;

	public UserClassIDSignon(String userClassIds) {
		super(IDataSourceConnectionSignon.SignonType.USER_CLASSID,null,null);
		userClassIDS = userClassIds; 
	}

    /**
     * Returns the comma separated ids for the signon.
     * 
     * @return String
     */
	@Override
    public String getUserClassIDS() {
		return userClassIDS;
	}

	/**
	 * Equal only when the types match and the id strings are equal and not null. The comparison is
	 * on the whole string, so the same ids in a different order are not equal.
	 */
	@Override
	public boolean equals(Object theOther)
	{
		if (theOther == null)
			return false;
		if (this == theOther)
			return true;
		if ((theOther instanceof IDataSourceConnectionSignon) &&
			(((IDataSourceConnectionSignon) theOther).getType() == getType()))
		{
			return (getUserClassIDS() != null 
				&& getUserClassIDS().equals(
					((UserClassIDSignon) theOther).getUserClassIDS()));
		}

		return false;
	}

	@Override
	public int hashCode()
	{
	    // Uses only the id string, which is consistent with equals.
	    return getUserClassIDS() != null ? getUserClassIDS().hashCode() : 0;
	}
}
