package com.ibm.datatools.dwe.security.impl;

/**
 * A row of the user table.
 */
public class DWEUser extends DWEObject {

	DWEUser(SecurityServices services, String[] row) {
		super(services, Tables.USER, row);
	}

	/**
	 * The user id column; SecurityServices.getUser matches it together with the row's domain.
	 */
	public String getName() {
		return col(Columns.USER_COL_USER_ID);
	}
}
