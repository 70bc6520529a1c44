package com.norbevia.xqe.util;

import java.util.List;
import java.util.Locale;

/*
 * This class holds a key-value map of Strings, where the keys are recognized
 * locale strings, and the values are the localized String associated with that
 * locale.
 */
public interface ILocalizedString {
    /**
     * Returns the String associated with the preferred locale.
     * 
     * @param locale
     *            The desired locale.
     * @return Localized String for the desired locale.
     */
    public String toString(String locale);

    /**
     * Returns the String associated with the given Locale.
     * 
     * @param locale
     *            The desired locale.
     * @return Localized String for the desired locale.
     */
    public String toString(Locale locale);

    /**
     * @return String for the underlying default locale.
     */
    public String getDefaultLocale();

    /**
     * Checks to see if a locale exist or not (case sensitive locale string)
     * 
     * @param locale
     *            The desired locale.
     * @return true if locale String is in there, false otherwise
     */
    public boolean isLocaleExist(String locale);

    /**
     * Puts a locale:value pair into the LocalizedString map.
     * 
     * @param key
     *            The Locale to be used as a key.
     * @param value
     *            The String value for the given key.
     */
    public void put(Locale key, String value);

    /**
     * Return all currently supported locales.
     * 
     * @return String array.
     */
    public String[] getSupportedLocales();

    /**
     * Return all current supported locales
     * 
     * @return list of locale strings.
     */
    public List<String> getAllSupportedLocales();

    /**
     * Puts a locale:value pair into the LocalizedString map.
     * 
     * @param key
     *            The Locale string.
     * @param value
     *            The String value for the given key.
     */
    public void put(String key, String value);

    /**
     * <p>
     * Default implementation(s) should state explicitly if the missing locale
     * (that is, a locale specified, but not defined within the localized string
     * object is to be overrided by default. Usually that would be the one with
     * the most space, and that is the localized string that is used. Space is
     * measured by number of characters, for simplicity.
     * </p>
     * <p>
     * <b>invocation:</b> check this
     * {@link ILocalizedString#isOverrideDefault()} by default FALSE, when you
     * intended to ignore the defualt when a locale is missing, then simply
     * override this method and let it returns TRUE.
     * </p>
     * 
     * @return TRUE if one of the specified locale is missing or not in the head
     *         of the chain, then the default (specified by user) will be
     *         returned
     */
    public default boolean isOverrideDefault() {
        // By default a missing locale does not fall back to the default string.
        return false;
    }
}
