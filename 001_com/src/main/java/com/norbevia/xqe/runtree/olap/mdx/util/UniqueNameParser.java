/*
 * Splits an MDX-style unique name such as "[Time].[2020].&[7]" into its identifiers, or returns
 * only the last identifier of such a name. parse walks the trimmed name one character at a time
 * through a cursor shared by nextChar and peekChar. Bracketed identifiers may contain dots, and a
 * doubled "]]" inside them yields a single "]". Malformed input ends in a
 * UniqueNameParserException raised by throwException.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.ArrayList;

public class UniqueNameParser {

    /**
     * Cursor state that parse resets on each call; nextChar and peekChar read it.
     */
    private String uniqueName;
    private int pointer;
    private static String ampersandSeparator = "].&["; // $NON-NLS-1$
    private static String bracketSeparator = "].["; // $NON-NLS-1$

    static public String parseLastIdentifier(String uniqueName) {
        if (uniqueName == null) {
            return uniqueName;
        }
        // The later of the two separators wins; for "[A].[B].&[7]" "].&[" is at 6 and "].[" at 2,
        // so the name starts at 6 + 4 = 10 and yields "7".
        int beginIndex = uniqueName.lastIndexOf(ampersandSeparator);
        int lengthSeparator = ampersandSeparator.length();
        if (uniqueName.lastIndexOf(bracketSeparator) > beginIndex) {
            beginIndex = uniqueName.lastIndexOf(bracketSeparator);
            lengthSeparator = bracketSeparator.length();
        }

        // With no separator, "[Sales]" yields "Sales" and a bare "Sales" is returned whole.
        if (beginIndex < 0) { // there is a possibility that this is a single
                              // bracket name
            // Locate the last "["
            beginIndex = uniqueName.lastIndexOf("[");
            if (beginIndex >= 0) {
                beginIndex += 1;
            } 
            else {
                beginIndex = 0;
            }
        } 
        else {
            beginIndex += lengthSeparator;
        }
        int endIndex = uniqueName.length();
        // Only a trailing bracket is dropped, so an unclosed "[Sales" yields "Sales".
        if (uniqueName.endsWith("]")) {
            endIndex -= 1;
        }
        return uniqueName.substring(beginIndex, endIndex);
    }

    public String[] parse(String theUniqueName) throws UniqueNameParserException {
        StringBuilder name = null;
        this.pointer = 0;
        this.uniqueName = theUniqueName.trim();
        
        ArrayList<String> names = new ArrayList<String>();
        char ch = nextChar();
        // A name that is empty after trimming is rejected before any parsing.
        if(ch == '\0') {
            throwException("X01512"); //$NON-NLS-1$
        }
        boolean delimitedIdent = false;
        while (ch != '\0') {
            if (name == null) {
                // Starting a new constituent
                name = new StringBuilder(""); //$NON-NLS-1$
                // The opening bracket itself is not stored; it only switches on delimited mode.
                if (ch == '[') {
                    delimitedIdent = true;
                }
                else if (ch == '&' && peekChar() == '[') {
                    // Key marker '&' before a delimited identifier, discard
                    name = null;
                }
                else {
                    name.append(ch);
                    delimitedIdent = false;
                }
            }
            else {
                if (ch == ']') {
                    // Inside brackets, the character after "]" decides what happens: end of input
                    // or "." closes the identifier, another "]" is an escaped bracket, and
                    // anything else is reported with that character.
                    if (delimitedIdent) {
                        ch = nextChar();
                        if(ch == '\0') {
                            names.add(name.toString());
                            name = null;
                            delimitedIdent = false;
                        }
                        else if (ch == ']') {
                            name.append(ch);
                        }
                        else if (ch == '.') {
                            names.add(name.toString());
                            name = null;
                            delimitedIdent = false;
                        }
                        else {
                            throwException("X01513", ch); //$NON-NLS-1$
                        }
                    }
                    else {
                        // Outside brackets a "]" is kept as an ordinary character.
                        name.append(ch);
                    }
                }
                else if (ch == '.') {
                    // A dot inside brackets is part of the name; outside it ends the current
                    // identifier, so "a.b" yields "a" and "b".
                    if (delimitedIdent) {
                        name.append(ch);
                    }
                    else {
                        names.add(name.toString());
                        name = null;
                    }
                }
                else {
                    name.append(ch);
                }
            }
            ch = nextChar();
            // If we have consumed the last character then complete the current
            // constituent.
            // If ch==0 and we are in the middle of a delimited identifier
            // raise an error
            if ((ch == '\0' && name != null)) {
                // Reaching the end while a bracket is still open, as in "[abc", is an error.
                if(delimitedIdent){
                    throwException("X01512"); //$NON-NLS-1$
                }
                names.add(name.toString());
                name = null;
                delimitedIdent = false;
            }
        }
        // Make sure it is consistent
        if (name != null){
            throwException("X01512"); //$NON-NLS-1$
        }
        // Ok, we have a list, return it.
        String[] result = names.toArray(new String[] {});
        return result;
        
    }

    /**
     * Char 0 is the end marker, so a NUL inside the name would also stop parsing.
     */
    private char nextChar() {
        if (pointer == uniqueName.length()) {
            return 0;
        }
        else {
            return uniqueName.charAt(pointer++);
        }
    }

    /**
     * Looks ahead without moving the cursor, so the "[" after "&" is still read next.
     */
    private char peekChar() {
        if (pointer == uniqueName.length()) {
            return 0;
        }
        return uniqueName.charAt(pointer);
    }
    
    private void throwException(String msg) throws UniqueNameParserException{
        // The placeholder character is ignored because only X01513 uses the character argument.
        throwException(msg, 'a');
    }
    
    private void throwException(String msg, char ch) throws UniqueNameParserException{
        // The reference comparison matches because callers here pass the same interned literal.
        if(msg == "X01513") { //$NON-NLS-1$
            throw new UniqueNameParserException(msg, new String[] {ch + ""}); //$NON-NLS-1$
        }
        else {
            throw new UniqueNameParserException(msg);
        }
    }
}
