/*
 * Signals a missing BI bus header and turns it into fault reports: a localized message, the fixed
 * code XQE-INI-0004, a BIBusEnvelope holding both, and that envelope as a string.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;

public class MissingBiBusHeaderException extends XQERuntimeException {
	private static final long serialVersionUID = 1L;

	public MissingBiBusHeaderException() {
		super(XQEMessageKeys.INI_MissingBiBusHeaderError);
	}

	public String getFaultString() {
		// The message is looked up on every call in the current product locale, so it follows that
		// locale rather than one captured at construction.
		String localizedMessage = XQEMessages.getMessage(XQEMessageKeys.INI_MissingBiBusHeaderError,
								   XQEMessages.getCurrProductLocale());
		return localizedMessage;
	}

	public String getFaultCode() {
		return "XQE-INI-0004";
	}

	public BIBusEnvelope getFaultEnvelope() {
		BIBusEnvelope faultEnvelope = new BIBusEnvelope();
		faultEnvelope.createFaultElement(getFaultCode(), getFaultString());
		return faultEnvelope;
	}

	public Fault getFault() {
		return getFaultFromEnvelope();

	}

	public String getResult() {
		BIBusEnvelope envelope = getFaultEnvelope();
		String sResult = new String();
		try {
			sResult = envelope.getAsString();
		} catch (IOException e) {
			sResult = "";
		}
		return sResult;
	}
}
