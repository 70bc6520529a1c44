package com.soldavel.runtree;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.soldavel.util.thread.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class for iterators that hash their input rows by key columns, in memory,
 * and possibly writing to disk when memory runs out.
 */
public abstract class AbstractHashIterator extends AbstractIterator
{
	// Initial memory reserved for the in-memory hashMap.
	private static final int INITIAL_MEMORY_SIZE = 4152;
	/**
	 * Initial capacity of hashMap, so the first thousand distinct keys are added without a rehash.
	 */
	private static final int INITIAL_MAP_SIZE = 1000;

	// monitor used to wait for the background hash load
	private Integer hashWaitObject;

	// exceptions thrown from background threads are saved here
	protected Throwable exception;

	// basic file values
	protected File file;
	protected BufferedDataOutputStream oStream;
	protected BufferedDataInputStream iStream;
	protected PreparedDynamicMap[] fileMaps;

	// In-memory rows, grouped by their hash key.
	protected Map<Object,List<RowValue>> hashMap;

	// keys and key indexes
	protected HashKey key;

	private IRowsetInfo rowsetInfo;

	// time and resource statistics
	protected long loadElapsedTime;
	protected long loadCPUTime;
	protected long waitElapsedTime;

	/**
	 * Creates a new AbstractHashIterator object.
	 * 
	 * @param context the data context
	 * @param theRowsetInfo description of the input rows
	 * @param input the input iterator
	 * @param keyColumns indexes of the key columns
	 * @param force2Disk true to write rows to disk instead of keeping them in memory
	 * @param useThreads not used here
	 */
	protected AbstractHashIterator(
			XDataContext context,
			IRowsetInfo theRowsetInfo,
			ITabularIterator input,
			int[] keyColumns,
			boolean force2Disk,
			boolean useThreads)
	{
		// Every allocation beyond the current reserve asks the memory manager for at least
		// MEMORY_CHUNK_SIZE bytes, so small per-row requests do not each reach the manager.
		super(context, MEMORY_CHUNK_SIZE, force2Disk);

		rowsetInfo = theRowsetInfo;
		tabIt = input;
		this.keyColumns = keyColumns;
	}

	/**
	 * initialize the code
	 */
	protected void initialize()
	{
		isHashed = false;
		memoryOnly = true;
		hashMap = new HashMap<Object,List<RowValue>>(INITIAL_MAP_SIZE);
		// Forced allocation, so it succeeds even when force2Disk makes all non-forced allocations
		// fail.
		allocateMemory(INITIAL_MEMORY_SIZE, true);

		// Checked after the map and memory are set up, so on a bad call the reserved memory is
		// still held until release().
		if (keyColumns.length < 1)
			throw new IllegalArgumentException("There must be at least one key column.");

		rowValue = DataValueFactory.createRowValue(context.getLocalCollator(), rowsetInfo);
		rowSize = rowsetInfo.getNumColumns();

		this.key = new HashKey(keyColumns);
	}

	/**
	 * Makes sure all of the rows are hashed, waiting for the background load if one was started.
	 */
	protected void prepare()
	{
		if (!isHashed)
		{
			// hashWaitObject is set only by backgroundHash(); without it the load runs here on the
			// calling thread.
			if (hashWaitObject != null)
			{
				synchronized (hashWaitObject)
				{
					long startBlock = System.nanoTime();
					// Loops on isHashed rather than a single wait, because a wakeup can arrive
					// before the load ends, either spuriously or from release().
					while (!isHashed && exception == null)
					{
						try
						{
							hashWaitObject.wait();
						}
						catch (InterruptedException e)
						{
							XQEDebugLog.err.printStackTrace(e);
						}
					}
					// Only the time spent blocked is counted here; the load's own time is in
					// loadElapsedTime.
					waitElapsedTime += (System.nanoTime() - startBlock);
					if (!isHashed && exception != null)
						throw new XQERuntimeException(exception);
				}
			}
			else
			{
				loadHash();
			}
		}
	}

