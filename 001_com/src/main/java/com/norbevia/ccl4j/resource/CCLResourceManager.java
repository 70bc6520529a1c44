package com.norbevia.ccl4j.resource;

import java.util.Locale;

/**
 * Locale handling for resource lookups.
 */
public class CCLResourceManager
{
    /**
     * The Java locale for a locale name of the product's form ("en-us", "fr", "zh-hant-tw") or
     * Java's form ("en_US"); null or empty gives the JVM's default locale.
     */
    public static Locale getLocale(String locale)
    {
        if (locale == null || locale.trim().isEmpty())
        {
            return Locale.getDefault();
        }
        // Underscores become hyphens so forLanguageTag reads both forms. An ill-formed subtag and
        // all after it are dropped rather than raising.
        return Locale.forLanguageTag(locale.trim().replace('_', '-'));
    }
}
