package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.util.JavaObjectMemorySize;

import java.math.BigInteger;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.RandomAccess;

/**
 * An implementation of a List of BigIntegers where the primitive byte values are stored in the fewest bytes possible.
 */
public class CompactBigIntegerList extends AbstractList<BigInteger> implements RandomAccess
{
    /**
     * Sign-extension filler for negative values in two's complement.
     */
    private static final byte ALL_BITS_ON = (byte)0xFF;
    /**
     * Default max length in bytes of each backing ByteArrayList.
     */
    private static final int DEFAULT_MAX_INDIVIDUAL_ARRAY_LENGTH = 1024 * 1024 * 10;
    
    private static final int DEFAULT_INITIAL_ITEMS_IN_ARRAY = 1000;
    
    /**
     * Used only by the memory estimate.
     */
    private static final int NUM_INT_FIELDS = 3;
    
    /**
     * Fixed width of each stored value, taken from the two's complement length of the maximum; a
     * value needing more bytes is rejected on add or set.
     */
    private final int bytesPerInteger;
    private final BigInteger maxBigInteger;
    
    /**
     * The initial size we use to create the underlying ByteArrayLists of bytes.
     */
    private final int initialArraySize;
    
    /**
     * Keep track of the number of entries held by each 
     * ByteArrayList (except for the last one) to get speed for the get() operation.
     * Else get() has to walk through each array adding up its size which is a 
     * waste of time when all array sizes except for the last one are the same.
     */
    private final int entriesPerArray;

    /**
     * Scratch buffers holding one encoded BigInteger while it is written to or read from
     * the backing ByteArrayLists.
     */
    private final byte[] transferByteArray;
    private final byte[] transferByteArray2;
    private ArrayList<ByteArrayList> byteArrays = new ArrayList<ByteArrayList>();
    
    /**
     * A List of BigIntegers that stores the primitive byte values in the fewest bytes possible.
     * @param theMaxBigInteger is used to know how many bytes to use to store each BigInteger.
     */
    public CompactBigIntegerList(BigInteger theMaxBigInteger)
    {
        this(theMaxBigInteger, DEFAULT_INITIAL_ITEMS_IN_ARRAY, DEFAULT_MAX_INDIVIDUAL_ARRAY_LENGTH);
    }
    
    /**
     * A List of BigIntegers that stores the primitive byte values in the fewest bytes possible.
     * @param theMaxBigInteger is used to know how many bytes to use to store each BigInteger.
     * @param initialSize sets the initial size of the ByteArrayList that stores the BigIntegers.  
     */
    public CompactBigIntegerList(BigInteger theMaxBigInteger, int initialSize)
    {
        this(theMaxBigInteger, initialSize, DEFAULT_MAX_INDIVIDUAL_ARRAY_LENGTH);
    }
    
    /**
     * A List of BigIntegers that stores the primitive byte values in the fewest bytes possible.
     * @param theMaxBigInteger is used to know how many bytes to use to store each BigInteger.
     * @param initialSize sets the initial size of the ByteArrayList that stores the BigIntegers.
     * @param maxArrayLength caps the length in bytes of each ByteArrayList; each holds at least one entry.
     */
    public CompactBigIntegerList(BigInteger theMaxBigInteger, 
                        int initialSize, 
                        int maxArrayLength)
    {
        byte[] maxByteArrayFormat = theMaxBigInteger.toByteArray();
        this.maxBigInteger = theMaxBigInteger;
        this.bytesPerInteger = maxByteArrayFormat.length;
        
        this.transferByteArray = new byte[this.bytesPerInteger];
        this.transferByteArray2 = new byte[this.bytesPerInteger];
        // At least one entry per array even if maxArrayLength is smaller than one value. Example:
        // 10 MiB with 3-byte values gives 3495253 entries per array.
        this.entriesPerArray = Math.max(maxArrayLength / this.bytesPerInteger, 1);
        
        int numInitialEntriesInArray = Math.min(this.entriesPerArray, initialSize);
        // Initial array bytes, at least one entry wide; e.g. 1000 entries of 3 bytes gives 3000.
        this.initialArraySize = Math.max(numInitialEntriesInArray, 1) * this.bytesPerInteger;
    }
    