	/**
	 * Starts a background thread to load the hash. The current thread will wait for the result
	 * until it needs the rows in prepare().
	 */
	protected void backgroundHash()
	{
		// Must be assigned before the job is queued, because LoadThread synchronizes on it when it
		// finishes.
		hashWaitObject = new Integer(0);
		// Used only as a Runnable by the thread pool, so the name given here is not necessarily
		// the name of the thread that runs it.
		Runnable job = new LoadThread("Hash Load (" + Thread.currentThread().getName() + ")");
		ThreadPool.getInstance().runJob(job);
	}

	/**
	 * Loads the hash and notifies the waiting thread.
	 */
	private class LoadThread extends Thread
	{
		/**
		 * Constructor for the LoadThread object
		 * 
		 * @param name the thread name
		 */
		public LoadThread(String name)
		{
			super(name);
		}

		public void run()
		{
			try
			{
				loadHash();
			}
			catch (Throwable e)
			{
				// Saved instead of rethrown so the waiter can still be woken; isHashed stays false
				// in this case.
				exception = e;
			}
			synchronized (hashWaitObject)
			{
				// Called on both success and failure so the thread blocked in prepare() wakes up.
				hashWaitObject.notify();
			}
		}

	}

	/**
	 * Reads all input rows into the hash, switching to a temporary file when memory runs out.
	 */
	protected void loadHash()
	{
		loadElapsedTime = System.nanoTime();
		loadCPUTime = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();

		try
		{
			long memRequired;
			while (true)
			{
				// A null row marks the end of the input.
				RowValue row = (RowValue)tabIt.next();
				if (row == null)
				{
					try
					{
						// When rows went to disk, the output must be closed and every file map
						// switched to read mode before any lookups happen.
						if (!memoryOnly)
						{
							oStream.close();
							oStream = null;

							for (int i = 0; i < fileMaps.length; i++)
								fileMaps[i].prepareForReading();
						}
					}
					catch (IOException e)
					{
						throw new XQERuntimeException(e);
					}
					isHashed = true;
					break;
				}
				nRows++;

				if (memoryOnly)
				{
					// The extra 4 bytes cover the list entry for the row; a key not seen before
					// adds the key's size plus 80 bytes for a new list and map entry.
					memRequired = row.sizeOf() + 4;
					// The shared key is refilled for the lookup, so no object is created for rows
					// whose key already exists.
					key.set(row);
					List<RowValue> vList = hashMap.get(key);
					if (vList == null)
						memRequired += key.sizeOf() + 80;

					if (allocateMemory(memRequired, false))
					{
						// The row is copied because the input iterator may reuse its RowValue; the
						// stored key is built from the copy for the same reason.
						RowValue newrow = (RowValue)row.copy();
						if (vList == null)
						{
							vList = new LinkedList<RowValue>();
							hashMap.put(new HashKey(newrow, keyColumns), vList);
						}
						vList.add(newrow);
					}
					else
					{
						try
						{
							file = TempFileUtil.createTempFile(getClass().getSimpleName());
							oStream = new BufferedDataOutputStream(file);
							fileMaps = new PreparedDynamicMap[1];
							int nRowsWritten = 0;

							// Give memory back so the file map can be built
							if (memUsed > 0)
								releaseMemory(256000L);
							fileMaps[0] = new PreparedDynamicMap(context, memManager, false);

							Iterator<List<RowValue>> swapToDiskIterator = hashMap.values().iterator();
							while (swapToDiskIterator.hasNext())
							{
								List<RowValue> list = swapToDiskIterator.next();
								for(int i=0; i<list.size(); i++)
								{
									// While the file map is still in memory, more memory is given
									// back each time the row count reaches its buffer size.
									if(fileMaps[0].isMemoryOnly())
									{
										nRowsWritten++;
										if (nRowsWritten >= fileMaps[0].getBufferSize() && (memUsed > 0))
										{
											releaseMemory(256000L);
										}
									}

									RowValue aRow = list.get(i);
									writeRow(oStream, aRow, null);
								}
							}

							// From here on every in-memory row is in the file. The row that failed
							// to allocate is written by the !memoryOnly block below, so it is
							// stored only once.
							memoryOnly = false;
							swapToDiskIterator = null;
							hashMap = null;
							releaseMemory(memUsed);
						}
						catch (Exception e)
						{
							throw new XQERuntimeException(e);
						}
					}
				}

				// Runs for the row that caused the spill as well as for every row after it.
				if (!memoryOnly)
				{
					try
					{
						writeRow(oStream, row, null);
					}
					catch (IOException e)
					{
						throw new XQERuntimeException(e);
					}
				}
			}
		}
		catch (Throwable e)
		{
			// On any failure, the stream, the file maps, the temporary file and all memory are
			// released, then the error is rethrown wrapped.
			if (oStream != null)
			{
				try
				{
					oStream.close();
				}
				catch (IOException e1)
				{
					XQEDebugLog.err.printStackTrace(e1);
				}
				oStream = null;
			}

			if (fileMaps != null)
			{
				for (int i = 0; i < fileMaps.length; i++)
				{
					if (fileMaps[i] != null)
						fileMaps[i].close();
				}
				fileMaps = null;
			}
				
			if (file != null)
				TempFileUtil.deleteTempFile(file);
			Iterator<List<RowValue>> swapToDiskIterator = null;
			hashMap = null;
			releaseMemory(memUsed);
			throw new XQERuntimeException(e);
		}
		finally
		{
			// Both values go from start stamps to durations here, whether the load succeeded or
			// not.
			loadElapsedTime = (System.nanoTime() - loadElapsedTime);
			loadCPUTime =
					(ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() - loadCPUTime);
		}
	}

