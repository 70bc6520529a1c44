/*
 * Gives each thread its own pool, created by the supplier on that thread's first allocate or
 * release.
 */
package com.ibm.ba.flint.io.buf;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Supplier;

public class ThreadLocalByteBufferPool implements ByteBufferPool {
    private final ThreadLocal<ByteBufferPool> localPool;
    
    public ThreadLocalByteBufferPool(Supplier<ByteBufferPool> poolSupplier) {
        Objects.requireNonNull(poolSupplier, "poolSupplier must not be null");
        this.localPool = ThreadLocal.withInitial(poolSupplier);
    }
    
    @Override
    public ByteBuffer allocate(int capacity) {
        return localPool.get().allocate(capacity);
    }

    @Override
    public void release(ByteBuffer buf) {
        // Goes to the calling thread's pool, so a buffer freed on another thread joins that
        // thread's pool.
        localPool.get().release(buf);
    }

}
