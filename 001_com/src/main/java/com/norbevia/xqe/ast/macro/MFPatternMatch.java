package com.norbevia.xqe.ast.macro;

/**
 * Checks strings against a restricted pattern: an optional leading "!" to negate, an optional "^"
 * or "$" anchor, and literal text. Metacharacters must be escaped with a backslash.
 */
public class MFPatternMatch
{

	
	String pattern;
	boolean negate=false;
	boolean atStart=false;
	boolean atEnd=false;
	
	final char[] metaCharacters={'\\', '|', '(', ')', '[', '{', '^','$', '*', '+', '.', '?','!'};

	boolean isMetaCharacter( Character c )
	{
		for( char metaChar: this.metaCharacters )
		{
			if( c.equals(metaChar) )
				return true;
		}
		return false;
	}

	void parsePattern(String str)
	{
		boolean error = false;
		int i, len;
		char c;
		len = str.length();
		StringBuilder newPattern = new StringBuilder();
		for( i = 0; (i < len) && !error; i++ )
		{
			c = str.charAt(i);
			switch( c )
			{
			// "!" is only valid as the first character; anywhere else it is an error, even when
			// escaped intent is unclear.
			case '!':
				if( i == 0 )
				{
					negate = true;
				}
				else
				{
					error = true;
				}
				break;

			case '^':
				// "^" is allowed only first, or second right after a leading "!"; e.g. "!^ab"
				// means does not start with "ab".
				if( (negate && (i == 1)) || (!negate && (i == 0)) )
				{
					atStart = true;
				}
				else
				{
					error = true;
				}
				break;

			// "$" is allowed only as the last character, so an escaped "\$" is needed for a
			// literal dollar elsewhere.
			case '$':
				if( (i + 1) == len )
				{
					atEnd = true;
				}
				else
				{
					error = true;
				}
				break;

			case '\\':
				if( (i + 1) == len )
				{
					/*
					 * The last character is a backslash
					 */
					error = true;
				}
				else
				{
					// The escaped character is consumed here, so the loop skips it; "\." adds a
					// literal ".".
					i++;
					char nextChar = str.charAt(i);

					if( isAlphaNumeric(nextChar) )
					{
						/*
						 * We don't know if the user intended to use a wildcard
						 * sequence in their pattern string eg, \d, \s, etc. For
						 * safety, we will return an error.
						 */
						error = true;
					}
					else
					{
						/*
						 * This is marked as an escape sequence so we are safe
						 * to put the punctuation character into the pattern
						 */
						newPattern.append(nextChar);
					}
				}
				break;
			default:
			{
				if( isMetaCharacter(c) )
				{
					/*
					 * If we have got this far then the character is an
					 * unescaped meta character. We do not know what the user
					 * intended - to use a pattern or to do a character match -
					 * so return an error
					 */
					error = true;
				}
				else
				{
					/*
					 * This is a plain text character so we can safely include
					 * it in the pattern
					 */
					newPattern.append(c);
				}
			}
			}

		}

		if( error )
		{
			String msg="The macro functions contains a bad search pattern";
			// Any error rejects the whole pattern and leaves the pattern field unchanged.
			throw new RuntimeException(msg);
		}
		pattern = newPattern.toString();
	}

	boolean passesPattern(String str)
	{
		int offsets[]= new int[2];
		boolean matches = getPatternOffsets(str,offsets);
		if( this.negate )
		{
			return( !matches );
		}
		return matches;
	}

	boolean getPatternOffsets(String str, int[] offsets) 
	{
		int findPos = 0;
		int findIndex;
		int start = -1;
		int end = -1;

		// An empty pattern matches at position 0, so "" matches every string and "^$" matches only
		// the empty string.
		if( pattern.length() == 0 )
			findIndex = 0;
		else
			findIndex = str.indexOf(pattern,findPos);
		boolean matches = true;
		if( findIndex == -1 )
			matches = false;

		if( matches && atStart )
		{
			if( findIndex != 0 )
				matches = false;
		}

		if( matches && atEnd )
		{
			if( atStart )
			{
				// With both anchors the whole string must equal the pattern.
				if( str.equals(pattern) )
				{
					start = findIndex;
					end = findIndex + pattern.length();
				}
				else
					matches = false;
			}
			else
			{
				// Need to do a substring search backwards eg, stringWanted is
				// at the end of the target string
				String lastPart = str.substring( str.length()-pattern.length() );
				if( lastPart.equals(pattern) )
				{
					start = str.length() - pattern.length();
					end = str.length();
				}
				else
					matches = false;
			}
		}
		else if( matches )
		{
			start = findIndex;
			end = findIndex + pattern.length();
		}
		// Offsets are -1,-1 when there is no match; otherwise they are start inclusive and end
		// exclusive, e.g. "ab" in "xab" gives 1,3.
		offsets[0] = start;
		offsets[1] = end;
		return matches;
	}

	private boolean isAlphaNumeric(char c)
	{
		String alphaNumChars = "abcdefghijklmnopqrstuvwxyz1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		return (alphaNumChars.indexOf(c) >= 0);
	}
	
	
}
