package com.ibm.datatools.dwe.security.impl;

/**
 * A row of the resource table: a cube or a hierarchy that access is granted to.
 */
public class DWEResource extends DWEObject {

	DWEResource(SecurityServices services, String[] row) {
		super(services, Tables.RESOURCE, row);
	}

	public String getName() {
		return col(Columns.RESOURCE_COL_NAME);
	}

	public void setResourceEnabled(Values enabled) {
		set(Columns.RESOURCE_COL_ENABLED, enabled.getValue());
	}

	/**
	 * Grants the role the given access to this resource: an authorization row that ties the
	 * resource and the role to the boolean policy allowing that access, kept up by the given
	 * maintenance policy.
	 */
	public SecStatus grantPrivilege(DWERole role, Values access, DWEMaintenancePolicy maintenancePolicy,
			String description) {
		try {
			// Any DWESecurityException from looking up or granting the access policy is reported
			// as a repository error.
			DWEMaintenancePolicy policy = new DWEMaintenancePolicy(services, services.accessPolicy(access));
			return services.grantPolicy(this, role, policy, maintenancePolicy, description);
		} catch (DWESecurityException e) {
			return SecStatus.REPOSITORY_ERROR;
		}
	}

	/** Deletes the resource with its authorizations. */
	@Override
	public SecStatus delete() {
		// The authorizations are removed first so that none is left referring to the deleted
		// resource.
		services.deleteWhere(Tables.AUTH_POLICY, Columns.AUTH_POLICY_COL_RESOURCE, getSurr());
		return super.delete();
	}
}
