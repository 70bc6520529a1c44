package com.norbevia.xqe.util;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Substitutes strings in a given string with provided strings.
 */


public final class StringSubstitutionEngine {

    /**
     * Numeric character references are written as "&#" + decimal code point + ";".
     */
    private static final String SEMI_COLON = ";";

    private static final String XML_CONST_PREFIX = "&#";

    private static final int ASCII_32 = 32;

    private static final int ASCII_127 = 127;

    private static final String QUOTE = "'";

    /**
     * Matches non-nested slash-star comments, including ones that span lines or have several stars
     * before the closing slash; it does not know about quoted strings, so comment-like text inside
     * literals is also removed.
     */
    private static final String C_CMNT_PATTERN = "(?:/\\*(?:[^*]|(?:\\*+[^*/]))*\\*+/)";

    private static final Pattern CSTYLE_CMNT_PATTERN = Pattern.compile(C_CMNT_PATTERN);

	private StringSubstitutionEngine(){
        
    }

    /**
     * Escape any single quotes by doubling each of them.
     */
    public static String escapeSQLString(String text) {
        // The quote has no regex meaning, so replaceAll here works as a literal replacement;
        // "it's" becomes "it''s".
        return text.replaceAll(QUOTE, QUOTE + QUOTE);   
    }
    
	/**
	 * @param source - source string 
	 * @param oldString - pattern to be replaced
	 * @param newString - new string
	 * @return Returns the replaced string.
	 */
	public static String substitute(String source, String oldString, String newString){
		return replaceAll(source,oldString, newString);
	}
	

	/**
	 * @param source - source string to be
	 * @param params - map of key value pair containing old string as key and new string as value
	 * @return Returns the modified string
	 */
	public static String substitute(String source,Map<String, String> params) {
		// A null source is returned as null; params must not be null for other input.
		if (source == null || source.length() == 0) {
			return source;
		}
		String result = source;
		Set<Map.Entry<String, String>> set = params.entrySet();
		for (Map.Entry<String, String>entry:set) {
			String key = entry.getKey().toString();
			if (result.indexOf(key) != -1) {
			    // Keys and values are treated as literal text; later entries also see text
			    // produced by earlier ones, making the result depend on map order.
			    result =  replaceAll(result, key, entry.getValue().toString());
			}
		}
		return result;
	}

    private enum EscapeMode {
        XML,

        HTML,

        XML_UNICODE
    }
	
	
    private static String escapeString(final String text, final EscapeMode mode)
    {
        // Null and empty input both give an empty string, never null.
        if (text == null || text.length() == 0)
        {
            return "";
        }

        StringBuilder out = new StringBuilder();
        char ch;
        int ival;
        int i = 0;
        int len = text.length();

        for (; i < len; i++)
        {
            ch = text.charAt(i);
            switch (ch)
            {
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '\'':
                out.append("&apos;");
                break;
            // HTML mode still escapes the single quote as &apos; but leaves double quotes alone.
            case '\"':
                /*
                 * Only escape double quotes if XML.
                 */
                if (mode != EscapeMode.HTML)
                {
                    out.append("&quot;");
                }
                else
                {
                    out.append("\"");
                }
                break;
            case '&':
                out.append("&amp;");
                break;
            default:
                ival = (int) ch;
                // Only XML_UNICODE escapes control characters and anything above 127 as a decimal
                // reference; the range check makes 127 itself pass through unescaped.
                if (mode == EscapeMode.XML_UNICODE
                        && (ival < ASCII_32 || ival > ASCII_127))
                {
                    boolean handled = false;
                    // A valid surrogate pair becomes one reference to the full code point, e.g.
                    // U+1F600 gives "&#128512;", and the low half is skipped.
                    if (Character.isHighSurrogate(ch) && i + 1 < text.length())
                    {
                        char ch2 = text.charAt(i + 1);
                        if (Character.isLowSurrogate(ch2))
                        {
                            out.append(XML_CONST_PREFIX);
                            out.append(String
                                    .valueOf(Character.toCodePoint(ch, ch2)));
                            out.append(SEMI_COLON);
                            i++;
                            handled = true;
                        }
                    }
                    // A lone surrogate is written as a reference to its own code unit.
                    if (!handled)
                    {
                        out.append(XML_CONST_PREFIX);
                        out.append(String.valueOf(ival));
                        out.append(SEMI_COLON);
                    }
                }
                else
                {
                    out.append(ch);
                }
            }
        }

        return out.toString();
    }

	
    public static String escapeStringForHTML(final String text)
    {
        return escapeString(text, EscapeMode.HTML);
    }

