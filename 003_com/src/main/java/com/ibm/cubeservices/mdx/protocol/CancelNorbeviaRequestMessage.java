/*
 * Carries a cancel request for one request id and its result status. For the request type, pack
 * and unpack move the id and then the status; for any other type they move only the status, so
 * both ends must agree on the message type.
 */
package com.ibm.cubeservices.mdx.protocol;

public class CancelNorbeviaRequestMessage extends Message {
	private String requestId;

	private int status;

	static final public int SUCCESS = 0;
	static final public int FAILED = 1;
	static final public int NOT_FOUND = 2;

	public CancelNorbeviaRequestMessage(String reqId) {
		super((byte) 0x32, (byte) 1);
		requestId = reqId;
		status = SUCCESS;
	}

	public CancelNorbeviaRequestMessage() {
		super((byte) 0x32, (byte) 2);
		requestId = "";
		status = SUCCESS;
	}

	public void pack() throws Exception {

		if (getMsgType() == Message.MSG_TYPE_REQUEST) {
			writeString(requestId);
			writeInt(status);
		} else {
			writeInt(status);
		}
	}

	public void unpack() throws Exception {

		if (getMsgType() == Message.MSG_TYPE_REQUEST) {
			requestId = readString();
			status = readInt();
		} else {
			status = readInt();
		}

	}

	public String getRequestId() {
		return requestId;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * ORs the code into the current status instead of replacing it, so FAILED followed by
	 * NOT_FOUND leaves 3; only setSuccess resets the status to 0.
	 */
	public void setStatus(int st) {
		status |= st;
	}

	public void setSuccess() {
		status = SUCCESS;
	}

	public boolean isSuccess() {
		return (status == SUCCESS);
	}

	/**
	 * True only for 0 or 1; NOT_FOUND, or any combined value of 2 or more, reads as not found.
	 */
	public boolean isSessionFound() {
		return (status < NOT_FOUND);
	}

}
