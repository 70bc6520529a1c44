package com.norbevia.xqe.runtree;

public interface IMemoryAllocator {
    /**
     * 
     * @param numBytes
     * @param forced
     * @return false means there was not enough memory in cache
     */
    public boolean allocateMemory(long numBytes,boolean forced);

    /**
     * Counts the given bytes as freed again.
     */
    public void releaseMemory(long numBytes);

    /**
     * Gives back everything this allocator holds.
     */
    public void releaseAllMemory();
}
