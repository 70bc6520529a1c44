package com.norbevia.xqe.util;

import com.norbevia.i18n.ToolkitResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class LocaleConverter {

    /**
     * Map to convert Java language names to ICU language names Constants
     */ 
    public static final Map<String,String> JAVALANGUAGE_ICULANGUAGE_MAP = new HashMap<String,String>()
    {{        
        // Java's Locale class still reports these three languages by their legacy codes, so any
        // ICU-facing string must swap them for the current codes listed here.
        put("iw", "he"); //Hebrew    
        put("ji", "yi"); //Yiddish    
        put("in", "id"); //Indonesian     
    }};
    public static final String INVALID_LOCALE	        = "-1"; 
    
    /**
     * Value returned by CCL when a locale, LCID or currency is unknown.
     */
    public static final String CCL_UNKNOWN_VALUE        = "0"; 
    private final static String SEPARATOR_XML            = "-";
    private static final String SEPARATOR_JAVA	        = "_";
    private static final String SPLIT_REGEX             = "[-_]";

    /** Cache for {@link #localeToStr(Locale)} */
    private static final AtomicReference<HashMap<Locale, String>> LOCALE_TO_STRING_CACHE = new AtomicReference<HashMap<Locale, String>>(new HashMap<Locale, String>());
    

    public static String getLanguage(Locale aLocale) {
        String strLanguage = aLocale.getLanguage();
        String convertedLanguage = JAVALANGUAGE_ICULANGUAGE_MAP.get(strLanguage);
        if (convertedLanguage != null)
        {
            strLanguage = convertedLanguage;
        }
        return strLanguage;
    }

    //Returns the Java string representation of a locale with the language converted to its ICU name
    //e.g., "he_IL"
    public static String toString(Locale aLocale) {        
        String strLocale = aLocale.toString();        
        final String currentLanguage = aLocale.getLanguage();
        String updatedLanguage = JAVALANGUAGE_ICULANGUAGE_MAP.get(currentLanguage);
        if (updatedLanguage != null)
        {
            // replaceFirst treats the language as a regex, but these two-letter keys hold no
            // metacharacters; the language is always the leading part of Locale.toString(), so
            // "iw_IL" becomes "he_IL".
            strLocale = strLocale.replaceFirst(currentLanguage, updatedLanguage);
        }        
        return strLocale;        
    }

    public static String toCurrCode(Integer aLcid, String aDefaultCurrency) {
        String strCurr = aDefaultCurrency;
        // The toolkit signals an unknown LCID with either an empty string or "0"; both fall back
        // to the caller's default currency.
        String toolkitCurrency = ToolkitResources.getISOCurrencyCodeForLCID(aLcid.toString());
        if ((toolkitCurrency.length() > 0) && (!toolkitCurrency.equals(CCL_UNKNOWN_VALUE))) {
            strCurr = toolkitCurrency;
        }
        return strCurr;
    }

    public static String toLCID(Locale aLocale) {
        String rc = INVALID_LOCALE;
        if (aLocale!= null)
        {           
            // The locale goes through localeToStr, so the toolkit gets the hyphenated, lower-case
            // form with ICU language codes, e.g. "he-il", not Java's "iw_IL".
            rc = ToolkitResources.getLCIDForLocale(localeToStr(aLocale));
            // Both an empty answer and the CCL unknown value collapse to INVALID_LOCALE, so
            // callers test for only one sentinel.
            if (rc.equals(CCL_UNKNOWN_VALUE) || rc.length() == 0)
            {
                rc = INVALID_LOCALE;
            }
        }
        return rc;
    }

    /**
     * Converts a locale String to a LCID
     * @param locale String indicating the desired local.
     * @return String containing the corresponding LCID.
     */
    public static String toLCID(String locale) {
        String rc = INVALID_LOCALE; 
        if (locale!= null)
        {           
            rc = ToolkitResources.getLCIDForLocale(locale);
            if (rc.equals(CCL_UNKNOWN_VALUE) || rc.length() == 0)
            {
                rc = INVALID_LOCALE;
            }
        }
        return rc;
    }

    public static Locale toLocale(Integer aLcid) {

        Locale rc = null;
        // Zero and negative LCIDs never reach the toolkit and yield null; a null Integer throws
        // NullPointerException here.
        if (aLcid.intValue() > 0)
        {
            String strLocale = ToolkitResources.getLocaleIdForLCID(aLcid.toString());
            if (!strLocale.equals(CCL_UNKNOWN_VALUE) && strLocale.length() != 0)
                rc = strToLocale(strLocale);
        }
        return rc;
    }

    public static Locale strToLocale(String aLocale) {

        Locale rc = null;
        if (aLocale != null && aLocale.length() != 0)
        {
            // The limit of 2 keeps everything after the first separator together, so "en_US_POSIX"
            // gives country "US_POSIX" and never a variant.
            String[] ss = aLocale.split(SPLIT_REGEX, 2);
            if (ss.length == 1)
            {
                rc = new Locale(ss[0].toLowerCase());
            }
            else
            {
                rc = new Locale(ss[0].toLowerCase(), ss[1].toUpperCase());
            }
        }
        return rc;
    }

    public static String localeToStr(Locale aLocale)
    {
        if (aLocale == null)
        {
            return null;
        }

        // Reads never lock: the map in the reference is never mutated after it is published, and
        // each write installs a fresh copy.
        final HashMap<Locale, String> localeCache = LOCALE_TO_STRING_CACHE.get();
        String strLocale = localeCache.get(aLocale);
        if (strLocale == null)
        {
            strLocale = getLanguage(aLocale);
            if (aLocale.getCountry().length() != 0)
            {
                // The country is lower-cased here, while strToLocale upper-cases it again on the
                // way back, so "de-de" and DE round-trip.
                strLocale = strLocale + SEPARATOR_XML + aLocale.getCountry().toLowerCase();
            }
            // now put our string value to cache atomically
            // method is overly optimistic - it is assumed that the chance for parallel write are very low
            // otherwise fix by double-checking after synchronized lock on map
            HashMap<Locale, String> origMap;
            HashMap<Locale, String> newMap;
            do
            {
                origMap = LOCALE_TO_STRING_CACHE.get();
                // Copy-on-write: each insert copies the whole map, which is cheap only while the
                // set of distinct locales stays small.
                newMap = new HashMap<Locale, String>(origMap);
                newMap.put(aLocale, strLocale);
                // only if no other thread has added an entry, we swap the maps and finish
                // otherwise we have to retry
            } while (!LOCALE_TO_STRING_CACHE.compareAndSet(origMap, newMap));
        }
        return strLocale;
    }

    /**
     * This method gets a single well defined locale, to resolve a collection of application specific custom
     * locale.
     * 
     * @param localeString - value of locale that needs to be resolved.
     * @param localeStrings - A collection of defined custom locales
     * @return The most relevant locale
     */
    public static Locale resolveLocale(String localeString, List<String> localeStrings)
    {
        // With nothing to choose from, the raw string becomes the locale's language unparsed, so
        // "en_US" yields a language of "en_us" and no country.
        if (localeString != null && (localeStrings == null || localeStrings.isEmpty()))
        {
            Locale givenLocale = new Locale(localeString);
            return givenLocale;
        }

        // An empty requested string with a non-empty list lands here and returns null.
        if (localeString == null || localeString.isEmpty())
        {
            return null;
        }

        final Locale locale = strToLocale(localeString);

        final List<Locale> locales = new ArrayList<Locale>(localeStrings.size());
        for (String str : localeStrings)
        {
            locales.add(strToLocale(str));
        }
        // Null entries in the list become null locales and would throw in the matching loops.
        return LocaleConverter.resolveLocale(locale, locales);
    }

    /**
     * This method gets a single well defined locale, to resolve a collection of application specific custom
     * locale.
     * The match is determined as follows:
     * A. matching language and country, when both matched, return it
     * B. matching language of a locale defined without country, returns the first occurred
     * C. matching only for language, returns the first occurred
     * D. return the first one in the list
     * 
     * @param locale - value of locale that needs to be resolved.
     * @param locales - A collection of defined custom locales
     * @return The most relevant locale
     */
    public static Locale resolveLocale(Locale locale, List<Locale> locales)
    {
        // in case one of them is NULL, simply return null
        if (locale == null || locales == null || locales.size() == 0) { return null; }
        //a match of language and country has the highest priority
        Locale localeToReturn = null;
        for (Locale locale2 : locales)
        {
            // Languages are compared after ICU mapping, so "iw" and "he" count as equal.
            if (getLanguage(locale).equals(getLanguage(locale2)) && locale.getCountry().equals(locale2.getCountry()))
            {
                localeToReturn = locale2;
                break;
            }
        }

        if (localeToReturn == null)
        {
            //match a custom locale that is only defined at language level.
            for (Locale locale1 : locales)
            {
                if (locale1.getCountry().isEmpty() && getLanguage(locale).equals(getLanguage(locale1)))
                {
                    localeToReturn = locale1;
                    break;
                }
            }
        }

        if (localeToReturn == null)
        {
            for (Locale supportedLocale : locales)
            {
                if (getLanguage(locale).equals(getLanguage(supportedLocale)))
                {
                    localeToReturn = supportedLocale;
                    break;
                }
            }
        }
        if (null == localeToReturn)
        {
            // With no language match at all the first entry wins, so list order decides the
            // fallback.
            localeToReturn = locales.get(0);
        }
        return localeToReturn;
    }

}
