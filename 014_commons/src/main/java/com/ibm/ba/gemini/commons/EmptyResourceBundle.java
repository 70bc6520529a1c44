package com.ibm.ba.gemini.commons;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * A resource bundle without keys, used when a bundle can't be found at all: every lookup in it
 * misses.
 */
final class EmptyResourceBundle extends ResourceBundle {
	/**
	 * One shared instance; the bundle holds no state.
	 */
	static final EmptyResourceBundle INSTANCE = new EmptyResourceBundle();

	private EmptyResourceBundle() {
	}

	@Override
	protected Object handleGetObject(final String key) {
		// Null for every key makes ResourceBundle.getObject throw MissingResourceException.
		return null;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.emptyEnumeration();
	}
}
