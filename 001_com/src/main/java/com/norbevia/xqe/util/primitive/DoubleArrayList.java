package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.JavaObjectMemorySize;

/**
 * An implementation of {@link DoubleList} which uses an array internally to store the elements.
 * The internal array grows as it gets full.
 * @see DoubleList
 */
public class DoubleArrayList implements DoubleList
{
    /** The number of elements in this list. */
    private int elementCount;
    
    /** The array backing for this list. */
    private double[] elements;
    
    /** The largest index the backing array may have. */
    private static final int MAX_ARRAY_INDEX = Integer.MAX_VALUE - 5;
    
    /** The amount by which the array size is increased when expanding.
     * This is used instead of doubling once the array has reached a quarter of the maximum size.
     */
    private static final int CHUNK_SIZE = 1 << 27; // ~134M
    
    /** The format text message for exceeding capacity. */
    private static final String CAPACITY_EXCEEDS_MSG_FORMAT =
            "Requested capacity %d exceeds the maximum allowed size %d.";
    
    /**
     * Creates a new instance with an initial capacity.
     * @param capacity the initial capacity.
     */
    public DoubleArrayList(final int capacity)
    {
        if (capacity < 0) {
            throw new IllegalArgumentException(String.format("The capacity is invalid: %d.  It must be >= 0.", capacity));
        }
        
        // The largest allowed capacity is MAX_ARRAY_INDEX + 1, which is Integer.MAX_VALUE - 4
        // elements.
        if (capacity > MAX_ARRAY_INDEX+1) {
            throw new IllegalArgumentException(String.format(
                CAPACITY_EXCEEDS_MSG_FORMAT
                , capacity
                , MAX_ARRAY_INDEX+1));
        }
        this.elements = new double[capacity];
    }
    
    /** {@inheritDoc} */
    @Override
    public void add(final double element)
    {
        // The capacity check runs before the write, so at the maximum size add throws
        // IllegalArgumentException and leaves the list unchanged.
        this.ensureCapacity(this.elementCount+1);
        this.elements[this.elementCount++] = element;
    }

    /** {@inheritDoc} */
    @Override
    public int size()
    {
        return this.elementCount;
    }

    /** {@inheritDoc} */
    @Override
    public double[] toArray()
    {
        double[] arrayToReturn = new double[this.elementCount];
        System.arraycopy(this.elements, 0, arrayToReturn, 0, this.elementCount);
        return arrayToReturn;
    }

    /**
     * Obtains the element stored at the index.
     * @param index the element's index.
     * @return the element value.
     */
    public double get(final int index)
    {
        // Only the backing array's length bounds index, so callers must keep it below size().
        return this.elements[index];
    }

    /**
     * Trim the list
     */
    public void trim()
    {
        // Drops unused capacity; later adds grow the array again. estimateMemoryUsage counts
        // capacity, so its result falls after a trim.
        if (this.elementCount != this.elements.length) {
            double[] newElements = new double[this.elementCount];
            System.arraycopy(this.elements, 0, newElements, 0, this.elementCount);
            this.elements = newElements;
        }
    }
    
    /**
     * Ensures the underlying array capacity for the given capacity.
     * @param capacity the desired array capacity.
     * @exception IllegalArgumentException if given capacity exceeds the maximum allowed capacity.
     */
    private void ensureCapacity(final int capacity)
    {
        if (this.elements.length < capacity) {
            if (capacity > MAX_ARRAY_INDEX+1) {
                throw new IllegalArgumentException(String.format(
                        CAPACITY_EXCEEDS_MSG_FORMAT
                        , capacity
                        , MAX_ARRAY_INDEX+1));
            }
            
            // Increase the list's capacity.
            // Below a quarter of the maximum size the capacity is doubled.
            // After that the list's capacity is increased by a constant amount of CHUNK_SIZE. 
            int inflateTo = 0;
            // The length doubles while it is below 536,870,910. Up to 2,013,265,914 it grows by
            // 134,217,728. Beyond that it jumps straight to the maximum.
            if (this.elements.length < (MAX_ARRAY_INDEX+1) / 4) {
                inflateTo = this.elements.length << 1;
            }
            else if (this.elements.length < MAX_ARRAY_INDEX-CHUNK_SIZE) {
                inflateTo = this.elements.length + CHUNK_SIZE;
            }
            else {
                inflateTo = MAX_ARRAY_INDEX+1;
            }
            // Taking the larger of the two covers an empty array: doubling 0 gives 0, so
            // successive adds grow it to 1, then 2, 4 and 8.
            int newCapacity = Math.max(capacity, inflateTo);
            // Every growth is written to the debug log.
            XQEDebugLog.out.printf("Inflate array from %d to %d elements real %d\n", this.elements.length, inflateTo, newCapacity);
            double[] newElements = new double[newCapacity];
            System.arraycopy(this.elements, 0, newElements, 0, this.elements.length);
            this.elements = newElements;
        }
    }

    /**
     * Estimate This List's Memory Usage
     * @return long
     */
    public long estimateMemoryUsage()
    {
        long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(getClass());
        // Counts the allocated length rather than elementCount, at 8 bytes per double.
        estimatedSize += JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(8, this.elements.length);
        return estimatedSize;
    }
}
