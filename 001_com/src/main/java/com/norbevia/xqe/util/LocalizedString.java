package com.norbevia.xqe.util;

import com.norbevia.xqe.util.xml.serializer.XMLElement;
import com.norbevia.xqe.util.xml.serializer.XMLElementMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A value semantic storage for strings of varying locales. The String is a replacement for the entire String
 * class. There are almost no differences in the interface of a String, except the Capability to be able to
 * provide more than one value for a different locale.
 */
public final class LocalizedString implements Serializable, Comparable<Object>, CharSequence, ILocalizedString
{
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LOCALE_STR = "DEFAULT";

    public static final String ERRORINVALIDPARAMTER = "null is not a valid inout parameter.";
    
    /**
     * Template for emptyString(), which hands out a copy of it; since put() mutates, each caller
     * gets its own instance.
     */
    private static final LocalizedString EMPTY_LOCALIZED_STRING = new LocalizedString("", "");

    @XMLElement(name = "defaultLocale")
    private String defaultLocaleStr = null;

    @XMLElement(name = "default")
    private String defaultValue = null;
    
    @XMLElementMap(itemName = "localizedString", keyName = "locale", valName = "string")
    private TreeMap<String, String> localizedValues = null;    
    
    private List<String> localesMappedToDefaultValue;
    /**
     * MIN_VALUE marks "not yet computed"; a real hash equal to MIN_VALUE is stored as 0 so the
     * cache still holds.
     */
    private int cachedHashCode = Integer.MIN_VALUE;
    private boolean overrideDefault = false;

    /**
     * Creates a LocalizedString and sets its default locale to "DEFAULT". This is only provided for
     * compatibility and should not be used. If a locale is known the Constructor with the explicit
     * locale should be used. This constructor is used if no locale is given, i.e. if you use old String Constructor
     * for LocalizedString. Scripts have a different handling for this case.
     * 
     * @param defaultLocaleValue the value for the DEFAULT locale.
     */
    public LocalizedString(String defaultLocaleValue)
    {
        if (null == defaultLocaleValue) { throw new IllegalArgumentException(ERRORINVALIDPARAMTER); }

        setDefaults(DEFAULT_LOCALE_STR, defaultLocaleValue);
    }

    /**
     * Creates a LocalizedString and defines the default locale of this string.
     * 
     * @param defaultLocale the default locale of this string.
     * @param defaultLocaleValue the value for the default locale.
     */
    public LocalizedString(Locale defaultLocale, String defaultLocaleValue)
    {
        if (null == defaultLocale || null == defaultLocaleValue) { throw new IllegalArgumentException(ERRORINVALIDPARAMTER); }
        setDefaults(LocaleConverter.toString(defaultLocale), defaultLocaleValue);
    }
    
    public LocalizedString(Locale defaultLocale, String defaultLocaleValue, boolean overrideDefault)
    {
        this(defaultLocale, defaultLocaleValue);
        this.overrideDefault = overrideDefault;
    }    
    
    /**
     * Creates a LocalizedString and defines the default locale of this string.<br>
     * Note: This is a performance enhanced version of the version with the Locale as argument. You should
     * only pass Strings that are already converted via
     * {@link com.norbevia.xqe.util.LocaleConverter#toString(Locale)}. No formatting of this locale takes
     * place.
     * 
     * @param defaultLocale a String of locale in the format xx_XX.
     * @param defaultLocaleValue the value for the default locale.
     */
    public LocalizedString(String defaultLocale, String defaultLocaleValue)
    {
        if (null == defaultLocale || null == defaultLocaleValue) { throw new IllegalArgumentException(ERRORINVALIDPARAMTER); }
        setDefaults(defaultLocale, defaultLocaleValue);
    }

    /**
     * The copy constructor.
     * 
     * @param localizedStr the string to copy.
     */
    public LocalizedString(LocalizedString localizedStr)
    {
        if(null == localizedStr) { throw new IllegalArgumentException(ERRORINVALIDPARAMTER);}

        for (String localeStr : localizedStr.getSupportedLocales())
        {
            // Values are copied before setDefaults runs, so while defaultValue is still null
            // localizeValue calls equals on null; a populated source needs care here.
            localizeValue(localeStr, localizedStr.toString(localeStr));
        }

        setDefaults(localizedStr.getDefaultLocale(), localizedStr.toString());
        setOverrideDefault(localizedStr.isOverrideDefault());
    }
    
