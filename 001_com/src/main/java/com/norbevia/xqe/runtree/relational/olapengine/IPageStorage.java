package com.norbevia.xqe.runtree.relational.olapengine;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The Page Storage Interface provides read/write access to pages of storage memory.
 */

public interface IPageStorage {
    /**
     * Returns a position that retrieve accepts to get the same page back.
     */
    public long store(ByteBuffer buffer) throws IOException;
    public ByteBuffer acquire();
    /**
     * Returns the page flipped and ready to read.
     */
    public ByteBuffer retrieve(long position) throws IOException;
    public void free(ByteBuffer buffer);
}