    public static String unicodeEscapeString(final String text)
    {
        return escapeString(text, EscapeMode.XML_UNICODE);
    }

    public static String escapeString(final String text)
    {
        return escapeString(text, EscapeMode.XML);
    }

    public static boolean hasInvalidXMLCharacter(final String text)
    {
        if (text == null || text.length() == 0)
        {
            return false;
        }

        char ch;
        int i = 0;
        int len = text.length();

        for (; i < len; i++)
        {
            ch = text.charAt(i);

            // Flags C0 controls apart from tab, line feed and carriage return, any surrogate code
            // unit (so valid pairs count too), U+FFFE, U+FFFF, the 0x7F to 0x9F range except 0x85,
            // and the 0xFDD0 to 0xFDEF noncharacters; the NUL character 0x00 is not flagged.
            if (((ch >= 0x01) && (ch < 0x09)) || (ch > 0x0a && ch < 0x0d)
                    || (ch > 0x0d && ch < 0x20) || (ch >= 0xd800 && ch <= 0xdfff) || ch == 0xfffe
                    || ch == 0xffff || (ch >= 0x007f && ch <= 0x0084)
                    || (ch >= 0x0086 && ch <= 0x009f) || (ch >= 0xfdd0 && ch <= 0xfdef))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Only single digits 1 to 9 are recognised, so "$10" is "$1" followed by a literal "0".
     */
    private static Pattern substitutionPattern = Pattern
                                                       .compile("\\$([1-9])");

    /**
     * Substitute the substrings in the provided pattern with
     * the strings in the replacement string array.
     * 
     * @param pattern the pattern with substrings in one and more dollar symbol and
     *        a number starting with 1 (e.g. $1) to be replaced.
     * @param replacement the string array to provide substrings.  The index of
     *                    the number minus one in the pattern is the index in 
     *                    the array of the string to be replaced with.  For example,
     *                    if $1 and $2 are in the pattern, then replacement[0] 
     *                    and replacement[1] are the strings to replace $1 and $2, 
     *                    respectively.
     *
     */
    public static String substitute(final String pattern,
            final String[] replacement)
    {
        Matcher matcher = substitutionPattern.matcher(pattern);
        StringBuffer buf = new StringBuffer();
        while (matcher.find())
        {
            final String replacementIndex = matcher.group(1);
            // The digit is 1-based; a digit beyond the array length throws
            // ArrayIndexOutOfBoundsException.
            String replaceStr = replacement[Integer.parseInt(replacementIndex) - 1];
            // Backslash is escaped before dollar so the backslashes added for "$" are not doubled
            // again; appendReplacement then writes the value literally.
            replaceStr = StringSubstitutionEngine.replaceAll(replaceStr, "\\",
                    "\\\\");
            replaceStr = StringSubstitutionEngine.replaceAll(replaceStr, "$",
                    "\\$");
            matcher.appendReplacement(buf, replaceStr);
        }
        matcher.appendTail(buf);
        final String result = buf.toString();
        return result;
    }

    /**
     * This method is used as a safer alternative to
     * the build-in replaceAll method.  java.util.regex.Matcher.appendReplacement
     * interprets the backslash as escape character and the dollar sign as a group
     * reference, so replacing with strings containing them may fail there.
     * This method replaces literal text only.
     *
     * @param text the source text where one wants to replace substrings
     * @param pattern the substrings to be replaced
     * @param replace the substrings to replace the pattern with.
     * @return the text with every occurrence of pattern replaced
     *
     */
    public static String replaceAll(final String text, final String pattern,
            final String replace)
    {
        int start = 0;
        int end = 0;
        StringBuilder result = new StringBuilder();
        boolean foundMatch = false;

        // An empty pattern would match at every position and never advance, so the text is
        // returned as is.
        if (pattern.length() == 0)
        {
            return text;
        }
        while (true)
        {
            end = text.indexOf(pattern, start);
            if (end < 0)
            {
                if (!foundMatch)
                {
                    // With no match the original instance is returned with no copy made.
                    return text;
                }
                result.append(text.substring(start));
                return result.toString();
            }
            foundMatch = true;
            result.append(text.substring(start, end));
            result.append(replace);
            // The search continues after the replaced text, so text that was put in is never
            // searched again, e.g. replacing "a" with "aa" in "aa" gives "aaaa".
            start = end + pattern.length();
        }
    }

    public static String removeCStyleComments(final String text)
    {
        return CSTYLE_CMNT_PATTERN.matcher(text).replaceAll("");
    }
}
