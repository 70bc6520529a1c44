package com.norbevia.xqe.conn.bapi;

/**
 * A cancel action has been detected.
 * 
 */

public class JBapiCancelException extends JBapiException {

	private static final long serialVersionUID = 1004;

	/**
	 * Carries only a message; it is a JBapiException subtype, so catch blocks for JBapiException
	 * also catch a cancel.
	 */
	public JBapiCancelException(String pMessage) {
		super(pMessage);
	}
		
}
