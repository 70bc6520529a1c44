package com.norbevia.xqe.runtree.relational.olapengine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The column buffer that allows unlimited sized columns to be stored as a list
 * of buffers.
 * 
 *         Full buffers are handed to the page storage and their positions are
 *         kept in a queue.
 */
public class ColumnBuffer {
    /**
     * Byte mask.
     */
    static final int MASK = 0xFF;

    /**
     * Page Storage.
     */
    IPageStorage storage;

    /**
     * Index for the buffers.
     */
    Queue<Long> index = null;

    /**
     * write buffer
     */
    ByteBuffer wbuffer;

    /**
     * read buffer
     */
    ByteBuffer rbuffer;

    /**
     * Constructor for ColumnBuffer.
     * 
     * @param theStorage the page storage
     */
    public ColumnBuffer(IPageStorage theStorage) {
        storage = theStorage;
    }

    public void write(int b) throws IOException {
        // if no current buffer.
        if (wbuffer == null) {
            // check to see if we can steal the read buffer.
            if (rbuffer != null && getNumBuffersStored() == 0) {
                wbuffer = rbuffer;
                rbuffer = null;
                wbuffer.compact();
            } else {
                wbuffer = storage.acquire();
            }
        }
        // store the current buffer if it is out of space.
        if (!wbuffer.hasRemaining()) {
            // A full page goes to storage and its position is queued, so pages are read back in
            // the order they were written.
            addPositionToIndex(storage.store(wbuffer));
            wbuffer = storage.acquire();
        }
        // add the value to the buffer.
        wbuffer.put((byte) b);
    }

    private void addPositionToIndex(long position) {
        if (index == null) {
            index = new LinkedList<Long>();
        }
        index.add(position);
    }

    int read() throws IOException {
        int x = 0;
        // fetch next.
        if (rbuffer == null || !rbuffer.hasRemaining()) {
            // free before trying to get a new one.
            if (rbuffer != null) {
                storage.free(rbuffer);
                rbuffer = null;
            }
            // if write buffer has not gone to storage, read directly.
            if (wbuffer != null && getNumBuffersStored() == 0) {
                rbuffer = wbuffer;
                wbuffer = null;
                rbuffer.flip();
            } else {
                // if empty then we are at end.
                if (index == null || index.isEmpty()) {
                    // Nothing is left in memory or storage, so DataInputStream sees end of stream.
                    throw new EOFException();
                }
                rbuffer = storage.retrieve(index.remove());
            }
        }
        // read /return.
        x = MASK & rbuffer.get();
        return x;
    }

    private int getNumBuffersStored() {
        if (index != null) {
            return index.size();
        }
        return 0;
    }

    // serialized buffer input stream.
    static class ColumnBufferInputStream extends InputStream {
        ColumnBuffer x;

        ColumnBufferInputStream(ColumnBuffer theX) {
            this.x = theX;
        }

        public int read() throws IOException {
            return x.read();
        }

    }

    // serialized buffer output stream.
    static class ColumnBufferOutputStream extends OutputStream {
        ColumnBuffer x;

        ColumnBufferOutputStream(ColumnBuffer theX) {
            this.x = theX;
        }

        public void write(int b) throws IOException {
            x.write(b);
        }

    }

    public DataInputStream getDataInputStream() {
        return new DataInputStream(new ColumnBufferInputStream(this));
    }

    public DataOutputStream getDataOutputStream() {
        return new DataOutputStream(new ColumnBufferOutputStream(this));
    }

}
