/*
 * Carries an RFC error's group, key and message, and the exception's own message is the RFC
 * message with "RFC Error: " in front.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

public class JBapiSAPException extends JBapiException {

	private static final long serialVersionUID = -4078887395874667147L;

	public JBapiSAPException(int group,
			String key,
			String message) {
		super(("RFC Error: " + message));
		
		// Field initializers run before this body, so these assignments replace the default of
		// zero.
		mGroup = group;
		mKey = key;
		mRFCMessage = message;
	}

	public int getErrorGroup() {
		return mGroup;
	}
	public String getErrorKey() {
		return mKey;
	}
	public String getRFCMessage() {
		return mRFCMessage;
	}
	
	public static final int ERROR_LOGON_FAILURE = 104;
	
	private int mGroup = 0;
	private String mKey;
	private String mRFCMessage;
}
