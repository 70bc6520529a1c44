/*
 * Pages handed out by acquire come back through store, which keeps them in memory while the
 * allocator grants a page of space and otherwise appends them to a temporary file opened on first
 * use. The position store returns tells the two apart: zero or more is a file offset, and a
 * negative number marks a slot in the in-memory list. retrieve takes that position back, and once
 * every stored page has been retrieved the file position and the list reset, so the next round
 * reuses both from the start. Buffers circulate through a free list, and release closes and
 * deletes the file and returns memory to the allocator.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.IMemoryAllocator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.io.TempFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Page storage that keeps pages in memory while the allocator permits and
 * otherwise writes them to a temporary file.
 */

public class BufferedTemporaryFileStorage implements IPageStorage, IReleasable {

    /**
     * Default page size in bytes, used by the one-argument constructor.
     */
    static final int PAGE_SIZE = 1024;

    private int pageSize;

    private FileChannel channel;

    private File file;

    /**
     * Number of pages stored and not yet retrieved; retrieve refuses to run at zero and resets the
     * storage when the count drops back to zero.
     */
    private int bufferCount;

    /**
     * Cleared buffers waiting for reuse by acquire and by file reads in retrieve; pages written to
     * the file and buffers passed to free land here.
     */
    LinkedList<ByteBuffer> free = new LinkedList<ByteBuffer>();

    /**
     * Pages kept in memory, addressed by the negative positions store returns; retrieved slots are
     * set to null so release skips them.
     */
    ArrayList<ByteBuffer> stored = new ArrayList<ByteBuffer>();

    IMemoryAllocator allocator;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
            "XQE", "Exception", LogLevel.ERROR); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Constructor.
     * 
     * @param theAllocator The Memory allocation.
     */
    public BufferedTemporaryFileStorage(IMemoryAllocator theAllocator) {
        this(theAllocator, PAGE_SIZE);
    }

    /**
     * Constructor.
     * 
     * @param theAllocator The Memory allocation.
     * @param thePageSize The Page Size.
     */
    public BufferedTemporaryFileStorage(IMemoryAllocator theAllocator,
            int thePageSize) {
        allocator = theAllocator;
        this.pageSize = thePageSize;
    }

    public ByteBuffer acquire() {
        ByteBuffer buffer;
        if (free.isEmpty()) {
            buffer = ByteBuffer.allocate(pageSize);
        } else {
            buffer = free.remove();
        }
        buffer.clear();
        return buffer;
    }

    public long store(ByteBuffer buffer) throws IOException {
        // A page goes to the file when there is no allocator or it refuses a page of memory;
        // otherwise the page itself is kept.
        long position;
        // decide if we store to disk or to memory.
        if (allocator == null || !allocator.allocateMemory(pageSize, false)) {
            if (channel == null) {
                openTemporaryFile();
            }
            // The offset is read before writing so it marks the page's start; flip limits the
            // write to the bytes put into the page, and the buffer then joins the free list since
            // its contents are on disk.
            position = channel.position();
            buffer.flip();
            channel.write(buffer);
            buffer.clear();
            free.add(buffer);
        } else {
            // keep reference in memory.
            stored.add(buffer);
            // Negative one-based index: the first in-memory page gets -1 and the third gets -3, so
            // it never collides with a file offset.
            position = -stored.size();
        }
        bufferCount++;
        return position;
    }

    public ByteBuffer retrieve(long position) throws IOException {
        ByteBuffer buffer;
        if (bufferCount == 0) {
            throw new IOException("The storage is empty."); //$NON-NLS-1$
        }
        // retrieve from memory if negative position.
        if (position < 0) {
            // Undoes the encoding from store, e.g. -3 gives index 2; the slot is nulled because
            // each page is retrieved once.
            int index = (int) -position - 1;
            buffer = stored.get(index);
            stored.set(index, null);
        } else {
            if (free.isEmpty()) {
                buffer = ByteBuffer.allocate(pageSize);
            } else {
                buffer = free.remove();
            }
            buffer.clear();
            // An absolute read, so the channel position that store appends at is left unchanged.
            channel.read(buffer, position);
        }
        buffer.flip();
        bufferCount--;
        // With every page retrieved, the file is rewound so later pages overwrite it from the
        // start, and the list is emptied so negative positions restart at -1.
        if (bufferCount == 0) {
            if (channel != null) {
                channel.position(0);
            }
            if (stored != null) {
                stored.clear();
            }
        }
        return buffer;
    }

    public void free(ByteBuffer buffer) {
        free.add(buffer);
    }

    public void release() {
        // release file storage.
        if (channel != null) {
            try {
                channel.close();
                file.delete();
                channel = null;
            } catch (IOException e) {
                mErrorLogger.log(e);
            }
        }
        if (allocator != null) {
            // One page of memory is returned for each pooled buffer and for each in-memory page
            // not yet retrieved.
            allocator.releaseMemory(free.size() * pageSize);
            if (stored != null) {
                Iterator<ByteBuffer> iterator = stored.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() != null) {
                        allocator.releaseMemory(pageSize);
                    }
                }
            }
        }
    }

    public File getFile() {
        return file;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getPosition() {
        try {
            return channel.position();
        } catch (IOException e) {
            // The IOException is rethrown unchecked as an XQERuntimeException.
            throw new XQERuntimeException(e);
        }
    }

    private void openTemporaryFile() throws IOException {
        // The channel opened on this file is used both to append pages and to read them back.
        file = TempFileUtil.createTempFile(this.getClass().getSimpleName());
        RandomAccessFile ra = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
        channel = ra.getChannel();
    }

}
