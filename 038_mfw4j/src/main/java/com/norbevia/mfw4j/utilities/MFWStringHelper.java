/*
 * Static helpers for strings: locale tags, splitting on a substring, picking a name absent from a
 * list, literal replacement, file-name cleanup, null-safe equality, and XML escaping both ways.
 * Escaping is handed to CCLXMLUtils.xmlEncode, while unescaping is done by hand here.
 * escapeAndTagStr wraps an escaped value in tags built from the three tag constants, and
 * cleanupFileName is built on replaceAll, which matches literally rather than by regular
 * expression.
 */
package com.norbevia.mfw4j.utilities;

import com.norbevia.ccl4j.util.CCLXMLUtils;

import java.util.List;

/**
 * MFWStringHelper : This is a Generic Utility class for String manupulation and
 * processing functions
 */
public class MFWStringHelper {

	public static final String TAG_LT = "<";

	public static final String TAG_GT = ">";

	public static final String TAG_LT_SLASH = "</";

	/** normalizeCRNLocale : Normalize CRN locale cast to lower */
	public final static String normalizeCRNLocale(final String crnLocale) {
		// Example: "en_US" becomes "en-us".
		String outValue = crnLocale.toLowerCase();
		return outValue.replace('_', '-');
	}

	/** split : Splits a string given a delimeter substring */
	public final static void split(String in, String strDelimeter,
			List<String> vout) {
		// Parts are appended to vout, which is not cleared first. Adjacent delimiters yield an
		// empty part, but a trailing delimiter adds no empty last part: "a,,b," split on "," gives
		// "a", "", "b".
		int start = 0, end = 0;

		// loop through once, adding whole strings in between
		// the delimeters to the vector
		while (true) {

			end = in.indexOf(strDelimeter, start);

			if (end == -1) {
				break;
			}

			vout.add(in.substring(start, end));

			// Resumes just past the whole delimiter, so matches never overlap.
			start = end + strDelimeter.length();
		}

		// add the last part to the vector
		if (start < in.length()) {
			vout.add(in.substring(start));
		}
	}

	/**
	 * Tries candidateName, then suffixes 1, 2, ... (joined by "_" if useUnderscore) until a name
	 * is absent or the suffix reaches the list size. Example: "x" against ["x","x_1"] tries "x_1",
	 * then "x_2", and stops because 2 is not below 2. Stopping on that bound still gives an absent
	 * name, since it means the earlier tries, that many distinct names, fill the whole list.
	 */
	public final static String makeUnique(String candidateName,
			List<String> comapreToList, boolean useUnderscore) {
		String uniqueName = candidateName;
		int seqNo = 0;
		while (seqNo < comapreToList.size()
				&& comapreToList.contains(uniqueName)) {
			seqNo++;
			if (useUnderscore) {
				uniqueName = candidateName + "_"
						+ Integer.toString(seqNo);
			} else {
				uniqueName = candidateName + Integer.toString(seqNo);
			}
		}
		return uniqueName;
	}

	/** escapeXMLChars : escape XML reserved characters */
	public final static String escapeXMLChars(final String inStr) {
		StringBuffer out = new StringBuffer();
		CCLXMLUtils.xmlEncode(inStr, out);
		return out.toString();
	}

