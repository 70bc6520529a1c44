/*
 * Holds one string value for one locale: the text lives in defaultValue and the locale comes from
 * getDefaultLocale, which a subclass supplies. Every locale query answers only for that locale,
 * put always throws, and toString plus the CharSequence methods all read defaultValue. compareTo
 * and equals accept LocalizedString, other single-locale strings and plain Strings. Static helpers
 * intern strings when the configuration asks for it and choose a concrete subclass by locale.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractSingleLocaleString implements java.io.Serializable,
        Comparable<Object>, java.lang.CharSequence, ILocalizedString {

    private static final boolean SHOULDINTERN = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE) != null && XQEConfigurationManager
            .getInstance().getConfiguration(ServiceEnumeration.XQE).getBooleanProperty("general.internstring[@intern]", true);

    /**
     * A null input comes back as null; with interning on, equal strings share one instance, which
     * lets the identity test in equals succeed early.
     */
    public static String getString(String string)
    {
        if (SHOULDINTERN && string != null)
        {
            return string.intern();
        }

        return string;
    }

    public static boolean hasInternString() {
        return SHOULDINTERN;
    }

    private static final long serialVersionUID = 1L;

    /**
     * The only value stored; hashCode, equals and the LocalizedString branch of compareTo call
     * methods on it, so it must be set before those are used.
     */
    protected String defaultValue = null;

    public String[] getSupportedLocales() {
        return new String[] { getDefaultLocale() };
    }

    public List<String> getAllSupportedLocales() {
        List<String> supportedLocales = new ArrayList<String>();
        supportedLocales.add(getDefaultLocale());
        return supportedLocales;
    }

    public boolean isLocaleExist(String locale) {
        return getDefaultLocale().equals(locale);
    }

    public void put(Locale locale, String string) {
        put(locale.toString(), string);
    }

    /**
     * A single-locale string cannot take extra translations, so every put, including the Locale
     * overload, ends here and throws.
     */
    public void put(String locale, String string) {
        throw new IllegalArgumentException("The string " + string + " for the "
                + " locale " + locale + " cannot be added to a AbstractSingleLocaleString.");
    }

    /**
     * Compares text first; on equal text a LocalizedString with more than one supported locale
     * sorts after this one. Example: this is "abc" and the other is a LocalizedString printing
     * "abc" with two locales, so the result is -1; with one locale it is 0. Null and any other
     * type also give -1.
     */
    public int compareTo(Object other) {
        if (null == other) {
            return -1;
        }

        if (this == other) {
            return 0;
        }

        if (other instanceof LocalizedString) {
            LocalizedString otherLocalizedString = (LocalizedString)other;

            int defaultComparison = defaultValue.compareTo(otherLocalizedString.toString());

            if (defaultComparison != 0) {
                return defaultComparison;
            }
            else {
                if (otherLocalizedString.getSupportedLocales().length > 1) {
                    return -1;
                }
                else {
                    return 0;
                }
            }
        }
        else if (other instanceof AbstractSingleLocaleString) {
            AbstractSingleLocaleString otherLocalizedString = (AbstractSingleLocaleString)other;

            String thisString = this.toString();

            return thisString.compareTo(otherLocalizedString.toString());
        }
        else if (other instanceof String) {
            String otherString = (String)other;

            String thisString = this.toString();

            return thisString.compareTo(otherString);
        }

        return -1;
    }

    public boolean equals(Object other) {
        if (null == other) {
            return false;
        }

        if (this == other) {
            return true;
        }

        // A LocalizedString is matched on its toString text alone; unlike compareTo, its number of
        // locales is ignored.
        if (other instanceof LocalizedString) {
            LocalizedString otherLocalizedString = (LocalizedString)other;

            return defaultValue.equals(otherLocalizedString.toString());
        }
        else if (other instanceof AbstractSingleLocaleString) {
            AbstractSingleLocaleString otherLocalizedString = (AbstractSingleLocaleString)other;

            return defaultValue.equals(otherLocalizedString.toString());
        }
        else if (other instanceof String) {
            String otherString = (String)other;

            String thisString = this.toString();
            return ((thisString == otherString) || thisString.equals(otherString));
        }

        return false;
    }

    public int hashCode() {
        return defaultValue.hashCode();
    }

    @Override
    public String toString(java.util.Locale locale) {
        String localeStr = LocaleConverter.toString(locale);
        return toString(localeStr);
    }

    /**
     * Returns the value only for the exact default locale string, e.g. a locale equal to
     * getDefaultLocale() gives defaultValue and any other gives null.
     */
    @Override
    public String toString(String locale) {
        if (isLocaleExist(locale)) {
            return defaultValue;
        }
        else {
            return null;
        }
    }

    @Override
    public String toString() {
        return defaultValue;
    }

    /**
     * These delegate to defaultValue, so the usual String index bounds apply.
     */
    public char charAt(int index) {
        return toString().charAt(index);
    }

    public int length() {
        return toString().length();
    }

    public CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }

    public static ILocalizedString getSingleLocaleString(Locale locale, String value) {
        return getSingleLocaleString(LocaleConverter.localeToStr(locale), value);
    }

    /**
     * The locale must not be null because equals is called on it; only the static locale of
     * DefaultENUSLocaleString yields that subclass, every other locale yields SingleLocaleString.
     */
    public static ILocalizedString getSingleLocaleString(String locale, String value) {
        if (locale.equals(DefaultENUSLocaleString.getStaticLocale())) {
            return new DefaultENUSLocaleString(value);
        }
        else {
            return new SingleLocaleString(locale, value);
        }
    }
}
