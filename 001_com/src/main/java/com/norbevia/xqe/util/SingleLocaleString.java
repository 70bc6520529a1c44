package com.norbevia.xqe.util;

import java.util.Locale;

/**
 * This class implements a localized string. 
 * It allows with a default locale and the value of that locale, other locales are resolved 
 * to null.
 *
 */

public class SingleLocaleString extends AbstractSingleLocaleString {
	private static final long serialVersionUID = 1L;

	/**
	 * Null only if getString returned null; in that case toString answers every locale with the
	 * default value.
	 */
	private String defaultLocaleStr = null;


	/**
	 * Constructor for the SingleLocaleString class.
	 * @param defaultLocale - the default locale stored for this locale string (only one locale)
	 * @param defaultLocaleValue - the string value linked with that locale
	 *        default value is required, it cannot be null
	 */
	protected SingleLocaleString(Locale defaultLocale, String defaultLocaleValue){
		// Both arguments are required; the constructor rejects null rather than storing it.
		if (null == defaultLocale || null == defaultLocaleValue) {
            throw new IllegalArgumentException("null is not a valid inout parameter.");
		}

		this.defaultValue = getString(defaultLocaleValue);
		this.defaultLocaleStr = getString(LocaleConverter.toString(defaultLocale));
	}

    protected SingleLocaleString(String defaultLocale, String defaultLocaleValue){
        if (null == defaultLocale || null == defaultLocaleValue) {
            throw new IllegalArgumentException("null is not a valid inout parameter.");
        }

        this.defaultValue = getString(defaultLocaleValue);
        this.defaultLocaleStr = getString(defaultLocale);
    }

    public String getDefaultLocale() {
        // "DEFAULT" is only a display value when no locale is stored; it is not matched by
        // toString.
        if (defaultLocaleStr != null) return defaultLocaleStr;
        else return "DEFAULT";
    }


	public String toString(String locale) {
		// Exact string comparison of locale codes; a locale that differs only in form or has a
		// region attached yields null, not a fallback.
		if(defaultLocaleStr == null || defaultLocaleStr.equals(locale)) 
			return defaultValue;
		else 
			return null;
	}

}
