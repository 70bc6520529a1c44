package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;

/**
 * A ByteBufferAllocator is used to allocate byte buffers.
 */
@FunctionalInterface
public interface ByteBufferAllocator {
    /**
     * An allocator that allocates heap-backed buffers.
     */
    public static final ByteBufferAllocator HEAP = ByteBuffer::allocate;
    
    /**
     * An allocator that allocates direct-allocation buffers.
     */
    public static final ByteBufferAllocator DIRECT = ByteBuffer::allocateDirect;
    
    /**
     * Allocate a new byte buffer.
     * 
     * @param capacity the buffer capacity
     * @return the buffer
     */
    public ByteBuffer allocate(int capacity);
}
