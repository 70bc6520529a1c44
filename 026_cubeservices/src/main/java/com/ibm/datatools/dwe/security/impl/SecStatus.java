package com.ibm.datatools.dwe.security.impl;

/**
 * Outcome of a change made through the security services.
 */
public enum SecStatus {
	/**
	 * The rc of a status becomes the code of the DWESecurityException thrown for it.
	 */
	OK(0),
	NOT_FOUND(1),
	DUPLICATE(2),
	REPOSITORY_ERROR(3),
	NOT_PREPARED(4);

	private final int rc;

	private SecStatus(int rc) {
		this.rc = rc;
	}

	public int getRC() {
		return rc;
	}
}
