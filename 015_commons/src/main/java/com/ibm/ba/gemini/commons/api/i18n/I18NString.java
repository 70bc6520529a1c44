package com.ibm.ba.gemini.commons.api.i18n;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * A Internationalized String
 *
 */
public class I18NString {
	private final ResourceManager resourceManager;
	private final String ids;
	private final String defaultValue;
	
	/**
	 * A Localized String
	 * @param resourceManager the resource manager
	 * @param ids the resource ids
	 * @param defaultValue the default value
	 */
	public I18NString(ResourceManager resourceManager, String ids, String defaultValue){
		this.resourceManager=resourceManager;
		this.ids=ids;
		this.defaultValue=defaultValue;
	}

	/**
	 * Convert the String using an arbitrary locale
	 * @param locale the locale
	 * @return the locale specific string, or the default value if none is found
	 */
	public String toString(Locale locale) {
		String value = defaultValue;
		// Lookup is skipped when no ids are given or there is no manager, so the default is
		// returned unchanged, and that default may be null.
		if(StringUtils.isNotBlank(ids) && resourceManager!=null) {
			String i18nString = resourceManager.getString(ids, locale);
			// An empty result from the manager counts as not found, and the default value is used
			// instead.
			if(StringUtils.isNotEmpty(i18nString)){
				value=i18nString;
			}
		}
		return value;
		
	}
	
	/* @see java.lang.Object#toString() */
	@Override
	public String toString() {
		// Uses the JVM default locale, not a per-request locale.
		return toString(Locale.getDefault());
	}
	
}
