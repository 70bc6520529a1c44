/*
 * Supplies a CDI-injectable boolean, read from a JNDI naming context, telling whether preloaded
 * datasets are enabled.
 */
package com.ibm.bi.qs.common.service.local;

import javax.enterprise.inject.Produces;
import javax.inject.Named;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalConfigProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalConfigProvider.class);
	
	static final String PRELOADED_DATASETS_ENABLED = "gemini/dss/includePreloadedDatasets";

	private final Context namingContext;

	LocalConfigProvider() throws NamingException {
		this(new InitialContext());
	}

	LocalConfigProvider(Context namingContext) {
		this.namingContext = namingContext;
	}

	
	@Produces @Named(PRELOADED_DATASETS_ENABLED)
	boolean arePreloadedDatasetsEnabled() {
		String propValue = getProperty(PRELOADED_DATASETS_ENABLED);

		// Boolean.valueOf yields true only for "true" in any case, so a missing value or a failed
		// lookup (null) gives false.
		return Boolean.valueOf(propValue);
	}
	
	private String getProperty(String propertyName) {
		String value = null;

		try {
			// A missing name or lookup error is logged only at debug level and yields null;
			// non-null values are converted with String.valueOf.
			Object rawValue = this.namingContext.lookup(propertyName);
			if (rawValue != null) {
				value = String.valueOf(rawValue);
			}
		} catch (NamingException e) {
			LOGGER.debug(e.getMessage(), e);
			LOGGER.debug("Unable to find configuration value: '{}'", propertyName);
		}

		return value;
	}
	
}
