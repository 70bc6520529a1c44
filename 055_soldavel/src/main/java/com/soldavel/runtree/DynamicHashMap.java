package com.soldavel.runtree;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqe.runtree.IMemoryAllocator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Set of values kept in memory, moved to a temporary file when memory runs out.
 */
public class DynamicHashMap
{

	private static final int MEMORY_CHUNK_SIZE = 500000;

	private int memoryChunkSize;
	private IMemoryAllocator memManager;

	private long memAvailable;
	private long memUsed;
	private long maxMemAvailable;
	private long maxMemUsed;
	private boolean forceDisk;

	private IValue matchingValue;
	private int matchingValuePosition;
	
	private boolean memoryOnly;

	private File file;
	private BufferedDataInputStream iStream;
	private BufferedDataOutputStream oStream;
	private DynamicMap positionMap;

	private Map<Integer,List<IValue>> hashMap;
	private XDataContext context;

	private boolean useFastHash;

	/**
	 * Constructor for the DynamicHashMap object
	 * 
	 * @param theContext the data context
	 * @param keyType type of the keys
	 * @param fastHash true to use the fast hash of the keys
	 */
	public DynamicHashMap(XDataContext theContext, IDataType keyType, boolean fastHash)
	{
		hashMap = new HashMap<Integer,List<IValue>>();
		context = theContext;
		memoryChunkSize = MEMORY_CHUNK_SIZE;
		forceDisk = false;
		memoryOnly = true;
		matchingValue = keyType.createValue(context.getLocalCollator());
		matchingValuePosition = -1;
		memManager = context.getMemoryManager();
		this.useFastHash = fastHash;
	}
	
	/**
	 * Checks for a key and adds it if it is not there.
	 * 
	 * @param rawKey the key
	 * @return true if the key was already present
	 */
	public boolean containsKey(IValue rawKey)
	{
		return containsKey(rawKey, true);
	}

	/**
	 * containsKey
	 * 
	 * @param rawKey the key
	 * @param add true if values should be added to the map.
	 * @return boolean
	 */
	public boolean containsKey(IValue rawKey, boolean add)
	{
		try
		{
			// Lookups use the collator-aware hash key of the value, not the raw value.
			IValue key = (IValue)rawKey.hashKey(context.getLocalCollator());

			int hashKey = getHashCode(key);

			if (memoryOnly)
			{
				List<IValue> vList = hashMap.get(hashKey);
				if (vList != null)
				{
					for (IValue tmpValue : vList)
					{
						// Buckets are keyed by hash code only, so every entry in a bucket has to
						// be compared.
						if (key.compareTo(tmpValue) == 0)
						{
							return true;
						}
					}

					if (!add)	return false;

					// The 4 bytes cover the list entry. A new bucket is charged the key size plus
					// 80 bytes for the list and map entry.
					if (allocateMemory(key.sizeOf() + 4, false))
					{
						// A copy is stored because the caller's value may be reused.
						vList.add((IValue) key.copy());
						return false;
					}
				}
				else
				{
					if (!add)	return false;
					
					// new key, and not in map.
					if (allocateMemory(key.sizeOf() + 80, false))
					{
						vList = new LinkedList<IValue>();
						vList.add((IValue) key.copy());
						hashMap.put(hashKey, vList);
						return false;
					}
				}

				// running out of memory, put the values into a disk backed map.
				try
				{
					file = TempFileUtil.createTempFile(getClass().getSimpleName());
					oStream = new BufferedDataOutputStream(file);
					int numRowsWritten = 0;

					// Give memory back so the position map can be built
					if (memUsed > 0)
						releaseMemory(8000000L);
					positionMap = new DynamicMap(memManager, false);

					Iterator<List<IValue>> swapToDiskIterator = hashMap.values().iterator();

					// write out everything, then the current value.
					long oldStoreMemory = memUsed;
					while (swapToDiskIterator.hasNext())
					{
						List<IValue> list = swapToDiskIterator.next();
						for (IValue v : list)
						{
							if (positionMap.isMemoryOnly())
							{
								numRowsWritten++;
								// While the position map is still in memory, more reserve is
								// released each time it reaches its rehash point.
								if ((numRowsWritten >= positionMap.getRehashPoint()) && (memUsed > 0))
								{
									releaseMemory(8000000L);
								}
							}
							writeRow(getHashCode(v), v);
						}
					}

					memoryOnly = false;
					hashMap = null;
					releaseMemory(oldStoreMemory);
					// The key that did not fit is written last, so it is recorded as added and the
					// call returns false.
					writeRow(hashKey, key);
				}
				catch (Exception e)
				{
					throw new XQERuntimeException(e);
				}
			}
			else
			{
				int pos;

				DynamicMapIterator iter = positionMap.iterator(hashKey);
				while (iter.hasNext())
				{
					pos = iter.getValue();
					try
					{
						// The value last read is cached by its position, which avoids a seek and
						// read when the same row is probed again.
						if (matchingValuePosition != pos)
						{
							seekToRow(pos);
							matchingValuePosition = pos;
							// If the read fails, the method returns false and nothing is added,
							// even when add is true.
							if (!iStream.readValue(context, (IEncodable) matchingValue))
								return false;
						}

						if (key.compareTo(matchingValue) == 0)
							return true;
					}
					catch (Exception e)
					{
						throw new XQERuntimeException(e);
					}
				}
				if (add)
				{
					try
					{
						writeRow(hashKey, key);
					}
					catch (IOException e)
					{
						throw new XQERuntimeException(e);
					}
				}

			}
			return false;
		}
		catch (RuntimeException e)
		{
			// Any failure throws away the disk state. The in-memory map is left as it was.
			if (oStream != null)
			{
				try
				{
					oStream.close();
				}
				catch (IOException ex)
				{
					oStream = null;
				}
				oStream = null;
			}
			if (positionMap != null)
			{
				positionMap.close();
				positionMap = null;
			}
			if (file != null)
				TempFileUtil.deleteTempFile(file);
			throw e;
		}
	}

