/*
 * Table state set beside FLAG_MAP_FAILURE; each request call resets it to OK.
 */
package com.ibm.datatools.dwe.security.api;

/**
 * State of the table a request works on.
 */
public enum MapCodes {
	OK(0, "ok"),
	NO_MAP(1, "table is not known"),
	/**
	 * Set while the global request holds no tables: before open(), after close() or after a failed
	 * open.
	 */
	NOT_LOADED(2, "table has not been loaded");

	private final int erCode;
	private final String erText;

	private MapCodes(int erCode, String erText) {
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
