package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;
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
        // pool locks the list itself only while finding and removing a buffer.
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
        synchronized (freeList) {
            for (int i = 0; i < freeList.size(); i++) {
                ByteBuffer buf = freeList.get(i);
                // Removes by index while holding the list's lock, so no other finder takes the same buffer.
                if (buf.capacity() >= capacity) {
                    freeList.remove(i);
                    return buf;
                }
            }
        }
        
        return null;
    }

    @Override
    protected ByteBuffer findBufferBestFit(int capacity) {
        synchronized (freeList) {
            int best = -1;
            for (int i = 0; i < freeList.size(); i++) {
                ByteBuffer buf = freeList.get(i);
                // Strictly smaller keeps the first buffer found among equal capacities.
                if ((buf.capacity() >= capacity)
                    && ((best < 0) || (buf.capacity() < freeList.get(best).capacity()))) {
                    best = i;
                }
            }
            // Removed by index (ByteBuffer.equals compares contents) while holding the list's lock.
            return (best < 0) ? null : freeList.remove(best);
        }
    }

    @Override
    public void release(ByteBuffer buf) {
        Objects.requireNonNull(buf, "buf must not be null");
        // The list is unbounded, so every released buffer is kept.
        freeList.add(buf);
    }

}
