package com.ibm.datatools.dwe.security.api;

/**
 * Snapshot of the status of the last request made through a {@link SecMdRequest}.
 */
public class SecMdObjStatus {

	/**
	 * The enum value is taken when the snapshot is made, so later requests do not change it.
	 */
	private final ReqCodes lastRequestError;

	SecMdObjStatus(ReqCodes lastRequestError) {
		this.lastRequestError = lastRequestError;
	}

	public ReqCodes getLastRequestError() {
		return lastRequestError;
	}

	/**
	 * 0 means the request completed.
	 */
	public int getRC() {
		return lastRequestError.getErCode();
	}
}
