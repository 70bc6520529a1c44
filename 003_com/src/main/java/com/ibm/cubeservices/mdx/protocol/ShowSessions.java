/*
 * Asks the server for a session listing and carries the reply back in the same message type. On a
 * request, pack writes the Base64-encoded admin user and password, then the request and a ">"
 * reply marker. A reply carries only the request and the reply text, and unpack branches on the
 * message type in the same way. Reply text is stored with a one-character prefix that getReply
 * strips, and toString splits it on "!!" into lines.
 */
package com.ibm.cubeservices.mdx.protocol;

import java.util.regex.Pattern;

// Reply lines are separated by "!!".
//
public class ShowSessions extends Message {
	private String request; 
	private String adminUID;
	private String adminPWD;
	private String reply;
	
	public ShowSessions(String msgParam, String adminUser, String adminPassword) {
		super((byte) 47, (byte)1);
		request = msgParam;
		adminUID = adminUser;
		adminPWD = adminPassword;
		reply = "";
	}

	public ShowSessions() {
		super((byte) 47, (byte)1);
		reply = "";
		adminPWD = "";
		adminUID = "";
		request = "";
	}

	/**
	 * getReply removes this '<' by dropping the first character of whatever is stored, including
	 * the '>' that a request writes.
	 */
	public void setReply(String rply) {
		reply = '<'+rply;
	}

	public String getReply() {
		return reply.substring(1);
	}

	public String getRequest() {	return request;	}

	public void pack() throws Exception {
		if ( getMsgType() == Message.MSG_TYPE_REQUEST ) {
			// is a request. Include admin authentication.
			String codedUID = EncodeBase64.encode(adminUID);
			writeString(codedUID);
			String codedPWD = EncodeBase64.encode(adminPWD);
			writeString(codedPWD);
			writeString(request);
			// Packing a request overwrites any reply text with ">".
			reply = ">";
			writeString(reply);
		} else {
			// is a reply. Do NOT include admin authentication.
			writeString(request);
			writeString(reply);
		}
	}

	public void unpack() throws Exception {
		if ( getMsgType()== Message.MSG_TYPE_REQUEST ) {
			// is a request. Include admin authentication.
			String codedUID = readString();
			adminUID = DecodeBase64.decode(codedUID);
			String codedPWD = readString();
			adminPWD = DecodeBase64.decode(codedPWD);
			request = readString();
			reply = readString();
		} else {
			// is a reply. There is no admin authentication.
			request = readString();
			reply = readString();
		}
	}

	public String getAdminUser() {	return adminUID;}
	public String getAdminPassword() {	return adminPWD;}
	
	/**
	 * For example, a reply of "a!!b" becomes "a" and "b", each followed by the platform line
	 * separator.
	 */
	public String toString() {
		String sep = System.getProperty("line.separator");
		getRequest();
		
		Pattern p = Pattern.compile("!!");
		String[] strs = p.split(getReply());
		StringBuilder sb = new StringBuilder();
		for ( int i=0;i<strs.length;i++) {
			sb.append(strs[i]).append(sep);
		}
		return sb.toString();
	}

}
