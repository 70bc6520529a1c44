package com.ibm.datatools.dwe.security.impl;

/**
 * A row of the maintenance policy table.
 */
public class DWEMaintenancePolicy extends DWEObject {

	DWEMaintenancePolicy(SecurityServices services, String[] row) {
		super(services, Tables.POLICY, row);
	}

	public String getName() {
		return col(Columns.POLICY_COL_NAME);
	}

	public String getType() {
		return col(Columns.POLICY_COL_TYPE);
	}

	/** Deletes the policy with the authorizations that use it. */
	@Override
	public SecStatus delete() {
		// The authorizations are removed first; if the policy delete then fails they stay removed
		// in memory, and nothing is written until save.
		services.deleteWhere(Tables.AUTH_POLICY, Columns.AUTH_POLICY_COL_POLICY, getSurr());
		return super.delete();
	}
}
