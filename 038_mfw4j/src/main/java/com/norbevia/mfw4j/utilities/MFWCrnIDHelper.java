package com.norbevia.mfw4j.utilities;

import java.util.ArrayList;

/**
 * This class makes it easier to work with ID entries in content manager objects.
 */
public class MFWCrnIDHelper {
	
	public static final char LEFT_BRACKET = '[';
	public static final char RIGHT_BRACKET = ']';
	public static final String RIGHT_BRACKET_ESCAPED = "]]";
	public static final char DOT = '.';
	
	/**
	 * Clean up an entry in an ID list.
	 * No leading, trailing, or multiple contiguous spaces.
	 * Remove control characters.
	 * 
	 * @param idEntry entry to clean.
	 * @return cleaned up string.
	 */
	public static String cleanIDEntry(String idEntry) {
		boolean lastCharWasASpace = false;
		boolean bSpace = false;
		char c;

		// Leading and trailing whitespace is dropped before the scan, so only interior runs need
		// collapsing.
		String temp = idEntry.trim();
		StringBuilder cleanedEntry = new StringBuilder();
		
		for(int i = 0; i < temp.length(); ++i) {
			c = temp.charAt(i);
			bSpace = Character.isWhitespace(c);
			
			// Control characters are skipped without touching lastCharWasASpace, so "a \t b" keeps
			// both spaces around the tab, while tab counts as both control and whitespace and is
			// simply dropped.
			if (Character.isISOControl(c)) {
			}
			else if (bSpace && lastCharWasASpace) {
			}
			else {
				cleanedEntry.append(c);
				// A run of whitespace keeps only its first character; "a   b" becomes "a b".
				lastCharWasASpace = bSpace;
			}
			
		}
		
		return cleanedEntry.toString();
	}
	
	/**
	 * Splits a bracketed ID such as "[a].[b]]c]" into entries "a" and "b]c", appending them to
	 * idEntries. An input shorter than two characters, or not starting with '[' and ending with
	 * ']', adds nothing.
	 */
	public static void parseID(String anID, ArrayList<String> idEntries) {
		int beginPos = -1;
		int endPos = -1;
		boolean endFound = true;
		
		int idLen = anID.length();
		
		// If this is an empty id return now. Also, do nothing if the
		// entry is not fully bracketed.
		
		if (idLen < 2) {
			return;
		}
		
		if (anID.charAt(0) != LEFT_BRACKET || anID.charAt(idLen - 1) != RIGHT_BRACKET) {
			return;
		}
		
		
		for(int idx = 0; idx < idLen; ++idx) {
			char sChar = anID.charAt(idx);
			
			if (sChar == LEFT_BRACKET) {
				// A '[' inside an open entry is part of the entry text; only a '[' after a closing
				// bracket starts a new entry.
				if (endFound) {
					beginPos = idx + 1;
					endFound = false;
				}
			}
			
			else if (sChar == RIGHT_BRACKET) {
				// A doubled "]]" is an escaped bracket inside the entry, so the second one is
				// skipped rather than closing it.
				if (idx < (idLen - 1) && anID.charAt(idx + 1) == RIGHT_BRACKET) {
					++idx;
				}
				else {
					endPos = idx;
					endFound = true;
					String temp = anID.substring(beginPos, endPos);
					// Characters between entries, such as the '.' separator, are never copied
					// because only the text from beginPos to endPos is taken.
					idEntries.add(temp.replaceAll(RIGHT_BRACKET_ESCAPED, Character.toString(RIGHT_BRACKET)));
				}
			}
			
		}
		
	}
	
	/**
	 * Appends an entry to an ID, escaping each ']' as "]]" so parseID can read it back; "" plus
	 * "x" gives "[x]", "[a]" plus "x]" gives "[a].[x]]]".
	 */
	public static String addEntryToID(String anID, String idEntry) {
		String sTemp = idEntry.replaceAll(Character.toString(RIGHT_BRACKET), RIGHT_BRACKET_ESCAPED);
		StringBuilder newID = null;
		
		// An empty ID gets no leading dot separator.
		if (anID.length() == 0) {
			newID = new StringBuilder();
			newID.append(LEFT_BRACKET);
		}
		
		else {
			newID = new StringBuilder(anID);
			newID.append(DOT);
			newID.append(LEFT_BRACKET);
		}
		
		newID.append(sTemp);
		newID.append(RIGHT_BRACKET);
		
		return newID.toString();
	}
	
	/**
	 * Macro expression are delimited by #
	 */
	public static boolean isMacro(String sValue) {
		if (sValue == null) return false;

		// Expression Macro
		if (sValue.contains("#") == false) return false;

		sValue = sValue.trim();

		// A single "#" counts as a macro, since its first and last characters are the same '#'.
		if (sValue.charAt(0) == '#' &&
			sValue.charAt(sValue.length() - 1) == '#') {
			return true;
		}

		return false;
	}
}
