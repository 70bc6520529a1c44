package com.ibm.ba.flint.io.buf;

import com.ibm.ba.flint.util.Bits;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * A ByteBufferPool base class that tracks buffer allocations and
 * provides re-usable template methods for searching for free buffers.
 */
public abstract class AbstractByteBufferPool implements ByteBufferPool {
    /**
     * Requests smaller than this are rounded up to it, so small buffers share one size and can be
     * reused for each other.
     */
    private static final int DEFAULT_MIN_ALLOCATE_SIZE = 1024;
    private final ByteBufferAllocator allocator;
    private final int minAllocateSize;
    private final SelectionPolicy selectionPolicy;
    
    /**
     * Creates a first-fit byte buffer pool with default allocator and minimum allocation size.
     */
    AbstractByteBufferPool() { 
        this(HEAP, SelectionPolicy.FIRST_FIT, DEFAULT_MIN_ALLOCATE_SIZE);
    }
    
    /**
     * Creates a byte buffer pool
     * 
     * @param allocator the byte buffer allocator to use
     * @param selectionPolicy the selection policy to use for locating free buffers
     * @param minAllocateSize the minimum buffer size to allocate
     */
    AbstractByteBufferPool(ByteBufferAllocator allocator, SelectionPolicy selectionPolicy, int minAllocateSize) {
        Objects.requireNonNull(allocator, "allocator must not be null");
        Objects.requireNonNull(selectionPolicy, "selectionPolicy must not be null");
        if (minAllocateSize <= 0) {
            throw new IllegalArgumentException("minAllocateSize must be > 0");
        }
        this.allocator = allocator;
        this.selectionPolicy = selectionPolicy;
        this.minAllocateSize = minAllocateSize;
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.ba.flint.io.buf.ByteBufferPool#allocate(int)
     */
    @Override
    public ByteBuffer allocate(int capacity) {
        // Zero is accepted despite the message; it still yields a buffer of at least the minimum
        // allocation size.
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        
        // Round the request up to a power of two, no smaller than the minimum allocation size
        int adjustedCapacity = Bits.nextPow2(Math.max(minAllocateSize, capacity));
        
        // Search for a free buffer to fill the allocation
        ByteBuffer buf = findBuffer(adjustedCapacity);
        if (null == buf) {
            buf = allocator.allocate(adjustedCapacity);
        }
        // A reused buffer keeps the position and limit it was released with; clear resets them so
        // every caller gets a full-capacity buffer.
        buf.clear();
        return buf;
    }
    
    /**
     * Search for a free buffer to satisfy the allocation request.
     * 
     * @param capacity the capacity requested
     * @return a buffer with at least the given capacity
     */
    private ByteBuffer findBuffer(int capacity) {
        switch (selectionPolicy) {
        case FIRST_FIT: return findBufferFirstFit(capacity);
        case BEST_FIT:  return findBufferBestFit(capacity);
        default:
            // Only reachable if a new SelectionPolicy constant is added without a matching search
            // here.
            throw new IllegalArgumentException("Unsupported selection policy: " + selectionPolicy);
        }
    }
    
    /**
     * Search for a free buffer to satisfy the allocation request using a first-fit search.
     *
     * @param capacity
     * @return a buffer of at least the given capacity or null if none found
     */
    protected abstract ByteBuffer findBufferFirstFit(int capacity);
    
    /**
     * Search for a free buffer to satisfy the allocation request using a best-fit search.
     * 
     * @param capacity
     * @return a buffer of at least the given capacity or null if none found
     */
    protected abstract ByteBuffer findBufferBestFit(int capacity);
}