	/**
	 * Writes a row to the file and records its position under the row's hash key.
	 * 
	 * @param out the output stream
	 * @param row the row to write
	 * @param map not used here
	 * @exception IOException if writing fails
	 */
	protected void writeRow(BufferedDataOutputStream out, RowValue row, int[] map) throws IOException
	{
		// The row's hash is stored in the file map along with its offset, so rows can later be
		// found by key hash without reading the file.
		int hashkey = DataTypeComparator.hashRowValue(row, keyColumns, useFastHash);
		long position = oStream.size();
		// each file map covers 4GB of file positions
		int mapNo = (int)(position >>> 32);
		if(mapNo >= fileMaps.length)
		{
			// The array grows only when the file passes another 4GB boundary, and every new slot
			// gets a map.
			PreparedDynamicMap[] newFileMaps =  new PreparedDynamicMap[mapNo +1];
			System.arraycopy(fileMaps, 0, newFileMaps, 0, fileMaps.length);
			for(int i=fileMaps.length; i<newFileMaps.length; i++)
				newFileMaps[i] = new PreparedDynamicMap(context, memManager, false);
			fileMaps = newFileMaps;
		}
		// Only the low 32 bits are stored; the map index supplies the high bits.
		fileMaps[mapNo].add(hashkey, (int)(position & 0xFFFFFFFFL));
		out.writeValue(context, row);
	}

	/**
	 * Positions the input stream at a row in the file.
	 * 
	 * @param position the file position
	 */
	protected void seekToRow(long position) 
	{
		try
		{
			if (iStream == null)
			{
				// Opened lazily on the first seek, after writing has finished.
				iStream = new BufferedDataInputStream(file);
			}
			iStream.seek(position);
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(e);
		}
	}

	// utility class for keeping hash keys belonging to row values
	protected class HashKey
	{
		// Fixed overhead of a HashKey object.
		private static final int KEYHOLDER_SIZE = 16;

		private int[] keyColumns;
		private IValue[] keys;

		/**
		 * Constructor for the HashKey object
		 * 
		 * @param keyColumns indexes of the key columns
		 */
		public HashKey(int[] keyColumns)
		{
			this.keyColumns = keyColumns;
			keys = new IValue[keyColumns.length];
		}

		/**
		 * Constructor for the HashKey object
		 * 
		 * @param row the row to take the keys from
		 * @param keyColumns indexes of the key columns
		 */
		public HashKey(RowValue row, int[] keyColumns)
		{
			this(keyColumns);
			set(row);
		}

