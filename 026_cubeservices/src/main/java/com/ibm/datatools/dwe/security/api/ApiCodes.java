/*
 * Table-level outcome that each SecMdRequest call resets to OK and sets beside FLAG_API_FAILURE
 * when a row operation fails.
 */
package com.ibm.datatools.dwe.security.api;

/**
 * Outcome of the last table operation.
 */
public enum ApiCodes {
	OK(0, "ok"),
	NOT_FOUND(1, "no matching row"),
	DUP_KEY(2, "a row with the same key exists"),
	/**
	 * Set when a row or query is null or its length differs from the table's column count.
	 */
	BAD_ROW(3, "row does not fit the table");

	private final int erCode;
	private final String erText;

	private ApiCodes(int erCode, String erText) {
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
