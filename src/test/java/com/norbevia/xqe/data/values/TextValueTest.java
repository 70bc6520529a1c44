/*
 * Appending to a varchar value that was never set, or that was set and then nulled, gives only the
 * appended text; the old content left behind by setNull does not come back.
 */
package com.norbevia.xqe.data.values;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Appending to a text value that is null.
 */
class TextValueTest
{
    @Test
    void appendToNullKeepsOnlyTheAppendedText()
    {
        VarcharValue fresh = DataValueFactory.createVarcharValue();
        fresh.append("abc");
        assertEquals("abc", fresh.getString());

        VarcharValue cleared = DataValueFactory.createVarcharValue();
        cleared.set("old");
        cleared.setNull();
        cleared.append("new");
        assertEquals("new", cleared.getString());
    }
}
