/*
 * Static helpers for the markup generator: reading numbers, booleans and strings with fallback
 * defaults, escaping characters into entities and decoding them back, scanning strings for
 * characters or delimited text, splitting locale codes, and formatting UTC timestamps.
 * escapeMarkup and replaceMarkup share the entity constants, paired by array index with raw
 * characters, and the replace methods hand each pair to stringReplaceAll in array order. The only
 * shared state is the ZULU formatter.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.htmlgen;

import com.norbevia.mfw4j.utilities.ThreadSafeDateFormat;
import com.norbevia.xqe.util.LocaleConverter;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtils {

	/**
	 * Entity forms written by escapeMarkup and read by replaceMarkup, each paired by array
	 * position with the raw character below.
	 */
	private static final String STR_LT = "&lt;";
	private static final String STR_GT = "&gt;";
	private static final String STR_AMP = "&amp;";
	private static final String STR_APOS = "&apos;";
	private static final String STR_QUOT = "&quot;";
	private static final String STR_TAB = "&tab;";
	private static final String STR_EQUALS = "=";

	private static final String STR_START_TAG = "<";
	private static final String STR_END_TAG = ">";
	private static final String STR_AMP_TAG = "&";
	private static final String STR_QUOTE_TAG = "'";
	private static final String STR_SLASH_TAG = "\"";
	private static final String STR_TAB_TAG = "\t";
    
    
	public StringUtils() {

	}

    
	/**
	 * Trims before parsing, so " 2.5 " gives 2.5, while text of only spaces, or text such as
	 * "abc", throws inside and yields dDefault.
	 */
	public static double getDouble(String sSrc, double dDefault) {
		if (sSrc == null || sSrc.length() == 0)
			return dDefault;

		double dValue = dDefault;
		try {
			dValue = new Double(sSrc.trim()).doubleValue();
		} catch (NumberFormatException e) {
			dValue = dDefault;
		}

		return dValue;
	}

	/**
	 * No trim here, unlike getDouble, so " 5" gives nDefault, as do values beyond the int range
	 * such as "3000000000".
	 */
	public static int getInt(String sSrc, int nDefault) {
		if (sSrc == null || sSrc.length() == 0)
			return nDefault;

		int nValue;
		try {
			nValue = new Integer(sSrc).intValue();
		} catch (Exception e) {
			nValue = nDefault;
		}

		return nValue;
	}

	/**
	 * Boolean.valueOf does not throw: any non-empty text other than "true" in any letter case
	 * gives false, so bDefault only applies to null or empty input.
	 */
	public static boolean getBoolean(String sSrc, boolean bDefault) {
		if (sSrc == null || sSrc.length() == 0)
			return bDefault;

		boolean bValue;
		try {
			bValue = Boolean.valueOf(sSrc).booleanValue();
		} catch (Exception e) {
			bValue = bDefault;
		}

		return bValue;
	}

	public static String getString(String sSrc, String sDefault) {
		if (sSrc == null || sSrc.length() == 0)
			return sDefault;
		else
			return sSrc;
	}

	public static String intToString(int nSrc) {
		try {
			return Integer.toString(nSrc);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Matches sName followed by '=' only at the start or after ';' or a space, so looking up "id"
	 * in "uid=3; id=5" returns "5". A missing trailing ';' takes the rest of the string; a missing
	 * name returns null.
	 */
	public static String getCookieValueFromString(String sSrc, String sName) {
		int nPosName = sSrc.indexOf(sName + "=");
		while (nPosName > 0 && sSrc.charAt(nPosName - 1) != ';' && sSrc.charAt(nPosName - 1) != ' ')
			nPosName = sSrc.indexOf(sName + "=", nPosName + 1);
		if (nPosName >= 0) {
			int nPosValue = nPosName + sName.length() + 1;
			int nPosEnd = sSrc.indexOf(';', nPosValue);
			if (nPosEnd > 0)
				return sSrc.substring(nPosValue, nPosEnd);
			else
				return sSrc.substring(nPosValue);
		}
		return null;
	}

	/**
	 * Each character is replaced at most once, so '&' in the input becomes "&amp;" without the
	 * output being escaped again; tab maps to "&tab;", which replaceMarkup reverses.
	 */
	public static String escapeMarkup(String sSrc) {
		// sFind and sReplace are parallel arrays, so a new character needs its entity at the same
		// index.
		char sFind[] = { '<', '>', '&', '\'', '\"', '\t' };
		String sReplace[] = { STR_LT, STR_GT, STR_AMP, STR_APOS, STR_QUOT,
				STR_TAB };
		StringBuilder sResult = new StringBuilder();
		for (int i = 0; i < sSrc.length(); i++) {
			char ch = sSrc.charAt(i);
			boolean bMatch = false;
			for (int j = 0; j < sFind.length; j++) {
				if (sFind[j] == ch) {
					sResult.append(sReplace[j]);
					bMatch = true;
					break;
				}
			}
			if (!bMatch) {
				sResult.append(ch);
			}
		}
		return sResult.toString();
	}

	/**
	 * "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<", and no entity is decoded
	 * twice. Reordering the arrays would change that result.
	 */
	public static String replaceMarkup(String sSrc) {
		String saFind[] = { STR_LT, STR_GT, STR_APOS, STR_QUOT, STR_TAB,
				STR_AMP };
		String saReplace[] = { STR_START_TAG, STR_END_TAG, STR_QUOTE_TAG,
				STR_SLASH_TAG, STR_TAB_TAG, STR_AMP_TAG };

		String sResult = sSrc;
		for (int i = 0; i < saFind.length; i++)
			sResult = stringReplaceAll(sResult, saFind[i], saReplace[i]);
		return sResult;
	}
    

	/**
	 * Runs the same decoding as replaceMarkup, then turns "%20" into a space and "%3d" into '='.
	 * Matching is case-sensitive, so "%3D" stays, and the percent forms run after "&amp;", so
	 * "&amp;%20" ends as "& ".
	 */
	public static String replaceMarkupEX(String sSrc) {
		String saFind[] = { STR_LT, STR_GT, STR_APOS, STR_QUOT, STR_TAB,
				STR_AMP, "%20", "%3d" };
		String saReplace[] = { STR_START_TAG, STR_END_TAG, STR_QUOTE_TAG,
				STR_SLASH_TAG, STR_TAB_TAG, STR_AMP_TAG, " ", STR_EQUALS };

		String sResult = sSrc;
		for (int i = 0; i < saFind.length; i++)
			sResult = stringReplaceAll(sResult, saFind[i], saReplace[i]);
		return sResult;
	}
	
	/**
	 * Searches on from just past the inserted text after each replacement, so replaced text is
	 * never matched again. An empty sSearch matches forever.
	 */
	public static String stringReplaceAll(String sSrc, String sSearch,
			String sReplace) {
		String sResult = sSrc;
		int nSearchSize = sSearch.length();
		int nPos;
		int nFrom = 0;
		while ((nPos = sResult.indexOf(sSearch, nFrom)) >= 0) {
			sResult = sResult.substring(0, nPos) + sReplace
					+ sResult.substring(nPos + nSearchSize);
			// Replacing "a" with "aa" in "aa": the match at 0 gives "aaa" and moves nFrom to 2,
			// the match at 2 gives "aaaa" and moves nFrom to 4, and the loop ends.
			nFrom = nPos + sReplace.length();
		}
		return sResult;
	}

	public static char firstChar(String s) {
		if (s == null || s.length() == 0)
			return 0;
		return s.charAt(0);
	}

	public static char firstCharLower(String s) {
		return Character.toLowerCase(firstChar(s));
	}

	/**
	 * Returns the first differing index; when one string is a prefix of the other it returns
	 * sSrc1's length, so ("abc", "abcd") gives 3 but ("abcd", "abc") gives 4.
	 */
	public static int stringDiff(String sSrc1, String sSrc2) {
		if (sSrc1 == null || sSrc2 == null)
			return 0;
		int nLen1 = sSrc1.length();
		int nLen2 = sSrc2.length();

		for (int i = 0; i < nLen1 && i < nLen2; i++) {
			if (sSrc1.charAt(i) != sSrc2.charAt(i)) {
				return i;
			}
		}
		return nLen1;

	}

	/**
	 * A negative nOffset or a null sSrc throws inside, which is rethrown as a RuntimeException
	 * carrying only the message.
	 */
	public static int indexOneOf(String sSrc, int nOffset, String sFindOneOf) {
		try {
			for (int i = nOffset; i < sSrc.length(); i++) {
				char c = sSrc.charAt(i);
				if (sFindOneOf.indexOf(c) != -1)
					return i;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		return -1;
	}
    
	/**
	 * Unlike skipBackwardToChar, no arguments are checked first: an nOffset at or past the end
	 * throws and is rethrown, while a negative nOffset just returns -1.
	 */
	public static int indexBackwardOneOf(String sSrc, int nOffset,
			String sFindOneOf) {
		try {
			for (int i = nOffset; i>=0; --i) {
				char c = sSrc.charAt(i);
				if (sFindOneOf.indexOf(c) != -1)
					return i;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		return -1;
	}
    
	/**
	 * Same forward search as indexOneOf, but null arguments or an nOffset outside the string
	 * return -1 instead of throwing.
	 */
	public static int skipToChar(String sSrc, int nOffset, String sChars) {
		if (sSrc == null || nOffset < 0 || nOffset >= sSrc.length()
				|| sChars == null)
			return -1;

		try {
			for (int i = nOffset; i < sSrc.length(); i++) {
				char c = sSrc.charAt(i);
				if (sChars.indexOf(c) != -1)
					return i;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		return -1;
	}

	public static int skipBackwardToChar(String sSrc, int nOffset, String sChars) {
        if(sSrc==null || nOffset<0 || nOffset>=sSrc.length() || sChars==null)
            return -1;

		try {
			for (int i = nOffset; i>=0; --i) {
				char c = sSrc.charAt(i);
				if (sChars.indexOf(c) != -1)
					return i;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		return -1;
	}

	/**
	 * Takes the first sStart and the first sEnd after it, so ("a[b]c[d]", "[", "]") gives "b";
	 * null means a missing marker or an empty source.
	 */
	public static String getStringBetween(String sSrc, String sStart,
			String sEnd) {
		if (sSrc == null || sSrc.length() == 0)
			return null;

		int idxStart = sSrc.indexOf(sStart);
		if (idxStart == -1)
			return null;
		idxStart += sStart.length();

		int idxEnd = sSrc.indexOf(sEnd, idxStart);
		if (idxEnd == -1)
			return null;

		if (idxEnd < idxStart)
			return null;

		return sSrc.substring(idxStart, idxEnd);
	}

    /**
     * Splits only at the first '_' or, failing that, the first '-': "en_US" gives "en" and "US",
     * "de" gives "de" and an empty country, and "zh_Hant_TW" gives country "Hant_TW".
     */
    public static Locale parseLocale(String compactLocale)
    {
		if(compactLocale==null || compactLocale.length()==0)
			return null;
		
        int pos = compactLocale.indexOf('_');
        if(pos==-1)
            pos = compactLocale.indexOf('-');
        
		String lang = null;
        if(pos==-1)
            lang = compactLocale;
        else
            lang = compactLocale.substring(0, pos);
        
        
		String country = null;
        if(pos==-1)
            country = "";
        else
            country = compactLocale.substring(pos+1);
        
        return new Locale(lang, country);
    }
    
    public static String getISOLanguageCode(String sLocale)
    {
        Locale locale = parseLocale(sLocale);
        if(locale==null)
            return null;
        return LocaleConverter.getLanguage(locale);
    }
    
    public static String getISOCountryCode(String sLocale)
    {
        Locale locale = parseLocale(sLocale);
        if(locale==null)
            return null;
        return locale.getCountry();
    }
    
	public static boolean findStringInArray(String sSrc, String[] asStrings) {
		if (sSrc == null || asStrings.length == 0)
			return false;
		for (int i = 0; i < asStrings.length; i++) {
			if (sSrc.equals(asStrings[i]))
				return true;
		}
		return false;
	}
    
	
	/**
	 * One formatter shared by all callers; the static block sets it to GMT when the class loads,
	 * so the literal 'Z' in the pattern matches the zero offset of every formatted value.
	 */
	protected static final ThreadSafeDateFormat ZULU = new ThreadSafeDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		ZULU.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public static String formatDateAsZulu(Date date) {
		String formattedDate = ZULU.format(date);
		return formattedDate;
	}	
	public static Date parseDateFromZuluFormat(String formattedDate) throws ParseException {
		return ZULU.parse(formattedDate);
	}	
	
}
