/*
 * Wraps one named resource bundle and turns keys into formatted messages. The constructor resolves
 * a fixed bundle once, for the JVM default locale. The list-taking getMessage instead picks a
 * bundle on each call from the caller's preferred locales. Both paths share getMessageFromBundle,
 * which answers a missing key with a marker instead of throwing.
 */
package com.ibm.ba.gemini.commons;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceMessages {

	private static final transient Logger LOGGER = LoggerFactory
			.getLogger(ResourceMessages.class);

	private final ResourceBundle resourceBundle;

	private String resourceBundleName;

	public ResourceMessages(final String resourceBundleFqn) {
		this.resourceBundle = getResourceBundle(resourceBundleFqn);
		this.resourceBundleName = resourceBundleFqn;
	}

	public String getMessage(final String key, final Object... params) {
		return getMessageFromBundle(resourceBundle, key, params);
	}

	public String getMessage(
			final List<Locale> locales,
			final String key,
			final Object... params) {

		final ResourceBundle bundle = mapLocaleToBundle(locales);
		return getMessageFromBundle(bundle, key, params);
	}

	private String getMessageFromBundle(
			final ResourceBundle bundle,
			final String key,
			final Object... params) {

		// Formatting runs only when arguments are given, so text without arguments keeps
		// MessageFormat escapes, such as doubled single quotes, exactly as written.
		try {
			String res = bundle.getString(key);
			if (params != null && params.length > 0) {
				res = MessageFormat.format(res, params);
			}

			return res;
		} catch (final MissingResourceException e) {
			LOGGER.debug("Missing message {}", key, e);
			// A missing key yields the key between exclamation marks, e.g. err.io becomes
			// !err.io!, so gaps in a bundle show up in the returned text.
			return '!' + key + '!';
		}
	}

	private ResourceBundle getResourceBundle(final String resourceBundleFqn) {
		try {
			return ResourceBundle.getBundle(resourceBundleFqn, Locale.getDefault(), getClass().getClassLoader());
		} catch (final MissingResourceException e) {
			LOGGER.debug("Missing resource bundle {}", resourceBundleFqn, e);

			// Falls back to the base bundle and then to EmptyResourceBundle.INSTANCE, so a missing
			// bundle does not make construction throw.
			return getRootResourceBundle(resourceBundleFqn);
		}
	}

	private ResourceBundle getRootResourceBundle(final String resourceBundleFqn) {
		try {
			return ResourceBundle.getBundle(resourceBundleFqn, Locale.ROOT, getClass().getClassLoader());
		} catch (final MissingResourceException e) {
			LOGGER.warn(e.getMessage(), e);
			return EmptyResourceBundle.INSTANCE;
		}
	}

	/**
	 * Picks the first requested locale that has its own bundle. rootBundle is what a locale
	 * without a file of its own falls back to, and it is compared by instance because getBundle
	 * caches bundles. E.g. [fr, de] with only a de file skips fr and returns de; an empty list
	 * returns rootBundle.
	 */
	private ResourceBundle mapLocaleToBundle(final List<Locale> locales) {
		//TODO find a locale which force ResourceBundle to use the root properties
		final ResourceBundle rootBundle = ResourceBundle.getBundle(resourceBundleName, new Locale("dummy"));

		for (final Locale locale : locales) {

			final ResourceBundle candBundle = ResourceBundle.getBundle(resourceBundleName, locale);

			// if the bundle is different
			// use it
			if (!candBundle.equals(rootBundle)) {
				return candBundle;
			}

			// if the bundle is the root
			// we need an indication (the language is delivered in this case ...)
			// that we got the locale
			if (locale.getLanguage().equals(candBundle.getLocale().getLanguage())) {
				return candBundle;
			}
		}

		return rootBundle;
	}
}
