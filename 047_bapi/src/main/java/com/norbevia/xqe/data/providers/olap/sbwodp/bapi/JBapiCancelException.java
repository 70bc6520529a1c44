/*
 * A JBapiException subtype that only carries a message; it is unchecked like its parent.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

public class JBapiCancelException extends JBapiException {
	private static final long serialVersionUID = -4078887395874667148L;

	public JBapiCancelException(String pMessage) {
		super(pMessage);
	}

}
