package com.norbevia.xqebifw.bibushandler.binaryprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The stream that binary partial dataset answers are written to. */
class VarLenByteBufferOutputStreamTest
{
    /** A count written after a string longer than one buffer and then updated in place reads back updated. */
    @Test
    void updatesAnIntWrittenAfterAStringThatSpansTwoBuffers()
    {
        // 12000 chars are longer than one buffer, so the count lands in a later buffer.
        char[] text = new char[12000];
        Arrays.fill(text, 'a');
        VarLenByteBufferOutputStream out = new VarLenByteBufferOutputStream();
        out.putString(new String(text));
        int count = out.putInt(0);
        out.updateInt(count, 7);
        ByteBuffer bytes = out.getByteBuffer();
        // The string takes a 4-byte length and one byte per char.
        assertEquals(4 + 12000 + 4, bytes.position());
        assertEquals(7, bytes.getInt(4 + 12000));
    }
}
