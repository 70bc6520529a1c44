package com.ibm.cubeservices.mdx.common;

import java.util.Vector;

/**
 * Splits and extracts parts of qualified names such as [a.b].[c] or a.b.c, where a doubled ]]
 * inside brackets stands for a literal ].
 */
public class StringUtils
{
  private final static char BRACKET_CHAR = '[';
  private final static char DOT_CHAR     = '.';
  
  /** Parses a fully qualified name for the parts. Parts can be of the form
      [a.b].[c.d] or a.b.c.d. An array of strings is returned with each
      token separated in the string array.
      @param name a fully qualified name.
      @return an array of strings for each part.
      @exception SyntaxException thrown if incorrect syntax encountered.
   */  public static String[] ParseQualifiedName(String name)
    throws SyntaxException
  {
    String[] identifiersArray = null;
    // A null name throws NullPointerException here. An empty or all-whitespace name yields an
    // empty array.
    int length = name.length();
    int currentCharIndex = 0;
    Vector identifiersVector = new Vector();
    char currentChar = ' ';
    StringBuffer sb = new StringBuffer();
    
    while (currentCharIndex < length) 
    {
      /* ignore any white space */
      while (currentCharIndex < length) 
      {
        currentChar = name.charAt(currentCharIndex);
        if (!Character.isWhitespace(currentChar))
          break;
        currentCharIndex++;
      }
      if (currentCharIndex >= length)
        break;

      /* next character should be either a '[' or a valid identifier character */
      if (currentChar == BRACKET_CHAR)
      {
        // The helper expects the index just past the '[' and returns the index just past the
        // closing ']'.
        currentCharIndex++; /* cause the '[' isn't needed anymore */
        // The helper appends the part to identifiersVector and clears sb, so sb is empty again
        // before the next part starts.
        currentCharIndex = getBracketedIdentifier(name, currentCharIndex, sb, identifiersVector);
      }
      else
        currentCharIndex = getIdentifier(name,
          currentCharIndex, sb, identifiersVector);

      /* finished processing the string */
      if (currentCharIndex == length)
        break;

      /* if '.' then more names else some other character. must get rid of
      * spaces first */

      for (; currentCharIndex < length; currentCharIndex++) 
      {
        // Only whitespace may come between a part and its '.'. Any other character means two parts
        // are not separated by a dot.
        currentChar = name.charAt(currentCharIndex);
        if (currentChar == DOT_CHAR) 
        {
          // A trailing '.' ends the loop without adding an empty part, so "a." gives just ["A"].
          currentCharIndex++; /* skip . */
          break;
        }
        else if (!Character.isWhitespace(currentChar))
          throw new SyntaxException(name);
      }

    }

    // Unbracketed parts come back upper-cased and bracketed parts keep their case, e.g. "ab.[Cd]"
    // gives ["AB", "Cd"].
    identifiersArray = new String[identifiersVector.size()];
    identifiersVector.copyInto(identifiersArray);
    return identifiersArray;
  }

  /** Determines if the last name is a simple name or not. If it is a simple
      name, then it is returned. Otherwise a null is returned.
      @param name a fully qualified name.
      @return last name if simple name else null is returned.
   */
  public static String getSimpleName(String name)
  {
    int length = name.length();
    int lastBracketIndex = -1;
    char currentChar = ' ';

    for (int currentCharIndex = 0; currentCharIndex < length; currentCharIndex++)
    {
      currentChar = name.charAt(currentCharIndex);
      if (currentChar == BRACKET_CHAR)
      {      
        lastBracketIndex = currentCharIndex;
      }
    }

    // This assumes the name ends in ']'. The last character is always dropped, e.g. "[a].[b]"
    // gives "b". With no '[' at all, index 0 is used, so "abc" gives "ab". An empty name throws
    // StringIndexOutOfBoundsException.
    String simpleName = name.substring(lastBracketIndex+1,name.length()-1);

    /* if brackets contained, then not simple name */
    if (simpleName.indexOf(BRACKET_CHAR) >= 0 ||
        simpleName.indexOf(']') >= 0)
    {
      return null;
    }
    
    return simpleName;  
  }
  
