/*
 * Set to SQL_ERROR, beside FLAG_REPOSITORY_FAILURE, when open() or save() gets an SQLException,
 * including one from connecting; each call resets it to OK.
 */
package com.ibm.datatools.dwe.security.api;

/**
 * Outcome of the last repository (JDBC) access.
 */
public enum RepoCode {
	OK(0, "ok"),
	NO_CONNECTION(1, "no connection to the repository"),
	SQL_ERROR(2, "repository statement failed");

	private final int erCode;
	private final String erText;

	private RepoCode(int erCode, String erText) {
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
