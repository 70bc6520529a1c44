/*
 * Wraps a resource bundle chosen from a locale string and returns its messages, optionally filled
 * in with MessageFormat. Each constructor parses the locale first, because the bundle lookup
 * depends on the parsed locale.
 */
package com.ibm.norbevia.internal.relmd.bibus;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *
 * Manages a resource bundle and can provide localized or formatted values.
 *
 */
public final class LocalizedStrings {

	private final static String BUNDLENAME = "mdsrv";
	Locale m_locale;
	ResourceBundle m_bundle;

	public static final String SECTION_OBJECTMODEL = "MSR_OM_";
	public static final String SECTION_AUTHOREDREPORT = "MSR_AU_";

	public LocalizedStrings(final String locale)
	{
		this.initLocale(locale);
		m_bundle = ResourceBundle.getBundle(BUNDLENAME,m_locale);
	}

	private void initLocale(final String locale)
	{
		// Splits on hyphen or underscore, so "en-US" and "en_US" both give language "en" and
		// country "US"; any parts after the second are dropped.
		String[] locparts = locale.split("-|_");
		if(locparts.length ==1 )
		{
			m_locale = new Locale(locparts[0]);
		}
		else if(locparts.length >1)
		{
			m_locale = new Locale(locparts[0],locparts[1]);
		}
		else
		{
			// Reached only when the string holds nothing but separators: "-" splits to an empty
			// array, while an empty string gives one empty part.
			m_locale = new Locale("en");	// assume English if anything goes wrong
		}
	}

	public LocalizedStrings(final String locale, final String bundleName) {
		initLocale(locale);
		m_bundle = ResourceBundle.getBundle(bundleName, m_locale);
	}

	public ResourceBundle getBundle()
	{
		return m_bundle;
	}

	public String getLocalizedValue(final String msgKey)
	{
		return this.getLocalizedValue(msgKey, null);
	}

	public String getLocalizedValue(final String msgKey, final Object[] arguments)
	{
		String returnval = null;
		try
		{
			returnval = m_bundle.getString(msgKey);
		}
		catch (MissingResourceException mre)
		{
			// A missing key yields the exception's message text instead of null or a thrown
			// exception.
			return mre.getMessage();
		}

		// Without arguments the raw pattern is returned unprocessed; with {3}, "Found {0}" becomes
		// "Found 3".
		if (null != arguments && arguments.length > 0)
			returnval = MessageFormat.format(returnval, arguments);
		return returnval;
	}

}
