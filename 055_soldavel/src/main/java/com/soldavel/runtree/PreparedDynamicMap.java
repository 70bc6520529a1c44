package com.soldavel.runtree;

import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.types.DynamicMapKeyType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqe.runtree.IMemoryAllocator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * PreparedDynamicMap is used to help construct one-to-many index structures over a dataset. Entries are
 * added using a key and a value, and then once all entries are added the map is prepared for reading.
 * Subsequently you can iterate over all values in the map or for a given key.   
 */

public final class PreparedDynamicMap
{
    
    // The size of temporary memory allocation chunk 
    private static final long MEMORY_CHUNK_SIZE = 80000L;
    
    // Initial size of the value array
    private static final int INITIAL_SIZE = 5000;
    
    // Max size for grows
    public static final int MAX_GROW_SIZE = 32000;
        
    /**
     * Width of each half of a packed entry: the hash sits above this many bits and the position
     * below.
     */
    public static final int NBITS_PER_INT = 32;
    public static final long MASK = 0xFFFFFFFFL;
    
    // true while the values are held only in memory
    private boolean memoryOnly;
    private boolean prepared;
    private boolean forceDisk;
    private boolean closed;
    
    private IMemoryAllocator memManager;
    
    private long memAvailable;
    private long memUsed;
    private long maxMemAvailable;
    private long maxMemUsed;
    
    private File storefile;
    
    private long[] values;
    private int size;
    private int bufferSize = 0;
    private int nRows;
    
    private PreparedDynamicMapIterator valueIterator;
    private PreparedDynamicMapIterator keyIterator;
    
    private DynamicSortedSet sortedSet;
    private XDataContext context;
    /**
     * Create an empty map.
     * 
     * @param theContext
     * @param theMemManager
     * @param theForceDisk
     */
    
    public PreparedDynamicMap(XDataContext theContext, IMemoryAllocator theMemManager, boolean theForceDisk)
    {
        forceDisk = theForceDisk;
        memManager = theMemManager;
        prepared = false;
        memoryOnly = true;
        values = new long[INITIAL_SIZE];
        bufferSize = values.length;
        // The first block is requested as required, so it is taken even when forceDisk is set.
        // Each long takes 8 bytes, so 5000 slots reserve 40000 bytes.
        allocateMemory(INITIAL_SIZE*8, true);
        size = 0;
        nRows = 0;
        context = theContext;
    }
    
    /**
     * @return Returns the bufferSize.
     */
    public int getBufferSize()
    {
        return bufferSize;
    }


    /**
     * @return memoryOnly
     */
    public boolean isMemoryOnly()
    {
        return memoryOnly;
    }

 
  

    public void add(int hashkey, int position)
    {   
        // Zero is refused because the iterator skips entries whose key is zero when walking all
        // values or keys.
        if(hashkey == 0)
        {
            throw new IllegalArgumentException("Cannot have zero hash");
        }
        // Packs the hash into the high 32 bits and the position into the low 32, so sorting the
        // longs orders entries by hash and then by position. The mask stops a negative position
        // from sign-extending over the hash bits. For example, hash 3 and position 7 give
        // 0x0000000300000007.
        long n = ((long)hashkey << NBITS_PER_INT) | (position & MASK);   

        try 
        {
            // take a local reference to values because closing the map could set the field to null
            // this means we do not have to check that the field is null each of these times
            long[] tempValues = values;
            
            if (tempValues == null)
            {
                return;
            }

            if (memoryOnly)
            {
                // while in memory array space is available just add to array
                if (size < tempValues.length) 
                {
                    tempValues[size] = n;
                    size++;
                    return;
                }

                // is memory present to grow the table
                int growBy = tempValues.length;
                if(growBy > MAX_GROW_SIZE)
                {
                    growBy = MAX_GROW_SIZE;
                }

                // A failed request, or forceDisk being set, sends the map to disk mode instead of
                // growing the array.
                if (allocateMemory(8*growBy, false))
                {
                    // create a larger array and blit in the existing values
                    long[] newArray = new long[tempValues.length+growBy];
                    System.arraycopy(tempValues, 0, newArray, 0, tempValues.length);
                    tempValues = newArray;
                    bufferSize = tempValues.length;
                    values = newArray;

                    // close has been done, so bail out
                    if(closed)
                    {
                        // clear the reference to avoid holding onto the lost sheep array
                        // until the object is garbage collected
                        values=null;	
                        return;
                    }

                    tempValues[size] = n;
                    size++;
                    return;
                }

                // The sorted set is created only here, on the first switch to disk. Its buffer is
                // sized to the full array.
                sortedSet = new DynamicSortedSet(context, new DynamicMapKeyType(), new ValueComparator(), tempValues.length);

                
                // actually do the write
               flushChunk();
                               
               // from here we are not in memory only mode
               memoryOnly = false;
            }
          
            // In disk mode the array is a write buffer: it is written out when full and then
            // refilled from slot zero.
            if(size >= tempValues.length)
            {
               flushChunk();
            }
            
            tempValues[size++] = n;
        }	
         
        catch(IOException e)
        {
            throw new XQERuntimeException(e);
        }
    } 
    