		/**
		 * Sets the keys from the key columns of a row.
		 * 
		 * @param row the row to take the keys from
		 */
		public void set(RowValue row)
		{
			for (int i = 0; i < keyColumns.length; i++)
				this.keys[i] = (IValue)row.getColumn(keyColumns[i]).hashKey(context.getLocalCollator());
		}

		/**
		 * Gets the key attribute of the HashKey object
		 * 
		 * @param index the key index
		 * @return The key value
		 */
		public IValue getKey(int index)
		{
			return this.keys[index];
		}

		/**
		 * Gets the hashCode attribute of the HashKey object
		 * 
		 * @return The hashCode value
		 */
		public int hashCode()
		{
			// Must match equals: keys that compare equal have to give the same hash.
			return DataTypeComparator.hashValueArray(keys, useFastHash);
		}

		/**
		 * Compares the keys with those of another HashKey.
		 * 
		 * @param obj the object to compare with
		 * @return true if all keys are equal
		 */
		public boolean equals(Object obj)
		{
			if (!(obj instanceof HashKey))
				return false;

			HashKey h = (HashKey)obj;

			if (keys.length != h.keys.length)
				return false;

			try
			{
				for (int i = 0; i < keys.length; i++)
				{
					// Compares with compareTo, so keys that are equal under the collator match
					// even if they are different objects.
					if (keys[i].compareTo(h.keys[i]) != 0)
						return false;
				}
				return true;
			}
			catch (XQERuntimeException e)
			{
				// Values that cannot be compared are treated as unequal instead of failing the
				// lookup.
				return false;
			}
		}

		/**
		 * Gets the sizeOf attribute of the HashKey object
		 * 
		 * @return The sizeOf value
		 */
		public int sizeOf()
		{
			int size = sizeOfBase();
			for (int i = 0; i < keys.length; i++)
				size += keys[i].sizeOf();
			return size;
		}

		/**
		 * Gets the sizeOfBase attribute of the HashKey object
		 * 
		 * @return The sizeOfBase value
		 */
		public int sizeOfBase()
		{
			// Fixed object size plus 4 bytes for each key reference.
			return KEYHOLDER_SIZE + 4 * keys.length;
		}

	}

	/**
	 * release
	 */
	public void release()
	{
		// Wakes a thread waiting in prepare(); it waits again unless the load has set isHashed.
		if (hashWaitObject != null)
		{
			synchronized (hashWaitObject)
			{
				hashWaitObject.notify();
			}
		}
		if (oStream != null)
		{
			try
			{
				oStream.close();
			}
			catch (IOException e)
			{
				XQEDebugLog.err.printStackTrace(e);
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
				XQEDebugLog.err.printStackTrace(e);
			}
		}
		if (file != null)
		{
			TempFileUtil.deleteTempFile(file);
		}
		PreparedDynamicMap[] maps = fileMaps;
		if (maps != null)
		for (int i = 0; i < maps.length; i++)
		{
			if (maps[i] != null)
				maps[i].close();
		}
	}

	public int getNumberOfRows()
	{
		// Calls prepare() so that nRows counts the whole input and not just the rows loaded so
		// far.
		if (!isPrepared)
			prepare();
		return nRows;
	}

	public long getBgCPUTime()
	{
		// Background statistics are reported only when a background load was started; otherwise
		// they are 0.
		return hashWaitObject == null ? 0 : loadCPUTime;
	}

	public long getBgElapsedTime()
	{
		return hashWaitObject == null ? 0 : loadElapsedTime + waitElapsedTime;
	}

	protected int nRows;
	protected int[] keyColumns;
	protected int rowSize;
	protected ITabularIterator tabIt;
	protected boolean isCaseSensitive;
	protected boolean ignoreTrailingSpaces;
	protected boolean isHashed;
	protected boolean isPrepared;
	protected boolean memoryOnly;
	protected boolean useFastHash;

	protected static final int DEFAULT_CARDINALITY = 1000000;

	/**
	 * Row value created for the rows of the input rowset.
	 */
	protected RowValue rowValue;

	/**
	 * Minimum number of bytes requested from the memory manager at a time, about 500 KB.
	 */
	protected static final int MEMORY_CHUNK_SIZE = 500000;

}
