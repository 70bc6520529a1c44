package com.norbevia.xqe.util;

import java.util.List;
import java.util.Locale;

/**
 * A Local Utility Class Provides utility methods for Localization.
 */
public class LocaleUtility {

    /**
     * This Method Gets The Supported Locale According to a Requested Locale a Localized String And a Default Locale
     * 
     * @param requestedLocale The Requested Locale Object
     * @param localizedString LocalizedString Object
     * @param defaultLocaleStr The String Of DefaultLocale
     * @return Supported Locale as a Java Util Locale Object
     */
    public static Locale getSupportedLocale(Locale requestedLocale, ILocalizedString localizedString, String defaultLocaleStr) {
        
        // A null requested locale becomes a null string, which resolveLocale maps to null unless
        // the supported list is empty.
        String locale = LocaleConverter.localeToStr(requestedLocale);
        locale = getSupportedLocale(locale, localizedString, defaultLocaleStr);
        return LocaleConverter.strToLocale(locale);
    }

    /**
     * This Method Gets The Supported Locale According to a Requested Locale String a Localized String And a Default
     * Locale
     * 
     * @param requestedLocaleStr The Requested Locale String
     * @param localizedString LocalizedString Object
     * @param defaultLocaleStr The String Of DefaultLocale
     * @return Supported Locale as a Java String Object
     */
    public static String getSupportedLocale(String requestedLocaleStr, ILocalizedString localizedString, String defaultLocaleStr) {

        String locale = null;
        if (localizedString != null)
        {
            List<String> lcm = localizedString.getAllSupportedLocales();
            // The list always starts with the default locale, so it is never empty; with no match
            // the default locale is chosen.
            Locale lc =  LocaleConverter.resolveLocale(requestedLocaleStr, lcm);
            locale = LocaleConverter.localeToStr(lc);
        }
        else
        {
            // Without localized data the default string passes through unchanged and is not
            // validated.
            locale = defaultLocaleStr;
        }
        return locale;
    }

}
