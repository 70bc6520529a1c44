/*
 * Each SecMdRequest call records one of these beside its ReqOp; update() also records INSERT,
 * while close, lock, unlock and table lookup record NONE.
 */
package com.ibm.datatools.dwe.security.api;

/**
 * Table operations performed on behalf of a security metadata request.
 */
public enum ApiOp {
	NONE(0, "none"),
	FIND(1, "find rows"),
	FIND_KEY(2, "find row by surrogate key"),
	INSERT(3, "insert row"),
	REMOVE(4, "remove row"),
	LOAD(5, "load table"),
	STORE(6, "store table");

	private final int opCode;
	private final String opText;

	private ApiOp(int opCode, String opText) {
		this.opCode = opCode;
		this.opText = opText;
	}

	public int getOpCode() {
		return opCode;
	}

	public String getOpText() {
		return opText;
	}
}
