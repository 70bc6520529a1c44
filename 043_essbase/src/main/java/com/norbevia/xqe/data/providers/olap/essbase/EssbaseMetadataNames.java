package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;

import java.util.ArrayList;

/**
 * Utility class for managing string names associated with metadata.
 */
public final class EssbaseMetadataNames {
	private EssbaseMetadataNames() {
	}

	public static final String OPEN_BRACKET = "["; //$NON-NLS-1$
	public static final String CLOSE_BRACKET = "]"; //$NON-NLS-1$
	/**
	 * Closes one bracketed part and opens the next, so "Dim" and "Lvl" join as "[Dim].[Lvl]".
	 */
	public static final String MUN_PART_SEPARATOR = CLOSE_BRACKET + ".[";	// 0x5D2E5B //$NON-NLS-1$

	/**
	 * Get the unique name of the dimension
	 * 
	 * @param dimensionName
	 * @return String unique dimension name
	 */
	public static String createDimensionUniqueName(String dimensionName) {
		// No escaping is done, so a name that itself contains "]" is copied into the result
		// unchanged.
		StringBuilder result = new StringBuilder();

		result.append(OPEN_BRACKET);
		result.append(dimensionName);
		result.append(CLOSE_BRACKET);

		return result.toString();
	}

	/**
	 * Get the unique name for a hierarchy.
	 * Form is "[hierarchyName]"
	 * @param hierarchyName
	 * @return String Unique name of the hierarchy.
	 */
	public static String createHierarchyUniqueName(String hierarchyName) {
		StringBuilder result = new StringBuilder();

		result.append(OPEN_BRACKET);
		result.append(hierarchyName);
		result.append(CLOSE_BRACKET);

		return result.toString();
	}

	/**
	 * Get the unique name of the level
	 * 
	 * @param dimensionName
	 * @param levelName
	 * @return String unique level name
	 */
	public static String createLevelUniqueName(String dimensionName, String levelName) {
		// Produces "[dimension].[level]"; EssbasePropertyCacheItem builds property level names
		// through this method.
		StringBuilder result = new StringBuilder();

		result.append(OPEN_BRACKET);
		result.append(dimensionName);
		result.append(MUN_PART_SEPARATOR);
		result.append(levelName);
		result.append(CLOSE_BRACKET);

		return result.toString();
	}

	/**
	 * Break a unique client name into parts.
	 * 
	 * @param uniqueName
	 * @return String[] array of the parts of the unique name, or null if it is invalid
	 */
	public static String[] parseUniqueName(String uniqueName) {
		// Null and unparseable input both give null, so callers cannot tell them apart.
		if (uniqueName == null) {
			return null;
		}
		// UniqueNameParser knows about all variations on valid uniqueNames, and will throw
		// an exception if one comes in that's invalid.
		UniqueNameParser parser = new UniqueNameParser();
		try {
			return parser.parse(uniqueName);
		} catch (UniqueNameParserException e) {
			return null;
		}
	}

	/**
	 * Returns 0 past the end of the string; the parsers treat 0 as end of input.
	 */
	private static char nextChar(String uniqueName, int index) {
		if (index >= uniqueName.length()) {
			return 0;
		}

		return uniqueName.charAt(index++);
	}

	/**
	 * Splits a list of double-quoted names separated by single spaces, returned in reverse order:
	 * "\"a\" \"b\"" gives ["b", "a"]. A quote not followed by a space or the end is kept as part
	 * of the name. Empty input, a missing opening quote, extra spaces between names or an unclosed
	 * name all throw.
	 */
	public static String[] parseAncestorNames(String inputStr) {
		ArrayList<String> names = new ArrayList<String>(10);

		int startTokenIdx = 0;
		int tokenLen = 0;

		int chIndex = 0;
		char ch = nextChar(inputStr, chIndex++); // Grab 1st ch

		// Eat up any leading whitespace at the beginning
		while ((ch != 0) && (ch <= ' ')) {
			ch = nextChar(inputStr, chIndex++);
		}

		if (ch == 0) {
			throw new EssbaseRuntimeException(
				EssbaseMessageKeys.ERR_INVALID_ANCESTOR_NAMES_STRING_1, inputStr);
		}

		if (ch != '\"') {
			throw new EssbaseRuntimeException(
				EssbaseMessageKeys.ERR_INVALID_ANCESTOR_NAMES_STRING_2, inputStr);
		}

		boolean needStartToken = true;

		while (ch != 0) {
			if (needStartToken) {
				if (ch != '\"') {
					throw new EssbaseRuntimeException(
						EssbaseMessageKeys.ERR_INVALID_ANCESTOR_NAMES_STRING_3, inputStr);
				}

				// Here tokenLen holds the exclusive end index of the token, not a length.
				startTokenIdx = chIndex; // Token starts after starting quote
				tokenLen = startTokenIdx;
				needStartToken = false;
			} else if (ch == '\"') {
				// Peeks at the character after the quote without consuming it, to decide whether
				// this quote closes the name.
				ch = nextChar(inputStr, chIndex);

				if ((ch == 0) || (ch == ' ')) {
					String identifier = inputStr.substring(startTokenIdx,
						tokenLen);
					// Inserting at the front is what reverses the order of the names.
					names.add(0, identifier);

					// Eat closing quote here
					++chIndex;

					needStartToken = true;
				} else {
					++tokenLen;
				}
			} else {
				++tokenLen;
			}

			ch = nextChar(inputStr, chIndex);
			++chIndex;
		}

		// Input that ends while a name is still open is rejected.
		if (!needStartToken) {
			throw new EssbaseRuntimeException(
				EssbaseMessageKeys.ERR_INVALID_ANCESTOR_NAMES_STRING_4, inputStr);
		}

		return names.toArray(new String[0]);
	}

}
