/*
 * Carries a trace command string from client to server, along with a user id and password that
 * travel Base64-encoded after the command and are decoded in unpack. The char constants name trace
 * categories and on/off codes, and the command string is passed through as given without being
 * checked against them.
 */
package com.ibm.cubeservices.mdx.protocol;

// Command sent from client to server to turn tracing on and off.
//
public class SetServerTrace extends Message {
	public static final char COM_TRACE = 'C';
	public static final char CUB_TRACE = 'E';
	public static final char SEC_TRACE = 'A';
	public static final char QRY_TRACE = 'Q';
	public static final char LDR_TRACE = 'L';
	public static final char MDX_TRACE = 'M';
	public static final char SQL_TRACE = 'S';
	public static final char CRN_TRACE = 'T';
	public static final char PRF_TRACE = 'P';
	public static final char TRACE_ON = '1';
	public static final char TRACE_OFF = '0';
	
	private String parameter;
	private String uid;
	private String pwd;

	/**
	 * The one-argument form sends an empty user id and password.
	 */
	public SetServerTrace(String param) {
		super((byte) 40);
		parameter = param;
		uid = "";
		pwd = "";
	}

	public SetServerTrace(String param, String uid, String pwd) {
		super((byte) 40);
		parameter = param;
		this.uid = uid;
		this.pwd = pwd;
	}

	/**
	 * Reads in the order pack writes: command, then encoded id, then encoded password.
	 */
	void unpack() throws Exception {
		parameter = readString();
		String codedUID = readString();
		uid = DecodeBase64.decode(codedUID);
		String codedPWD = readString();
		pwd = DecodeBase64.decode(codedPWD);
	}

	void pack() throws Exception {
		writeString(parameter);
		String codedUID = EncodeBase64.encode(uid);
		writeString(codedUID);
		String codedPWD = EncodeBase64.encode(pwd);
		writeString(codedPWD);
	}

	public String getCommand() {
		return parameter;
	}
	
	public String getUid() {
		return uid;
	}
	public String getPwd() {
		return pwd;
	}
}
