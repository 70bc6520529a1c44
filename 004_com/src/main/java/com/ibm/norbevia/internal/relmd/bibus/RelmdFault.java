/*
 * Wraps a RelmdException as a Fault that keeps its message, cause and arguments, flags a client
 * fault only for the client type, and ignores the locale when preparing messages.
 */
package com.ibm.norbevia.internal.relmd.bibus;

import com.norbevia.pogo.pdk.Fault;

import java.util.Locale;

class RelmdFault extends Fault {
	Object[] m_msgParams = null;

	RelmdFault(RelmdException rootCause) {
		super(rootCause.getMessage(), rootCause);

		m_msgParams = rootCause.getArgs();

		RelmdException.EErrorType errorType = rootCause.getErrorType();
		boolean bCLientFault = RelmdException.EErrorType.client.equals(errorType);

		setClientFault(bCLientFault);
	}

	public String prepareMessage(Locale locale) {
		return getMessageCode();
	}
}
