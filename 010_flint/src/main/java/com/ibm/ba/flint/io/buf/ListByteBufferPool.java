package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A {@link ByteBufferPool} implementation that uses a {@link java.util.List} implementation
 * to pool released buffers.
 */
public class ListByteBufferPool extends AbstractByteBufferPool {
    private final List<ByteBuffer> freeList;
    
    /**
     * Create a list-backed pool using the given list implementation. A
     * caller may provide a thread-safe List implementation to make
     * this pool thread-safe.
     *
     * @param freeList
     */
    public ListByteBufferPool(List<ByteBuffer> freeList) {
        // The caller keeps the list reference, so a thread-safe list gives a thread-safe pool; the
        // pool itself adds no locking.
        Objects.requireNonNull(freeList, "freeList must not be null");
        this.freeList = freeList;
    }
    
    /**
     * Creates a list-backed pool using the given list implementation.
     * 
     * @param freeList the backing list implementation
     * @param allocator the byte buffer allocator to use
     * @param selectionPolicy the selection policy to use for locating free buffers
     * @param minAllocateSize the minimum buffer size to allocate
     */
    public ListByteBufferPool(List<ByteBuffer> freeList,
                              ByteBufferAllocator allocator,
                              SelectionPolicy selectionPolicy,
                              int minAllocateSize) {
        super(allocator, selectionPolicy, minAllocateSize);
        Objects.requireNonNull(freeList, "freeList must not be null");
        this.freeList = freeList;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ba.flint.io.buf.AbstractByteBufferPool#findBufferFirstFit(int)
     */
    @Override
    protected ByteBuffer findBufferFirstFit(int capacity) {
        Iterator<ByteBuffer> it = freeList.iterator();
        while (it.hasNext()) {
            ByteBuffer buf = it.next();
            // Removes through the iterator so the list is not modified during iteration.
            if (buf.capacity() >= capacity) {
                it.remove();
                return buf;
            }
        }
        
        return null;
    }

    @Override
    protected ByteBuffer findBufferBestFit(int capacity) {
        Iterator<ByteBuffer> it = freeList.iterator();
        
        ByteBuffer best = null;
        while (it.hasNext()) {
            ByteBuffer buf = it.next();
            // Strictly smaller keeps the first buffer found among equal capacities.
            if ((buf.capacity() >= capacity)
                && ((null == best) || (buf.capacity() < best.capacity()))) {
                best = buf;
            }       
        }
        
        if (null != best) {
            // ByteBuffer.equals compares contents, so remove by identity
            Iterator<ByteBuffer> removeIt = freeList.iterator();
            while (removeIt.hasNext()) {
                if (removeIt.next() == best) {
                    removeIt.remove();
                    break;
                }
            }
            return best;
        } 
        
        return null;
    }

    @Override
    public void release(ByteBuffer buf) {
        Objects.requireNonNull(buf, "buf must not be null");
        // The list is unbounded, so every released buffer is kept.
        freeList.add(buf);
    }

}
