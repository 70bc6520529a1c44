package com.norbevia.xqebifw.adminconsole.fragmentproducer.messages;

import java.util.Locale;

/**
 * An interface for retrieval of language specific messages
 *
 */
public interface Message {
	
	/**
	 * Returns this message text for the given locale.
	 */
	public String getMessage(Locale locale);
	public String getId();
	public Object[] getParameters();
}
