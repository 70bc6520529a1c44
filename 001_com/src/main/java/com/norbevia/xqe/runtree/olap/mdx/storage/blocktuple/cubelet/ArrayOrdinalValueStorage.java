package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.util.JavaObjectMemorySize;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Ordinal value storage that stores the data
 * in an array of OrdinalValues or VectorValues
 **/
public class ArrayOrdinalValueStorage extends BaseOrdinalValueStorage
{
    /**
     * Unsorted while filling; fixImpl trims and sorts it so binary search works.
     */
    protected OrdinalValue[] values;

    // index in the array at which the next item should be appended to the end of the list
    protected int currentIndex = 0;

    // once the array is fixed, further puts throw an exception
    protected boolean arrayFixed = false;

    // Pool of default-sized arrays for reuse
    protected static ConcurrentLinkedQueue<OrdinalValue[]> defaultStorageQueue = 
        new ConcurrentLinkedQueue<OrdinalValue[]>();

    public ArrayOrdinalValueStorage()
    {
        initValuesArray();
    }

    public void initValuesArray()
    {
        values = defaultStorageQueue.poll();
        if (values == null)
        {
            values = new OrdinalValue[512];
        }
    }

    /**
     * Looks up the value for the given ordinal value by binary search.
     * @return false if no matching value was found.
     */
    @Override
    public boolean getImpl(OrdinalValue ordinalValue)
    {
        // Valid only after fix(), since binary search needs the sorted array.
        int position = Arrays.binarySearch(this.values, ordinalValue);

        if (position < 0)
        {
            return false;
        }

        ordinalValue.setValue(
            this.values[position].getValue());
        return true;
    }

    @Override
    public void putImpl(OrdinalValue ordinalValue)
    {
        if (this.arrayFixed)
        {
            throw new IllegalStateException();
        }
        // When full, the array doubles; the old array goes back to the pool only if it is the
        // default size of 512.
        if (this.currentIndex == this.values.length)
        {
           OrdinalValue[] tempCopy = new OrdinalValue[this.values.length * 2];

           System.arraycopy(this.values, 0, tempCopy, 0, this.values.length);

           this.returnArraytoDefaultQueue();
           this.values = tempCopy;
        }

        this.values[this.currentIndex++] = ordinalValue;
    }

    @Override
    public void fixImpl()
    {
        this.arrayFixed=true;

        // Trims to the filled count so sort and binary search never see null slots.
        if (this.currentIndex < this.values.length)
        {
            OrdinalValue[] tempCopy = new OrdinalValue[this.currentIndex];

            System.arraycopy(this.values, 0, tempCopy, 0, this.currentIndex);

            this.returnArraytoDefaultQueue();
            this.values = tempCopy;
        }
        Arrays.sort(this.values);
    }

    private void returnArraytoDefaultQueue()
    {
        // Only default-sized arrays are cleared and pooled for reuse.
        if (this.values.length == 512)
        {
            // Slots are cleared before pooling so pooled arrays hold no references to old values.
            for (int i = 0; i < this.values.length; ++i)
            {
                this.values[i] = null;
            }
            defaultStorageQueue.add(this.values);
        }
    }

    @Override
    protected long estimateSizeToHoldValues() 
    {
        // Measured on array capacity, so unused slots before fix are counted too.
        return JavaObjectMemorySize.getJavaObjectSize(0L, this.values.length);
    }

    /**
     * Copies the ordinal and value at the given index into returnOrdinalValue.
     * @return returnOrdinalValue, or a new OrdinalValue if none was passed in
     */
    @Override
    public OrdinalValue get(int index, OrdinalValue returnOrdinalValue) {
        if (returnOrdinalValue == null)
           returnOrdinalValue = new OrdinalValue(0L, null);

        returnOrdinalValue.setOrdinal(this.values[index].getOrdinal());
        returnOrdinalValue.setValue(this.values[index].getValue());

        return returnOrdinalValue;
    }

    @Override
    public int getIndex(OrdinalValue ordinalValue) {
         // Returns a negative insertion point when the value is not found, as Arrays.binarySearch
         // does.
         return (Arrays.binarySearch(this.values, ordinalValue));
    }

}
