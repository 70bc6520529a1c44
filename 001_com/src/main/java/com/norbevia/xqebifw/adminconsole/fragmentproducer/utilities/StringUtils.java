package com.norbevia.xqebifw.adminconsole.fragmentproducer.utilities;

import java.util.Locale;

/**
 * Utility methods for parsing strings into values.
 */
public class StringUtils {

	/**
	 * Parse a String into double.
	 * 
	 * @param sSrc -
	 *            String to be parsed.
	 * @param dDefault -
	 *            double value of the default
	 * @return the double value of the string parsed.
	 */
	public static double getDouble(String sSrc, double dDefault) {

		// Return the default value when the string is null or empty:
		if (sSrc == null || sSrc.length() == 0) {
			// Whitespace-only input is not treated as empty here. It reaches the parser, trims to
			// "", and then falls back to the default.
			return dDefault;
		}

		// Parse the string into double:
		double dValue = dDefault;
		try {
			// Only NumberFormatException is caught, unlike the other parsers, which catch
			// Exception. Forms such as "NaN", "Infinity" and "1e3" parse instead of falling back.
			dValue = (new Double(sSrc.trim())).doubleValue();
		} catch (NumberFormatException e) {
			// The default value is silently returned.
			dValue = dDefault;
		}

		return dValue;
	}

	/**
	 * Parse a String into a long and return given default value if there's
	 * any parsing error.
	 * 
	 * @param sSrc -
	 *            String to be parsed.
	 * @param nDefault -
	 *            long value of the default
	 * @return the long value of the string parsed.
	 */
	public static long getLong(String sSrc, long nDefault) {

		// Return the default value when the string is null or empty:
		if (sSrc == null || sSrc.length() == 0) {
			return nDefault;
		}

		// Parse the string into a long:
		long nValue = nDefault;
		try {
			// Values outside the long range, such as "9223372036854775808", fail to parse and
			// return nDefault rather than wrapping.
			nValue = (new Long(sSrc.trim())).longValue();
		} catch (Exception e) {
			// The default value is silently returned.
			nValue = nDefault;
		}

		return nValue;
	}

	/**
	 * Parse a String into a integer and return given default value if there's
	 * any parsing error.
	 * 
	 * @param sSrc -
	 *            String to be parsed.
	 * @param nDefault -
	 *            integer value of the default
	 * @return the integer value of the string parsed.
	 */
	public static int getInt(String sSrc, int nDefault) {

		// Return the default value when the string is null or empty:
		if (sSrc == null || sSrc.length() == 0) {
			return nDefault;
		}

		// Parse the string into a integer:
		int nValue = nDefault;
		try {
			// Decimals such as "1.0" and values above 2147483648 fail to parse, so nDefault is
			// returned.
			nValue = (new Integer(sSrc.trim())).intValue();
		} catch (Exception e) {
			// The default value is silently returned.
			nValue = nDefault;
		}
		return nValue;
	}

	/**
	 * Parse a String into a boolean.
	 * 
	 * @param sSrc -
	 *            String to be parsed.
	 * @param bDefault -
	 *            boolean value of the default
	 * @return the bool value of the string parsed.
	 */
	public static boolean getBoolean(String sSrc, boolean bDefault) {

		// Return the default value when the string is null or empty:
		if (sSrc == null || sSrc.length() == 0) {
			return bDefault;
		}

		// Parse the string into a boolean:
		boolean bValue = bDefault;
		try {
			// This never throws. Any text other than "true" in any case, for example "yes", yields
			// false rather than bDefault.
			bValue = (new Boolean(sSrc.trim())).booleanValue();
		} catch (Exception e) {
			// The default value is silently returned.
			bValue = bDefault;
		}
		return bValue;
	}

	/**
	 * Return a String. If the string is null or empty, we return the default value.
	 * 
	 * @param sSrc -
	 *            String
	 * @param sDefault -
	 *            String
	 * @return the given String or the default.
	 */
	public static String getString(String sSrc, String sDefault) {

		// Return the default value when the string is null or empty:
		if (sSrc == null || sSrc.length() == 0) {
			return sDefault;
		}
		// Whitespace-only input is returned unchanged, because only null and "" fall back to the
		// default.
		return sSrc;
	}

	/**
	 * This splits at the first '_', or at the first '-' only if there is no '_'. For example,
	 * "en_US" gives en/US and "en-US_x" gives "en-US"/"x".
	 */
	public static Locale parseLocale(String compactLocale) {

		// Return the null when the string is null or empty:
		if (compactLocale == null || compactLocale.length() == 0) {
			// Callers get null, not a default Locale, for null or empty input.
			return null;
		}

		// Search for the position of the separator character
		int pos = compactLocale.indexOf('_');
		if (pos == -1)
			pos = compactLocale.indexOf('-');
		
		String lang = null;
		if (pos == -1) {
			lang = compactLocale;
		}
	    else
	        lang = compactLocale.substring(0, pos);
	    	
		String country = null;
	    if (pos == -1)
	    	country = "";
	    else
	        country = compactLocale.substring(pos + 1);
	 
	    // Assemble the Locale object from the individual parts	    
	    Locale l = new Locale(lang, country);
	    return l;
	}
}
