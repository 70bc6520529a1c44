/*
 * Filters rows from a source iterator so that each distinct row is returned once, while counting
 * how often each row has been seen; decRowExists then consumes those counts for bag-style
 * matching. Rows start in a hash map from the column hash to the rows that share that hash, each
 * with its count. When memory for a new row cannot be obtained, every held row is written to a
 * temp file, and a position map records each row's file offset and count under its hash. After
 * that, lookups read candidate rows back through one input stream into tmpRow and compare them,
 * with matchingRowPosition tracking which row tmpRow currently holds.
 */
package com.soldavel.runtree;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SetIterator
 */

public class SetIterator extends AbstractIterator
{
    /**
     * Holds a row and its occurrence count
     */
    protected class KeyHolder
    {
        /**
         * A fixed per-entry estimate, added to row.sizeOf() when asking for memory to hold a new
         * row.
         */
        public static final int KEYHOLDER_SIZE = 16; // key refs + long count

        private RowValue row;
        private long count;
        
        public KeyHolder(IValue theRow)
        {
            row = (RowValue) theRow;
            count = 1;
        }
        
        public RowValue getRow()
        {
            return row;
        }
        
        public long getCount()
        {
            return count;
        }
        
        public void setCount(long rowCount)
        {
            count = rowCount;
        }
        
        public void incrementCount()
        {
            count++;
        }
    }

    // 500K memory chunk
    private static final int MEMORY_CHUNK_SIZE = 500000;

    private RowValue tmpRow;
    /**
     * File offset of the row currently in tmpRow, or -1 when tmpRow holds nothing read from the
     * file; it lets repeated probes of the same offset skip the seek and read.
     */
    private int matchingRowPosition;
    /**
     * True until the first swap to disk; after that hashMap is null and positionMap plus the temp
     * file hold every row.
     */
    private boolean memoryOnly;
    protected int nRows;
    private IIterator tabIt;

    private File file;
    private BufferedDataInputStream iStream;
    private BufferedDataOutputStream oStream;

    private DynamicMapExtension positionMap;
    /**
     * Rows bucketed by hash, since different rows can share a hash; each bucket is searched with
     * compareTo.
     */
    private Map<Integer,List<SetIterator.KeyHolder>> hashMap = new HashMap<Integer,List<SetIterator.KeyHolder>>();
    private Iterator<List<SetIterator.KeyHolder>> swapToDiskIterator;

    /**
     * Passed to hashValueArray for every hash computed here, so rows written to disk and rows
     * looked up later hash the same way.
     */
    protected boolean useFastHash;

    public SetIterator(XDataContext context, IDataType rowType,
            IIterator iterator, boolean force2disk, boolean fastHash)
    {
        super(context, MEMORY_CHUNK_SIZE, force2disk);
        tabIt = iterator;
        memoryOnly = true;
        // Used for managing rows when compare()
        tmpRow = (RowValue) rowType.createValue(context.getLocalCollator());
        matchingRowPosition = -1;
        memManager = context.getMemoryManager();
        useFastHash = fastHash;
    }
    
    /**
     * Builds a set with no source iterator, so nextImpl and getIndex cannot be used; rows are fed
     * in through rowExists and decRowExists.
     */
    public SetIterator(XDataContext context, IDataType rowType, boolean force2disk, boolean fastHash)
    {
        this(context, rowType, null, force2disk, fastHash);
    }    
    
    /**
     * Pulls source rows until it finds one not seen before; duplicates are consumed here and only
     * raise their stored count. Returns null when the source is exhausted. nRows counts the
     * distinct rows returned.
     */
    public Object nextImpl()
    {
        do
        {
            RowValue row = (RowValue) tabIt.next();
            if (row == null)
            {
                return row;
            }
            if (!rowExists(row))
            {
                nRows++;
                return row;
            }
        } while (true);
    }

    public long getIndex()
    {
        return tabIt.getIndex();
    }

