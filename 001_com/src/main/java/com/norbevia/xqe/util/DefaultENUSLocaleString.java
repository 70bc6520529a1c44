package com.norbevia.xqe.util;

/**
 * @brief This class wraps a default locale string that is not specific to a locale to be run on en-us
 * 
 */
public class DefaultENUSLocaleString extends AbstractSingleLocaleString
{

    /**
     * Serialization version
     */
    private static final long serialVersionUID = 1L;

    /**
     * A constructor for when there can only be an english string
     *
     * @param valueForThisLocale The string that is not specific to a locale. Cannot be null.
     */
    protected DefaultENUSLocaleString(String valueForThisLocale)
    {
        // Null is rejected here so that defaultValue is always derived from a real string.
        if (null == valueForThisLocale)
            throw new IllegalArgumentException("null is not a valid inout parameter.");

        defaultValue = getString(valueForThisLocale);
    }

    /**
     * Gets the default locale name at runtime. If there is a locale dependent string, this will be english.
     *
     * @return The name of the default english locale
     */
    @Override
    public String getDefaultLocale() { return getStaticLocale(); }

    /**
     * Gets the default locale name.
     * This static method will return the default locale name regardless of whether the instance of this class has a locale dependent string.
     *
     * @return The name of the default english locale
     */
    public static String getStaticLocale() { return "en-us"; }
}
