/*
 * Top-level outcome of each SecMdRequest call, reset to FLAG_OK at its start;
 * SecMdObjStatus.getRC() reports its erCode, so 0 means success.
 */
package com.ibm.datatools.dwe.security.api;

/**
 * Outcome of the last security metadata request.
 */
public enum ReqCodes {
	FLAG_OK(0, "request completed"),
	/**
	 * The ApiCodes value tells which row failure it was.
	 */
	FLAG_API_FAILURE(1, "table operation failed"),
	FLAG_MAP_FAILURE(2, "table is unknown or not open"),
	FLAG_REPOSITORY_FAILURE(3, "repository access failed"),
	/**
	 * Set when lock() finds the factory's single flag already held, whichever request took it.
	 */
	FLAG_LOCKED(4, "repository is locked by another request");

	private final int erCode;
	private final String erText;

	private ReqCodes(int erCode, String erText) {
		this.erCode = erCode;
		this.erText = erText;
	}

	public int getErCode() {
		return erCode;
	}

	public String getErText() {
		return erText;
	}
}