    /**
     * Look up a row in the hashed table. If we find the row we increment its count,
     * otherwise the row is added with a count of one.
     * 
     * @param row
     * @return true if the row already exists
     */
    public boolean rowExists(RowValue row)
    {
        boolean found = false;
        
        try
        {
            // The hash only selects a bucket or a list of file positions; whether two rows are
            // equal is always decided by compareTo on the whole row.
            int hashKey = DataTypeComparator.hashValueArray(row.getColumns(), useFastHash);
	        Integer hashKeyObj = hashKey;

            // rows are kept in the hash map until they are swapped to disk
            if (memoryOnly)
            {
                List<SetIterator.KeyHolder> keyList = hashMap.get(hashKeyObj);
                
                if (keyList != null)
                {
                    for (int i = 0; i < keyList.size(); i++)
                    {
                        KeyHolder keyHolder = keyList.get(i); 
                        if (row.compareTo(keyHolder.getRow()) == 0)
                        {
                            keyHolder.incrementCount();
                            return true;
                        }
                    }
                    // The stored row is a copy and is kept only if the allocator grants its size
                    // plus KEYHOLDER_SIZE; a refusal in either branch falls through to the swap
                    // below.
                    if (allocateMemory(row.sizeOf() + KeyHolder.KEYHOLDER_SIZE, false))
                    {
                        KeyHolder keyHolder = new KeyHolder((IValue) row.copy());
                        keyList.add(keyHolder);
                        return false;
                    }
                }
                else if (allocateMemory(row.sizeOf() + KeyHolder.KEYHOLDER_SIZE, false))
                {
                    KeyHolder keyHolder = new KeyHolder((IValue) row.copy());
                    keyList = new ArrayList<SetIterator.KeyHolder>(2);
                    keyList.add(keyHolder);
                    hashMap.put(hashKeyObj, keyList);
                    return false;
                }
                
                
                // Memory is exhausted, so every held row moves to a temp file with its count. The
                // row that triggered the swap is written last, with a count of 1.
                try
                {
                    file = TempFileUtil.createTempFile(this.getClass().getSimpleName());
                    oStream = new BufferedDataOutputStream(file);
                    
                    // write the rows to the file and record the position of each entry
                    // ready for lookups
        
                    int numRowsWritten = 0;
                    if (memUsed > 0) 
                    {
                    	releaseMemory(8000000L);
                    }
                    positionMap = new DynamicMapExtension(memManager, context.force2Disk());
                    // Memory in use before the hash map is dropped; it is handed back once hashMap
                    // is null.
                    long oldStoreMemory = memUsed;
                    swapToDiskIterator = hashMap.values().iterator();
                    
                    while (swapToDiskIterator.hasNext())
                    {
                        keyList = swapToDiskIterator.next();
                        for (int i = 0; i < keyList.size(); i++)
                        {
                            KeyHolder keyHolder = keyList.get(i);
                            RowValue keyRow = keyHolder.getRow();
                            if (positionMap.isMemoryOnly()) 
                            {
                            	numRowsWritten += 1;

                            	// release memory once the position map reaches its rehash point
								if (numRowsWritten >= positionMap.getRehashPoint() && memUsed > 0) 
								{
									releaseMemory(8000000L);
								}
                            }
                            // The written key is hashed the same way as lookups, with
                            // hashValueArray and useFastHash.
                            int keyHash = DataTypeComparator.hashValueArray(keyRow.getColumns(), useFastHash);
                            // Carries the in-memory count over to the file entry, narrowed to int.
                            writeRow(keyHash, keyRow, (int)keyHolder.getCount());
                        }                        
                    }
                    
                    // Switching mode before writing the new row sends every later call down the
                    // disk path.
                    memoryOnly = false;
                    hashMap = null;
                    swapToDiskIterator = null;
                    releaseMemory(oldStoreMemory);
                    
                    // the new row has been seen once
                    writeRow(hashKey, row, 1);
                    return false;
                }
                catch (Exception e)
                {
                    throw new XQERuntimeException(e);
                }
            }

            // Disk path: walk the offsets stored under this hash and read each candidate row back
            // for a full compare.
            DynamicMapIterator iter = positionMap.iterator(hashKey);
            while (iter.hasNext())
            {
                int pos = iter.getValue();
                try
                {
                    // Skip the seek and read when tmpRow already holds the row at this offset, for
                    // example when the same row is probed twice in a row.
                    if (matchingRowPosition != pos)
                    {
                        seekToRow(pos);
                        matchingRowPosition = pos;

                        if (!iStream.readValue(context, tmpRow))
                        {
                            return false;
                        }
                    }

                    if (row.compareTo(tmpRow) == 0)
                    {
                        found = true;
                        
                        // increase count
                        positionMap.setCount(hashKey, pos, iter.getCount() + 1);
                        // get out of this loop
                        break;
                    }
                }
                catch (Exception e)
                {
                    throw new XQERuntimeException(e);
                }
            }
        
            // No candidate compared equal, so the row is new; it is appended and its offset is
            // recorded under hashKey.
            if (!found)
            {
                // the new row has been seen once
                try
                {
                    writeRow(hashKey, row, 1);
                }
                catch (IOException e)
                {
                    throw new XQERuntimeException(e);
                }                
                return false;
            }
            
            return true;
        }
        catch (RuntimeException e)
        {
            // On any runtime failure, the output stream, position map and temp file are closed or
            // deleted before the exception is rethrown.
            if (oStream != null)
            {
                try 
                {
                	oStream.close();
                }
                catch(IOException e2)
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
            {
                TempFileUtil.deleteTempFile(file);
            }
            throw e;            
        }
    }

    /**
     * Look up row to find if it exists and has not been removed from a bag. If it has then return true and 
     * the count will be set to row.count -1 (or set to zero if decrementToZero is true).
     * 
     * @param row
     * @return true if the row exists and has not been removed yet
     */
    public boolean decRowExists(RowValue row, boolean decrementToZero)
    {
        try
        {
            int hashKey = DataTypeComparator.hashValueArray(row.getColumns(), useFastHash);
	        Integer hashKeyObj = hashKey;

	        long rowCount;

            // rows are kept in the hash map until they are swapped to disk
            if (memoryOnly)
            {
            	List<KeyHolder> list = hashMap.get(hashKeyObj);
                
                if (list == null)
                {
                	// no rows with this hash, row doesn't exist, return false
                	return false;
                }                	

                for (int i = 0; i < list.size(); i++)
                {
                    KeyHolder keyHolder = list.get(i); 

                    rowCount = keyHolder.getCount();
                    
                    // The method returns true and lowers the count only while a matching row still
                    // has a positive count. Example: for a row seen three times, three calls
                    // return true and the fourth returns false; with decrementToZero the first
                    // call sets the count to 0 and later calls return false.
                    if (row.compareTo(keyHolder.getRow()) == 0)
                    {
                    	// only decrement while the count is above zero
                    	if (rowCount > 0) 
                    	{
                    		if (decrementToZero)
                    		{
                    			keyHolder.setCount(0);
                    		}
                    		else
                    		{
                    			keyHolder.setCount(rowCount - 1);
                    		}
                    		return true;
                    	}
                    	    
                    	// A match with count 0 returns false at once without scanning further,
                    	// because rowExists never adds a second equal row to a bucket.
                    	return false;                     	
                   	}
                }
            }
            else
            {            
	            try
	            {
		            // Uses the same candidate walk and tmpRow caching as rowExists; counts live
		            // only in positionMap, so this path writes nothing to the file.
		            DynamicMapIterator iter = positionMap.iterator(hashKey);
		            while (iter.hasNext())
		            {
		                int pos = iter.getValue();
	                    if (matchingRowPosition != pos)
	                    {
	                        seekToRow(pos);
	                        matchingRowPosition = pos;
	
	                        if (!iStream.readValue(context, tmpRow))
	                        {
	                            return false;
	                        }
	                    }
	
	                    if (row.compareTo(tmpRow) == 0)
	                    {
	                        rowCount = iter.getCount();
	                        // make sure count hasn't reached zero
	                        if (rowCount > 0) 
	                        {
	                    		if (decrementToZero)
	                    		{
	                    			positionMap.setCount(hashKey, pos, 0);
	                    		}
	                    		else
	                    		{
	                    			positionMap.setCount(hashKey, pos, iter.getCount() - 1);
	                    		}
		                        return true;	
	                        }		                        
				        	return false;               			                        
	                    }
		            }
		    	}
	            catch (Exception e)
	            {
	                throw new XQERuntimeException(e);
	            }
            }
        }
        catch (RuntimeException e)
        {
        	throw e;
        }            
        // row not found
        return false;
    }

    /**
     * Appends a row to the temp file and records under hashkey its offset, which is the stream
     * size before the write, together with count. The row is serialized through tmpRow, which
     * overwrites any cached row, so matchingRowPosition is reset to force the next lookup to read
     * from the file.
     */
    protected void writeRow(int hashkey, RowValue row, int count) throws IOException
    {
        tmpRow.copyFrom(row);
        matchingRowPosition = -1;

        long position = oStream.size();
        positionMap.add(hashkey, (int) position, count);
        oStream.writeValue(context, tmpRow);
    }

    protected void seekToRow(long position)
    {
        try
        {
            // Flushing first makes rows still in the write buffer reach the file before the input
            // stream reads them; the input stream is opened on the first lookup.
            oStream.flush();
	        if (iStream == null)
	        {
	            iStream = new BufferedDataInputStream(file);
	        }
            iStream.seek(position);
        }
        catch (Exception e)
        {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Closes both streams, deletes the temp file and closes the position map; the finally block
     * drops the hash map and returns memAvailable to the memory manager even if one of those steps
     * throws.
     */
    public void release()
    {
        try
        {
            if (oStream != null)
            {
            	// A close failure only drops the stream reference, so the rest of the cleanup
            	// still runs.
            	try 
            	{
            		oStream.close();
            	}
            	catch(IOException e)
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
	        // drop the in-memory structures and return the memory
	        hashMap = null;
	        swapToDiskIterator = null;
	        memManager.releaseMemory(memAvailable);
        }
    }
}
