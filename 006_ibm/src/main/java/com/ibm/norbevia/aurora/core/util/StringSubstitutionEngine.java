package com.ibm.norbevia.aurora.core.util;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * String substitution and escaping utilities.
 */
public final class StringSubstitutionEngine {

	// -- Private constants ----
	private static final String SEMI_COLON = ";";
	private static final String XML_CONST_PREFIX = "&#";

	/** Start plain text */
	private static final int ASCII_32 = 32;
	/** End plain text */
	private static final int ASCII_127 = 127;

	/** Quote */
	private static final String QUOTE = "'";

	// -- Pattern for a C-style comment. This RegEx does not admit nested
	// comments
	/** C style comment regex pattern */
	private static final String C_CMNT_PATTERN = "(?:/\\*(?:[^*]|(?:\\*+[^*/]))*\\*+/)";

	/** C style comment pattern */
	private static final Pattern CSTYLE_CMNT_PATTERN = Pattern
			.compile(C_CMNT_PATTERN);

	/** Pattern for the $1 to $9 placeholders */
	private static final String CAPABILITY_SUBST_PATTERN = "\\$([1-9])";

	// -- Constructor ----
	/**
	 * Private constructor
	 */
	private StringSubstitutionEngine() {
	}

	// -- Public String substution methods ----
	/**
	 * A utility method that escpapes single quotes by doubling them up.
	 *
	 * @param s
	 *            string to be SQL escaped
	 * @return the escaped strings
	 */
	public static String escapeSQLString(String s) {
		// The quote is also a regex pattern, which is harmless here because it has no special
		// meaning: "it's" becomes "it''s".
		return s.replaceAll(QUOTE, QUOTE + QUOTE);
	}

	/**
	 * Tokenizes the source string for the specified oldString and replaces it
	 * with the new String.
	 *
	 * @param source
	 *            a string containing oldString to be replaced.
	 * @param oldString
	 *            a string to be replaced.
	 * @param newString
	 *            new String that will replace oldString in source.
	 * @return the modified source String
	 */
	public static String substitute(String source, String oldString,
			String newString) {
		return replaceAll(source, oldString, newString);
	}

	/**
	 * Tokenizes the source string for the specified oldString and replaces it
	 * with the new String from the given key/value paire.
	 *
	 * @param source
	 *            a string containing keys to be replaced
	 * @param params
	 *            a collection of key/value pairs for keys to be replaced.
	 * @return the modified source String
	 */
	public static String substitute(String source, Map<String, String> params) {
		if (null == source || source.length() == 0) {
			return source;
		}

		String result = source;

		Set<Map.Entry<String, String>> set = params.entrySet();
		for (Map.Entry<String, String> entry : set) {
			String key = entry.getKey().toString();

			if (result.indexOf(key) != -1) {
				// Keys and values are treated as literal text. Later entries see text produced by
				// earlier ones.
				result = replaceAll(result, key, entry.getValue().toString());
			}
		}

		return result;
	}

	// -- Public unicode methods ----
	/**
	 * Defines the type of escape mechanism to use for an XML substitution
	 */
	private enum EscapeMode {
		XML, HTML, XML_UNICODE
	};

	/**
	 * Escapes characters in a string based on the escape mechanism specified.
	 *
	 * @param s
	 *            the input string.
	 * @param mode
	 *            the escape mechanism.
	 * @return the escaped string.
	 */
	private static String escapeString(String s, EscapeMode mode) {
		// Null and empty input both give an empty string.
		if (null == s || s.length() == 0) {
			return "";
		}

		char ch;
		StringBuffer str;
		int ival, i, len;
		char ch2;

		str = new StringBuffer();
		len = s.length();

		for (i = 0; i < len; ++i) {
			ch = s.charAt(i);

			switch (ch) {
			case '&':
				str.append("&amp;");
				break;
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '\'':
				str.append("&apos;");
				break;
			case '"':
				// HTML mode leaves double quotes unescaped; the apostrophe is escaped in every
				// mode.
				if (mode != EscapeMode.HTML) {
					str.append("&quot;");
				} else {
					str.append("\"");
				}
				break;

			default:
				ival = ch;

				// For plain ascii characters, we do not need to do the
				// conversion.
				if ((mode == EscapeMode.XML_UNICODE)
						&& (ival < ASCII_32 || ival > ASCII_127)) {
					if (Character.isHighSurrogate(ch) && i + 1 < s.length()) {
						ch2 = s.charAt(i + 1);
						if (Character.isLowSurrogate(ch2)) {
							str.append(XML_CONST_PREFIX);
							// A valid surrogate pair becomes one reference to its code point. For
							// example, U+1F600 gives "&#128512;", and the low half is skipped.
							str.append(String.valueOf(Character.toCodePoint(ch, ch2)));
							str.append(SEMI_COLON);
							i++;
							break;
						}
					}

					// An unpaired surrogate falls through and is written as its own char value.
					str.append(XML_CONST_PREFIX);
					str.append(String.valueOf(ival));
					str.append(SEMI_COLON);
				} else {
					str.append(ch);
				}

				break;
			}
		}

		return str.toString();
	}

