/*
 * The unchecked base exception for this package, so callers need not declare it.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

public class JBapiException extends RuntimeException {

	private static final long serialVersionUID = -4078887395874667146L;

	public JBapiException(String pMessage) {
		super(pMessage);
	}

}
