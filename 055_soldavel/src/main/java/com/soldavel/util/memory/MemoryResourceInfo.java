package com.soldavel.util.memory;

/**
 * MemoryManager manages the total amount of the memory used by all the queries.
 * The MemoryResourceInfo limits the memory available for a single query and is implemented on top of MemoryManager. It 
 * requests memory from MemoryManager. When the available memory is used up, it requests more memory in blocks of MEMORY_CHUNK_SIZE.
 */
public class MemoryResourceInfo{
   
	// We ask for the memory chunk this size
	private static final long MEMORY_CHUNK_SIZE = 2000000; // Approx 2MB block
	
	// Amount of memory currently available for given thread
	private long memAvailable; 
	// Amount of memory currently being used for given thread
	private long memUsed;
	// Maximum amount of memory available
	private long maximumAvailable;
	// Maximum amount of memory used
	private long maximumUsed;
	// Memory quota 
	private long quota; 				
	// All memory has been released. No allocations are allowed for any longer
	private boolean allMemoryReleased;
   
	/**
	 * The constructor of MemoryResourceInfo. It gets a request threshold memory quota from MemoryManager.
	 */
    public MemoryResourceInfo() {
        this(MemoryManager.getQueryMemoryQuota());
    }
	
	/**
	 * The constructor of MemoryResourceInfo with the given memory quota.
	 */
    public MemoryResourceInfo(long theQuota) {
        quota = theQuota;
    }
	
		
	/**
	 * Allocates the required memory from the pool of the allocated memory of Memory Manager.
     * @param numBytes number of bytes to allocate. If forced is false and no more memory may be allocated, no memory is
     * allocated when this method returns false. 
     * @param forced <code>true</code> if we must force the allocation, <code>false</code> otherwise.
     * @return A boolean indicating whether memory has been allocated (true) or no (false)
	 */
    public synchronized boolean allocateMemory(long numBytes, boolean forced){
       
        // No more allocations are allowed
        if (allMemoryReleased) {
            return false;
        }
       
        // Only the part not covered by blocks already held is requested from MemoryManager.
        long memRequired = (memUsed + numBytes) - memAvailable;
        if(memRequired >0){
            // Small shortfalls are rounded up to a 2,000,000-byte block to limit calls to the
            // shared, synchronized manager.
            if(memRequired < MEMORY_CHUNK_SIZE){
                memRequired = MEMORY_CHUNK_SIZE;
            }
            //Have requested the minimum amount of memory beyond the quota so if we don't 
            //have quota left for the min we cant proceed
            if (!forced && (memUsed + memRequired > quota)){
                return false;
            }
            // If the global manager refuses, memUsed is left unchanged, so a false return
            // allocates nothing.
            if(!MemoryManager.allocateMemory(memRequired, forced)){
                return false;
            }
            memAvailable += memRequired;
            if(memAvailable > maximumAvailable){
            	maximumAvailable = memAvailable;
            }
        }
        memUsed += numBytes;
        if(memUsed > maximumUsed){
            maximumUsed = memUsed;
        }
        return true;
    }
   
	/**
	 * Releases the previously allocated memory and returns it the pool of allocated 
	 * memory, i.e. asks memoryManager to mark it as available.
	 * @param numBytes number of bytes to release.
	 */
	public void releaseMemory(long numBytes){
		releaseMemory(numBytes, true);
	}
	
    /**
     * Releases the previously allocated memory and returns it the pool of allocated 
     * memory, i.e. asks memoryManager to mark it as available.
     * @param numBytes number of bytes to release.
     * @param globalRelease when true, release all unnecessary blocks, otherwise try holding on 
     * to blocks in the range of quota to memAvailable.
     */
    public synchronized void releaseMemory(long numBytes, boolean globalRelease){
       
        memUsed -= numBytes;
        if(memUsed < 0) {
            memUsed = 0;
        }
        // Return unused memory back via memory manager when asked to, or when holding more than the quota
        if (globalRelease || memAvailable > quota) {
            // Everything above current use is returned, leaving memAvailable equal to memUsed.
            long memToRelease = memAvailable - memUsed;
            memAvailable -= memToRelease;	
            MemoryManager.releaseMemory(memToRelease); 
        }
    }

    /**
     * Release all of the memory. This is useful when we do close and don't want to
     * reuse this object in the future. The method prevents future allocations attempts by 
     * the same object.
     */
    public synchronized void releaseAllMemory(){
        // No more allocations allowed
        allMemoryReleased = true;
        // Release all the memory during processing
        MemoryManager.releaseMemory(memAvailable); 
        // Reset the accounting and prevent future allocations
        memUsed = 0;
        memAvailable = 0;
    }     
    
    /**
     * Get the number of bytes currently available.
     * @return number of bytes available
     */
	public long getAvailableMemory() {
		return memAvailable;
	}
	/**
	 * Get the number of bytes currently being used.
	 * @return number of bytes used
	 */
	public long getUsedMemory() {
		return memUsed;
	}
	
	/**
	 * Get the max number of used bytes.
	 * @return number of bytes used
	 */
	public long getMaxUsedMemory() {
		return maximumUsed;
	}
	
	/**
	 * Get the max number of avialble bytes.
	 * @return number of bytes available
	 */
	public long getMaxAvailableMemory() {
		return maximumAvailable;
	}
	
    /**
     * Get current state of memory usage mode.
     * @return <code>true</code> all memory has been released
     */
	public boolean isAllMemoryReleased() {
		return allMemoryReleased;
	}
	
        
}
