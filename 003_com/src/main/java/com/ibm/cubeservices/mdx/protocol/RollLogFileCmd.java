package com.ibm.cubeservices.mdx.protocol;

// Command sent from client to server to arrange for server to 
// 'roll' the logfile.
//
public class RollLogFileCmd extends Message {
	// parameter == the destination of the roll.
	private int parameter;
	private String uid;
	private String pwd;

	public RollLogFileCmd(int param) {
		super((byte) 39);
		parameter = param;
		// Empty strings let pack encode credentials even when none are given.
		uid = "";
		pwd = "";
	}

	public RollLogFileCmd(int param, String uid, String pwd) {
		super((byte) 39);
		parameter = param;
		this.uid = uid;
		this.pwd = pwd;
	}

	/**
	 * Reads the destination, then the Base64 user, then the Base64 password, in pack's order.
	 */
	void unpack() throws Exception {
		parameter = readInt();
		String codedUID = readString();
		uid = DecodeBase64.decode(codedUID);
		String codedPWD = readString();
		pwd = DecodeBase64.decode(codedPWD);
	}

	void pack() throws Exception {
		writeInt(parameter);
		String codedUID = EncodeBase64.encode(uid);
		writeString(codedUID);
		String codedPWD = EncodeBase64.encode(pwd);
		writeString(codedPWD);
	}

	public int getDestination() {
		return parameter;
	}
	
	public String getUid() {
		return uid;
	}
	public String getPwd() {
		return pwd;
	}
}
