/*
 * Keeps a lock-free queue of reusable direct byte buffers sharing one capacity and byte order;
 * borrowBuffer takes a queued buffer or allocates one, and returnBuffer queues it for reuse.
 */
package com.norbevia.xqe.util.pool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class DirectByteBufferPool
{
    private final ByteOrder mByteOrder;

    private final int mAllocationSize;

    private ConcurrentLinkedQueue<ByteBuffer> mFreeBuffers;

    public DirectByteBufferPool( ByteOrder order, int allocationSize )
    {
        mFreeBuffers = new ConcurrentLinkedQueue<ByteBuffer>();
        mByteOrder = order;
        mAllocationSize = allocationSize;
    }

    public ByteOrder getByteOrder()
    {
        return mByteOrder;
    }

    public int getAllocationSize()
    {
        return mAllocationSize;
    }

    public ByteBuffer borrowBuffer()
    {
        ByteBuffer buffer = mFreeBuffers.poll();
        if ( null == buffer )
        {
            buffer = ByteBuffer.allocateDirect( mAllocationSize );
        }
        // Order and clear are reapplied on every borrow because a returned buffer may still carry
        // a caller's position, limit or byte order.
        buffer.order( mByteOrder );
        buffer.clear();
        return buffer;
    }

    public void returnBuffer( ByteBuffer buffer )
    {
        mFreeBuffers.add( buffer );
    }
}
