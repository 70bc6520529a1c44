package com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The StringUtils class contains useful, commonly needed string functions.
 * 
 */
public class StringUtils {

    // The following are used by replaceMarkup to convert from special tags to
    // their respective real characters.
    private static final String STR_LT = "&lt;";
    /**
     * Each entity here sits at the same index as its real character below, so escapeMarkup and
     * replaceMarkup rely on both lists keeping the same order.
     */
    private static final String STR_GT = "&gt;";
    private static final String STR_AMP = "&amp;";
    private static final String STR_APOS = "&apos;";
    private static final String STR_QUOT = "&quot;";
    /**
     * This entity is used only by the methods of this class, so escaped tabs only come back as
     * tabs through replaceMarkup or replaceMarkupEX.
     */
    private static final String STR_TAB = "&tab;";
    
    private static final String STR_EQUALS = "=";

    // The following are the real characters that replaceMarkup puts in place
    //  of the special tags.
    private static final String STR_START_TAG = "<";
    private static final String STR_END_TAG = ">";
    private static final String STR_AMP_TAG = "&";
    private static final String STR_QUOTE_TAG = "'";
    private static final String STR_SLASH_TAG = "\"";
    private static final String STR_TAB_TAG = "\t";

    /***************************************************************************
     * Get a double value from a string that might contain one.
     * @param sSrc      The string with the double.
     * @param dDefault  The value to set the double to if the string doesn't
     *                  contain a double.
     * @return      The double value of the string.
     **************************************************************************/
    public static double getDouble(String sSrc, double dDefault) {
        // Null and empty input return the default without attempting a parse; whitespace-only
        // input reaches the parse and falls back through the catch.
        if (sSrc == null || sSrc.length() == 0) {
            return dDefault;
        }

        double dValue = dDefault;
        try {
            // The value is trimmed first, so " 2.5 " gives 2.5 rather than the default.
            dValue = new Double(sSrc.trim());
        }
        catch (NumberFormatException e) {
            // Intentionally ignored, return the default value
            dValue = dDefault;
        }

        return dValue;
    }

    /***************************************************************************
     * Get an int value from a string that might contain one.
     * @param sSrc      The string with the int.
     * @param nDefault  The value to set the int to if the string doesn't
     *                  contain a int.
     * @return      The int value of the string.
     **************************************************************************/
    public static int getInt(String sSrc, int nDefault) {
        // Unlike getDouble, the value is not trimmed, so " 42" returns the default and not 42.
        if (sSrc == null || sSrc.length() == 0) {
            return nDefault;
        }

        int nValue = nDefault;
        try {
            // Any parse failure, including a value outside the int range such as "3000000000",
            // lands in the catch and yields the default.
            nValue = new Integer(sSrc).intValue();
        }
        catch (Exception e) {
            // Intentionally ignored, return the default value.
            nValue = nDefault;
        }

        return nValue;
    }

    /***************************************************************************
     * Get a boolean value from a string that might contain one.
     * @param sSrc      The string we hope contains a boolean.
     * @param bDefault  The value to set the boolean to if the string doesn't
     *                  contain a boolean.
     * @return      The boolean value of the string.
     **************************************************************************/
    public static boolean getBoolean(String sSrc, boolean bDefault) {
        if (sSrc == null || sSrc.length() == 0) {
            return bDefault;
        }

        boolean bValue;
        try {
            // Boolean parsing never throws; any text other than a case-insensitive "true" gives
            // false, not the default, so bDefault only applies to null or empty input.
            bValue = new Boolean(sSrc).booleanValue();
        }
        catch (Exception e) {
            bValue = bDefault;
        }

        return bValue;
    }

    /***************************************************************************
     * Get a string value, but default to a given default value if string is
     * null or empty.
     *
     * @param sSrc      The string to evaluate.
     * @param sDefault  The default value.
     * @return      @sDefault if @sSrc is an empty string or null. @sSrc
     *          otherwise.
     **************************************************************************/
    public static String getString(String sSrc, String sDefault) {
        if (sSrc == null || sSrc.length() == 0) {
            return sDefault;
        }
        else {
            return sSrc;
        }
    }

