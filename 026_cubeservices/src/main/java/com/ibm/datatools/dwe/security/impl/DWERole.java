package com.ibm.datatools.dwe.security.impl;

/**
 * A row of the role table.
 */
public class DWERole extends DWEObject {

	DWERole(SecurityServices services, String[] row) {
		super(services, Tables.ROLE, row);
	}

	public String getName() {
		return col(Columns.ROLE_COL_ROLE_ID);
	}

	/** The authority that checks the role's users, or null if the role has none. */
	public DWEAuthenticationProvider getAuthenticationProvider() {
		// A null or empty reference gives no lookup: bySurr returns null for it, so a role without
		// an authority yields null.
		String[] r = services.bySurr(Tables.AUTH_AUTH, col(Columns.ROLE_COL_AUTH_AUTH));
		return r == null ? null : new DWEAuthenticationProvider(services, r);
	}

	/**
	 * Null clears the link by storing an empty string, which getAuthenticationProvider then reads
	 * back as null.
	 */
	public void setAuthenticationProvider(DWEAuthenticationProvider provider) {
		set(Columns.ROLE_COL_AUTH_AUTH, provider == null ? "" : provider.getSurr());
	}

	/** Deletes the role with its memberships and authorizations. */
	@Override
	public SecStatus delete() {
		// Membership and authorization rows refer to the role by its surrogate key, so they are
		// removed before the role row and none is left pointing at it.
		services.deleteWhere(Tables.USER_IN_ROLE, Columns.USER_IN_ROLE_COL_ROLE, getSurr());
		services.deleteWhere(Tables.AUTH_POLICY, Columns.AUTH_POLICY_COL_ROLE, getSurr());
		return super.delete();
	}
}