    /**
     * This method creates a LocalizedString from ILocalizedString. Please note that this creates a value instance
     * of LocalizedString.<p>
     * If "localizedStr" instance variable is not an instance of LocalizedString, this constructor will simply take
     * the default locale and default locale value.
     * 
     * @param localizedStr the LocalizedString to copy.
     */
    public LocalizedString(ILocalizedString localizedStr)    
    {
        if(null == localizedStr) { throw new IllegalArgumentException(ERRORINVALIDPARAMTER);}
        
        if (localizedStr instanceof LocalizedString)
        {
            for (String localeStr : localizedStr.getSupportedLocales())
            {
                localizeValue(localeStr, localizedStr.toString(localeStr));
            }
        }
        
        setDefaults(localizedStr.getDefaultLocale(), localizedStr.toString());
        setOverrideDefault(localizedStr.isOverrideDefault());
    }

    /**
     * Returns the instance of an empty localised string
     * 
     * @return Empty Localized string
     */
    public static LocalizedString emptyString()
    {
        return new LocalizedString(EMPTY_LOCALIZED_STRING);
    }
    
    /** {@inheritDoc} */
    @Override
    public void put(Locale locale, String value)
    {
        localizeValue(LocaleConverter.toString(locale), value);
    }

    /** {@inheritDoc} */
    @Override
    public void put(String locale, String value)
    {
        localizeValue(locale, value);
    }

    /** {@inheritDoc} */
    @Override
    public String toString(Locale locale)
    {
        return toString(LocaleConverter.toString(locale));
    }

