/*
 * Converts a provider member unique name into the ":[type].name" form, first dropping the two
 * leading bracketed parts for "PC" and "XO" providers. A small state-machine lexer splits the
 * bracketed name into its parts, and the remaining parts are rebuilt with their closing brackets
 * escaped again. For example, type "PC" with "[A].[B].[C]" gives ":[PC].[C]", while any other type
 * keeps the name whole.
 */
package com.norbevia.mfwa4j.adaptorDimMDDS;

import java.util.ArrayList;

final class MFWMUNTransformations {
	
	/**
	 * Lexer states: inside brackets, before a name (at the start or after a dot), and after a
	 * closing bracket.
	 */
	static final int inName = 0;
	static final int inWhitespaceBeforeName = 1;
	static final int inWhitespaceAfterName = 2;
	
	
	static String providerMUNToNorbeviaMUN(String providerType, String providerMUN) {
		String norbeviaMUN = null;

		// An empty name stays empty rather than becoming a bare ":[type].".
		if ("".equals(providerMUN)) {
			return "";
		}

		String sConvertedUName = null;
		if ("PC".equals(providerType) || "XO".equals(providerType)) {
			// drop the two leading name parts
			sConvertedUName = StripProviderMUNHead(2, providerMUN);
		} else {
			sConvertedUName = providerMUN;
		}
		
		norbeviaMUN = ":";
		norbeviaMUN += "[";
		norbeviaMUN += providerType;
		norbeviaMUN += "].";
		norbeviaMUN += sConvertedUName;

		return norbeviaMUN;
	}
	
	/**
	 * Rejoins the parts from index stripCount onward as "[p].[q]", doubling each ']' inside a
	 * part, so a part "M]x" becomes "[M]]x]". Having no more than stripCount parts gives an empty
	 * string.
	 */
	private static String StripProviderMUNHead(int stripCount, String memberName) {
		String tailName = "";

	    {
		    ArrayList<String> nameParts = new ArrayList<String>();
		    QFS_ExtractNamePartsFromString(memberName, nameParts);

			    for (int i = stripCount; i < nameParts.size(); ++i) {
			    	if (i > stripCount) {
			    		tailName += ".";
			    	}
			    	tailName += "[";
			    	// escape closing brackets by doubling them
			    	StringBuffer tempStr = new StringBuffer(nameParts.get(i));
			    	int pos = 0;
			    	while ((pos = tempStr.indexOf("]", pos)) != -1) {
			    		tempStr.insert(pos, "]");
			    		// Steps past both the inserted bracket and the original, so the same ']'
			    		// is not doubled again.
			    		pos += 2;
			    	}
			    	tailName += tempStr.toString();

			    	tailName += "]";
			    }
		}

		return tailName;
	}
	
	/**
	 * A doubled "]]" inside a name adds one ']' to the current part. A single ']' switches to the
	 * after-name state and steps idx back, so the next character is read again in that state. A
	 * ']' at the very end is thus revisited and ends the loop through the break. Two dots in a row
	 * add an empty part.
	 */
	private static boolean QFS_ExtractNamePartsFromString(String nameStr, ArrayList<String> nameParts) {

		int lexState = inWhitespaceBeforeName;
	    int inStrLength = nameStr.length();
	    char symb;

	    for (int idx = 0; idx < inStrLength; ++idx) {
	    	symb = nameStr.charAt(idx);
	    	
	    	if ((symb == '[') && (lexState == inWhitespaceBeforeName)) {
	    		lexState = inName;
	    		nameParts.add("");
	    	} else if ((symb == ']') && (lexState == inName)) {
	    		if (idx < inStrLength - 1) {
	    			++idx;
	    			if (nameStr.charAt(idx) == ']') {
	    				int back = nameParts.size() - 1;
	    				nameParts.set(back, nameParts.get(back) + ']');
	    				continue;
	    			}
	    		}
	    		lexState = inWhitespaceAfterName;
	    		--idx;
	    	} else if ((symb == '.') && (lexState == inWhitespaceAfterName)) {
	    		lexState = inWhitespaceBeforeName;
	    	}  else if ((symb == '.') && (lexState == inWhitespaceBeforeName)) {
	    		nameParts.add("");
	    	}  else if (lexState == inName) {
	    		int back = nameParts.size() - 1;
	    		nameParts.set(back, nameParts.get(back) + symb);
	    	} else {
	    		break; 
		      // invalid sequence - we are already done now, 
		      // the following code assumes 
		      // that we successfully got something
		      // example:
		      //"[Time].[Year].[All]actually this thing is too long" - ok
		      //"[Time].[Year].[All 1]]a bit too long]" - oops
	    	}
	    }
	    
		// A name still open gives false; ending after a dot, or an empty string, adds an empty
		// part.
		if (lexState == inName) {
			return false;
		} else if (lexState == inWhitespaceBeforeName) {
			nameParts.add("");
		}
		
		return true;
	}
}