    @Override
    public BigInteger get(int index)
    {
        // All arrays except the last hold exactly entriesPerArray values, so the position comes
        // from division. Example: index 7 with 3 per array is array 2, entry 1.
        int arrayIndex = index / this.entriesPerArray;
        int byteOffsetInLastArray = (index - (arrayIndex * this.entriesPerArray)) * this.bytesPerInteger;
        ByteArrayList byteArray = this.byteArrays.get(arrayIndex);
        
        // A fresh array is used because the returned BigInteger is built from it.
        byte[] bytes = new byte[this.bytesPerInteger];
        byteArray.get(byteOffsetInLastArray, this.bytesPerInteger, bytes);
        return new BigInteger(bytes);
    }

    @Override
    public int size()
    {
        int numEntries = 0;
        
        // If there are arrays...
        if (this.byteArrays.size() > 0)
        {
            // Grab the size of all but the last array.
            numEntries = (this.byteArrays.size() - 1) * this.entriesPerArray;
            
            // Get size of the last array.
            ByteArrayList lastArray = getLastArray();
            // Entries in the last array are its byte count divided by the fixed width.
            numEntries += lastArray.size() / this.bytesPerInteger;
        }
        return numEntries;               
    }

    @Override
    public boolean add(BigInteger e)
    {
        int index = this.size();
        
        // This calculation will get us which ByteArrayList we need to access as index based.
        int arrayIndex = index / this.entriesPerArray;
        
        // If we do not have an array for the index, then we need to add one...
        if (arrayIndex >= this.byteArrays.size())
        {           
            // Add a new array for 'index'.
            this.byteArrays.add(new ByteArrayList(this.initialArraySize));
        }
                
        ByteArrayList lastArray = getLastArray();
        
        populateTransferArray(e);                
        
        // Appends a copy of the scratch bytes, so reusing transferByteArray afterwards is fine.
        lastArray.add(this.transferByteArray);
        
        return true;
    }
    
    /**
     * Convert Number to BigInteger and add to list.
     * @param e
     * @return true/false if added.
     */
    public boolean add(Number e)
    {
        BigInteger bigInteger;
        if (e instanceof BigInteger)
        {
            bigInteger = (BigInteger)e;
        }
        else
        {
            bigInteger = BigInteger.valueOf(e.longValue());
        }
        return add(bigInteger);
    }
    
    @Override
    public void add(int index, BigInteger element)
    {
        // Insertion in the middle would break the fixed layout of arrays, so only appending is
        // allowed.
        throw new UnsupportedOperationException("Only add() is supported.");
    }
    
    @Override
    public BigInteger set(int index, BigInteger value)
    {
        int arrayIndex = index / this.entriesPerArray;
        int byteOffsetInLastArray = (index - (arrayIndex * this.entriesPerArray)) * this.bytesPerInteger;
        ByteArrayList byteArray = this.byteArrays.get(arrayIndex);
        
        populateTransferArray(value);                
        
        // transferByteArray2 receives the previous bytes; the result is turned into a new
        // BigInteger right away since the buffer is reused.
        byte[] previousValueBytes = byteArray.set(byteOffsetInLastArray, 
                                                 this.transferByteArray, 
                                                 this.transferByteArray2);
        
        return new BigInteger(previousValueBytes);
    }
    
