package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.MetadataUtil;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * This class is a parser for unique names. In particular it handles escaped
 * right square brackets (']]') inside identifiers: <br>
 * e.g.
 * [aa].[00[aBC]]xx] <br>
 */

public class UniqueNameParser
{
	private static final int LENGTHDOTSEPS=3;
	private static final String RIGHT_SQUARE_BRACKET="]";
	private static final String LEFT_SQUARE_BRACKET="[";
	public static final String ESCAPED_RIGHT_SQUARE_BRACKET="]]";
	private static final String RIGHT_DOT_AND_LEFT_SQUARE_BRACKET="].&[";
	private static final String RIGHT_DOT_LEFT_SQUARE_BRACKET="].[";
	
	/**
	 * Parse the unique name to really show the last identifier. For dates, the
	 * unique name may look like this: [DateToShip].&[2002].&[June].&[03] This
	 * method would return "03", that means the date 06/03/2002.
	 * 
	 * @param uniqueName
	 * @return The last identifier in the unique name.
	 */
	
	public static String parseLastIdentifier(String uniqueName) throws UniqueNameParserException
	{
			
		// The "].&[" key form is tried first because every "].&[" also contains "].[" only partly,
		// and its separator is one character longer, which changes the offset added below.
		int beginIndex = uniqueName.lastIndexOf(RIGHT_DOT_AND_LEFT_SQUARE_BRACKET); // [DateOfShipping].&[2003].&[June].[20]
		int lengthSeparator = 4;
		
		if (uniqueName.lastIndexOf(RIGHT_DOT_LEFT_SQUARE_BRACKET) > beginIndex)
		{
			beginIndex = uniqueName.lastIndexOf(RIGHT_DOT_LEFT_SQUARE_BRACKET); // [Customer].[name]
			lengthSeparator = LENGTHDOTSEPS;
		}
		
		if (beginIndex < 0)
		{
			beginIndex = uniqueName.lastIndexOf(LEFT_SQUARE_BRACKET) ; // [name]
			if (beginIndex >= 0)
			{
				beginIndex++;
			}
			else
			{
				beginIndex = 0;
			}
		}
		else
		{
				// Moves past the separator so the result starts on the first character inside the
				// last bracket pair, e.g. "[Customer].[name]" gives 7 + 3 = 10.
				beginIndex+=lengthSeparator;
		}
		int endIndex = uniqueName.length();
		
		// Only one trailing "]" is dropped; a name with no closing bracket is returned up to its
		// end.
		if ( uniqueName.endsWith(RIGHT_SQUARE_BRACKET) )
		{
			endIndex-- ;
		}
		return uniqueName.substring(beginIndex, endIndex);
	}

	
	/**
	 * Parse the unique name to really show the last identifier. For dates, the
	 * unique name may look like this: [DateToShip].&[2002].&[June].&[03] This
	 * method would return "03", that means the date 06/03/2002.
	 * </p>
	 * This method handles the unique names already containing escaped sequences. Meaning ']]' in unique 
	 * name.  
	 * 
	 * @param uniqueName
	 * @return The last identifier in the unique name.
	 */
	public static String parseLastIdentifierWithEscapedRightSquareBracket(String uniqueName)
	{
		
		String uniqueNameTobeParsed=uniqueName;
		
		int beginIndex = uniqueNameTobeParsed.lastIndexOf(RIGHT_DOT_AND_LEFT_SQUARE_BRACKET); // [DateOfShipping].&[2003].&[June].[20]
		int lengthSeparator = 4;
		
		if (uniqueNameTobeParsed.lastIndexOf(RIGHT_DOT_LEFT_SQUARE_BRACKET) > beginIndex)
		{
			beginIndex = uniqueNameTobeParsed.lastIndexOf(RIGHT_DOT_LEFT_SQUARE_BRACKET); // [Customer].[name]
			lengthSeparator = LENGTHDOTSEPS;
		}
		
		if (beginIndex < 0)
		{
			// get the number of escaped right bracket
			int rightSquareBracketCount=StringUtils.countMatches(uniqueNameTobeParsed, ESCAPED_RIGHT_SQUARE_BRACKET) ;
			// remove the last escaped right square bracket.
			String substr=uniqueNameTobeParsed;
			// Each escaped "]]" is taken to add one extra "[" that must be stepped back over; the
			// text is cut just after the second-to-last "[" once per "]]", so the "[" found
			// afterwards is the one that opens the last identifier.
			for(int i=0;i<rightSquareBracketCount;i++)
			{
				// The inner lastIndexOf finds the last "[", and the outer one searches strictly
				// before it; if there is none, -1 plus 1 gives 0 and the next substring is empty.
				int index=substr.lastIndexOf(LEFT_SQUARE_BRACKET, substr.lastIndexOf(LEFT_SQUARE_BRACKET)-1)+1;
				substr=substr.substring(0, index);
			}
			beginIndex = substr.lastIndexOf(LEFT_SQUARE_BRACKET) ; // [name]
			if (beginIndex >= 0)
			{
				beginIndex++;
			}
			else
			{
				beginIndex=0;
			}
		}
		else
		{
				beginIndex+=lengthSeparator;
		}
		// shift the begin index by the escaped brackets that are collapsed in front of it
		beginIndex-=StringUtils.countMatches(uniqueNameTobeParsed.substring(0, beginIndex), ESCAPED_RIGHT_SQUARE_BRACKET);
		uniqueNameTobeParsed=uniqueNameTobeParsed.replaceAll(ESCAPED_RIGHT_SQUARE_BRACKET, RIGHT_SQUARE_BRACKET);
		int endIndex = uniqueNameTobeParsed.length();
		if ( uniqueNameTobeParsed.endsWith(RIGHT_SQUARE_BRACKET) )
		{
			endIndex-- ;
		}
		
		return uniqueNameTobeParsed.substring(beginIndex, endIndex);
	}
	
	
	
	
	