  /** Returns the last bracketed part of a qualified name, with any
      escaped ]] reduced to ]. If the name does not end in a bracketed
      part, null is returned.
      @param name a fully qualified name.
      @return last name of qualified name, or null.
   */
  public static String getLastName(String name)
  {
    int length = name.length();
    int left = length-1;
    int currentCharIndex = 0;
    int fromIdx = 0;
    int lastBracketIndex = -1;
    int escapeIdx = -1;
    char currentChar = ' ';
    boolean seenOpenBracket = false;
    boolean seenDotBracked = false;
    
    while (currentCharIndex < length)
    {
      currentChar = name.charAt(currentCharIndex);
      // Once a '[' is seen, this looks ahead for "].[", the boundary between bracketed parts. The
      // left > 2 guard keeps the three-character substring inside the string.
      if (seenOpenBracket && left > 2)
      {
        String delim = name.substring(currentCharIndex,currentCharIndex+3);
        if (delim.equals("].["))
        {
          seenDotBracked = true;
          left -= 3;
          currentCharIndex += 3;
          // This marks the '[' of the newly started part, so its text begins just after this
          // index.
          lastBracketIndex = currentCharIndex-1;
          continue;
        }
        else
        {
          if (!seenDotBracked && currentChar == BRACKET_CHAR &&
              name.charAt(currentCharIndex-1) == DOT_CHAR)
            lastBracketIndex = currentCharIndex;
          left -= 1;
          currentCharIndex += 1;
          continue;
        }
      }
      // After the first "].[" is seen, later '[' characters are part of the text and no longer
      // move the start index.
      if (!seenDotBracked && currentChar == BRACKET_CHAR)
      {
        seenOpenBracket = true;
        lastBracketIndex = currentCharIndex;
      }
      left -= 1;      
      currentCharIndex += 1;
    }
    
    /* return last name if simple name */
    if (seenOpenBracket && 
        name.charAt(length-1) == ']')
    {      
      // Example: "[a].[b]]c]" starts the last part after index 4 and gives "b]]c", which the loop
      // below reduces to "b]c".
      String lastName = name.substring(lastBracketIndex+1,length-1);
      
      /* If there are any ]] occurrences, then de-escape them */
      while ((escapeIdx = lastName.indexOf("]]",fromIdx)) >= 0)
      {
        // Resuming one past the kept ']' means "]]]]" becomes "]]" and not "]".
        fromIdx = escapeIdx+1;
        lastName = 
          lastName.substring(0,escapeIdx) + "]" +
          lastName.substring(escapeIdx+2);
      }
      return lastName;
    }
        
    return null;
  }

  private static int getBracketedIdentifier(String name,
    int currentCharIndex, StringBuffer sb, Vector identifiersVector)
    throws SyntaxException
  {
    int length = name.length();

    boolean identifierFinish = false;
    char currentChar = ' ';

    while (!identifierFinish && currentCharIndex < length) 
    {
      currentChar = name.charAt(currentCharIndex);
      
      /* if a ] found, then either closing bracket or part of the identifier. 
      * If part of the identifier, then found another ] immediately after */
      if (currentChar == ']') 
      {
        // A ']' that is the last character closes the part, because no second ']' can follow it.
        if (currentCharIndex+1 < length)
        {
          int nextChar = (int)name.charAt(currentCharIndex+1);
          if (nextChar == ']')
          {        
            sb.append(currentChar);
            // The pair ]] adds a single ']'. Together with the increment below, both characters
            // are consumed.
            currentCharIndex++; /* skip the next ] */
          }
          else
            identifierFinish = true;
        }
        else
          identifierFinish = true;
      }
      else
        sb.append(currentChar);
      currentCharIndex++;
    }

    // Reaching the end without a closing ']' is a syntax error, e.g. "[abc".
    if (identifierFinish)
    {
      identifiersVector.addElement(sb.toString());
      sb.setLength(0);
      return currentCharIndex;
    }
    else
      throw new SyntaxException(name);
  }

  private static int getIdentifier(String name, int currentCharIndex,
    StringBuffer sb, Vector identifiersVector)
    throws SyntaxException
  {
    int length = name.length();
    
    // The caller guarantees currentCharIndex < length. The loop bound <= length lets the end of
    // the string close the last identifier.
    char currentChar = name.charAt(currentCharIndex);
    while (currentCharIndex <= length)
    {
      if (Character.isWhitespace(currentChar) ||
        currentChar == DOT_CHAR ||
        currentCharIndex == length)
      {
        identifiersVector.addElement(sb.toString());
        sb.setLength(0);
        return currentCharIndex;
      }
      boolean isAlpha = Character.isLetterOrDigit(currentChar);
        
      // Only letters, digits, '$' and '_' are allowed. Other characters, such as a stray ']', are
      // rejected.
      if (!isAlpha && currentChar != '$' && currentChar != '_')
        throw new SyntaxException(name);
      sb.append(Character.toUpperCase(currentChar));
      currentCharIndex++;
      // At the end, currentChar keeps its old value, and the index test on the next pass ends the
      // identifier.
      if (currentCharIndex < length)
        currentChar = name.charAt(currentCharIndex);
    }
    return currentCharIndex;
  }
}
