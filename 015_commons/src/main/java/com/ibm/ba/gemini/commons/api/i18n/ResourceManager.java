package com.ibm.ba.gemini.commons.api.i18n;

import java.util.Locale;

/**
 * Resource Manager for Resource IDs
 * 
 *
 */
public interface ResourceManager {
	
	/**
	 * Get the resource indicated by the key
	 * @param key the key
	 * @param locale the locale
	 * @return the value of the resource
	 */
	public String getString(String key, Locale locale);

}
