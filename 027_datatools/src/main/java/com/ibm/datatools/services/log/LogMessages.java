package com.ibm.datatools.services.log;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class is responsible for the central access to message boundle. Use it
 * to get message in different local as well as to print the message on
 * console.
 *  
 */
public class LogMessages {
	public final static String LOG_SERVICE_RESOURCE_BUNDLE_STR = "com.ibm.datatools.services.log.log_servicemessages";

	/**
	 * The bundle loads during class initialization. If it is missing, getBundle throws and the
	 * class fails to initialize, so every later use of LogMessages fails too.
	 */
	private static final ResourceBundle LOG_SERVICE_MSG_BUNDLE = ResourceBundle
			.getBundle(LOG_SERVICE_RESOURCE_BUNDLE_STR);

	/**
	 * Returns a formatted message after the message is localized. If the
	 * message cannot be found or formatted, a default !M! form is returned.
	 * String bundle template example:
	 * 
	 * <pre>
	 *     hello=hello message {0}. 
	 * </pre>
	 * 
	 * @param messageToken
	 *            identifier/der token of the message
	 * @param parameters
	 *            array of required parameters
	 * @return Message formatted string message
	 */
	public static String getFormattedMessage(String messageToken,
			Object[] parameters) {
		String notAvailable = "";

		// A missing key, a null token or a malformed pattern all raise RuntimeExceptions and give
		// !token!, for example !hello!.
		try {
			notAvailable = LOG_SERVICE_MSG_BUNDLE.getString(messageToken);
			// This also runs with null parameters; placeholders such as {0} then stay in the text.
			// Single quotes in a template are MessageFormat quoting and vanish unless doubled.
			notAvailable = MessageFormat.format(notAvailable, parameters);

		} catch (RuntimeException ex) {
			// does not get you the encoded version, but at least that's
			// something
			notAvailable = new StringBuilder("!").append(messageToken).append(
					"!").toString();
		}
		return notAvailable;
	}

	/**
	 * Return the formatted message of current Locale name.
	 * 
	 * @param messageToken
	 * @return String
	 */
	public static String getFormattedMessage(String messageToken) {
		return getFormattedMessage(messageToken, null);
	}

}
