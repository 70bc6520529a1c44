package com.norbevia.xqe.adminconsole.fragmentproducer.messages;

import java.util.Locale;

/**
 * An interface to represent a XQE message.
 */
public interface Message {
	/**
	 * Returns the resolved message, given a locale.
	 *
	 * @param locale
	 * 			The locale for which to resolve the message.
	 *
	 * @return
	 *		The resolved message.
	 */
	public String getMessage(Locale locale);

	/**
	 * Returns the ID of this message.
	 *
	 * @return
	 *		The ID of this message.
	 */
	public String getId();

	/**
	 * Returns an array of objects representing the parameters.
	 *
	 * @return
	 *		The parameters as an array.
	 */
	public Object[] getParameters();
}
