package com.zalnenex.util;

import com.ibm.jndisp.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class PropertyMap extends CaseInsensitiveMap {
	/** Suffix to denote that a property value is Base64 encoded */
	public static final String PROTECTED_SUFFIX = ".protected";

	/**
	 * Names ending in this, in any case, are written with PROTECTED_SUFFIX added and a Base64
	 * value.
	 */
	public static final String PASSWORD_SUFFIX = "password";

	public static final int PROTECTED_SUFFIX_LEN = PROTECTED_SUFFIX.length();

	public static final int PASSWORD_SUFFIX_LEN = PASSWORD_SUFFIX.length();
		
	/**
	 * Only lines starting with this in the first column are skipped when reading.
	 */
	public static final String COMMENT_PREFIX  = "#";

	private static final String FALSE = "false";

	private static final String TRUE = "true";

	/* The = sign in string needs to be escaped. */
	private static final String ESCAPED_EQUALS_SIGN = "&#061;";

	/* The \n sign in string needs to be escaped. */
	private static final String ESCAPED_NEWLINE = "&#010;";

	/* The \r sign in string needs to be escaped. */
	private static final String ESCAPED_RETURN = "&#013;";

	/* The \ sign in string needs to be escaped. */
	private static final String ESCAPED_BACKSLASH = "%5c";

	/* The / sign in string needs to be escaped. */
	private static final String ESCAPED_FWDSLASH = "%2f";

	/**
	 * Constructs an empty PropertyMap.
	 */
	public PropertyMap() {
		super();
	}

	/**
	 * Constructs a PropertyMap from any map implementation.
	 */
	public PropertyMap(Map m) {
		super(m);
	}

	/**
	 * Constructs a PropertyMap from a "|/|" separated string
	 */
	public PropertyMap(String str) {
		super();
		if (str == null || str.trim().length() == 0)
			return;

		int index = 0;
		int lastIndex = 0;
		// Each pass takes the text between the previous separator and the next one and splits it
		// at its first '='. Example: "a=1|/|b=x=y" gives a="1" and b="x=y". index is moved past
		// the 3-character separator at the end of the pass.
		while ((index = str.indexOf("|/|", index)) > 0) {
			String sub = str.substring(lastIndex, index);
			int equIndex = sub.indexOf("=");
			if (equIndex < 0)
				throw new IllegalArgumentException(
						"PropertyMap could not create a KeyValue from token " + sub);
			put(sub.substring(0, equIndex).trim(), sub.substring(
					equIndex + 1, sub.length()).trim());
			index += 3;
			lastIndex = index;
		}
		// The text after the last separator must also contain an '='. A string ending in "|/|"
		// leaves an empty last token, which throws.
		String sub = str.substring(lastIndex, str.length());
		int equIndex = sub.indexOf("=");
		if (equIndex < 0)
			throw new IllegalArgumentException(
					"PropertyMap could not create a KeyValue from token " + sub);
		put(sub.substring(0, equIndex).trim(), sub.substring(equIndex + 1,
				sub.length()).trim());
	}

	/**
	 * Converts a coma-separated key-value pair string into a PropertyMap
	 * object. Has built-in support for creation of PropertyMap that contains
	 * key-value pairs extracted from HTML header links.
	 * 
	 * @param comaSeparatedPairs
	 *            coma-separated key-value pair string
	 * @return PropertyMap object
	 */
	public static PropertyMap createHeaderLinkPropertyMapFromComaSepString(
			String comaSeparatedPairs) {

		// Tokens are split at ',' and ';'. Each "key=value" token is stored trimmed, and any bare
		// tokens seen before it receive the same value.
		PropertyMap propMap = new PropertyMap();
		StringReader sr;
		StreamTokenizer st;
		Vector rel = new Vector();

		// Nothing to do. Convert to empty PropertyMap object.
		if (comaSeparatedPairs == null || comaSeparatedPairs.trim().length() <= 0)
			return propMap;

		sr = new StringReader(comaSeparatedPairs);
		st = new StreamTokenizer(sr);

		// ordinaryChars first clears the default quote, comment and number handling for each
		// range, and then wordChars marks it. As a result '"', '\'', '/', digits and spaces all
		// stay inside a word. Only ',' (44) and ';' (59) are left out of the ranges, so they are
		// the only token separators.
		char c;

		// Customize the streamtokenizer parsing behavior.
		st.ordinaryChars(32, 43);
		st.wordChars(32, 43);
		st.ordinaryChars(45, 58);
		st.wordChars(45, 58);
		st.ordinaryChars(60, 126);
		st.wordChars(60, 126);

		// ttype starts as TT_NOTHING, which lets the first pass run. The loop ends after nextToken
		// reports TT_EOF.
		while (st.ttype != StreamTokenizer.TT_EOF) {
			try {
				st.nextToken();

				// perform switch on each char of token
				c = (char) st.ttype;
				switch (c) {
					// A coma character is encountered. Just carry on to next
					// token
					case ',':
						continue;

					// A semi-colon character is encountered. Just carry on to
					// next token
					case ';':
						continue;

					// A new line is encountered. Just carry on to next token
					case '\n':
						continue;

					default:
						// handle token
						if (st.ttype == StreamTokenizer.TT_EOF)
							// Nothing left to process
							continue;

						String token = st.sval;

						if (token == null)
							continue;
						token = token.trim();
						int i = token.indexOf("=");

						if (i == -1) {
							// The token does not contain an equal character,
							// hence not a key=value situation.
							// Remember it; it gets the value of the next
							// key=value pair.
							if (token.length() > 0)
								rel.addElement(token);
							continue;
						}

						// Only the first '=' splits the token, so "a=b=c" maps a to "b=c".
						// Example: "next, prev; rel=up" stores rel, next and prev, all with the
						// value "up".
						String key = token.substring(0, i);
						String value = token.substring(i + 1);

						if (key != null && value != null) {
							value = value.trim();
							propMap.put(key.trim(), value);

							// Apply value to each rel tokens

							for (int j = 0; j < rel.size(); j++) {
								String currToken = (String) rel.elementAt(j);
								propMap.put(currToken, value);

							}
						}

						// Reset the rel array, get ready for the next scan line
						rel.removeAllElements();
						break;
				}
			} catch (java.io.IOException e) {
			}
		}

		return propMap;
	}

	public String toString(boolean braces, boolean escape) {
		// size holds the last index, so ", " goes only between entries. An empty map gives "{}",
		// or "" without braces.
		int size = size() - 1;
		StringBuffer sb = new StringBuffer();
		Iterator i = keySet().iterator();
		if (braces)
			sb.append("{");
		for (int j = 0; j <= size; j++) {
			Object key = i.next();
			Object val = get(key);
			// With escape, a key or value that has '=' or ',' after its first character is wrapped
			// in double quotes.
			if (escape) {
				String temp = (key == null) ? null : key.toString();
				if (temp == null || !(temp.indexOf("=") > 0 || temp.indexOf(",") > 0)) {
				} else
					key = "\"" + key + "\"";

				temp = (val == null) ? null : val.toString();
				if (temp == null || !(temp.indexOf("=") > 0 || temp.indexOf(",") > 0)) {
				} else
					val = "\"" + val + "\"";
			}
			sb.append(key).append("=").append(val);
			if (j < size) {
				sb.append(", ");
			}
		}
		if (braces)
			sb.append("}");
		return sb.toString();
	}

	public String toString() {
		return toString(true, false);
	}

	public String toStringHelper() {
		int size = size() - 1;
		StringBuffer sb = new StringBuffer();
		Iterator i = keySet().iterator();
		sb.append("{");
		for (int j = 0; j <= size; j++) {
			Object key = i.next();
			Object val = get(key);
			sb.append(key).append("=").append(val);
			if (j < size) {
				sb.append("|/|");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Adds an integer to the PropertyMap and returns the previous value if
	 * present.
	 * 
	 * @param name
	 *            name of property to add.
	 * @param i
	 *            value of property
	 * @return the previous value, or null if there was no previous map for the
	 *         name.
	 */
	public Object put(String name, int i) {
		// The value is stored as its String form, which getPropertyAsInt parses back.
		return this.put(name, String.valueOf(i));
	}

	/**
	 * Adds an long to the PropertyMap and returns the previous value if
	 * present.
	 * 
	 * @param name
	 *            name of property to add
	 * @param l
	 *            value of property
	 * @return the previous value, or null if there was no previous map for the
	 *         name.
	 */
	public Object put(String name, long l) {
		return this.put(name, String.valueOf(l));
	}

	/**
	 * Adds an double to the PropertyMap and returns the previous value if
	 * present.
	 * 
	 * @param name
	 *            name of property to add.
	 * @param d
	 *            value of property
	 * @return the previous value, or null if there was no previous map for the
	 *         name.
	 */
	public Object put(String name, double d) {
		return this.put(name, String.valueOf(d));
	}

	/**
	 * Adds an boolean to the PropertyMap and returns the previous value if
	 * present.
	 * 
	 * @param name
	 *            name of property to add.
	 * @param b
	 *            value of property
	 * @return the previous value, or null if there was no previous map for the
	 *         name.
	 */
	public Object put(String name, boolean b) {
		return this.put(name, String.valueOf(b));
	}

	/**
	 * Adds a Date to the PropertyMap and returns the previous value if
	 * present.
	 * 
	 * @param name
	 *            name of property to add.
	 * @param date
	 *            value of property
	 * @return the previous value, or null if there was no previous map for the
	 *         name.
	 */
	public Object put(String name, Date date) {
		// The date is stored as its toString text. A null date throws NullPointerException.
		return this.put(name, date.toString());
	}

	/**
	 * Search through the given table for all keys with the given prefix, add
	 * them to the current PropertyMap. The prefix will be included in the key
	 * names at this time.
	 * 
	 * @param prefix
	 *            name prefix of property to add.
	 * @param map
	 *            Map to load the property keys from.
	 */
	public void putPropertyMapWithPrefix(String prefix, PropertyMap map) {
		Iterator i = map.keySet().iterator();
		StringBuffer buf = new StringBuffer(256);
		String name, value;
		while (i.hasNext()) {
			name = (String) i.next();
			value = map.getProperty(name);
			buf.delete(0, buf.length());
			buf.append(prefix).append(name);
			this.put(buf.toString(), value);
		}

	}

	/**
	 * Adds an String[] to the PropertyMap and returns the previous value if
	 * present.
	 * 
	 * @param name
	 *            name of property to add.
	 * @param value
	 *            value of property
	 * @return the previous value, or null if there was no previous map for the
	 *         name.
	 */
	public Object put(String name, String[] value) {
		// let's concatenate all strings in the array and add them as one string
		// we will parse them apart if we have to retrieve them as a String
		// array.
		StringBuffer sValue = new StringBuffer();
		// Elements are trimmed and joined with ';', so {" a", "b "} is stored as "a;b".
		// getPropertyAsStringArray splits on ';' and drops empty parts. Elements that are empty or
		// contain ';' therefore do not come back as they went in. A null array or element throws
		// NullPointerException.
		boolean first = true;
		for (int i = 0; i < value.length; i++) {
			if (first)
				first = false;
			else
				sValue.append(';');
			sValue.append(value[i].trim());
		}

		return this.put(name, sValue.toString());
	}

	/**
	 * Finds a property in the map, without taking into account the case of the
	 * property name.
	 * 
	 * @param name
	 *            the name of the property
	 * @return the value of the property, or null if it could not be found
	 */
	public String getProperty(String name) {
		return super.get(name);
	}

	/**
	 * Finds a property in the map, without taking into account the case of the
	 * property name. If the property is not found, the specified default value
	 * is returned.
	 * 
	 * @param name
	 *            the name of the property
	 * @param defaultValue
	 *            the default value to return
	 * @return the value of the property, or the default value if it could not
	 *         be found
	 */
	public String getProperty(String name, String defaultValue) {
		String ret = getProperty(name);
		if (ret != null)
			return ret;
		return defaultValue;

	}

	/**
	 * Finds a boolean property in the map, without taking into account the case
	 * of the property name. If the property is not found, the specified default
	 * value is returned. An InvalidPropertyException is thrown if the string is
	 * not a valid boolean ("true" or "false").
	 * 
	 * @param name
	 *            the name of the property
	 * @param defaultValue
	 *            the default value to return
	 * @return the value of the property, or the default value if it could not
	 *         be found
	 */
	public boolean getPropertyAsBoolean(String name, boolean defaultValue)
			throws InvalidPropertyException {
		String value = getProperty(name);
		// An empty string counts as missing here. "true" and "false" are accepted in any case, and
		// anything else throws.
		if (value == null || value.equals(""))
			return defaultValue;
		if (value.equalsIgnoreCase(TRUE))
			return true;
		if (value.equalsIgnoreCase(FALSE))
			return false;
		throw new InvalidPropertyException(0);
	}

	/**
	 * Finds an int property in the map, without taking into account the case of
	 * the property name. If the property is not found, the specified default
	 * value is returned. An InvalidPropertyException is thrown if the string is
	 * not an int.
	 * 
	 * @param name
	 *            the name of the property
	 * @param defaultValue
	 *            the default value to return
	 * @return the value of the property, or the default value if it could not
	 *         be found
	 */
	public int getPropertyAsInt(String name, int defaultValue)
			throws InvalidPropertyException {
		String value = getProperty(name);
		// Unlike the boolean getter, an empty string is not treated as missing; it fails to parse
		// and throws InvalidPropertyException.
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value); // NOSONAR
		} catch (Exception e) {
			throw new InvalidPropertyException(0);
		}
	}

	/**
	 * Finds an long property in the map, without taking into account the case
	 * of the property name. If the property is not found, the specified default
	 * value is returned. An InvalidPropertyException is thrown if the string is
	 * not an long.
	 * 
	 * @param name
	 *            the name of the property
	 * @param defaultValue
	 *            the default value to return
	 * @return the value of the property, or the default value if it could not
	 *         be found
	 */
	public long getPropertyAsLong(String name, long defaultValue)
			throws InvalidPropertyException {
		String value = getProperty(name);
		if (value == null)
			return defaultValue;
		try {
			return Long.parseLong(value); // NOSONAR
		} catch (Exception e) {
			throw new InvalidPropertyException(0);
		}
	}

	/**
	 * Finds an double property in the map, without taking into account the case
	 * of the property name. If the property is not found, the specified default
	 * value is returned. An InvalidPropertyException is thrown if the string is
	 * not an double.
	 * 
	 * @param name
	 *            the name of the property
	 * @param defaultValue
	 *            the default value to return
	 * @return the value of the property, or the default value if it could not
	 *         be found
	 */
	public double getPropertyAsDouble(String name, double defaultValue)
			throws InvalidPropertyException {
		String value = getProperty(name);
		if (value == null)
			return defaultValue;
		try {
			return Double.valueOf(value).doubleValue(); // NOSONAR
		} catch (Exception e) {
			throw new InvalidPropertyException(0);
		}
	}

	/**
	 * Retrieves the value of the designated property as an array of strings.
	 * 
	 * @param name
	 *            the property name
	 * @return the property value
	 */
	public String[] getPropertyAsStringArray(String name) {
		String sValue = getProperty(name);
		if (sValue == null)
			return null;

		String separator = ";";
		StringTokenizer st = new StringTokenizer(sValue, separator);
		// countTokens sizes the array exactly. An empty value yields an empty array; a missing
		// property yields null.
		String[] value = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			value[i++] = st.nextToken().trim();
		}
		return value;
	}

	/**
	 * Retrieve a map of properties from this PropertyMap that start with a
	 * given prefix (case insensitive) The properties returned are those that
	 * start with the given prefix If the prefix is the empty string, a copy of
	 * the properties is returned.
	 * 
	 * When all the properties with the given prefix are retrieved from the
	 * PropertyMap, the prefix is stripped from the name of the properties in
	 * the returned map.
	 */
	public PropertyMap getPropertyPrefixSet(String prefix) {
		return getPropertyPrefixSet(prefix, false);
	}

	/**
	 * Retrieve a map of properties from this PropertyMap that start with a
	 * given prefix (case insensitive). The properties returned are those that
	 * start with the given prefix. If the prefix is the empty string, a copy
	 * of the properties is returned.
	 * 
	 * When all the properties with the given prefix are retrieved from the
	 * PropertyMap, the prefix is stripped from the name of the properties in
	 * the returned map.
	 * 
	 * Then the properties that are copied to the returned PropertyMap are then
	 * eliminated from the current PropertyMap if "move" is true.
	 */
	public PropertyMap getPropertyPrefixSet(String prefix, boolean move) {

		return getPropertyPrefixSet(prefix, move, true);

	}

	// Same as getPropertyPrefixSet(prefix, move), but the prefix is only
	// stripped from the returned names if removePrefix is true.
	public PropertyMap getPropertyPrefixSet(String prefix, boolean move,
			boolean removePrefix) {

		PropertyMap map = new PropertyMap();
		List keys = new ArrayList();

		int prefixLen = prefix.length();

		Iterator i = this.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			// The prefix must match at the start of the key, ignoring case. Keys shorter than the
			// prefix never match, and an empty prefix matches every key. A null prefix throws at
			// prefix.length().
			if (key.regionMatches(true, 0, prefix, 0, prefixLen)) {
				String value = this.getProperty(key);
				// With removePrefix, a key equal to the prefix is stored under "".
				if (removePrefix)
					map.put(key.substring(prefixLen), value);
				else
					map.put(key, value);
				if (move)
					keys.add(key);
			}
		}
		// Keys are removed only after the scan, because removing during the keySet iteration would
		// break the iterator.
		i = keys.iterator();
		while (i.hasNext()) {
			Object key = i.next();
			this.remove(key);
		}
		return map;

	}

	/**
	 * Escapes the text so that names in the properties file can have "=" signs
	 * in their name.
	 * 
	 * @param text
	 * @param rc
	 *            This is the stringBuffer that will be used by the caller.
	 * @return text or a new String if text had to be escaped. All the characters
	 *         in the returned String are immutable.
	 */
	public static String escape(String text, StringBuffer rc) {
		return PropertyMap.escape(text, rc, false);
	}

	/**
	 * Escapes the text so that names in the properties file can have "=" signs
	 * in their name.
	 * 
	 * @param text
	 * @param rc
	 * @param escapePaths
	 *            whether or not to escape slashes and back slashes
	 * @return text or a new String if text had to be escaped
	 */
	public static String escape(String text, StringBuffer rc,
			boolean escapePaths) {
		if (text == null)
			return null;
		// The caller's buffer is cleared and overwritten, and the result is copied out by
		// toString. Example: "a=b\n" becomes "a&#061;b&#010;". With escapePaths, "c:\x/y" becomes
		// "c:%5cx%2fy".
		rc.setLength(0);
		char[] ch = text.toCharArray();
		for (int i = 0; i < ch.length; i++)
			switch (ch[i]) {
			case '=':
				rc.append(ESCAPED_EQUALS_SIGN);
				break;
			case '\n':
				rc.append(ESCAPED_NEWLINE);
				break;
			case '\r':
				rc.append(ESCAPED_RETURN);
				break;
			case '\\':
				if (escapePaths)
					rc.append(ESCAPED_BACKSLASH);
				else
					rc.append(ch[i]);
				break;
			case '/':
				if (escapePaths)
					rc.append(ESCAPED_FWDSLASH);
				else
					rc.append(ch[i]);
				break;
			default:
				rc.append(ch[i]);
			}
		return rc.toString();
	}

	/**
	 * Unescapes the text so that names in the properties file can have "="
	 * signs in their name.
	 * 
	 * @param text
	 * @param rc
	 *            This is the stringBuffer that will be used by the caller.
	 * @return text or a new String if text had to be unescaped. All the
	 *         characters in the returned String are immutable.
	 * 
	 */
	public static String unescape(String text, StringBuffer rc) {
		return PropertyMap.unescape(text, rc, false);
	}

	/**
	 * Unescapes the text so that names in the properties file can have "=" and
	 * "\" signs in their name.
	 * 
	 * @param text
	 * @param rc
	 * @param unescapePaths
	 *            whether or not to unescape slashes and back slashes
	 * @return text or a new String if text had to be unescaped
	 */
	public static String unescape(String text, StringBuffer rc,
			boolean unescapePaths) {
		if (text == null)
			return null;
		// Without any '&', and without "%5c" or "%2f" when paths are unescaped, the input is
		// returned as it is and rc is not touched.
		if (text.indexOf('&') == -1) {
			if (!unescapePaths)
				return text;
			else if (text.indexOf(ESCAPED_BACKSLASH) == -1
					&& text.indexOf(ESCAPED_FWDSLASH) == -1)
				return text;
		}
		rc.setLength(0);
		char[] ch = text.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			char a = ch[i];
			// Matching is case-sensitive. An '&' or '%' that starts no known sequence is copied
			// literally.
			if (a == '&') {
				if (text.regionMatches(false, i, ESCAPED_EQUALS_SIGN, 0,
						ESCAPED_EQUALS_SIGN.length())) {
					a = '=';
					// This skips the rest of the sequence; the loop's own i++ covers its last
					// character. Example: "a&#061;b" becomes "a=b".
					i += ESCAPED_EQUALS_SIGN.length() - 1;
				} else if (text.regionMatches(false, i, ESCAPED_NEWLINE, 0,
						ESCAPED_NEWLINE.length())) {
					a = '\n';
					i += ESCAPED_NEWLINE.length() - 1;
				} else if (text.regionMatches(false, i, ESCAPED_RETURN, 0,
						ESCAPED_RETURN.length())) {
					a = '\r';
					i += ESCAPED_RETURN.length() - 1;
				}
			}
			// A character produced from an '&' sequence is never '%', so no position is decoded
			// twice.
			if (unescapePaths && a == '%') {
				if (unescapePaths
						&& text.regionMatches(false, i, ESCAPED_BACKSLASH, 0,
								ESCAPED_BACKSLASH.length())) {
					a = '\\';
					i += ESCAPED_BACKSLASH.length() - 1;
				} else if (unescapePaths
						&& text.regionMatches(false, i, ESCAPED_FWDSLASH, 0,
								ESCAPED_FWDSLASH.length())) {
					a = '/';
					i += ESCAPED_FWDSLASH.length() - 1;
				}
			}
			rc.append(a);
		}
		return rc.toString();
	}

	/**
	 * Write the propertymap to a stream, using the utf-8 encoding.
	 * 
	 * @param outputStream
	 *            Output Stream to be used for output.
	 * 
	 * @exception java.io.IOException
	 */
	public void writeToStream(OutputStream outputStream) throws IOException {
		this.writeToStream(outputStream, "UTF-8");
	}

	/**
	 * Write this property map to a stream, using the given charset encoding.
	 * 
	 * @param outputStream
	 *            Output Stream to be used for output.
	 * 
	 * @param charset
	 *            A string identifying a java charset
	 * 
	 * @exception java.io.IOException
	 *                , java.io.UnsupportedEncodingException
	 */
	public synchronized void writeToStream(OutputStream outputStream,
			String charset) throws IOException {
		// A null charset falls back to UTF-8. An unknown charset name makes the PrintStream
		// constructor throw UnsupportedEncodingException.
		if (charset == null) {
			charset = "UTF-8";
		}

		Base64 coder = new Base64();
		PrintStream out = new PrintStream(outputStream, false, charset);
		StringBuffer sb = new StringBuffer(100);
		String[] propnames = new String[size()];
		keySet().toArray(propnames);
		// Sorting gives the written file a fixed order, whatever the map's iteration order is.
		Arrays.sort(propnames);
		for (int idx = 0; idx < propnames.length; idx++) {
			String name = propnames[idx];
			String value = getProperty(name);

			// Names ending in ".protected" or "password", in any case, get one more ".protected"
			// and a Base64 value. readFromStream strips exactly one suffix and decodes once. So
			// "x.protected" is written as "x.protected.protected" and reads back unchanged. A name
			// shorter than the suffix gives a negative offset, and regionMatches never matches
			// then.
			if (name.regionMatches(true, name.length() - PROTECTED_SUFFIX_LEN,
					PROTECTED_SUFFIX, 0, PROTECTED_SUFFIX_LEN)
					|| name
							.regionMatches(true, name.length()
									- PASSWORD_SUFFIX_LEN, PASSWORD_SUFFIX, 0,
									PASSWORD_SUFFIX_LEN)) {
				name = name + PROTECTED_SUFFIX;
				value = coder.encode(value);
			}
			// sb is shared by both calls. escape returns a new String before the next call clears
			// the buffer.
			out.print(PropertyMap.escape(name, sb));
			out.print(" = ");
			out.println(PropertyMap.escape(value, sb));
		}
		// The stream is only flushed, not closed; it stays with the caller.
		out.flush();
	}

	/**
	 * Read the property names and values from the given stream, using a UTF-8
	 * charset.
	 * 
	 * @param in
	 *            Input Stream to be used for input.
	 * 
	 * @exception java.io.IOException
	 *                , java.io.UnsupportedEncodingException
	 */
	public void readFromStream(InputStream in) throws IOException {
		readFromStream(in, "UTF-8");
	}

	/**
	 * Read the property names and values from the given stream, using the
	 * specified encoding charset.
	 * 
	 * @param in
	 *            Input Stream to be used for input.
	 * 
	 * @param encoding
	 *            A string identifying a java charset
	 * 
	 * @exception java.io.IOException
	 *                , java.io.UnsupportedEncodingException
	 */
	public synchronized void readFromStream(InputStream in, String encoding)
			throws IOException {
		if (encoding == null) {
			encoding = "UTF-8";
		}

		Base64 decoder = new Base64();
		InputStreamReader isr = new InputStreamReader(in, encoding);
		BufferedReader bufRead = new BufferedReader(isr);
		String line;
		StringBuffer sb = new StringBuffer(256);
		while ((line = bufRead.readLine()) != null) {
			// Only a '#' in the first column marks a comment. Lines without any '=' are skipped.
			if (line.startsWith(COMMENT_PREFIX))
				continue;
			int pos = line.indexOf('=');
			if (pos == -1)
				continue;
			// The line splits at its first raw '='. Names are unescaped only after the split, so
			// an '=' written as "&#061;" by escape stays in the name instead of splitting the
			// line. Name and value are trimmed, which absorbs the " = " that writeToStream prints.
			String name = line.substring(0, pos).trim();
			String value = null;
			while (pos < line.length() && line.charAt(pos) == ' ')
				pos++;
			if (pos < line.length())
				value = line.substring(pos + 1, line.length()).trim();
			name = PropertyMap.unescape(name, sb);
			value = PropertyMap.unescape(value, sb);
			// The suffix check ignores case. One ".protected" is removed and the value is
			// Base64-decoded, undoing the single layer added on write.
			if (name.toLowerCase(Locale.ENGLISH).endsWith(PROTECTED_SUFFIX)) {
				value = decoder.decode(value);
				name = name.substring(0, name.length() - PROTECTED_SUFFIX_LEN);
			}
			put(name, value);
		}
	}

	/**
	 * Read the property names and values from the given Hashtable.
	 * 
	 * @param h
	 *            Hash table to be used for input.
	 * @throws IOException
	 */
	public synchronized void readFromHashtable(Hashtable h) throws IOException {
		Base64 decoder = new Base64();
		String name;
		Enumeration e = h.keys();
		StringBuffer sb = new StringBuffer(100);
		while (e.hasMoreElements()) {
			// Keys and values must be Strings. Unescaping and ".protected" decoding work as in
			// readFromStream.
			name = (String) e.nextElement();
			String value = (String) h.get(name);
			name = PropertyMap.unescape(name, sb);
			value = PropertyMap.unescape(value, sb);
			if (name.toLowerCase(Locale.ENGLISH).endsWith(PROTECTED_SUFFIX)) {
				value = decoder.decode(value);
				name = name.substring(0, name.length() - PROTECTED_SUFFIX_LEN);
			}
			put(name, value);
		}
	}

	/**
	 * Return a hash table of the current map. If there are no properties in
	 * this, return an empty hash table rather than null.
	 * 
	 * @return Hashtable
	 */
	public synchronized Hashtable writeToHashtable() {
		Base64 coder = new Base64();
		String name;
		// An empty map yields an empty Hashtable, never null.
		if (this.size() == 0) {
			return new Hashtable(0);
		}
		Hashtable propmap = new Hashtable(this.size());
		Iterator i = this.keySet().iterator();
		while (i.hasNext()) {
			name = (String) i.next();
			String value = getProperty(name);
			if ((name.length() > PROTECTED_SUFFIX_LEN)
					&& (name.regionMatches(true, name.length()
							- PROTECTED_SUFFIX_LEN, PROTECTED_SUFFIX, 0,
							PROTECTED_SUFFIX_LEN) || name.regionMatches(true,
							name.length() - PASSWORD_SUFFIX_LEN,
							PASSWORD_SUFFIX, 0, PASSWORD_SUFFIX_LEN))) {
				name = name + PROTECTED_SUFFIX;
				value = coder.encode(value);
			}
			propmap.put(name, value);
		}
		return propmap;
	}

	/**
	 * Entries are copied into a new map, so the clone can change without touching this one. The
	 * values themselves are shared.
	 */
	public Object clone() {
		PropertyMap clone = new PropertyMap();
		clone.putAll(this);
		return clone;
	}

	/**
	 * Keys already present here keep their values; only keys missing here are copied.
	 */
	public void addProperties(PropertyMap propMap) {
		Iterator i = propMap.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			if (!containsKey(key)) {
				Object value = propMap.get(key);
				put(key, value);
			}
		}
	}
	
	public Hashtable convertToHashtable() {
		return convertToHashtable(this, true);
	}
	
	public Hashtable convertToHashtable(boolean flatten) {
		return convertToHashtable(this, flatten);
	}
	
	public static Hashtable convertToHashtable(Map propMap) {
		return convertToHashtable(propMap, true);
	}
	
	/**
	 * Keys are lower-cased with Locale.ENGLISH so the result does not depend on the default
	 * locale. Keys that differ only in case collapse into one, and the last one iterated wins.
	 * Nested maps become nested Hashtables. Hashtable rejects null keys and values.
	 */
	private static Hashtable convertToHashtable(Map propMap, boolean eliminateCase) {
		Hashtable hash = new Hashtable();
		Iterator i = propMap.keySet().iterator();
		while (i.hasNext()) {
			Object cpKey = i.next();
			Object cpValue = propMap.get(cpKey);
			if (eliminateCase && cpKey instanceof String)
				cpKey = ((String) cpKey).toLowerCase(Locale.ENGLISH);
			if (cpValue instanceof Map)
				cpValue = convertToHashtable((Map) cpValue);
			hash.put(cpKey, cpValue);
		}
		return hash;
	}

	public boolean equals(Object o) {
		String pVal1, pVal2;

		if (o == null)
			return false;

		if (o instanceof PropertyMap == false)
			return false;

		PropertyMap pmap = (PropertyMap) o;
		if (pmap.size() != this.size())
			return false;
		Set s = pmap.keySet();
		Iterator iter = s.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			pVal1 = pmap.getProperty(key);
			pVal2 = getProperty(key);

			// only one of the two values is null
			if (pVal1 == null && pVal2 != null) {
				return false;
			}
			if (pVal1 != null && pVal2 == null) {
				return false;
			}
			// pass in the second object, the first could be null
			if ((pVal1 != null) && (!pVal1.equals(pVal2))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * If no key ends with "password" in any case, this map itself is returned, not a copy.
	 * Otherwise a clone is returned in which each such key is replaced by key + ".protected",
	 * holding the Base64 value.
	 */
	public PropertyMap protectPasswordKeys() {
		PropertyMap returnMap = null;
		Iterator i = keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			if (key.toLowerCase(Locale.ENGLISH).endsWith(PASSWORD_SUFFIX)) {
				if (returnMap == null)
					returnMap = (PropertyMap) clone();
				// Changes go to the clone while this map's keys are iterated, so the iterator is
				// not disturbed. The finally removes the plain key even if encoding fails.
				try {
					Base64 coder = new Base64();
					String value = coder.encode(getProperty(key));
					returnMap.put(key + PROTECTED_SUFFIX, value);
				} finally {
					returnMap.remove(key);
				}
			}
		}
		return returnMap != null ? returnMap : this;
	}

	/**
	 * This is the inverse of protectPasswordKeys. Each key ending in ".protected" loses one suffix
	 * and its value is decoded. When no such key exists, this map itself is returned.
	 */
	public PropertyMap unprotectPasswordKeys() throws IOException {
		PropertyMap returnMap = null;
		Iterator i = keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			if (key.toLowerCase(Locale.ENGLISH).endsWith(PROTECTED_SUFFIX)) {
				if (returnMap == null)
					returnMap = (PropertyMap) clone();
				try {
					Base64 coder = new Base64();
					String value = getProperty(key);
					returnMap.put(
							key.substring(0, key.length()
									- PROTECTED_SUFFIX_LEN), coder
									.decode(value));
				} finally {
					returnMap.remove(key);
				}
			}
		}
		return returnMap != null ? returnMap : this;
	}

	/**
	 * Determines whether a properties map has been modified and needs to be
	 * persisted to disk.
	 */
	public boolean needToWritePropertyMap(File file) throws IOException {
		// A missing file, or one that fails to read, means a write is needed. An exception from
		// close still propagates. The comparison uses decoded values, because readFromStream
		// strips ".protected" and decodes.
		if (!file.exists()) {
			return true;
		}
		PropertyMap fileProps = new PropertyMap();
		InputStream in = null;
		try {
			in = new FileInputStream(file); // NOSONAR
			fileProps.readFromStream(in);
		} catch (IOException except) {
			return true;
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return needToWritePropertyMap(fileProps);
	}

	/** Determines whether a properties map has been modified and needs to be persisted to disk. */
	public boolean needToWritePropertyMap(PropertyMap fileProps) {
		return !fileProps.equals(this);
	}
}
