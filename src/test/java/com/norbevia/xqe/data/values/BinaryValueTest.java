/*
 * Checks two things about setting a binary value. Setting it from a byte array and then from a
 * ByteBuffer leaves the first array's bytes alone. Copying from another value that was nulled
 * makes the target null.
 */
package com.norbevia.xqe.data.values;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Binary values set from arrays, buffers and other values, as rows are filled and copied.
 */
class BinaryValueTest
{
    @Test
    void settingKeepsOtherValuesAndNullsApart()
    {
        byte[] shared = { 1, 2 };
        BinaryValue value = DataValueFactory.createBinaryValue();
        value.set(shared);
        // Had the value written the buffer's bytes into the array it was given before, shared
        // would now read {9, 9} instead of {1, 2}.
        value.set(ByteBuffer.wrap(new byte[] { 9, 9 }));
        assertArrayEquals(new byte[] { 1, 2 }, shared);

        BinaryValue source = DataValueFactory.createBinaryValue();
        source.set("ABCD");
        // The source still held ABCD before setNull, so the copy must follow the null flag rather
        // than that leftover content.
        source.setNull();
        value.set(source);
        assertTrue(value.isNull());
        assertEquals("NULL", value.getSQLLiteral());
    }
}
