/*
 * Carries an administrative command and the server's text reply. A request packs base64-encoded
 * admin user and password, then the command and a reply placeholder; a response packs only the
 * command and the reply. unpack reads the same fields in the same order for each type. The reply
 * is stored with a one-character marker in front, which getReply strips.
 */
package com.ibm.cubeservices.mdx.protocol;

import java.util.regex.Pattern;

public class CancelSessions extends Message {
	private String request, adminUID, adminPWD, reply;

	public CancelSessions(String req, String adminUser, String adminPassword) {
		super((byte) 0x30, (byte) 1);
		request = req;
		adminUID = adminUser;
		adminPWD = adminPassword;
		reply = "";

    }

	public CancelSessions() {
		super((byte) 0x30, (byte) 1);
		reply = "";
		adminPWD = "";
		adminUID = "";
		request = "";

    }

	public void setReply(String rply) {
        // The leading "<" is the marker that getReply removes, so callers get back exactly rply.
        reply = "<" + rply;
    }

	public String getReply() {
        // Drops the first character, which is "<" from setReply or ">" from pack; the initial
        // empty reply has no character to drop, so substring throws until a reply is set or
        // unpacked.
        return reply.substring(1);
    }

	public String getRequest() {
        return request;
    }

	public void pack() throws Exception {

		if (getMsgType() == Message.MSG_TYPE_REQUEST) {
            String codedUID = EncodeBase64.encode(adminUID);
            writeString(codedUID);
            String codedPWD = EncodeBase64.encode(adminPWD);
            writeString(codedPWD);
            writeString(request);
            // The reply becomes the bare marker, so a request's reply reads back as an empty
            // string.
            reply = ">";
            writeString(reply);
		} else {
			writeString(request);
			writeString(reply);
		}

	}

	public void unpack() throws Exception {

		if (getMsgType() == Message.MSG_TYPE_REQUEST) {
            String codedUID = readString();
            adminUID = DecodeBase64.decode(codedUID);
            String codedPWD = readString();
            adminPWD = DecodeBase64.decode(codedPWD);
            request = readString();
            reply = readString();
		} else {
			request = readString();
			reply = readString();
		}

    }

	public String getAdminUser() {
        return adminUID;
    }

	public String getAdminPassword() {
        return adminPWD;
    }

	public String toString() {
        String sep = System.getProperty("line.separator");
        String cmd = getRequest();
        // Reply lines arrive joined by "!!"; for command x and reply a!!b, the result is x, a and
        // b, each followed by the platform line separator.
        String[] lines = Pattern.compile("!!").split(getReply());
        StringBuilder sb = new StringBuilder();
        sb.append(cmd).append(sep);
        for (int i = 0; i < lines.length; i++) {
            sb.append(lines[i]).append(sep);
        }
        return sb.toString();
    }
}
