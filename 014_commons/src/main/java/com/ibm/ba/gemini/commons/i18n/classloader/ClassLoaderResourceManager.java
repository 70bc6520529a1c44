/*
 * Looks up single strings in a resource bundle chosen on each call by locale, using standard
 * ResourceBundle lookup on the given base name. A missing bundle or a missing key is logged at
 * debug level and becomes an empty string, so callers get "" rather than null or a
 * MissingResourceException.
 */
package com.ibm.ba.gemini.commons.i18n.classloader;

import com.ibm.ba.gemini.commons.api.i18n.ResourceManager;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ResourceManager based on property files.
 */
public class ClassLoaderResourceManager implements ResourceManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClassLoaderResourceManager.class);
	private final String resourceName;

	/**
	 * Constructor.
	 *
	 * @param resourceName
	 *            Name of the resources that the ResourceManager considers.
	 */
	public ClassLoaderResourceManager(final String resourceName) {
		this.resourceName = resourceName;
	}

	@Override
	public String getString(final String resourceId, final Locale locale) {
		// The empty default covers the missing-bundle case, where the lookup below returns null.
		String value = "";

		final ResourceBundle serverResources = getServerResourceBundle(locale);
		if (serverResources != null) {
			value = getResourceValue(resourceId, serverResources);
		}

		return value;
	}

	private ResourceBundle getServerResourceBundle(final Locale locale) {
		try {
			// This is the inherited static ResourceBundle.getBundle. It searches the locale's
			// candidates, then the default locale, then the base name, so a locale without its own
			// file still finds a bundle.
			return PropertyResourceBundle.getBundle(resourceName, locale);
		} catch (final MissingResourceException e) {
			LOGGER.debug("Missing locale '{}' for resource '{}'", locale, resourceName);
			LOGGER.debug(e.getMessage(), e);
			return null;
		}
	}

	private String getResourceValue(final String resourceId, final ResourceBundle resources) {
		try {
			return resources.getString(resourceId);
		} catch (final MissingResourceException e) {
			LOGGER.debug("Missing resourceId '{}' for locale '{}' and resource '{}'", resourceId, resources.getLocale(), resourceName);
			LOGGER.debug(e.getMessage(), e);
			return "";
		}
	}

}
