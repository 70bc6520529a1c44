package com.norbevia.xqe.data.values;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A clob that holds its text itself, as result rows and literals carry it.
 */
class ClobValueTest
{
    @Test
    void inMemoryTextReadsBackAsLiteralObjectAndSubstring()
    {
        ClobValue clob = DataValueFactory.createClobValue();
        clob.set("O'Neil");

        // The single quote inside the text is doubled and the whole text is quoted.
        assertEquals("'O''Neil'", clob.getSQLLiteral());
        assertEquals("O'Neil", clob.getObject());
        // Start is 1-based and the second argument is a length: 3 characters from position 2 of
        // O'Neil give 'Ne.
        assertEquals("'Ne", clob.substring(2, 3));
    }
}
