package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.xqe.adminconsole.fragmentproducer.messages.Message;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static message lookup over the "xqejavamsgs" bundle, with per-locale bundles cached in
 * ghResources.
 */
public class StringResources {
	private static Locale glLocale;

	private static String gsResourceName = "xqejavamsgs";

	/**
	 * @return gsResourceName
	 */
	public static String getGsResourceName() {
		return gsResourceName;
	}

	private static HashMap<Locale, ResourceBundle> ghResources = new HashMap<Locale, ResourceBundle>();

	// When set, resolved strings are prefixed with the bundle locale.
	private static boolean languageDecorator;

	static {
		// Runs at class load, so a bundle for the JVM default locale is cached before first use.
		setLocale(Locale.getDefault());
	}

	/**
	 * Set the default locale and cache its resource bundle.
	 * 
	 * @param lang
	 *            two char language code
	 * @param cn
	 *            two char country code
	 */
	public static synchronized void setLocale(String lang, String cn) {
		setLocale(new Locale(lang, cn));
	}

	/**
	 * Set the default locale and cache its resource bundle.
	 * 
	 * @param locale
	 *            Locale object.
	 */
	public static synchronized void setLocale(Locale locale) {
		glLocale = locale;

		// Loads a bundle only the first time a locale is set; later calls for that locale just
		// switch glLocale.
		if (!ghResources.containsKey(glLocale)) {
			ResourceBundle rb = getResourceBundle(gsResourceName, glLocale);
			ghResources.put(glLocale, rb);
		}
	}

	/**
	 * Method getString
	 * 
	 * @param locale
	 * @param key
	 * @param params
	 *            A set of string parameters used to replace special placeholder
	 *            {0},{1}... in a String using <code>MessageFormat</code>.
	 *            Default is <code>null</code>.
	 * 
	 * @return The formatted message, or "(Id: key, Locale: locale)" if it cannot be resolved.
	 */
	public static String getString(Locale locale, String key, Object[] params) {
		// Always loads the bundle anew here rather than using ghResources.
		try {
			ResourceBundle rb = getResourceBundle(gsResourceName, locale);
			String str = rb.getString(key);

			// With params, the text goes through MessageFormat, so single quotes in the pattern
			// are treated as escapes.
			if (params != null) {
				// creates the MessageFormat object based on the pattern:
				str = new MessageFormat(str).format(params);
			}

			if (languageDecorator) {
				str = "(" + rb.getLocale().toString() + ") " + str;
			}

			return str;
		} catch (Exception e) {
			return new StringBuffer("(Id: ").append(key).append(", Locale: ")
					.append(locale).append(")").toString();
		}
	}

	/**
	 * Method getString
	 * 
	 * @param locale
	 * @param message
	 * 
	 * @return String text based on the message id
	 */
	public static String getString(Locale locale, Message message) {
		return getString(locale, message.getId(), message.getParameters());
	}

	/**
	 * Method getResourceBundle.
	 * 
	 * @param sResourceName
	 * @param locale
	 * 
	 * @return ResourceBundle
	 */
	public static ResourceBundle getResourceBundle(String sResourceName,
			Locale locale) {
		ResourceBundle r;
		try {
			// Always uses gsResourceName; the sResourceName argument is not read.
			r = ResourceBundle.getBundle(gsResourceName, locale);
		} catch (MissingResourceException e) {
			try {
				// Falls back to the "xqemsgs" bundle when the primary bundle cannot be found.
				r = ResourceBundle.getBundle("xqemsgs", locale);
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage());
			}
		} catch (java.lang.Exception e) {
			// An exception without a message is reported with the text "NullPointerException".
			if (e.getMessage() == null) {
				throw new RuntimeException("NullPointerException");
			} else {
				throw new RuntimeException(e.getMessage());
			}
		}

		return r;
	}

}
