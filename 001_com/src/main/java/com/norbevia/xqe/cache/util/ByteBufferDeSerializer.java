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
     * Returns the signed byte, so 0xFF comes back as -1 and looks like end of stream to callers.
     */
    public int read() throws IOException {
        if (bbf.hasRemaining())
            return bbf.get();
        return -1;
    }

    /**
     * All or nothing: a request larger than what remains reads nothing and returns -1, never a
     * short count.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        if (bbf.remaining() >= len) {
            bbf.get(buf, off, len);
            return len;
        }
        return -1;
    }
}