    /***************************************************************************
     * Convert an <code>int</code> to a <code>String</code>.
     *
     * @param nSrc The <code>int</code> to convert.
     * @return The converted value.
     **************************************************************************/
    public static String intToString(int nSrc) {
       try {
           return Integer.toString(nSrc);
       }
       catch (Exception e) {
           throw new RuntimeException(e.getMessage());
       }
    }

    /***************************************************************************
     * Given a string returned from HttpServletRequest.getHeader("Cookie"),
     * return the value of the named cookie.
     *
     * @param sSrc
     *          The complete string of cookies.
     * @param sName
     *          The name of the cookie whose value we want.
     * @return  The value, or null if the cookie isn't present in the string.
     **************************************************************************/
    public static String getCookieValueFromString(String sSrc, String sName) {
        // A match counts only at the start or after ';' or a space, so asking for "id" skips
        // "userid=5"; the first such occurrence wins. A null sSrc throws.
        int nPosName = sSrc.indexOf(sName + "=");
        while (nPosName > 0 && sSrc.charAt(nPosName - 1) != ';' && sSrc.charAt(nPosName - 1) != ' ') {
            nPosName = sSrc.indexOf(sName + "=", nPosName + 1);
        }
        if (nPosName >= 0) {
            // The value starts just past the name and the '='; for "a=1; b=2" and name "b" the
            // value starts at 8.
            int nPosValue = nPosName + sName.length() + 1;
            int nPosEnd = sSrc.indexOf(';', nPosValue);
            // With no ';' after the value the rest of the string is returned, so the last cookie
            // in the header keeps any trailing spaces.
            if (nPosEnd > 0) {
                return sSrc.substring(nPosValue, nPosEnd);
            }
            else {
                return sSrc.substring(nPosValue);
            }
        }
        else {
            return null;
        }
    }

    /***************************************************************************
     * Escape the special characters used by markup languages into the markup
     * languages equivalent value.
     *
     * @param sSrc      The string to escape.
     * @return      A new string which contains the escaped characters.
     **************************************************************************/
    public static String escapeMarkup(String sSrc) {
        // Each character here pairs with the entity at the same index in sReplace; adding a
        // character means adding its entity at the same position.
        char sFind[] = { '<',
                         '>',
                         '&',
                         '\'',
                         '"',
                         '\t'};

        String sReplace[] = { STR_LT,
                              STR_GT,
                              STR_AMP,
                              STR_APOS,
                              STR_QUOT,
                              STR_TAB};

        String sResult = new String();

        // Each character is checked once, so '&' is escaped without touching entities already
        // produced; "a&b" becomes "a&amp;b". Null input throws.
        for (int i = 0; i < sSrc.length(); i++) {
            char ch = sSrc.charAt(i);
            boolean bMatch = false;

            for (int j = 0; j < sFind.length; j++) {
                if (sFind[j] == ch) {
                    // String concatenation in a loop copies the result on every character, so cost
                    // grows with the square of the input length.
                    sResult += sReplace[j];
                    bMatch = true;
                    break;
                }
            }

            if (!bMatch) {
                sResult += ch;
            }
        }

        return sResult;
    }

    /***************************************************************************
     * Replace the special characters used by markup languages with their actual
     * equivalent values.
     *
     * @param sSrc  The XML string to parse.
     * @return      The string with the special characters replaced.
     **************************************************************************/
    public static String replaceMarkup(String sSrc) {
        // The entities are decoded one at a time over the whole string, so the order matters:
        // "&amp;lt;" first has no "&lt;" to match, then becomes "&lt;" and stays that way.
        String saFind[] = { STR_LT,
                            STR_GT,
                            STR_APOS,
                            STR_QUOT,
                            STR_TAB,
                            STR_AMP};

        String saReplace[] = { STR_START_TAG,
                               STR_END_TAG,
                               STR_QUOTE_TAG,
                               STR_SLASH_TAG,
                               STR_TAB_TAG,
                               STR_AMP_TAG};

        String sResult = new String(sSrc);
        for (int i = 0; i < saFind.length; i++) {
            sResult = stringReplaceAll(sResult, saFind[i], saReplace[i]);
        }

        return sResult;
    }