	/**
	 * This parser parses the given unique name and gives back an ordered list.
	 * Escaped brackets are unescaped after parsing.
	 * 
	 * @param aUniqueName
	 *            UniqueName that should be parsed
	 * @return List of entries
	 * @throws UniqueNameParserException
	 *             In case a unique name is not really valid
	 */
	public static String[] parse(String aUniqueName) throws UniqueNameParserException
	{
		return parse(aUniqueName, -1);
	}

	/**
	 * Returns the first identifier in the unique name.
	 * @param aUniqueName
	 * @return the first identifier in the unique name.
	 * @throws UniqueNameParserException
	 */
	public static String parserFirstIdentifier(String aUniqueName) throws UniqueNameParserException
	{
		String[] result=parse(aUniqueName, 1);
		if(result!=null&&result.length>0)
		{
			return result[0];
		}
		else
		{
			return null;
		}
	}
	/**
	 * This parser parses the given unique name and gives back an ordered list.
	 * Escaped brackets are unescaped after parsing.
	 * 
	 * @param aUniqueName
	 *            UniqueName that should be parsed
	 * @param count
	 *            Number of entries that should be parsed. In case this is -1
	 *            the count is grabbed from the unique name itself.
	 *            In case of -1 the string is scanned until end is reached.
	 * @return List of entries
	 * @throws UniqueNameParserException
	 *             In case a unique name is not really valid
	 */
	public static String[] parse(String aUniqueName, int count) throws UniqueNameParserException
	{
		return parse(aUniqueName, count, true);
	}

	public static String[] parseNoThrow(String aUniqueName)
	{
		try
		{
			return parse(aUniqueName, -1, false);
		}
		catch (UniqueNameParserException e)
		{
			// Returns null instead of throwing, so callers must test for null.
			return null;
		}
	}

