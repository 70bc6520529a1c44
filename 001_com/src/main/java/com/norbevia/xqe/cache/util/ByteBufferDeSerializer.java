package com.norbevia.xqe.cache.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

public class ByteBufferDeSerializer extends ObjectInputStream{
    private ByteBuffer bbf;

    public ByteBufferDeSerializer(ByteBuffer buf) throws IOException, SecurityException {
        // The no-arg super constructor would send readObject to readObjectOverride, which returns
        // null, so the stream is given an input that takes each byte from the buffer.
        super(new InputStream() {
            public int read() {
                return buf.hasRemaining() ? buf.get() & 0xFF : -1;
            }
        });
        bbf = buf;
    }

    /**
     * Returns the next byte as an unsigned value 0-255, or -1 at end of stream.
     */
    public int read() throws IOException {
        return super.read();
    }

    /**
     * Reads up to len bytes through the stream's block data; returns a short count when fewer
     * remain, and -1 only at end of stream.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        return super.read(buf, off, len);
    }
}
