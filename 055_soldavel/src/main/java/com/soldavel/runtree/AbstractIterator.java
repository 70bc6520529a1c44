package com.soldavel.runtree;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.IMemoryAllocator;

/**
 * Shared code for use by iterators. The code is oriented toward managing memory allocations and
 * frees.
 */
public abstract class AbstractIterator extends XTabularIterator
{
	// Resource accounting.
	private int memoryChunkSize;
	protected IMemoryAllocator memManager;
	protected long memAvailable;
	protected long memUsed;
	protected long maxMemAvailable;
	protected long maxMemUsed;
	protected boolean forceDisk;

	/**
	 * Constructor for the AbstractIterator object
	 * 
	 * @param context the data context
	 * @param memChunk minimum number of bytes requested from the memory manager at a time
	 * @param force2Disk true if non-forced allocations should always fail
	 */
	public AbstractIterator(XDataContext context, int memChunk, boolean force2Disk)
	{
		super(context, new Integer(-1));
		this.memoryChunkSize = memChunk;
		this.forceDisk = force2Disk;
		this.memManager = context.getMemoryManager();
	}

	/**
	 * Allocates memory, if required from the memory manager.
	 * 
	 * @param numBytes Number of bytes to allocate.
	 * @return true if the allocation succeeded.
	 */
	protected boolean allocateMemory(long numBytes, boolean forced)
	{
		// With forceDisk set, only forced requests are allowed, which pushes callers onto their
		// disk path.
		if (forceDisk && !forced)
			return false;

		if ((memUsed + numBytes) > memAvailable)
		{
			// Only the shortfall is requested, rounded up to the chunk size. Example: used 100,
			// available 200, request 150 gives a shortfall of 50, raised to memoryChunkSize.
			long memRequired = (memUsed + numBytes) - memAvailable;
			if (memRequired < memoryChunkSize)
				memRequired = memoryChunkSize;

			// On failure nothing changes, so the caller can fall back to disk and its accounting
			// stays consistent.
			if (!memManager.allocateMemory(memRequired, forced))
				return false;

			memAvailable += memRequired;

			if (memAvailable > maxMemAvailable)
				maxMemAvailable = memAvailable;
		}

		memUsed += numBytes;

		if (memUsed > maxMemUsed)
			maxMemUsed = memUsed;
		return true;
	}

	/**
	 * Maximum number of bytes of memory used.
	 * 
	 * @return long
	 */
	public long getMaxMemoryUsed()
	{
		return maxMemUsed;
	}

	/**
	 * Maximum number of bytes of memory reserved.
	 * 
	 * @return long
	 */
	public long getMaxMemoryReserved()
	{
		return maxMemAvailable;
	}

	/**
	 * frees memory when it will no longer be used, returning the unused reserve to the memory manager.
	 * 
	 * @param numBytes long
	 */
	protected void releaseMemory(long numBytes)
	{
		memUsed -= numBytes;
		// Clamped at zero, so releasing more than was used simply empties the count.
		if (memUsed <= 0)
			memUsed = 0;

		// All reserve above what is still in use goes back to the manager; after this call
		// memAvailable equals memUsed.
		long memToRelease = memAvailable - memUsed;
		memAvailable -= memToRelease;
		memManager.releaseMemory(memToRelease);
	}
}