    /** {@inheritDoc} */
    @Override
    public String toString(String locale)
    {
        // Unless override is on, the default locale always answers with defaultValue, even if a
        // separate entry exists.
        if (!overrideDefault && getDefaultLocale().equals(locale)) { return toString(); }

        if (localizedValues != null && localizedValues.containsKey(locale))
        {
            return localizedValues.get(locale);
        } else
        {
            return (localesMappedToDefaultValue != null && localesMappedToDefaultValue.contains(locale)) ? defaultValue : null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return defaultValue;
    }

    /** {@inheritDoc} */
    @Override
    public String getDefaultLocale()
    {
        return defaultLocaleStr;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getSupportedLocales()
    {
        if (localizedValues == null)
            return new String[0];

        return localizedValues.keySet().toArray(new String[0]);
    }
    
    @Override
    public List<String> getAllSupportedLocales()
    {
        List<String> supportedLocalesToReturn = new ArrayList<String>();
        supportedLocalesToReturn.add(defaultLocaleStr);
        if (localizedValues != null)
            supportedLocalesToReturn.addAll(localizedValues.keySet());
        if (localesMappedToDefaultValue != null)
        {
            for (String localeMappedToDefaultValue : localesMappedToDefaultValue)
            {
                supportedLocalesToReturn.add(localeMappedToDefaultValue);
            }
        }
        return supportedLocalesToReturn;
    }

    @Override
    public char charAt(int index)
    {
        return toString().charAt(index);
    }

    @Override
    public int length()
    {
        return toString().length();
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return toString().subSequence(start, end);
    }

    /**
     * Comapres this LocalizedString to another one. It tests for equality of the default strings and if
     * both LocalizedStrings provide more than one locale, all locale/value pairs.
     * 
     * @param other the other LocalizedString to compare with.
     * @return true if object has the same default value and the same locales with the same values.
     */
    @Override
    public boolean equals(Object other) {
        if (null == other) return false;
        if (this == other) return true;

        // if we compare LocalizedStrings.
        if (other instanceof LocalizedString) {
            LocalizedString otherLocalizedString = (LocalizedString) other;
            if ((localizedValues == null) || (otherLocalizedString.localizedValues == null)) {
                // When either side has no localized map, only the default values are compared, so
                // a plain string can equal one with translations; hashCode covers only the default value.
                return (defaultValue.equals(otherLocalizedString.toString()));
            }

            // check if value is know in both LocalizedStrings
            return ((defaultValue.equals(otherLocalizedString.toString()))
                            && (localizedValues.equals(otherLocalizedString.localizedValues)));
        }
        // if we compare to a pure String
        if (other instanceof String) {
            String otherString = (String) other;
            String thisString = toString();
            return ((thisString == otherString) || thisString.equals(otherString));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // The hash covers only the default value, which put() never changes, so the cache stays valid.
        if (Integer.MIN_VALUE == cachedHashCode)
        {
            final HashCodeBuilder hcb = new HashCodeBuilder();
            hcb.append(defaultValue);
            cachedHashCode = hcb.toHashCode();
            if (Integer.MIN_VALUE == cachedHashCode) cachedHashCode = 0;
        }
        
        return cachedHashCode;
    }
    
    /**
     * Compares this LocalizedString to another object to check if it is equal, less or greater. If both Strings
     * hold localized values (one value that corresponds to one default locale), comparison includes these values
     * as well. If the argument is null this String is smaller. If the argument is this this String is equal. If
     * the argument is a LocalizedString values and locales of both strings are compared. If the argument is a
     * SingleLocaleString or a String only the default value of this String is compared with it.
     * 
     * @param other The object to compare to.
     * @return a negative value if this String is smaller, 0 if both are the same or positive value if this is
     *         greater than the given object.
     */
    @Override
    public int compareTo(Object other) {
        if (null == other) return -1;
        if (this == other) return 0;

        if (other instanceof LocalizedString) {
            LocalizedString otherLocalizedString = (LocalizedString) other;
            int defaultComparison = defaultValue.compareTo(otherLocalizedString.toString());
            if (defaultComparison != 0) return defaultComparison;
            if ((localizedValues == null) || (otherLocalizedString.localizedValues == null)) return 0;

            // A map with fewer entries ranks lower before any key is compared; TreeMap order makes
            // the pairwise walk deterministic.
            if (localizedValues.size() < otherLocalizedString.localizedValues.size()) return -1;
            else if (localizedValues.size() > otherLocalizedString.localizedValues.size()) return 1;

            final CompareToBuilder ctb = new CompareToBuilder();
            final Iterator<Map.Entry<String, String>> thisIter = localizedValues.entrySet().iterator();
            final Iterator<Map.Entry<String, String>> otherIter =
                otherLocalizedString.localizedValues.entrySet().iterator();
            while(thisIter.hasNext() && otherIter.hasNext()) {
                final Map.Entry<String, String> thisEntry = thisIter.next();
                final Map.Entry<String, String> otherEntry = otherIter.next();
                ctb.append(thisEntry.getKey(), otherEntry.getKey()).append(thisEntry.getValue(), otherEntry.getValue());
                if (ctb.toComparison() != 0) return ctb.toComparison();
            }

            return 0;

        } else if (other instanceof SingleLocaleString) {
            
            SingleLocaleString otherLocalizedString = (SingleLocaleString) other;
            String thisString = toString();
            return thisString.compareTo(otherLocalizedString.toString());

        } else if (other instanceof String) {
            String otherString = (String) other;
            String thisString = toString();
            return thisString.compareTo(otherString);
        }
        
        // Any other type sorts as greater than this string, so compareTo is not symmetric for
        // mixed types.
        return -1;
    }

    @Override
    public boolean isLocaleExist(String locale)
    {
        // Matching ignores case here, unlike toString(String), which needs an exact key.
        if (locale.equalsIgnoreCase(getDefaultLocale()))
            return true;
        for (String loc : getSupportedLocales())
        {
            if (loc.equalsIgnoreCase(locale))
                return true;
        }
        return false;
    }

    private void setDefaults(String defaultLocale, String defaultLocaleValue)
    {
        // Values are interned, so localizeValue can compare locale strings by reference.
        defaultLocaleStr = AbstractSingleLocaleString.getString(defaultLocale);
        defaultValue = AbstractSingleLocaleString.getString(defaultLocaleValue);
    }    

    private void localizeValue(String localeStr, String localizedValue)
    {
        String internedLocaleStr = AbstractSingleLocaleString.getString(localeStr);
        // The reference equality depends on both strings coming through the same interning in
        // getString.
        if (internedLocaleStr == defaultLocaleStr)
        {
            if (overrideDefault)
            {
                if (localizedValue.equals(defaultValue))
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }

        // A value equal to the default is not stored in the map; the locale is only listed, and
        // toString(locale) answers it with the default value.
        final boolean isValueSameAsDefault = localizedValue.equals(defaultValue);
        if (isValueSameAsDefault)
        {
            if (localizedValues != null)
            {
                localizedValues.remove(internedLocaleStr);
                if (localizedValues.isEmpty())
                {
                    localizedValues = null;
                }
            }

            if (localesMappedToDefaultValue == null)
            {
                localesMappedToDefaultValue = new LinkedList<String>();
            }

            // The list accepts duplicates when the same locale is put twice with the default
            // value.
            localesMappedToDefaultValue.add(internedLocaleStr);
            return;
        }

        if (localizedValues == null)
        {
            localizedValues = new TreeMap<String, String>();
        }

        localizedValues.put(internedLocaleStr, localizedValue);
    }

    @Override
    public boolean isOverrideDefault()
    {
        return overrideDefault;
    }

    private void setOverrideDefault(boolean overrideDefault)
    {
        this.overrideDefault = overrideDefault;
    }
}
