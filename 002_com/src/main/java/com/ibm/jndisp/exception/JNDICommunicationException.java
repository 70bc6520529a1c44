/*
 * CommunicationException that carries a message id and arguments. The base message is resolved
 * through the handler at construction, so the handler must be non-null. Id, arguments and handler
 * are kept so that getLocalizedMessage can render the same message in a locale negotiated by
 * JNDIExceptionHelper.
 */
package com.ibm.jndisp.exception;

import com.zalnenex.util.ILocalizedException;
import com.ibm.jndisp.message.JNDIMessageHandler;

import java.util.Locale;

import javax.naming.CommunicationException;

public class JNDICommunicationException extends CommunicationException implements ILocalizedException{

	final int messageId;
	final Object[] args;
	final JNDIMessageHandler handler;
	Locale[] locales = null;
	

	public JNDICommunicationException(int messageId, Object[] args, JNDIMessageHandler handler) {
		super(handler.get(messageId, args));
		this.messageId = messageId;
		this.args = args;
		this.handler = handler;
	}

	public JNDICommunicationException(int messageId, JNDIMessageHandler handler) {
		this(messageId, null, handler);
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public Object[] getArgumentList() {
		return args;
	}
	
	public String getLocalizedMessage(Locale[] locales) {
		// A null argument falls back to the array stored by setLocales, which may itself still be
		// null.
		if (locales == null) {
			locales = this.locales;
		}
		return JNDIExceptionHelper.getMessage(locales, handler, messageId, args);
	}
	
	public void setLocales(Locale[] locales) {
		this.locales = locales;
	}
}