    /**
     * Writes value right-aligned into transferByteArray at the fixed width.
     */
    private void populateTransferArray(BigInteger value)
    {
        // Pre-fill the transfer array with the sign so that a value shorter than
        // bytesPerInteger stays correct when right-aligned.
        // Example: -42 is { -42 } from value.toByteArray(); padded with 0 to two bytes
        // it would read back as 214 instead of -42.
        
        if (value.signum() >= 0)
        {
            java.util.Arrays.fill(this.transferByteArray, (byte)0);
        }
        else
        {
            // If the value is negative, then fill with 0xFF to keep the two's complement value.
            java.util.Arrays.fill(this.transferByteArray, ALL_BITS_ON);
        }
        
        // Copying directly from BigInteger's existing byte array will save us some calculation.
        byte[] data = value.toByteArray();
        
        // Sanity check.
        if (data.length > this.transferByteArray.length)
        {
            throw new IllegalArgumentException("Value passed in " + value + 
                                               " is larger than max value passed on constructor.");
        }
        
        // Right-aligns the value. Example: width 3 and data {1, 0} gives {0, 1, 0}.
        System.arraycopy(data, 0, this.transferByteArray, this.transferByteArray.length - data.length, data.length);
    }
    
    /**
     * Trim all the ByteArrayList instances to save memory.  Only call this if you
     * do not plan on adding anymore BigIntegers to the list
     */
    public void trim()
    {
        // After trimming, the next add to a full array triggers a copy, so this is meant for a
        // finished list.
        for(ByteArrayList list : this.byteArrays)
        {
            list.trim();
        }
        
        this.byteArrays.trimToSize();
    }
    
    public long estimateMemoryUsage()
    {
        return estimateMemoryUsage(this.bytesPerInteger, 
                                   size(), 
                                   this.bytesPerInteger * this.entriesPerArray);
    }
    
    public BigInteger getMaxBigInteger()
    {
        return this.maxBigInteger;
    }
    
    /**
     * @param maxBigInteger an instance of a BigInteger so that we know how many bytes are needed to store
     * each BigInteger.
     * @param numBigIntegersStored 
     * @return estimate of how much memory a CompactBigIntegerList will take based on the maxBigInteger
     * and the number of BigIntegers to store.
     */
    public static long estimateMemoryUsage(BigInteger maxBigInteger, int numBigIntegersStored)
    {
        int bytesPerBigInteger = maxBigInteger.toByteArray().length;
        
        return estimateMemoryUsage(bytesPerBigInteger, numBigIntegersStored, DEFAULT_MAX_INDIVIDUAL_ARRAY_LENGTH);
    }

    /**
     * @param bytesPerBigInteger
     * @param numBigIntegersStored
     * @param maxArraySize each array will have a max of this size (except for last array).
     * @return memory estimates on stated parameters.
     */
    private static long estimateMemoryUsage(int bytesPerBigInteger, int numBigIntegersStored, int maxArraySize)
    {
        // Object with 3 int fields (4 bytes each) and 2 references.
        long estimatedSize =
                JavaObjectMemorySize.getJavaObjectSize(NUM_INT_FIELDS * 4L, 2L);
        
        // Now account for a byte array of one encoded BigInteger.
        estimatedSize += JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(1, bytesPerBigInteger);
        
        // Use estimatedSize as the base and compute rest from there.
        estimatedSize +=  bytesPerBigInteger * numBigIntegersStored;
        
        // Then add quite a bit of overhead for all the arrays.
        int numArrays = (bytesPerBigInteger * numBigIntegersStored / maxArraySize) + 1;
        
        // Account for number of arrays, with each array just taking up the overhead of a byte array.
        estimatedSize += (JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(1, 0L) * numArrays);
        
        return estimatedSize;
    }

    /**
     * @return null or last array to use.
     */
    private ByteArrayList getLastArray()
    {
        // Returns null when no value has been added yet; callers check emptiness or add an array
        // first.
        ByteArrayList lastArray = null;
        if (this.byteArrays.size() > 0)
        {
            lastArray = this.byteArrays.get(this.byteArrays.size() - 1);
        }
        return lastArray;
    }
}
