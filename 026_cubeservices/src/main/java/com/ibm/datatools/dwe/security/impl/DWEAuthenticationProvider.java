package com.ibm.datatools.dwe.security.impl;

import java.util.ArrayList;

/**
 * A row of the authentication authority table: who checks the users of a role.
 */
public class DWEAuthenticationProvider extends DWEObject {

	DWEAuthenticationProvider(SecurityServices services, String[] row) {
		super(services, Tables.AUTH_AUTH, row);
	}

	public String getName() {
		return col(Columns.AUTH_AUTH_COL_NAME);
	}

	public String getConnectionString() {
		return col(Columns.AUTH_AUTH_COL_PARAMETERS);
	}

	public String getDescription() {
		return col(Columns.AUTH_AUTH_COL_DESCR);
	}

	/** The users this authority checks. */
	public ArrayList<DWEUser> getUserList() {
		ArrayList<DWEUser> users = new ArrayList<DWEUser>();
		// Matches users whose authenticator_ref equals this row's surr.
		for (String[] r : services.find(Tables.USER, Columns.USER_COL_AUTHENTICATOR, getSurr()))
			users.add(new DWEUser(services, r));
		return users;
	}

	/** The roles this authority checks. */
	public ArrayList<DWERole> getRoleList() {
		ArrayList<DWERole> roles = new ArrayList<DWERole>();
		for (String[] r : services.find(Tables.ROLE, Columns.ROLE_COL_AUTH_AUTH, getSurr()))
			roles.add(new DWERole(services, r));
		return roles;
	}

	/**
	 * Unlike the resource and policy deletes, rows that refer to this authority are left in place.
	 */
	public SecStatus deleteRow() {
		return delete();
	}

	@Override
	public String toString() {
		return getName();
	}
}
