package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;

/**
 * A pool for allocating byte buffers.
 * 
 */
public interface ByteBufferPool extends ByteBufferAllocator {
    /**
     * Allocate a new byte buffer.
     * 
     * @param capacity
     * @return
     */
    @Override
    public ByteBuffer allocate(int capacity);
    
    /**
     * Return an allocation to the pool to make it available for reuse.
     * The buffer must have been allocated by this pool and must not
     * be in use by calling code or else behavior is undefined.
     * 
     * @param buf
     */
    public void release(ByteBuffer buf);
    
    /**
     * A policy for selecting a free buffer that is a candidate to satisfy an allocation.
     */
    public enum SelectionPolicy {
        /**
         * Select the first buffer that is found that has capacity >= the allocation requested.
         */
        FIRST_FIT, 
        /**
         * Select a buffer that is the closest match for the allocation requested.
         */
        BEST_FIT
    }
}
