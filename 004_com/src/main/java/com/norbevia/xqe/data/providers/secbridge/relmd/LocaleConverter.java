package com.norbevia.xqe.data.providers.secbridge.relmd;

import com.norbevia.i18n.ToolkitResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class exists to make locale conversions.
 * <p>
 * All methods should be thread safe.
 *
 */
public class LocaleConverter
{
  /**
   * CCL value for an invalid locale:
   */
  public static final String INVALID_LOCALE    = "-1";
  /**
   * CCL value for an unknown locale.
   */
  public static final String CCL_UNKNOWN_VALUE = "0";
  /**
   * Keys are Java's legacy language codes and values are the codes ICU expects; lookups compare
   * the whole language string only.
   */
  static final Map<String, String> JAVALANGUAGE_ICULANGUAGE_MAP;
  /**
   * Copy-on-write cache: the map inside the reference is never changed after it is published, so
   * readers may use it without locking.
   */
  private static final AtomicReference<HashMap<Locale, String>> LOCALE_TO_STRING_CACHE;

  private static final String SEPARATOR_XML = "-";
  private static final String SEPARATOR_JAVA = "_";
  /**
   * Character class matching either separator; strToLocale writes the same class inline, so both
   * must change together.
   */
  private static final String SPLIT_REGEX = "[" + SEPARATOR_XML + SEPARATOR_JAVA + "]";

  static
  {
    // Maps Java's legacy language codes to the ones ICU uses.
    JAVALANGUAGE_ICULANGUAGE_MAP = new HashMap<String, String>();
    JAVALANGUAGE_ICULANGUAGE_MAP.put("iw", "he");
    JAVALANGUAGE_ICULANGUAGE_MAP.put("ji", "yi");
    JAVALANGUAGE_ICULANGUAGE_MAP.put("in", "id");

    // Starts empty and grows one entry per distinct Locale passed to localeToStr; entries are
    // never removed.
    LOCALE_TO_STRING_CACHE = new AtomicReference<HashMap<Locale, String>>(new HashMap<Locale, String>());
  }

  /**
   * Static utility class; not instantiable.
   */
  private LocaleConverter()
  {
  }

  /**
   * Gets the ICU language. Most of the time it returns the java language except for some of the
   * ones where java uses a different code.
   */
  public static String getLanguage(final Locale locale)
  {
    String language = locale.getLanguage();
    final String mappedLang = JAVALANGUAGE_ICULANGUAGE_MAP.get(language);
    if (mappedLang != null)
    {
      language = mappedLang;
    }
    return language;
  }

  /**
   * uses getLanguage to convert and remove and possible changes between java and ICU.
   */
  public static String toString(final Locale locale)
  {
    // Locale.toString joins parts with '_', e.g. "iw_IL", unlike localeToStr, which uses '-' and a
    // lower-case country.
    String locString = locale.toString();

    final String java = locale.getLanguage();
    final String icu = JAVALANGUAGE_ICULANGUAGE_MAP.get(java);
    if (icu != null)
    {
      // Replaces only the first occurrence, which is the leading language part, e.g. "iw_IL"
      // becomes "he_IL". The language is used as a regex, which is fine for plain letters.
      locString = locString.replaceFirst(java, icu);
    }
    return locString;
  }

  /**
   * Returns the ISO currency code associated with a given LCID.
   *
   * @param LCID The LCID for which the associated currency code is to retrieved.
   * @param unknownCurrency the value to return when the ccl could not find a currency code for the language.
   */
  public static String toCurrCode(final Integer LCID, final String unknownCurrency)
  {
    String currentCurrency = unknownCurrency;

    // The LCID is passed as its decimal text; a null LCID fails here with a NullPointerException.
    final String cclValue = ToolkitResources.getISOCurrencyCodeForLCID(LCID.toString());
    // An empty result or CCL_UNKNOWN_VALUE both mean no currency was found, so the caller's
    // fallback is kept.
    if (cclValue.length() > 0 && !cclValue.equals(CCL_UNKNOWN_VALUE))
    {
      currentCurrency = cclValue;
    }
    return currentCurrency;
  }

