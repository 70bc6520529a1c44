/*
 * Reads back the sorted entries of a prepared map from an in-memory array or from a file of 8-byte
 * longs opened read-only. Each entry holds a 32-bit key in its high half and a 32-bit value in its
 * low half. A mode is chosen before stepping: setAllValues returns every entry with a non-zero
 * key, setKeysOnly returns one entry per distinct non-zero key, and setSearchKey binary-searches
 * to the first entry for a key. hasNext decodes the entry at the cursor into key and value, which
 * getKey and getValue then expose.
 */
package com.soldavel.runtree;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PreparedDynamicMapIterator
 */

public class PreparedDynamicMapIterator 
{
	public static final int NBITS_PER_INT = 32;
    public static final long MASK = 0xFFFFFFFFL;
	
    private int size;
    private long[] values;
    private File file;
	private RandomAccessFile raf;
    /**
     * Index of the next entry to read; in file mode it must equal the file pointer divided by 8,
     * which seek and the reads keep in step.
     */
    private int position;
    
    private boolean allValues;
    private boolean keysOnly; 
    private int searchKey;
    
    private int key;
    private int value;
    
    /**
     * When theValues is non-null, every read uses it; the file, if given, is opened at entry 0 and
     * is read only when the array is null.
     */
    PreparedDynamicMapIterator(int theSize, long[] theValues, File theStorefile)
    {
    	size = theSize;
    	values = theValues;
    	file = theStorefile;
    	if (file != null) 
    	{
    		try
    		{
				raf = new RandomAccessFile(file, "r");
				position = 0;
    		}
    		catch(IOException e)
    		{
    			throw new XQERuntimeException(e);
    		}
    	}
    }
    
    public void setAllValues()
    {
        allValues = true;
        keysOnly = false;
        searchKey = 0;
        
    	if (values != null)
    	{
    		position = 0;
    	}
    	else if (raf != null) 
    	{
    		try 
    		{
				seek(0);
			}
    		catch(IOException e)
            {
                throw new XQERuntimeException(e);
            }
    	}
    }
    
    public void setKeysOnly()
    {
        keysOnly = true;
        allValues = false;
        // Resetting searchKey to 0 makes the first non-zero key differ from it, so hasNext returns
        // that key; zero keys are skipped anyway.
        searchKey = 0;
        
    	if (values != null)
    	{
    		position = 0;
    	}
    	else if (raf != null) 
        {
            try 
            {
                seek(0);
            }
            catch(IOException e)
            {
                throw new XQERuntimeException(e);
            }
        }
    }
    
    public void setSearchKey(int theSearchKey)
    {
        if (allValues)
        {
            key = 0;
            allValues = false;
        }
        
        keysOnly = false;

        long n = 0;
        
        if (searchKey == theSearchKey)
        {
            key = 0;
        }
        
        searchKey = theSearchKey;

        try
        {
            // binary search for the first entry with the search key
            int root=size-1;
            int child=0;
            int binarycheck;
            do
            {       
                // Lower-bound search over child..root: on a match, root moves onto the match
                // rather than past it, so the range narrows to the first entry with the key.
                // Example with keys 3,5,5,7 and search 5: check 1 finds 5, so root=1; check 0
                // finds 3, so child=1; the loop ends with child=1.
                binarycheck=child+((root-child)/2);
                if (values != null) 
                {
                	n = values[binarycheck];
                }
                else if (raf != null)
                {
                	seek(binarycheck);
                	n = raf.readLong();
                	// Keeps position equal to the file pointer after the read, matching the
                	// bookkeeping in seek.
                	position++;
                }

                key=(int) ((n >> NBITS_PER_INT) & MASK);
                value= (int) (n & MASK);

                // move root or child depending on the comparison
                if (key>theSearchKey)
                {
                    root = binarycheck-1;
                }
                else if(key<theSearchKey)
                {
                    child=binarycheck+1;
                }
                else
                {
                    root = binarycheck;
                }
            }
            while(root>child);

            // If no entry has the key, child lands on the first larger key or the last entry, and
            // the first hasNext call in search mode then returns false.
            int newPosition = child;
            
            if (values != null) 
            {
            	position = newPosition;
            }
            else if (raf != null) 
            {
            	seek(newPosition);
            }
        }
        catch(IOException e)
        {
            throw new XQERuntimeException(e);
        }
    }
    
    public void reset()
    {
        key = 0;
    }
    

	/**
	 * Moves the file to entry pos, at 8 bytes per long, and records pos as the cursor.
	 */
	private void seek(int pos) throws IOException 
    {
		raf.seek(pos * 8);
    	position = pos;
    }
    
    /**
     * Loops only to skip entries in the all-values and keys-only modes. In search mode it returns
     * on the first entry it reads: true while that entry still carries searchKey. The sorted order
     * keeps all entries of one key together.
     */
    public boolean hasNext()
    {
        long nextval = 0;
        do
        {
            if (position >= size)
            {
                return false;
            }
            
        	if (values != null) 
        	{
        		nextval = values[position];
        	}
        	else if (raf != null) 
        	{
        		try 
        		{
        			nextval = raf.readLong();
        		}
        		catch(IOException e)
        		{
        			throw new XQERuntimeException(e);
        		}
        	}
        	
        	key = (int) ((nextval >> NBITS_PER_INT) & MASK);
        	value= (int) (nextval & MASK);
        	position++;
            
            if (allValues || keysOnly)
            {
                // don't use the zero key
                if (key==0) 
                {
                    continue;
                }
                
                // every non-zero entry is returned
                if (allValues) 
                {
                    searchKey = key;
                    return true;
                }
                else if (keysOnly) 
                {
                	// we've got a different key so use it
                    if (key != searchKey) 
                    {
                        searchKey = key;
                        return true;
                    }
                }
            }
            else if (key==searchKey)
            {
                return true;
            }
            else
            {
                return false;
            }
         
        }
        while(true);       
    }
    
    public int getKey()
    {
        return key;
    }
    
    public int getValue()
    {
        return value;
    }
    
    /**
     * Closes the read handle on the store file and drops the array reference.
     */
    void close()
    {
    	try 
    	{
    	if (raf != null)
    	{
    		raf.close();
    	}
    	values = null;
    	}
    	catch(IOException e)
        {
            throw new XQERuntimeException(e);
        }
    }   
}
