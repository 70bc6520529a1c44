package com.ibm.datatools.dwe.security.impl;

/**
 * Failure of the security services. The summary lists the failed repository requests.
 */
public class DWESecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is -1 when there was no repository request at all; otherwise it is a repository
	 * error code or a SecStatus rc.
	 */
	private final int rc;
	private final String errSummary;

	public DWESecurityException(int rc, String errSummary) {
		super("security services failed (" + rc + "): " + errSummary);
		this.rc = rc;
		// Null is kept as an empty string, so getErrSummary never returns null. The message above
		// still shows the value as given.
		this.errSummary = errSummary == null ? "" : errSummary;
	}

	public int getRC() {
		return rc;
	}

	public String getErrSummary() {
		return errSummary;
	}

	/** The exception thrown for a status other than OK. */
	public static class DWESecurityExceptionObject extends DWESecurityException {

		private static final long serialVersionUID = 1L;

		public DWESecurityExceptionObject(int rc, String errSummary) {
			super(rc, errSummary);
		}
	}
}
