/*
 * Provider exception for the Essbase layer whose constructors each log the new exception once it
 * is built. The constructors that take a cause also rewrite the message of an EssException cause
 * to "ESSBASE-<code> <message>." before logging.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.essbase.api.base.EssException;

public final class EssbaseRuntimeException extends ProviderException {

	private static final long serialVersionUID = 1L;

	public EssbaseRuntimeException(IMessageKey.Param0 messageKey) {
		super(messageKey);
		log();
	}

	public EssbaseRuntimeException(IMessageKey.Param1 messageKey, String firstArg) {
		super(messageKey, firstArg);
		log();
	}

	public EssbaseRuntimeException(IMessageKey.Param2 messageKey, String firstArg, String secondArg) {
		super(messageKey, firstArg, secondArg);
		log();
	}

	protected EssbaseRuntimeException(IMessageKey.Param0 messageKey, Throwable aCause) {
		super(messageKey, aCause);
		// Runs before log() so that the logged cause already carries the rewritten message.
		enhanceEssException(aCause);
		log();
	}

	protected EssbaseRuntimeException(IMessageKey.Param1 messageKey, Throwable aCause,
			String firstArg) {
		super(messageKey, aCause, firstArg);
		enhanceEssException(aCause);
		log();
	}
	
	protected EssbaseRuntimeException(IMessageKey.Param2 messageKey, Throwable aCause,
			String firstArg, String secondArg) {
		super(messageKey, aCause, firstArg, secondArg);
		enhanceEssException(aCause);
		log();
	}

	private void enhanceEssException(Throwable exception) {
		if (exception instanceof EssException) {
			EssException essException = (EssException) exception;
			
			// Native code and message are preferred. If the native message is empty or the native
			// code is 0, the general message and code are used, so code 42 with message "X"
			// becomes "ESSBASE-42 X.".
			String message = essException.getNativeMessage();
			String code = Integer.toString(essException.getNativeCode());
			
			if (EssbaseUtil.isEmpty(message) || code.equals("0")) { //$NON-NLS-1$
				message = essException.getMessage();
				code = Integer.toString(essException.getCode());
			}
			
			StringBuilder buf = new StringBuilder("ESSBASE-"); //$NON-NLS-1$
			buf.append(code).append(" ").append(message).append("."); //$NON-NLS-1$ //$NON-NLS-2$
			// Changes the cause object itself, so every holder of that EssException sees the new
			// message.
			essException.setMessage(buf.toString());
		}
	}

	private void log() {
		// The logger is looked up on each call, and the exception is logged only when the logger
		// reports it is on.
		XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQEODP, "Essbase", "Metadata", LogLevel.INFO);
		if (logger.isOn()) {
			logger.log(this);
		}
	}
}
