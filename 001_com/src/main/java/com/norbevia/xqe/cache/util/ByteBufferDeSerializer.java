package com.norbevia.xqe.cache.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

public class ByteBufferDeSerializer extends ObjectInputStream{
    private ByteBuffer bbf;

    public ByteBufferDeSerializer(ByteBuffer buf) throws IOException, SecurityException {
        super();
        bbf = buf;
    }

    /**
     * Returns the next byte as an unsigned value 0-255, or -1 at end of stream.
     */
    public int read() throws IOException {
        if (bbf.hasRemaining())
            return bbf.get() & 0xFF;
        return -1;
    }

    /**
     * Reads up to len bytes; returns a short count when fewer remain, and -1 only at end of
     * stream.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        int n = Math.min(len, bbf.remaining());
        if (n > 0 || len == 0) {
            bbf.get(buf, off, n);
            return n;
        }
        return -1;
    }
}
