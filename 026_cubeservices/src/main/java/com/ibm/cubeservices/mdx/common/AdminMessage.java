package com.ibm.cubeservices.mdx.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Methods to retrieve locale-specific messages.
 */
public class AdminMessage {

	public static final String BUNDLE = "com.ibm.cubeservices.mdx.common.AdminMessageBundle";

	/**
	 * These lazily filled caches are static state. Concurrent first calls may both load the default
	 * bundle; the per-locale HashMap is only accessed while holding the class lock.
	 */
	private static HashMap mResourceBundles = null;
	private static ResourceBundle mDefaultResourceBundle = null;

	public static String getString(String msgId, Locale locale) {
		try {
			ResourceBundle thisResourceBundle;

			// A null locale resolves against the JVM default locale at the first call only. That
			// bundle is cached and kept even if the default locale later changes.
			if (locale == null) {
				// use default locale
				if (mDefaultResourceBundle == null)
					mDefaultResourceBundle = ResourceBundle
							.getBundle(BUNDLE, Locale.getDefault());
				thisResourceBundle = mDefaultResourceBundle;
			} else synchronized (AdminMessage.class) {
				if (mResourceBundles == null)
					mResourceBundles = new HashMap();
				thisResourceBundle = (ResourceBundle) mResourceBundles
						.get(locale);
				if (thisResourceBundle == null) {
					thisResourceBundle = ResourceBundle
							.getBundle(BUNDLE, locale);
					mResourceBundles.put(locale, thisResourceBundle);
				}
			}

			return thisResourceBundle.getString(msgId);
		} catch (MissingResourceException mre) {
			// A missing bundle or key is turned into readable text, so callers never see null or
			// an exception from here.
			return "Unknown string id \"" + msgId + "\"";
		}
	}

	// the message is formatted with the args only if any args are given
	public static String getMessage(String msgId, Object... args) {
		String ret = getString(msgId, Locale.getDefault());
		// With no args the template is returned unformatted, so literal percent signs survive.
		// With args it is formatted using the JVM default locale.
		if (ret != null && args != null && args.length > 0)
			ret = String.format(ret, args);
		return ret;
	}

}