  /**
   * Resolves the locale into the proper LCID.
   *
   * @param locale The locale to convert.
   * @return The String version of the convert LCID
   */
  public static String toLCID(final Locale locale)
  {
    String lcid = INVALID_LOCALE;
    if (locale != null)
    {
      // Converted to the "language-country" form, e.g. "he-il", before the lookup, so Java's
      // legacy codes are mapped first.
      final String localStr = LocaleConverter.localeToStr(locale);
      lcid = ToolkitResources.getLCIDForLocale(localStr);
      // Empty and CCL_UNKNOWN_VALUE both collapse to INVALID_LOCALE, so callers test a single
      // sentinel.
      if (lcid.equals(CCL_UNKNOWN_VALUE) || lcid.length() == 0)
      {
        lcid = INVALID_LOCALE;
      }
    }

    return lcid;
  }

  /**
   * Resolves the locale into the proper LCID.
   * @param locale The locale name string to convert.
   * @return The String version of the convert LCID
   */
  public static String toLCID(String locale)
  {
    String lcid = INVALID_LOCALE;

    if (locale != null)
    {
      // The string goes to the lookup as given; unlike the Locale overload, no legacy-code mapping
      // or case change is applied.
      lcid = ToolkitResources.getLCIDForLocale(locale);
      if (lcid.equals(CCL_UNKNOWN_VALUE) || lcid.length() == 0)
      {
        lcid = INVALID_LOCALE;
      }
    }

    return lcid;
  }

  /**
   * Returns null for a non-positive LCID or one the lookup does not know. Unboxing a null LCID
   * throws a NullPointerException.
   */
  public static Locale toLocale(final Integer LCID)
  {

    Locale result = null;

    if (LCID > 0)
    {
      final String localstr = ToolkitResources.getLocaleIdForLCID(LCID.toString());
      if (!localstr.equals(CCL_UNKNOWN_VALUE) && localstr.length() != 0)
      {
        result = LocaleConverter.strToLocale(localstr);
      }
    }
    return result;
  }

  /**
   * Produces a Locale from a string value indicating the language and country. The language and country
   * in aLocale are in the order {language}-{country} (e.g., en-us). If only the language is provided
   * (e.g. en) the country component of the Locale will be an empty string.
   *
   * @param aLocale A string in the form Language or Language-Country.
   * @return A Locale object representing the string or null if the string does not contain a valid Locale.
   */
  public static Locale strToLocale(final String aLocale)
  {
    Locale tmpLocale = null;

    if (aLocale != null && aLocale.length() != 0)
    {
      // The limit of 2 keeps everything after the first separator in the country part, e.g.
      // "en-us-x" gives country "US-X".
      final String[] codes = aLocale.split("[-_]", 2);
      if (codes.length == 1)
      {
        tmpLocale = new Locale(codes[0].toLowerCase());
      }
      else
      {
        tmpLocale = new Locale(codes[0].toLowerCase(), codes[1].toUpperCase());
      }
    }

    return tmpLocale;
  }

  /**
   * Converts a Locale to a string in the format of {language} or {language}-{country}, when a country is
   * specified. The String is the same format as that used in metadata and the configuration.
   *
   * @param aLocale A Locale
   * @return A String in the form Language or Language-Country.
   */
  public static String localeToStr(final Locale aLocale)
  {
    if (aLocale == null)
    {
      return null;
    }

    // Fast path: reads one published snapshot without locking; a miss is computed and added below.
    final HashMap<Locale, String> localeCache = LOCALE_TO_STRING_CACHE.get();
    String strLocale = localeCache.get(aLocale);
    if (strLocale == null)
    {
      strLocale = getLanguage(aLocale);
      if (aLocale.getCountry().length() != 0)
      {
        // The country is lower-cased to match the metadata form, e.g. Locale("iw","IL") gives
        // "he-il".
        strLocale = strLocale + SEPARATOR_XML + aLocale.getCountry().toLowerCase();
      }

      HashMap<Locale, String> origMap;
      HashMap<Locale, String> newMap;
      // Retry loop: copies the latest map, adds the entry and publishes it only if no other thread
      // swapped the map meanwhile, so concurrent inserts are not lost. Every insert copies the
      // whole map.
      do
      {
        origMap = LOCALE_TO_STRING_CACHE.get();
        newMap = new HashMap<Locale, String>(origMap);
        newMap.put(aLocale, strLocale);
      }
      while (!LOCALE_TO_STRING_CACHE.compareAndSet(origMap, newMap));
    }

    return strLocale;
  }

