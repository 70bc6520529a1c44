package com.ibm.jndisp.util;

import com.ibm.jndisp.JNDICommonUtils;
import com.ibm.jndisp.message.JNDIMessageHandler;

import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string into pieces whose encoded byte length does not exceed splitSize.
 */
public class StringSplitter extends JNDICommonUtils
{
    private final String stringToSplit;
    private final String encoding;
    private final int splitSize;
    private String[] strings;

    /**
     * @param stringToSplit
     * @param encoding
     * @param splitSize
     */
    public StringSplitter(String stringToSplit, String encoding, int splitSize)
    {
        this.stringToSplit = stringToSplit;
        this.encoding = encoding;
        this.splitSize = splitSize;
    }

    /**
     * Splits the string; the result is available from getStrings().
     */
    public void processString() throws UnsupportedEncodingException
    {
        // Null, empty and short inputs are settled here, and long whitespace runs are rejected
        // before splitting.
        if (handleSimpleString() )
            return; 
        // respect the splitSize it is comprised of bytes in the given encoding
        StringCharacterIterator iter = new StringCharacterIterator(stringToSplit);
        StringBuffer buf = new StringBuffer(splitSize);
        // get the first character
        char c = iter.current();
        // step through the String char by char and build up the bytes
        if (c == CharacterIterator.DONE) {
        	// an empty string yields a single empty piece
            strings = new String [] {""} ;
            return;
        }
        
        int currentByteLength = 0;
        
        List<String> stringList = new ArrayList<String>();
        // Invariant: buf holds the current piece and currentByteLength is its encoded size. Each
        // char is encoded alone (a surrogate pair together), so encodings with shift state may
        // count differently from the whole string.
        while (c != CharacterIterator.DONE) {
            // figure out how many bytes a particular character is
        	int charByteLen = charByteLength(iter);
        	// if a single char is bigger than the splitSize it can't be handled so throw
        	if (charByteLen > splitSize)
        	{
                String msg = messageHandler.get(JNDIMessageHandler.STRING_SPLITTER_TOO_BIG, new String[] {String.valueOf(c)});
                throw new RuntimeException(msg);
            }
        	// if before adding the current character we are still under we can add it
            if (currentByteLength <= splitSize) {
               buf.append(c);
               currentByteLength += charByteLen;
            }
            // check to see if we are over so we can split
            if (currentByteLength > splitSize) {
            		// decrease the length of the byte count for each char until we are back under the splitSize
            		while (currentByteLength > splitSize) {
                        int stringLength = buf.length();
                        charByteLen = charByteLength(iter);
                        // put the iterator back to the last place we could use that is considered less than splitSize
                        buf.delete(stringLength - 1, stringLength);
                        // Stepping the iterator back means the removed char is read again by
                        // next() and starts the next piece.
                        c = iter.previous();
                        currentByteLength -= charByteLen;
                    }
            		// don't end a piece with spaces; step back so they start the next piece
                    while (c == ' ')
                    {
                        int stringLength = buf.length();
                        charByteLen = (""+c).getBytes(encoding).length;
                        // put the iterator back to the last place we could use and try again
                        buf.delete(stringLength - 1, stringLength);
                        c = iter.previous();
                        currentByteLength -= charByteLen;
                        // A piece made only of spaces cannot be split without ending in a space,
                        // so it is rejected.
                        if (currentByteLength <= 0 || c == CharacterIterator.DONE )
                        {
                        	String msg = messageHandler.get(JNDIMessageHandler.STRING_SPLITTER_SPACES);
                            throw new RuntimeException(msg);
                        	
                        }
                    }
                    // we have hit a good spot for a split to the string buffer
                    stringList.add(buf.toString());
                    // reset the string and the byte length
                    buf = new StringBuffer(splitSize);
                    currentByteLength = 0;
               }
            // get the next character
            c = iter.next();
            }
        // add the last characters
        stringList.add(buf.toString());
        // Example: "abcdef" in ASCII with splitSize 4 gives {"abcd", "ef"}.
        strings = stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Handles null, empty and short strings, and rejects strings with too many
     * consecutive whitespace characters, before any splitting.
     * returns true if we can skip processing
     * @throws UnsupportedEncodingException
     */
    protected boolean handleSimpleString() throws UnsupportedEncodingException
    {
        if (stringToSplit == null) {
            strings = new String[0];
            return true;  // early return
        } else if (stringToSplit.length() == 0) {
            strings = new String[] {""};
            return true;  // early return
        } else if (stringToSplit.getBytes(encoding).length <= splitSize) {
            strings = new String [] {stringToSplit};
            return true; // early return
        } else if (stringToSplit.matches(".*\\s{" + splitSize + ",}.*")) {
                String msg = messageHandler.get(JNDIMessageHandler.STRING_SPLITTER_SPACES);
                throw new RuntimeException(msg);
        }
        return false;
    }

    // bytes of the char at the iterator; a surrogate pair is counted on its high half
    private int charByteLength(StringCharacterIterator iter) throws UnsupportedEncodingException
    {
        int i = iter.getIndex();
        char c = iter.current();
        if (Character.isHighSurrogate(c) && i + 1 < stringToSplit.length() && Character.isLowSurrogate(stringToSplit.charAt(i + 1)))
            return stringToSplit.substring(i, i + 2).getBytes(encoding).length;
        if (Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(stringToSplit.charAt(i - 1)))
            return 0;
        return String.valueOf(c).getBytes(encoding).length;
    }

    // returns the internal array without copying
    public String[] getStrings()
    {
        return strings;
    }

}
