package com.ibm.jndisp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * A UTF-8 string with a character outside the basic plane is split by its real byte length.
 */
class StringSplitterTest
{
    @Test
    void surrogatePairCountsItsFourBytes() throws Exception
    {
        // This character lies outside the basic plane: it is two chars in Java and four bytes in
        // UTF-8.
        String smile = new String(Character.toChars(0x1F600));
        // The limit is 4 bytes. "ab" is 2 bytes and the character is 4, so "ab" plus the character
        // would be 6; the character gets a piece of its own and is never cut between its halves.
        StringSplitter splitter = new StringSplitter("ab" + smile + "cd", "UTF-8", 4);
        splitter.processString();
        assertArrayEquals(new String[] {"ab", smile, "cd"}, splitter.getStrings());
    }
}