	private int getHashCode(IValue key)
	{
		// A hash code of 0 is replaced by 1.
		int hashCode;
		if (useFastHash)
			hashCode = key.fastHash();
		else
			hashCode = key.hashCode();

		// A hash code of 0 is changed to 1, so 0 is never used as a key in the position map.
		if (hashCode == 0)
			hashCode = 1;
		
		return hashCode;
	}

	protected void writeRow(int hashkey, IValue key) throws IOException
	{
		long position = oStream.size();
		// The position is cut to an int, so offsets are correct only while the file stays under
		// 2GB.
		positionMap.add(hashkey, (int) position);
		oStream.writeValue(context, (IEncodable) key);
	}

	// Need to seek against file offsets
	protected void seekToRow(long position)
	{
		try
		{
			// Flushed first so that rows just written can be read back through the separate input
			// stream.
			oStream.flush();
			if (iStream == null)
				iStream = new BufferedDataInputStream(file);
			iStream.seek(position);
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Gets the maxMemoryUsed attribute of the DynamicHashMap object
	 * 
	 * @return The maxMemoryUsed value
	 */
	public long getMaxMemoryUsed()
	{
		return maxMemUsed;
	}

	/**
	 * Gets the maxMemoryReserved attribute of the DynamicHashMap object
	 * 
	 * @return The maxMemoryReserved value
	 */
	public long getMaxMemoryReserved()
	{
		return maxMemAvailable;
	}

	/**
	 * Closes the streams, deletes the temporary file and returns the reserved memory.
	 */
	public void release()
	{
		try
		{
			if (oStream != null)
			{
				try
				{
					oStream.close();
				}
				catch (IOException e)
				{
					oStream = null;
				}
			}

			if (iStream != null)
			{
				try
				{
					iStream.close();
				}
				catch (IOException e)
				{
					iStream = null;
				}
			}

			if (file != null)
			{
				TempFileUtil.deleteTempFile(file);
			}

			if (positionMap != null)
			{
				positionMap.close();
			}
		}
		finally
		{
			hashMap = null;
			// The whole reserve goes back to the manager, even if releasing the streams or file
			// failed.
			memManager.releaseMemory(memAvailable);
		}
	}

	/**
	 * Allocates memory for an operation
	 * 
	 * @param numBytes Number of bytes to allocate.
	 * @return true if the allocation succeeded.
	 */
	protected boolean allocateMemory(long numBytes, boolean forced)
	{
		if (forceDisk && !forced)
			return false;

		if ((memUsed + numBytes) > memAvailable)
		{
			long memRequired = (memUsed + numBytes) - memAvailable;
			// Only the shortfall is requested, rounded up to 500000 bytes, so most allocations do
			// not reach the manager.
			if (memRequired < memoryChunkSize)
				memRequired = memoryChunkSize;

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
	 * Frees memory that will no longer be used and returns the unused reserve to the memory manager.
	 * 
	 * @param numBytes Number of bytes to release.
	 */
	protected void releaseMemory(long numBytes)
	{
		memUsed -= numBytes;

		if (memUsed <= 0)
			memUsed = 0;

		// All reserve above what is still in use goes back to the manager; after this call
		// memAvailable equals memUsed.
		long memToRelease = memAvailable - memUsed;
		memAvailable -= memToRelease;
		memManager.releaseMemory(memToRelease);
	}

}
