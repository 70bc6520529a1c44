package com.norbevia.xqe.cache.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferSerializer extends ObjectOutputStream {

    private ByteBuffer bbf;

    public ByteBufferSerializer(ByteBuffer buf) throws IOException, SecurityException {
        // The no-arg super constructor would send writeObject to the empty writeObjectOverride,
        // so the stream is given an output that puts each byte into the buffer.
        super(new OutputStream() {
            public void write(int b) {
                buf.put((byte)b);
            }
        });
        bbf = buf;
    }

    /**
     * Goes through the stream's block data, so readers see it in order; overflow throws from
     * ByteBuffer.put.
     */
    public void write(byte bytes[], int off, int len) throws IOException {
        super.write(bytes, off, len);
    }

    /**
     * All four bytes of the int go through the stream's block data, as readInt expects them.
     */
    public void writeInt(int aByte) throws IOException {
        super.writeInt(aByte);
    }
}
