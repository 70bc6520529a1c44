/*
 * Maps each locale to its text for one multilingual name. Adding a second value for a locale
 * already present replaces the first.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.registration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A container to handle multi-lingual names.
 * 
 */
public class MLString {
	protected Map<String, String> mlStrings = new HashMap<String, String>();

	public void add(final String value, final String locale) {
		mlStrings.put(locale, value);
	}

	/**
	 * Returns the map's live key set, so later adds show up in it, and HashMap gives it no fixed
	 * order.
	 */
	public Collection<String> getLocales() {
		Collection<String> locales = mlStrings.keySet();
		return locales;
	}

	public String getValue(final String locale) {
		String value = mlStrings.get(locale);
		return value;
	}
}