    /***************************************************************************
     * Replace the special characters used by markup languages with their actual
     * equivalent values.
     *
     * @param sSrc  The XML string to parse.
     * @return      The string with the special characters replaced.
     **************************************************************************/
    public static String replaceMarkupEX(String sSrc) {
        // Same as replaceMarkup plus two URL-encoded forms; only the lowercase "%3d" is matched,
        // so "%3D" stays as it is.
        String saFind[] = { STR_LT,
                            STR_GT,
                            STR_APOS,
                            STR_QUOT,
                            STR_TAB,
                            STR_AMP,
                            "%20",
                            "%3d"};

        String saReplace[] = { STR_START_TAG,
                               STR_END_TAG,
                               STR_QUOTE_TAG,
                               STR_SLASH_TAG,
                               STR_TAB_TAG,
                               STR_AMP_TAG,
                               " ",
                               STR_EQUALS};

        String sResult = new String(sSrc);
        for (int i = 0; i < saFind.length; i++) {
            sResult = stringReplaceAll(sResult, saFind[i], saReplace[i]);
        }

        return sResult;
    }

    /***************************************************************************
     * Replace the instances of a substring in another string with another
     * string.
     *
     * @param sSrc      The string to parse.
     * @param sSearch   The string we should find and replace.
     * @param sReplace  The string to replace the found string with.
     * @return The string with the substring replaced.
     **************************************************************************/
    public static String stringReplaceAll(
                            String sSrc, String sSearch, String sReplace) {
        // Each pass searches on from just past the inserted text, so replaced text is never
        // matched again. An empty sSearch matches forever.
        String sResult = new String(sSrc);
        int nPos;
        int nFrom = 0;
        int nSearchSize = sSearch.length();

        while ((nPos = sResult.indexOf(sSearch, nFrom)) >= 0) {
            sResult = sResult.substring(0,nPos) + sReplace +
                    sResult.substring(nPos + nSearchSize);
            nFrom = nPos + sReplace.length();
        }

        return sResult;
    }

    /***************************************************************************
     * Split out the first character of a string.
     *
     * @param s The string to split.
     * @return The first character of the string. If there is no first character
     * a null character is returned.
     **************************************************************************/
    public static char firstChar(String s) {
        if (s == null || s.length() == 0) {
            // A string with no characters yields the char with code 0, which callers must treat as
            // "no character".
            return (char)0;
        }

        return s.charAt(0);
    }

    /***************************************************************************
     * Split out the first character of a string.
     *
     * @param   s   String to split.
     * @return      Lower-cased first character of the string. If there is no first
     *          character a null character is returned.
     **************************************************************************/
    public static char firstCharLower(String s ) {
        return Character.toLowerCase( firstChar( s ) );
    }

    /***************************************************************************
     * Find the first position in which two strings differ.
     *
     * @param sSrc1 First string to compare.
     * @param sSrc2 Second string to compare.
     * @return      The first position in which the strings differ, or the
     *              length of the first string if no difference was found.
     **************************************************************************/
    public static int stringDiff(String sSrc1, String sSrc2) {
        // Either string being null counts as differing at position 0.
        if (sSrc1 == null || sSrc2 == null) {
            return 0;
        }

        int nLen1 = sSrc1.length();
        int nLen2 = sSrc2.length();
        for (int i = 0; i < nLen1 && i < nLen2; i++) {
            if (sSrc1.charAt(i) != sSrc2.charAt(i)) {
                return i;
            }
        }

        // When one string is a prefix of the other, the length of the first is returned even if
        // the second is longer; "ab" against "abc" gives 2, while "abc" against "ab" gives 3.
        return nLen1;
    }

