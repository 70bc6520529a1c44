package com.norbevia.xqe.cache.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public class ByteBufferSerializer extends ObjectOutputStream {

    private ByteBuffer bbf;

    public ByteBufferSerializer(ByteBuffer buf) throws IOException, SecurityException {
        super();
        bbf = buf;
    }

    /**
     * Every block of stream output goes straight into the buffer; overflow throws from
     * ByteBuffer.put.
     */
    public void write(byte bytes[], int off, int len) throws IOException {
        bbf.put(bytes, off, len);
    }

    /**
     * Only the low byte of the int is written, so values outside -128..127 lose their upper bits.
     */
    public void writeInt(int aByte) throws IOException {
        bbf.put((byte)aByte);
    }
}