    /**
     * In memory the array is sorted in place. In disk mode the last partial buffer is written and
     * reading moves to the sorted file. Either way, iterators rely on ascending key order.
     */
    public void prepareForReading()
    {
        long[] tempValues = values;
        
        if(tempValues == null)
        {
            return;
        }
        
        if (memoryOnly)
        {
            // Only the filled prefix is sorted. The unused tail would otherwise sort its zeros to
            // the front.
            Arrays.sort(tempValues, 0, size);
            nRows = size;      
        }
        else
        {
            try
            {
                flushChunk();
                storefile = sortedSet.getSortedFile();
                // After this point reads come from storefile only, and a later add returns without
                // storing anything.
                values = null;
            }
            catch(IOException e)
            {
                throw new XQERuntimeException(e);
            }
        }
        prepared = true;
    }
           
    private void flushChunk() throws IOException
    {
        long[] tempValues = values;
        if(tempValues == null)
        {
            return;
        }
        // Only the first size entries are written, so stale slots past size never reach the file.
        sortedSet.write(tempValues, size);
        nRows += size;
        size = 0;
    }
    
    /**
     * get the iterator for the keys
     * @return the keys iterator
     */
    
     public PreparedDynamicMapIterator keyIterator()
    {   
        if (!prepared)
        {
            prepareForReading();
        }
        
        // The key iterator is built once and reused. Each call rewinds it, so an earlier walk over
        // the keys is restarted.
        if (keyIterator == null) 
        {
            keyIterator = new PreparedDynamicMapIterator(nRows, values, storefile);
        }
        
        keyIterator.setKeysOnly();
        return keyIterator;
    }
     
    public PreparedDynamicMapIterator iterator()
    {
        if (!prepared)
        {
            prepareForReading();
        }
        
        // Both iterator methods share this single instance. Starting a keyed search ends any walk
        // over all values, and the reverse.
        if (valueIterator == null) 
        {
            valueIterator = new PreparedDynamicMapIterator(nRows, values, storefile);
        }
        
        valueIterator.setAllValues();
        return valueIterator;
    }
    
    public PreparedDynamicMapIterator iterator(int hashkey)
    {
        if (!prepared)
        {
            prepareForReading();
        }
        
        if (valueIterator == null) 
        {
            valueIterator = new PreparedDynamicMapIterator(nRows, values, storefile);
        }
    
        valueIterator.setSearchKey(hashkey);
        return valueIterator;
    }
    
    /**
     * Allows the map to release all the resources it holds
     */
    
    public void close()
    {
        closed =true;
        
        if (valueIterator != null)
        {
            valueIterator.close();
        }
        
        if (keyIterator != null)
        {
            keyIterator.close();
        }
        
        if (storefile != null) 
        {
            TempFileUtil.deleteTempFile(storefile);
        }
        values = null;
        // Returns everything reserved in total, not just memUsed, since reservations are made in
        // chunks.
        memManager.releaseMemory(memAvailable);  
    }
    
    /**
     * Memory is reserved from the manager in blocks of at least 80000 bytes and handed out locally
     * from that reserve. A non-required request fails at once when forceDisk is set.
     */
    private boolean allocateMemory(long numBytes, boolean required)
    {
        if (!required && forceDisk)
        {
            return false;
        }
        
        if (memUsed + numBytes > memAvailable)
        {
            long memRequired = (memUsed + numBytes) - memAvailable;
            
            // Asking for a 40000-byte shortfall still reserves 80000, which cuts down on calls to
            // the manager.
            if (memRequired < MEMORY_CHUNK_SIZE)
            {
                memRequired = MEMORY_CHUNK_SIZE;
            }
            
            if (!memManager.allocateMemory(memRequired, required))
            {
                return false;
            }
            
            memAvailable += memRequired;
            
            if (memAvailable > maxMemAvailable)
            {
                maxMemAvailable = memAvailable;
            }
        }
        
        memUsed += numBytes;
        
        if (memUsed > maxMemUsed)
        {
            maxMemUsed = memUsed;
        }
        return true;
    }
    
              
}
