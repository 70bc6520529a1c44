package com.ibm.ba.flint.io.buf;

import com.ibm.ba.flint.util.Bits;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Objects;

/**
 * A {@link ByteBufferPool} implementation that uses a fixed-size array
 * to pool released buffers.
 */
public class FixedSizeByteBufferPool extends AbstractByteBufferPool {
    private final ByteBuffer[] freeList;
    private final BitSet filledSlots;
    private int overwritePos = 0;

    /**
     * Creates a fixed-size buffer pool that uses the heap allocator,
     * first-fit selection policy and default minimum allocation size.
     * 
     * @param maxBuffers the size of the buffer pool.
     */
    public FixedSizeByteBufferPool(int maxBuffers) {
        if (maxBuffers < 1) {
            throw new IllegalArgumentException("maxBuffers must be > 0");
        }
        
        // The slot count is rounded up to a power of two so the round-robin index in release can
        // wrap with modPow2; asking for 5 buffers gives 8 slots.
        freeList = new ByteBuffer[Bits.nextPow2(maxBuffers)];
        filledSlots = new BitSet(freeList.length);
    }
    
    /**
     * Creates a fixed-size buffer pool.
     * 
     * @param maxBuffers the size of the buffer pool.
     * @param allocator the byte buffer allocator to use
     * @param selectionPolicy the selection policy to use for locating free buffers
     * @param minAllocateSize the minimum buffer size to allocate
     */
    public FixedSizeByteBufferPool(int maxBuffers, ByteBufferAllocator allocator, SelectionPolicy selectionPolicy, int minAllocateSize) {
        super(allocator, selectionPolicy, minAllocateSize);
        
        if (maxBuffers < 1) {
            throw new IllegalArgumentException("maxBuffers must be > 0");
        }
        
        freeList = new ByteBuffer[Bits.nextPow2(maxBuffers)];
        filledSlots = new BitSet(freeList.length);
    }
    
    @Override
    protected ByteBuffer findBufferFirstFit(int capacity) {
        // Only set bits in filledSlots mark slots holding a buffer, so null slots are never
        // dereferenced.
        for (int i = filledSlots.nextSetBit(0); i != -1; i = filledSlots.nextSetBit(i + 1)) {
            ByteBuffer buf = freeList[i];
            if (buf.capacity() >= capacity) {
                freeList[i] = null;
                filledSlots.clear(i);
                return buf;
            }
        }
        
        return null;
    }

    @Override
    protected ByteBuffer findBufferBestFit(int capacity) {
        ByteBuffer best = null;
        int bestIndex = -1;
        
        for (int i = filledSlots.nextSetBit(0); i != -1; i = filledSlots.nextSetBit(i + 1)) {
            ByteBuffer buf = freeList[i];
            // Strictly smaller keeps the lowest-index buffer among equal capacities.
            if ((buf.capacity() >= capacity)
                && ((null == best) || (buf.capacity() < best.capacity()))) {
                bestIndex = i;
                best = freeList[i];
            }
        }
        
        // The chosen slot is emptied only after the full scan, so the buffer is handed out exactly
        // once.
        if (bestIndex != -1) {
            freeList[bestIndex] = null;
            filledSlots.clear(bestIndex);
            return best;
        }
        
        return null;
    }

    @Override
    public void release(ByteBuffer buf) {
        Objects.requireNonNull(buf, "buf must not be null");
        
        // nextClearBit returns freeList.length or more when every slot is full.
        int i = filledSlots.nextClearBit(0);
        if (i < freeList.length) {
            // Some empty slots available
            freeList[i] = buf;
            filledSlots.set(i);
        } else {
            // All slots full: replace a buffer in round-robin fashion
            freeList[overwritePos] = buf;
            // When full, the overwritten buffer is dropped from the pool; overwritePos cycles
            // 0..length-1 independently of which slots were last freed.
            overwritePos = Bits.modPow2(overwritePos + 1, freeList.length); 
        }
    }
}
