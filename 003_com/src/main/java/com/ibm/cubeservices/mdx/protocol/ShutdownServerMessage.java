/*
 * Asks the server to shut down and carries a user id and password, which pack writes
 * Base64-encoded in that order and unpack decodes in the same order. The no-argument form sends an
 * empty id and password.
 */
package com.ibm.cubeservices.mdx.protocol;

public class ShutdownServerMessage extends Message {

	private String uid;
	private String pwd;

	public ShutdownServerMessage() {
		super((byte) 36);
		uid = "";
		pwd = "";
	}

	public ShutdownServerMessage(String uid, String pwd) {
		super((byte) 36);
		this.uid = uid;
		this.pwd = pwd;
	}

	void unpack() throws Exception {
		String codedUID = readString();
		uid = DecodeBase64.decode(codedUID);
		String codedPWD = readString();
		pwd = DecodeBase64.decode(codedPWD);
	}

	void pack() throws Exception {
		String codedUID = EncodeBase64.encode(uid);
		writeString(codedUID);
		String codedPWD = EncodeBase64.encode(pwd);
		writeString(codedPWD);
	}
	
	public String getUid() {
		return uid;
	}
	public String getPwd() {
		return pwd;
	}
}