    /***************************************************************************
     * Skip through the characters in a string until the first instance of any
     * one of some given characters is found. The search starts at a given
     * index and continues to the end of the string, inclusively.
     *
     * @param sSrc          The string to search.
     * @param nOffset       Character position where to start searching.
     * @param sFindOneOf    Any one of these characters will cause the search
     *                      to stop immediately. Consists of a series of the
     *                      characters to search for.
     * @return              The position of the first character in the string
     *                      which matched one of the find characters, or -1
     *                      if none were found. If the character at nOffset
     *                      matches, the index is nOffset.
     **************************************************************************/
    public static int indexOneOf(String sSrc, int nOffset, String sFindOneOf) {
        int i;
        try {
            // There is no bounds check on the start, so a negative nOffset makes charAt throw,
            // which is then rethrown as a RuntimeException; an offset past the end just returns
            // -1.
            for (i = nOffset; i < sSrc.length(); i++) {
                char c = sSrc.charAt(i);
                if (sFindOneOf.indexOf(c) != -1) {
                    return i;
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        return -1;
     }

    /***************************************************************************
     * Skip backwards through the characters in a string until the first
     * instance of any one of some given characters is found. The search starts
     * at a given index and continues to the begin of the string, inclusively.
     *
     * @param sSrc          The string to search.
     * @param nOffset       Character position where to start searching.
     * @param sFindOneOf    Any one of these characters will cause the search
     *                      to stop immediately. Consists of a series of the
     *                      characters to search for.
     * @return              The position of the first character in the string
     *                      which matched one of the find characters, or -1
     *                      if none were found. If the character at nOffset
     *                      matches, the index is nOffset.
     **************************************************************************/
    public static int indexBackwardOneOf(String sSrc,
                                         int nOffset,
                                         String sFindOneOf) {
        int i;
        try {
            // An nOffset at or past the length throws on the first charAt and is rethrown as a
            // RuntimeException.
            for (i = nOffset; i >= 0; i--) {
                char c = sSrc.charAt(i);
                if (sFindOneOf.indexOf(c) != -1) {
                    return i;
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        return -1;
     }


    /***************************************************************************
     * Skip through the characters in a string until a given character is found.
     * The search starts at a given index and continues to the end of
     * the string, inclusively.
     *
     * @param sSrc      The string to search.
     * @param nOffset   Character position where to start searching.
     * @param sChars    Searching will stop as soon as any one character in
     *                  this string matches a character in the source string.
     *
     * @return The position of the first character in the string which matched
     *         one of the find characters, or -1 if none were found. If the
     *         character at nOffset matches, the index is nOffset.
     **************************************************************************/
    public static int skipToChar(String sSrc, int nOffset, String sChars) {
       int i;

       // Unlike indexOneOf, a bad offset or a null argument returns -1 instead of throwing.
       if (sSrc == null || nOffset < 0 || nOffset >= sSrc.length() ||
            sChars == null) {
            return -1;
        }

        try {
            for (i = nOffset; i < sSrc.length(); i++) {
                char c = sSrc.charAt(i);
                if (sChars.indexOf(c) != -1) {
                    return i;
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        return -1;
     }

    /***************************************************************************
     * Skip backwards through the characters in a string until the first
     * instance of any one of some given characters is found. The search starts
     * at a given index and continues to the begin of the string, inclusively.
     * 
     * @param sSrc      The string to search.
     * @param nOffset   Character position where to start searching.
     * @param sChars    The characters to search for. Searching will stop as
     *                  soon as any one character in this string matches a
     *                  character in the source string.
     *
     * @return The position of the first character in the string which matched
     *         one of the find characters, or -1 if none were found. If the
     *         character at nOffset matches, the index is nOffset.
     **************************************************************************/
    public static int skipBackwardToChar(
                       String sSrc, int nOffset, String sChars) {
        int i;

        // The same guard as skipToChar, so an offset equal to the length returns -1 and does not
        // search from the last character.
        if (sSrc == null || nOffset < 0 || nOffset >= sSrc.length() ||
            sChars == null) {
            return -1;
        }

        try {
            for (i = nOffset; i >= 0; i--) {
                char c = sSrc.charAt(i);
                if (sChars.indexOf(c) != -1) {
                    return i;
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        return -1;
    }

    /*******************************************************************************
     * Given a string and start/end strings, search for and extract the
     * data between the strings, i.e. "getStringBetween("<tag></tag>", "<tag>",
     * "</tag>") yields the empty string, belonging to the empty pair of tags.
     * 
     * @param sSrc   Source string.
     * @param sStart Start of pattern to search for.
     * @param sEnd   End of pattern to search for.
     * 
     * @return The string in between the start and end of pattern, or null if
     * either is not found.
     * **************************************************************************/
    public static String getStringBetween(String sSrc, String sStart, String sEnd)
    {
        int idxStart, idxEnd;

        if (sSrc == null || sSrc.length() == 0)
            return null;

        idxStart = sSrc.indexOf(sStart);
        if( idxStart == -1)
            return null;

        // The end string is searched for only after the whole start string, so for "<a>x</a>" with
        // "<a>" and "</a>" the range runs from 3 to 4 and gives "x".
        idxStart += sStart.length();

        idxEnd = sSrc.indexOf(sEnd, idxStart);
            
        if(idxEnd == -1)
            return null;
            
        // indexOf from idxStart never returns a smaller index, so this test only repeats the -1
        // check.
        if (idxEnd < idxStart)
            return null;

        return sSrc.substring(idxStart, idxEnd);

    }


    /***************************************************************************
     * <p>This method converts a locale string in the following formats into a <code>Locale</code>
     * instance:</p>
     *
     * <ol>
     * <li>For a locale with <code>locale.language</code> only: "en"</li>
     * <li>For a locale with <code>locale.language_locale.country</code>: "en_UK"</li>
     * <ol>
     *
     * @param compactLocale The locale string,
     * @return The <code>Locale</code> instance constructed by extracting the 
     * information contained in the string or <code>null</code> if the input
     * string is null or empty.
     **************************************************************************/
    public static Locale parseLocale(String compactLocale ) {
    	if( compactLocale == null || compactLocale.length() == 0 ) {
    		return null;
    	}
    	// Look for a separator.
        int pos = compactLocale.indexOf('_');
        if( pos == -1 ) pos = compactLocale.indexOf('-');
        String lang = null;
    	if( pos == -1 ) {
    		lang = compactLocale;
    	} else {
    		lang = compactLocale.substring(0,pos);
    	}
    	String country = null;
    	if( pos == -1 ) {
    		country = "";
    	} else {
    		// Everything after the first separator becomes the country, so "en_GB_x" gives the
    		// country "GB_x".
    		country = compactLocale.substring(pos+1);
    	}
    	return new Locale(lang, country);
    }

    /***************************************************************************
     * Parses out the ISO language part of a locale string. 
     * See <code>StringUtils.parseLocale(String)</code> for acceptable formats.
     *
     * @param sLocale The string containing the locale information as a 
     * compacted string.
     * 
     * @return A string containing the ISO language and null if sLocale
     * is null or empty.
     **************************************************************************/
    public static String getISOLanguageCode(String sLocale) {
    	Locale locale = parseLocale(sLocale);
    	if( locale == null ) {
    		return null;
    	}
    	return locale.getLanguage();
    }

    /***************************************************************************
     * Parses out the ISO country part of a locale string.
     * See <code>StringUtils.parseLocale(String)</code> for acceptable formats.
     *
     * @param sLocale The string containing the locale information as a
     * compacted string.
     *
     * @return A string containing the ISO country and null if sLocale
     * is null or empty.
     **************************************************************************/
    public static String getISOCountryCode(String sLocale) {
    	Locale locale = parseLocale(sLocale);
    	if( locale == null ) {
    		return null;
    	}
    	return locale.getCountry();
   }

    /***************************************************************************
     * Find whether an array contains a given string.
     */
    public static boolean findStringInArray(String sSrc, String[] asStrings) {
        // A null array throws here, while a null sSrc returns false.
        if (sSrc == null || asStrings.length == 0) {
            return false;
        }

        for (int i = 0; i < asStrings.length; i++) {
            if (sSrc.equals(asStrings[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * This single formatter is shared by every caller, and SimpleDateFormat is not thread-safe, so
     * the methods below lock it around each format or parse call.
     */
    protected static SimpleDateFormat zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
	// The formatter uses GMT so the output matches the literal 'Z' suffix; without this it would
	// format in the JVM's default zone.
	zulu.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public static String formatDateAsZulu(Date date) {
	synchronized (zulu) {
	    String formattedDate = zulu.format(date);
	    return formattedDate;
	}
    }
    
    public static Date parseDateFromZuluFormat(String formattedDate) throws ParseException
    {
       // Input must match the pattern exactly, milliseconds included, or a ParseException is
       // thrown.
       synchronized (zulu) {
           Date date = zulu.parse(formattedDate);
           return date;
       }
    }

}
