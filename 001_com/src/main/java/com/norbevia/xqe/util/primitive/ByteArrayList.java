package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.JavaObjectMemorySize;

/**
 * A List of bytes with similar interface to TByteArraylist.  Difference is that there is a max size (Integer.MAX_VALUE - 4).
 */
public class ByteArrayList implements ByteList
{
    private int elementCount;
    private byte[] elements;

    /**
     * Largest allowed index, giving a maximum length of Integer.MAX_VALUE - 4, a margin below the
     * JVM's array size ceiling.
     */
    private static final int MAX_ARRAY_INDEX = Integer.MAX_VALUE - 5;
    /**
     * Once we reach 1/4 of the max array index we will start inflating by 
     * chunks rather than doubling each time.
     */
    private static final int CHUNK_SIZE = 1024 * 1024 * 128;
    
    private static final String CAPACITY_EXCEEDS_MSG_FORMAT = "Requested capacity %d exceeds the " +
        "maximum allowed size %d.";
    
    /**
     * Creates a list and sets desired capacity.  Elements will inflate array if beyond initial capacity.
     * @param capacity defines initial capacity of internal list.
     */
    public ByteArrayList(int capacity)
    {
        if (capacity < 0)
        {
            throw new IllegalArgumentException(
                String.format("The capacity is invalid: %d.  It " +
                              "must be >= 0.", capacity));
        }
        
        // MAX_ARRAY_INDEX + 1 is the largest length allowed; zero capacity is accepted and grows
        // on the first add.
        if (capacity > MAX_ARRAY_INDEX + 1)
        {
            throw new IllegalArgumentException(
                String.format(CAPACITY_EXCEEDS_MSG_FORMAT, 
                              capacity,
                              MAX_ARRAY_INDEX + 1));
        }
        
        this.elements = new byte[capacity];
    }
    
    @Override
    public void add(byte element)
    {
        // Increase array size if necessary.
        ensureCapacity(elementCount + 1);
        
        this.elements[elementCount++] = element;
    }
    
    public void add(byte[] element)
    {
        // Increase array size if necessary.
        ensureCapacity(elementCount + element.length);
        
        System.arraycopy(element, 0, this.elements, elementCount, element.length);
        
        elementCount += element.length;
    }
    
    @Override
    public void pad(byte element, int size)
    {
        // Padding never shrinks the list; a size at or below the current count leaves it
        // unchanged.
        if (elementCount >= size)
        {
            return;
        }
        
        // Increase array size if necessary.
        ensureCapacity(size);
        
        // Example: Suppose elements.length == size == 5 and 
        // 
        //    elements == { 1, 1, 1, <empty>, <empty> }.
        //    elementCount == 3
        //
        // we want to pad to 5 elements so we want to fill all empty slots
        // starting at 3 and there are size - elementCount (5 - 3) empty slots so
        // fill with 2 elements of value 'element'.
        java.util.Arrays.fill(elements, elementCount, size, element);
        
        elementCount = size;
    }
    
    @Override
    public int size()
    {
        return elementCount;
    }
    
    @Override
    public byte[] toArray()
    {
        byte[] arrayToReturn = new byte[elementCount];
        
        System.arraycopy(this.elements, 0, arrayToReturn, 0, elementCount);
                
        return arrayToReturn;
    }
    
    /**
     * @param index >= 0 && < size()
     * @return value of element at index.
     */
    public byte get(int index)
    {
        return this.elements[index];
    }
    
    /**
     * Get values from index to index + numBytes.
     * @param index >= 0 && <= size() - numBytes
     * @param output if this is < numBytes or null then a new byte array will be created, otherwise 
     * output will be filled.
     * @return output value of elements indexed from index to index + numBytes.
     */
    public byte[] get(int index, int numBytes, byte[] output)
    {
        // A supplied output longer than numBytes is reused and only its first numBytes slots are
        // overwritten.
        if ((output == null) || (output.length < numBytes))
        {
            // Create desired array.
            output = new byte[numBytes];
        }
                
        System.arraycopy(this.elements, index, output, 0, numBytes);
        
        return output;
    }    
    
    /**
     * Set value of element at index.
     * @param index position of the element.
     * @param newValue value to set.
     * @return original value.
     */
    public byte set(int index, byte newValue)
    {
        byte origValue = this.elements[index];
        this.elements[index] = newValue;
        return origValue;
    }
    
    /**
     * May write past the current count since capacity is ensured first, but elementCount is not
     * advanced, so size() does not cover such bytes.
     */
    public byte[] set(int index, byte[] bytes, byte[] output)
    {
        ensureCapacity(index + bytes.length);
        
        // The old bytes are read into output before being overwritten so the caller can get the
        // previous value back.
        output = get(index, bytes.length, output);
        
        System.arraycopy(bytes, 0, this.elements, index, bytes.length);
        
        return output;
    }
    
    /**
     * Trim backing array to element count.
     */
    public void trim()
    {
        // If we need to trim...
        if (elementCount != this.elements.length)
        {
            byte[] newElements = new byte[elementCount];
            System.arraycopy(this.elements, 0, newElements, 0, elementCount);
            this.elements = newElements;
        }
    }
    
    /**
     * Inflate array if necessary.
     * @param capacity when adding more items to the array, this is the total number
     * of slots needed.
     */
    private void ensureCapacity(int capacity)
    {
        // If we need to add the value to the array, first inflate the array.
        if (this.elements.length < capacity)
        {
            // Make sure we are not exceeding the max number of elements
            // allowed in an Array.
            if (capacity > MAX_ARRAY_INDEX + 1)
            {
                throw new IllegalArgumentException(
                    String.format(CAPACITY_EXCEEDS_MSG_FORMAT, 
                                  capacity,
                                  MAX_ARRAY_INDEX + 1));
            }
                        
            // Growth policy: double while small, then grow by 128 MiB chunks, then jump to the
            // maximum. For example a 64-byte array grows to 128.
            int inflateTo = 0;
            
            // If the array is going to be < 1/4 of the max array size then inflate
            // by doubling.
            if (this.elements.length < MAX_ARRAY_INDEX / 4)
            {
                // Below a quarter of the maximum, doubling cannot exceed the allowed length.
                inflateTo = this.elements.length << 1;
            }
            // Else we need to inflate (arraycopy) by a chunk size.
            else if (this.elements.length < MAX_ARRAY_INDEX - CHUNK_SIZE)
            {
                inflateTo = this.elements.length + CHUNK_SIZE;                
            }
            // We are going right to the (Integer.MAX_VALUE - 4) max value.
            else
            {
                inflateTo = MAX_ARRAY_INDEX + 1;
            }
            
            // Let's increase the array size based on previous size.
            int newCapacity = Math.max(capacity, inflateTo);
            
            XQEDebugLog.out.printf("Inflate array from %d to %d elements real %d\n", 
                                   this.elements.length,
                                   inflateTo,
                                   newCapacity);
            
            // Copy the old array to a new array.
            byte[] newElements = new byte[newCapacity];
            System.arraycopy(this.elements, 0, newElements, 0, this.elements.length);
            this.elements = newElements;
        }
    }

    /**
     * Return estimate of memory usage in bytes.
     * @return estimated memory usage in bytes.
     */
    public long estimateMemoryUsage()
    {
        long estimatedSize =
            JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(this.getClass());
        
        // Counts the full backing length, including unused slots, not just elementCount.
        estimatedSize += JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(1, this.elements.length);
        
        return estimatedSize;
    }
}
