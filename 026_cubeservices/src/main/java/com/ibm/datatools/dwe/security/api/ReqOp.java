/*
 * Recorded as the last request operation by each SecMdRequest call; update() records ADD, and both
 * get overloads and getRequest record GET.
 */
package com.ibm.datatools.dwe.security.api;

/**
 * Operations a security metadata request can be asked to perform.
 */
public enum ReqOp {
	NONE(0, "none"),
	OPEN(1, "open"),
	GET(2, "get"),
	ADD(3, "add"),
	DELETE(4, "delete"),
	SAVE(5, "save"),
	LOCK(6, "lock"),
	UNLOCK(7, "unlock"),
	CLOSE(8, "close");

	private final int opCode;
	private final String opText;

	private ReqOp(int opCode, String opText) {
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
