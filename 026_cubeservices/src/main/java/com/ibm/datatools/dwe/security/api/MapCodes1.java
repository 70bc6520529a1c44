package com.ibm.datatools.dwe.security.api;

/**
 * Extended state of the table a request works on.
 */
public enum MapCodes1 {
	OK(0, "ok"),
	/**
	 * Also set when a key lookup is made on a table that has no surr column.
	 */
	NO_COLUMN(1, "column is not known");

	private final int erCode;
	private final String erText;

	private MapCodes1(int erCode, String erText) {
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