	/** unescapeXMLChars : unescape XML reserved characters */
	public final static String unescapeXMLChars(final String inStr) {
		StringBuilder outStr = new StringBuilder("");
		char c = '\0', c_apos = '\'', c_lt = '<', c_gt = '>', c_amp = '&', c_quot = '"';
		int inStrLength = inStr.length();
		// On '&' the code peeks ahead with readPos. If the following characters complete one of
		// "&amp;", "&apos;", "&gt;", "&lt;" or "&quot;", c is replaced and idx jumps past the
		// entity. Any other '&', including one too near the end, is copied unchanged. Example:
		// "a&lt;b&x;" gives "a<b&x;".
		for (int idx = 0, readPos = 0; idx < inStrLength; idx++) {
			c = inStr.charAt(idx);
			if (c == '&') {
				readPos = idx;
				// Each bounds check makes sure the entity through its ';' fits in the string
				// before charAt reads it.
				if (readPos + 1 < inStrLength) {
					readPos++;
					switch (inStr.charAt(readPos)) {
					case 'a':// &amp; or &apos;
						if (readPos + 1 < inStrLength) {
							readPos++;
							switch (inStr.charAt(readPos)) {
							case 'm':
								if (readPos + 2 < inStrLength) {
									readPos++;
									if (inStr.charAt(readPos) == 'p') {
										readPos++;
										if (inStr.charAt(readPos) == ';') {
											c = c_amp;
											// Skips the rest of "&amp;"; the loop's own increment
											// skips the fifth character.
											idx += 4;
										}
									}
								}
								break;
							case 'p':
								if (readPos + 3 < inStrLength) {
									readPos++;
									if (inStr.charAt(readPos) == 'o') {
										readPos++;
										if (inStr.charAt(readPos) == 's') {
											readPos++;
											if (inStr.charAt(readPos) == ';') {
												c = c_apos;
												idx += 5;
											}
										}
									}
								}
								break;
							}
						}
						break;
					case 'g': // &gt;
						if (readPos + 2 < inStrLength) {
							readPos++;
							if (inStr.charAt(readPos) == 't') {
								readPos++;
								if (inStr.charAt(readPos) == ';') {
									c = c_gt;
									// "&gt;" and "&lt;" are four characters, so idx += 3 plus the
									// loop increment skips them.
									idx += 3;
								}
							}
						}
						break;
					case 'l':// &lt;
						if (readPos + 2 < inStrLength) {
							readPos++;
							if (inStr.charAt(readPos) == 't') {
								readPos++;
								if (inStr.charAt(readPos) == ';') {
									c = c_lt;
									idx += 3;
								}
							}
						}
						break;
					case 'q':// &quot;
						// "&quot;" needs four more characters after the 'q'.
						if (readPos + 4 < inStrLength) {
							readPos++;
							if (inStr.charAt(readPos) == 'u') {
								readPos++;
								if (inStr.charAt(readPos) == 'o') {
									readPos++;
									if (inStr.charAt(readPos) == 't') {
										readPos++;
										if (inStr.charAt(readPos) == ';') {
											c = c_quot;
											idx += 5;
										}
									}
								}
							}
						}
						break;
					}
				}
			}
			outStr.append(c);
		}
		return outStr.toString();
	}

	/**
	 * Only the value is escaped; the tag name is written as given.
	 */
	public final static String escapeAndTagStr(String sTag, String sValue) {
		StringBuffer outStr = new StringBuffer(TAG_LT);
		outStr.append(sTag);
		outStr.append(TAG_GT);
		outStr.append(escapeXMLChars(sValue));
		outStr.append(TAG_LT_SLASH);
		outStr.append(sTag);
		outStr.append(TAG_GT);
		return outStr.toString();
	}

	public static final String replaceAll(String input, String old, String newVal) {
	        StringBuilder newBuffer = new StringBuilder();
		int fromIndex = 0;
		// Replacement runs left to right without overlap: "aaa" with old "aa" and newVal "X" gives
		// "Xa".
		int idx = input.indexOf(old, fromIndex);
		while (idx != -1) {
			newBuffer.append(input.substring(fromIndex, idx));
			newBuffer.append(newVal);
			fromIndex = idx + old.length();
			idx = input.indexOf(old, fromIndex);
		}
		if (fromIndex < input.length() )
			newBuffer.append(input.substring(fromIndex));
		return newBuffer.toString();
	}
	
	public final static String cleanupFileName(String inFileName) {
		// Example: "C:\dir/file.txt" becomes "C__dir_file_txt".
		String outFileName = replaceAll(inFileName, ".", "_");
		outFileName = replaceAll(outFileName, ":", "_");
		outFileName = replaceAll(outFileName, "/", "_");
		outFileName = replaceAll(outFileName, "\\", "_");
		return outFileName;
	}

	/** areEqual : null-safe string comparison, two nulls are equal */
	public final static boolean areEqual(String str1, String str2) {
		if (str1 == null && str2 == null)
			return true;
		// If exactly one side is null the result is false; otherwise String.equals decides.
		return str1 != null && str1.equals(str2) || str2 != null && str2.equals(str1);
}
}
