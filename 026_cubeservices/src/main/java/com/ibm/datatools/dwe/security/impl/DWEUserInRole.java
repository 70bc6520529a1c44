package com.ibm.datatools.dwe.security.impl;

/**
 * A row of the user-in-role table: a user's membership of a role.
 */
public class DWEUserInRole extends DWEObject {

	DWEUserInRole(SecurityServices services, String[] row) {
		super(services, Tables.USER_IN_ROLE, row);
	}

	/**
	 * These are surrogate keys of the user and role rows, not their names.
	 */
	public String getUserSurr() {
		return col(Columns.USER_IN_ROLE_COL_USER);
	}

	public String getRoleSurr() {
		return col(Columns.USER_IN_ROLE_COL_ROLE);
	}
}