  /**
   * Given a <code>locale</code> and a list of available <code>localeStrings</code> return the best
   * <code>locale</code> given the list.
   * <p>
   * If the <code>localeStrings</code> are null or empty, a locale built directly from
   * <code>localeString</code> is returned.
   */
  public static Locale resolveLocale(final String localeString, final List<String> localeStrings)
  {
    Locale locale = null;
    // With no candidates the string becomes the language as-is, with no split or case change; for
    // example "en-us" becomes a language of "en-us". An empty string is also accepted here.
    if (localeString != null && (localeStrings == null || localeStrings.isEmpty()))
    {
      locale = new Locale(localeString);
    }
    else if (localeString != null && !localeString.isEmpty())
    {
      final Locale localeToMatch = LocaleConverter.strToLocale(localeString);
      // A null localeString with a non-empty list falls through both branches and returns null.
      final List<Locale> localesToMatchAgainst = new ArrayList<Locale>(localeStrings.size());
      for (final String str : localeStrings)
      {
        // A null or empty entry becomes a null Locale in the list; if it is reached during
        // matching, a NullPointerException follows.
        localesToMatchAgainst.add(LocaleConverter.strToLocale(str));
      }

      locale = LocaleConverter.resolveLocale(localeToMatch, localesToMatchAgainst);
    }

    return locale;
  }

  /**
   * Given a <code>locale</code> and a list of available <code>locales</code> return the best
   * <code>locale</code> given the list.
   *
   * @param localeToFind The locale to fine the best match for.
   * @param locales The list of locales that are candidates for the best match.
   * @return the best match, or null if <code>localeToFind</code> is null or <code>locales</code> is null or empty
   */
  public static Locale resolveLocale(final Locale localeToFind, final List<Locale> locales)
  {
    // Tries, in order, an exact language and country match, then the language with no country,
    // then the language with any country, and then the first candidate. Every list position is
    // checked before moving to a looser rule.
    if (localeToFind == null || locales == null || locales.isEmpty())
    {
      return null;
    }
    Locale loc = null;

    /*
     * Exact match. Return the exact match with country variant
    */
    for (final Locale locale : locales)
    {
      // Languages are compared after the ICU mapping, so "iw" and "he" count as equal. The country
      // compare is case-sensitive.
      if (getLanguage(localeToFind).equals(getLanguage(locale)) && localeToFind.getCountry().equals(locale.getCountry()))
      {
        loc = locale;
        break;
      }
    }

    /*
    * 1. matched language with an empty country defined. return that if it exists
    */
    if (loc == null)
    {
      for (final Locale locale : locales)
      {
        if (locale.getCountry().isEmpty() && getLanguage(localeToFind).equals(getLanguage(locale)))
        {
          loc = locale;
          break;
        }
      }
    }

    /*
     * # 2. matched language exists with some country defined for it.
     */
    if (loc == null)
    {
      for (final Locale locale : locales)
      {
        if (getLanguage(localeToFind).equals(getLanguage(locale)))
        {
          loc = locale;
          break;
        }

      }
    }

    /*
    * # 3. no match found; use the first in list
    */
    if (loc == null)
    {
      // Falls back to the first entry, so a non-empty list always yields a result, even with no
      // matching language.
      loc = locales.get(0);
    }
    return loc;
  }

}
