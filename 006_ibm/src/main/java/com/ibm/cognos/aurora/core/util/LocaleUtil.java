package com.ibm.cognos.aurora.core.util;

import java.util.Locale;

/**
 * Locale names as the connection parameters and the servers write them: language, country and
 * variant joined by "-" or "_" ("en-us", "fr_CA").
 */
public final class LocaleUtil
{
    private LocaleUtil()
    {
    }

    /**
     * @return the locale the text names, or null for null or empty text.
     */
    public static Locale localeFromString(String text)
    {
        if (text == null || text.trim().length() == 0)
        {
            return null;
        }
        // The limit of 3 keeps further separators in the variant: "de-DE-a-b" gives variant "a-b",
        // and "en-us" gives en_US.
        String[] parts = text.trim().split("[-_]", 3);
        String language = parts[0].toLowerCase(Locale.ROOT);
        String country = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
        String variant = parts.length > 2 ? parts[2] : "";
        return new Locale(language, country, variant);
    }

    /**
     * @return "language-country[-variant]" in lower case, or null for null.
     */
    public static String localeToString(Locale locale)
    {
        if (locale == null)
        {
            return null;
        }
        // Locale keeps the language in lower case and the country is lowered here, so fr_CA gives
        // "fr-ca".
        StringBuilder sb = new StringBuilder(locale.getLanguage());
        if (locale.getCountry().length() > 0)
        {
            sb.append('-').append(locale.getCountry().toLowerCase(Locale.ROOT));
        }
        if (locale.getVariant().length() > 0)
        {
            // The variant is appended as stored, with its case unchanged.
            sb.append('-').append(locale.getVariant());
        }
        return sb.toString();
    }
}