	private static String[] parse(String aUniqueName, int count, boolean throwException)
			throws UniqueNameParserException
	{
		int pointer = 0;
		String uniqueName = aUniqueName.trim();

		// A return of 0 from nextChar means end of input, so a name that is empty after trim is
		// reported as an error.
		char ch = nextChar(pointer++, uniqueName);

		if (ch == 0)
		{
			return handleError(XQEMessageKeys.UNP_UNIQUE_NAME_EMPTY, uniqueName, throwException);
		}

		String alias = null;

		if (ch != '[')
		{
			if (MetadataUtil.isIdForPackage(uniqueName))
			{
				// The unique name begins with a package tag
				int end = uniqueName.indexOf('[');
				// The alias stops one character before the first "[", dropping the separator
				// between the package tag and the bracketed part; it becomes the first entry of
				// the result.
				alias = uniqueName.substring(0, end - 1);
				uniqueName = uniqueName.substring(end);
				pointer = 0;
				ch = nextChar(pointer++, uniqueName);
			}
			if (ch != '[')
				return handleError(XQEMessageKeys.UNP_UNEXPECTED_CHAR, ch, throwException);
		}

		StringBuilder str = null;
		ArrayList<String> names = new ArrayList<String>();

		if (alias != null)
			names.add(alias);

		int counter = 0;

		// With count set, the loop stops after that many entries, and text left after them is not
		// checked.
		while ((ch != 0) && (count == -1 || counter < count))
		{
			if (str == null)
			{
				if (ch == '[')
				{
					str = new StringBuilder("");
				}
				else if (ch == '&')
				// key marker, e.g.
				// [Sales Fact 1997].[Store Sqft].&[22478]
				{
					// The increment and decrement cancel, so a "&" key marker is skipped and adds
					// no entry.
					counter++;
					counter--;
				}
				else if (ch == '.')
				{
					// A "." outside brackets adds an empty entry, e.g. "[a]..[b]" yields "a", "",
					// "b".
					names.add("");
					counter++;
					str = null;
				}
				else
					return handleError(XQEMessageKeys.UNP_UNEXPECTED_CHAR, ch, throwException);
			}
			else
			{
				if (ch == ']')
				{
					// This is a look-ahead only; the pointer advances past the next character only
					// if there is one, so "]" at the very end closes the identifier without
					// reading past the string.
					ch = nextChar(pointer, uniqueName);
					if (ch == 0)
					{
						names.add(str.toString());
						counter++;
						str = null;
					}
					else
					{
						pointer++;

						if (ch == ']')
						{
							// "]]" inside brackets is an escaped bracket, so a single "]" is kept
							// and the identifier goes on.
							str.append(ch);
						}
						else if (ch == '.')
						{
							names.add(str.toString());
							counter++;
							str = null;
						}
						else
							return handleError(XQEMessageKeys.UNP_UNEXPECTED_CHAR, ch, throwException);
					}
				}
				else
					str.append(ch);
			}

			ch = nextChar(pointer, uniqueName);

			if (ch != 0)
				pointer++;
		}

		// An identifier still open at the end means its closing "]" was missing.
		if (str != null)
			return handleError(XQEMessageKeys.UNP_UNEXPECTED_ID_END, uniqueName, throwException);

		String[] result = names.toArray(new String[names.size()]);

		return result;
	}

	private static char nextChar(int pointer, String uniqueName)
	{
		if (pointer == uniqueName.length())
		{
			return 0;
		}
		else
		{
			return uniqueName.charAt(pointer);
		}
	}

	private static String[] handleError(IMessageKey.Param1 msg, String uniqueName, boolean throwException)
			throws UniqueNameParserException
	{
		if (throwException)
			throw new UniqueNameParserException(msg, uniqueName);
		else
			return null;
	}

	private static String[] handleError(IMessageKey.Param1 msg, char ch, boolean throwException)
			throws UniqueNameParserException
	{
		// When no exception is wanted, null is returned and the character is never turned into a
		// string.
		if (throwException)
			return handleError(msg, Character.toString(ch), throwException);
		else
			return null;
	}

	
	/**
	 * <p> Replaces the occurrences of ] ] with ] 
	 * @param identifier Identifier of a unique name 
	 * @return New identifier with no escaped sequences. ]]->]
	 */
	public static String undoEscapedSquareBracket(String identifier)
	{
		String newIndentifier=identifier.replaceAll("]]", "]");
		return newIndentifier;
	}
	
	
	/**
	 * <p> Escapes ']' in identifier string.
	 * Each ']' is escaped as ']]' in the unique name.
	 */
	public static String escapeSquareBrackets(final String identifier)
	{
		if (identifier.contains("]"))
		{
			// Doubling every "]" is the inverse of undoEscapedSquareBracket, so an identifier can
			// be built into a unique name and read back unchanged.
			return identifier.replaceAll("]", "]]");
		}
		
		return identifier;
	}
}
