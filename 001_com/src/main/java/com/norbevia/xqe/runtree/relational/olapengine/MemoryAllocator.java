package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.runtree.IMemoryAllocator;

/**
 * Allocates portions of memory to objects and information
 * about memory allocation
 * 
 */
public class MemoryAllocator {
	/**
	 * 2 MB chunks. Memory is always requested from the global allocator in at least this size.
	 */
	public static final long MEMORY_CHUNK_SIZE = (1 << 21); // 2MB
	private static final long MASK = -2097152L; // ~0x1FFFFF
	
	//allocated but still free memory (in bytes)
	private long memAvailable;
	
	private long memUsed;
	private long maxMemUsed;
	private IMemoryAllocator globalMemoryAllocator;

	/**
	 * Default constructor
	 * 
	 * @param theGlobalMemoryAllocator
	 *            GlobalMemoryAllocator used to get/release memory
	 */
	public MemoryAllocator(IMemoryAllocator theGlobalMemoryAllocator) {
		
		globalMemoryAllocator = theGlobalMemoryAllocator;
		
		//allocated but still free memory (in bytes)
		memAvailable = 0;
		memUsed = 0;
	}

	/**
	 * Allocates memory
	 * 
	 * @param numBytes
	 *            Number of bytes needed
	 * @return whether the memory was allocated
	 */
	public boolean allocateMemory(long numBytes) {
		
		// This is the shortfall beyond the memory already reserved. For example, with 0 used and 0
		// reserved, a 100-byte request reserves 2097152 bytes, and later requests are served from
		// that reserve until it runs out.
		long memRequired = memUsed + numBytes - memAvailable;
		if (memRequired > 0) {
			
			if(memRequired < MEMORY_CHUNK_SIZE){
				memRequired = MEMORY_CHUNK_SIZE;
			}
			// On refusal nothing is changed, so the caller can switch to disk and keep counting
			// correctly.
			if (!globalMemoryAllocator.allocateMemory(memRequired, false)) {
				
				return false;
			}
			memAvailable += memRequired;
		}
		
		memUsed += numBytes;
		
		if(memUsed > maxMemUsed){
			
			maxMemUsed = memUsed;
		}
		
		return true;
	}
	
	/**
	 * Releases memory
	 * 
	 * @param numBytes
	 *            Number of bytes being released
	 */
	public void releaseMemory(long numBytes) {
		
		// Clamped at zero, so releasing more than was allocated cannot leave a negative count.
		memUsed -= numBytes;
		
		if(memUsed < 0){
			memUsed = 0;
		}
		
		long memToRelease = 0;
		
		if (memAvailable - memUsed >= MEMORY_CHUNK_SIZE) {
			long memRemaining = memAvailable - (memAvailable & MASK);
			memToRelease += memRemaining;
			memAvailable -= memRemaining;
		}
		
		// Returns whole chunks while the spare reserve is at least a chunk. At most one chunk
		// minus one byte of spare memory stays reserved.
		while(memAvailable - memUsed >= MEMORY_CHUNK_SIZE){
			memAvailable -= MEMORY_CHUNK_SIZE;
			memToRelease += MEMORY_CHUNK_SIZE;
		}
		
		if (memToRelease > 0) {
			globalMemoryAllocator.releaseMemory(memToRelease);
		}
	}

	/**
	 * Release all memory
	 */
	public void releaseRemainingMemory() {
		
		if(memAvailable > 0){
			globalMemoryAllocator.releaseMemory(memAvailable);
			memAvailable = 0;
			// memUsed is only reset when something was reserved. maxMemUsed is kept.
			memUsed = 0;
		}
	}

	/**
	 * Gets memory used
	 * 
	 * @return memUsed
	 */
	public long getUsedMemory() {
		
		return memUsed;
	}
	
	/**
	 * Gets maximum memory used
	 * 
	 * @return Maximum memory that will be used
	 */
	public long getMaxUsedMemory() {
		
		return maxMemUsed;
	}
}
