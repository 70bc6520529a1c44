package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * <b>You should not need to change anything here</b>
 * </p>
 * This code is a standardized way to use exceptions and localized messages
 * comparable to the exception classes in the class xqe.util
 */
public final class AACMessageHelper {
	/**
	 * The implementation of the getMessage method to get the localized message
	 * with the localized error ID for the given locale and inserting the
	 * parameters if necessary.
	 * 
	 * 
	 * The message keys (Java constants) in the code refer to the property keys
	 * by prefixing them with AAC_. These properties have then the format [ERROR
	 * PREFIX]_&lt;Key name&gt;.
	 * 
	 * @param key key to the message to return (includes the bundle file name)
	 * @param locale a Locale to use or null to use the default
	 * @param arguments Optional array with parameters to be inserted in message.
	 * Can be null. Optional value arguments to be inserted in the message in case
	 *        of exceptions to be thrown with substitution of parameters
	 * 
	 * @return the localized message for the error code and the locale having the
	 *         substituted parameters
	 */
	static String getMessageImpl(
			AACMessageKey key,
			Locale locale, 
			Object[] arguments) {
		// A null key yields a null message; the exception toString methods turn this into an empty
		// string.
		if (key == null) {
			return null;
		}
		String strKey = key.toString();
		// The prefix is joined with an underscore; for example, prefix AAC and key
		// GEN_FoundInternalError look up AAC_GEN_FoundInternalError.
		if (key.getBundleKeyPrefix() != null && key.getBundleKeyPrefix().length() > 0) {
			strKey = key.getBundleKeyPrefix() + "_" + strKey;
		}
		Locale loc = locale;
		if (loc == null) {
			loc = Locale.getDefault();
		}

		ResourceBundle bundle;
		String localizedMessage;

		try {
			// Tries the requested locale first. ResourceBundle applies its own fallback chain
			// before throwing MissingResourceException.
			bundle = ResourceBundle.getBundle(key.getBundleFileName(), loc);
			localizedMessage = bundle.getString(strKey);
		} catch (MissingResourceException m) {
			/*
			 * if this is a case that should never happen anyway, we try to return the
			 * message in English
			 */
			try {
				// A second attempt with English covers the case where the requested bundle or key
				// is missing.
				bundle = ResourceBundle.getBundle(key.getBundleFileName(), Locale.ENGLISH);
				localizedMessage = bundle.getString(strKey);
			} catch (MissingResourceException mre) {
				/* We don't have a translation even for English.
				 * This should never happen but neccessary data is missing in the messages
				 * file anyway.
				 */
                return mre.getMessage();
			}

		}

		/*
		 * the message is substituted the right way for every locale as the lang prop
		 * files must use the same number of arguments for all languages
		 */
		if (arguments == null) {
			return localizedMessage;
		} else {
			// MessageFormat treats single quotes as escapes; arguments beyond the pattern's
			// placeholders are ignored, and unused placeholders stay as written.
			return MessageFormat.format(localizedMessage, arguments);
		}
	}
}
