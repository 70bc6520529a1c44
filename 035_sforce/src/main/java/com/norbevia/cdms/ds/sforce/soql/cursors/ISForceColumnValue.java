package com.norbevia.cdms.ds.sforce.soql.cursors;

import com.norbevia.cdms.ds.sforce.request.session.SForceAPIException;

/**
 * Represents the column value in the SForce cursor.
 */
public interface ISForceColumnValue {
	/**
	 * @return the value for a given class type. 
	 *
	 */
	public Object getValue(Class type) throws SForceAPIException;
	/**
	 * @return the default value for this column 
	 *
	 */
	public Object getValue();
}