	/**
	 * Escapes characters to be compatible with HTML.This method is not
	 * considered a secure form of escaping and should not be used with
	 * untrusted input.
	 *
	 * @param s
	 *            the string to be escaped.
	 * @return the translated string.
	 */
	public static String escapeStringForHTML(String s) {
		return escapeString(s, EscapeMode.HTML);
	}

	public static String unicodeEscapeString(String s) {
		return escapeString(s, EscapeMode.XML_UNICODE);
	}

	/**
	 * Escapes xml reserved characters.
	 *
	 * @param str
	 *            String to escape
	 * @return The escaped string.
	 */
	public static String escapeString(String str) {
		return escapeString(str, EscapeMode.XML);
	}

	/**
	 * Checks if a string has any of the characters that are invalid in an XML
	 * document. The checked characters are:
	 *
	 * #x1 - #x8 | #xB - #xC | #xE - #x1F | #xD800 - #xDFFF | #xFFFE |#xFFFF |
	 * #x7F - #x84 | #x86 - #x9F | FDD0 - FDEF
	 *
	 * @param s
	 *            The string to check.
	 * @return true if the string can't be in an XML document, false otherwise.
	 */
	public static boolean hasInvalidXMLCharacter(String s) {
		if (null == s || s.length() == 0) {
			// Nothing to check
			return false;
		}

		char c;
		int i, len;

		len = s.length();
		for (i = 0; i < len; i++) {
			c = s.charAt(i);
			// Tab, line feed and carriage return (0x9, 0xA, 0xD) are allowed. Any surrogate half
			// is reported, including a correctly paired one.
			if ((c >= 0x1 && c < 0x9) || (c > 0xA && c < 0xD) || (c > 0xD && c < 0x20)
					|| (c >= 0xD800 && c <= 0xDFFF) || (c == 0xFFFE) || (c == 0xFFFF)
					|| c >= 0x7F && c <= 0x84 || c >= 0x86 && c <= 0x9F || c >= 0xFDD0 && c <= 0xFDEF) {
				return true;
			}
		}

		return false;
	}

	// -- Placeholder substitution ----

	private static Pattern substitutionPattern = Pattern
			.compile(CAPABILITY_SUBST_PATTERN);

	/**
	 * Let Pattern p = "/dir/$1Folder/$2Folder"
	 *
	 * Let the replacement be {"Blue", "Red"}
	 *
	 * substitute(p, replacement) will return "/dir/BlueFolder/RedFolder".
	 *
	 * Backslashes and dollar signs in the replacement strings are inserted
	 * literally.
	 *
	 * @param pattern
	 *            a format string
	 * @param replacement
	 *            an array of replacement strings. The length of the input must be
	 *            equal or larger than the number of patterns found in pattern
	 * @return a substituted string
	 */
	public static String substitute(String pattern, String[] replacement) {
		StringBuffer buf;
		String replacementIndex;
		String replaceStr;
		String result;
		Matcher matcher = substitutionPattern.matcher(pattern);
		buf = new StringBuffer();

		while (matcher.find()) {
			// Note that capture group 0 is the entire pattern.
			replacementIndex = matcher.group(1);
			// $1 maps to index 0. A placeholder above the array length throws
			// ArrayIndexOutOfBoundsException, and $0 is never matched.
			replaceStr = replacement[Integer.parseInt(replacementIndex) - 1];
			// Need to escape backslashes and dollar signs or else the
			// replacement code below will blow up (or do something wierd).
			replaceStr = replaceAll(replaceStr, "\\", "\\\\");
			replaceStr = replaceAll(replaceStr, "$", "\\$");
			matcher.appendReplacement(buf, replaceStr);
		}
		matcher.appendTail(buf);
		result = buf.toString();
		return result;
	}

	/**
	 * Replaces all occurrences of pattern within str with replace
	 *
	 * @param str
	 *            String within which occurrences of pattern are to be replaced
	 * @param pattern
	 *            String to be replaced
	 * @param replace
	 *            String to replace pattern
	 * @return str with the occurrences replaced, or str unchanged if pattern was not found
	 */
	public static String replaceAll(String str, String pattern, String replace) {

		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();
		boolean foundMatch = false;

	    // An empty pattern would match at every position and never advance, so the input is
	    // returned unchanged.
	    if (pattern.length() == 0){
			return str;
		}

	    while (true){
			e = str.indexOf(pattern, s);

	        if(e < 0){
				// no (more) find, ending
				if(!foundMatch){
					// With no match, the original string instance is returned instead of a copy.
					return str;
				}
				result.append(str.substring(s));
				return result.toString();
			}

	        foundMatch = true;
			result.append(str.substring(s, e));
			result.append(replace);
			// Matches do not overlap; for example, replacing "aa" in "aaa" gives one replacement
			// followed by "a".
			s = e + pattern.length();
		}
	}

	/**
	 * Returns a String with all of the C style comment in str removed.
	 *
	 * @param str
	 *            the string to remove comments from
	 * @return the string with the comment removed
	 */
	public static String removeCStyleComments(String str) {
		return CSTYLE_CMNT_PATTERN.matcher(str).replaceAll("");
	}

}
