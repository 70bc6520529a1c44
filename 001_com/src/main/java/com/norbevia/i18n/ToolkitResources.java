package com.norbevia.i18n;

import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.util.Currency;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Locale facts the product needs beside the JDK's: Windows locale IDs (LCIDs, as in the
 * published MS-LCID list), the currency of a locale, list separators and full default locales.
 * Locale names are in the "en-us" form; "0" answers an unknown LCID or locale.
 */
public final class ToolkitResources
{
    /**
     * Answered as a string rather than null for anything unknown.
     */
    private static final String UNKNOWN = "0";

    /** LCID and locale pairs, after MS-LCID. */
    private static final String LCIDS =
        "1025=ar-sa,1026=bg-bg,1027=ca-es,1028=zh-tw,1029=cs-cz,1030=da-dk,1031=de-de,1032=el-gr,"
      + "1033=en-us,1034=es-es,1035=fi-fi,1036=fr-fr,1037=he-il,1038=hu-hu,1039=is-is,1040=it-it,"
      + "1041=ja-jp,1042=ko-kr,1043=nl-nl,1044=nb-no,1045=pl-pl,1046=pt-br,1048=ro-ro,1049=ru-ru,"
      + "1050=hr-hr,1051=sk-sk,1052=sq-al,1053=sv-se,1054=th-th,1055=tr-tr,1057=id-id,1058=uk-ua,"
      + "1059=be-by,1060=sl-si,1061=et-ee,1062=lv-lv,1063=lt-lt,1065=fa-ir,1066=vi-vn,1081=hi-in,"
      + "1086=ms-my,2052=zh-cn,2055=de-ch,2057=en-gb,2058=es-mx,2060=fr-be,2064=it-ch,2067=nl-be,"
      + "2068=nn-no,2070=pt-pt,3076=zh-hk,3079=de-at,3081=en-au,3082=es-es,3084=fr-ca,4100=zh-sg,"
      + "4103=de-lu,4105=en-ca,4108=fr-ch,5129=en-nz,5132=fr-lu,6153=en-ie,7177=en-za,9226=es-co,"
      + "11274=es-ar,13322=es-cl,16393=en-in";

    private static final Map<String, String> LOCALE_BY_LCID = new HashMap<String, String>();
    private static final Map<String, String> LCID_BY_LOCALE = new HashMap<String, String>();

    static
    {
        for (String pair : LCIDS.split(","))
        {
            // Each entry must be one "lcid=locale" pair; the table is parsed once, when the class
            // loads.
            String[] p = pair.split("=");
            LOCALE_BY_LCID.put(p[0], p[1]);
            // A locale listed under two LCIDs keeps the first. es-es maps back to 1034, not 3082,
            // while both LCIDs map to es-es.
            if (!LCID_BY_LOCALE.containsKey(p[1]))
            {
                LCID_BY_LOCALE.put(p[1], p[0]);
            }
        }
    }

    private ToolkitResources()
    {
    }

    private static String normalize(String locale)
    {
        // null becomes "", which matches no table key.
        return locale == null ? "" : locale.trim().replace('_', '-').toLowerCase(Locale.ENGLISH);
    }

    /** The LCID of the locale; a language alone gets its most likely region's. */
    public static String getLCIDForLocale(String locale)
    {
        String name = normalize(locale);
        String lcid = LCID_BY_LOCALE.get(name);
        // Only a name with no entry of its own is expanded. "fr" becomes fr-FR by likely subtags
        // and so gives 1036.
        if (lcid == null && !name.isEmpty())
        {
            ULocale likely = ULocale.addLikelySubtags(new ULocale(name.replace('-', '_')));
            // Only language and region are kept, and the script is dropped. "zh-hant" becomes
            // zh-TW and so gives 1028.
            lcid = LCID_BY_LOCALE.get(normalize(likely.getLanguage() + "-" + likely.getCountry()));
        }
        return lcid == null ? UNKNOWN : lcid;
    }

    public static String getLocaleIdForLCID(String lcid)
    {
        // LCIDs are matched as decimal strings: "1033" is found, "0x0409" is not.
        String locale = LOCALE_BY_LCID.get(lcid == null ? "" : lcid.trim());
        return locale == null ? UNKNOWN : locale;
    }

    /** The ISO 4217 code of the currency of the LCID's country. */
    public static String getISOCurrencyCodeForLCID(String lcid)
    {
        String locale = getLocaleIdForLCID(lcid);
        if (UNKNOWN.equals(locale))
        {
            return UNKNOWN;
        }
        // The currency follows the locale's region; a locale without a currency gives "0".
        Currency currency = Currency.getInstance(new ULocale(locale.replace('-', '_')));
        return currency == null ? UNKNOWN : currency.getCurrencyCode();
    }

    /** The locale with its most likely region filled in ("fr" gives fr-FR). */
    public static Locale getDefaultLocaleForCurrentLocale(Locale locale)
    {
        ULocale likely = ULocale.addLikelySubtags(ULocale.forLocale(locale));
        // The variant is carried over; the script is not.
        return new Locale(likely.getLanguage(), likely.getCountry(), locale.getVariant());
    }

    /** The list separator: ";" where the decimal separator is a comma, else ",". */
    public static String getListSeparator(Locale locale)
    {
        // Example: de-DE writes 1,5, so its lists use ";", while en-US lists use ",".
        return new DecimalFormatSymbols(locale).getDecimalSeparator() == ',' ? ";" : ",";
    }
}
