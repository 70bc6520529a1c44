/*
 * Works the same way as its parent's sorted-array storage, but holds VectorValue cells in
 * VectorValue arrays. Cleared 512-slot arrays go into its own static pool, kept apart from the
 * parent's OrdinalValue pool. put grows the array, fix trims and sorts it, and get copies member
 * ids instead of an ordinal.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.VectorValue;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Ordinal value storage that stores the data
 * in an array of VectorValues
 **/
public class ArrayVectorValueStorage extends ArrayOrdinalValueStorage
{

    // Pool of default-sized arrays for reuse
    private static ConcurrentLinkedQueue<VectorValue[]> largeValueSetStorageQueue = 
        new ConcurrentLinkedQueue<VectorValue[]>();

    @Override
    public void initValuesArray()
    {
        // Called from the parent constructor; it reuses a pooled array when one is available.
        this.values = largeValueSetStorageQueue.poll();
        if (this.values == null)
        {
            this.values = new VectorValue[512];
        }
    }

    @Override
    public void putImpl(OrdinalValue ordinalValue)
    {
        if (this.arrayFixed)
        {
            throw new IllegalStateException();
        }
        // A full array doubles, e.g. from 512 to 1024 slots, and the old 512-slot array is cleared
        // and pooled.
        if (this.currentIndex == this.values.length)
        {
           VectorValue[] tempCopy = new VectorValue[this.values.length * 2];

           System.arraycopy(this.values, 0, tempCopy, 0, this.values.length);

           this.returnArraytoDefaultQueue();
           this.values = tempCopy;
        }

        // Any value that is not a VectorValue throws ClassCastException here.
        this.values[this.currentIndex++] = (VectorValue)ordinalValue;
    }

    @Override
    public void fixImpl()
    {
        this.arrayFixed=true;

        // Trimming to the cell count leaves no null slots. The sort uses natural ordering, which
        // the parent's binary-search lookups rely on.
        if (this.currentIndex < this.values.length)
        {
            VectorValue[] tempCopy = new VectorValue[this.currentIndex];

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
            for (int i = 0; i < this.values.length; ++i)
            {
                this.values[i] = null;
            }
            // The cast holds because this class creates its arrays as VectorValue arrays.
            largeValueSetStorageQueue.add((VectorValue[])this.values);
        }
    }

    /**
     * Copies the member ids and value at the given index into returnOrdinalValue.
     * @return returnOrdinalValue, or a new VectorValue if none was passed in
     */
    @Override
    public VectorValue get(int index, OrdinalValue returnOrdinalValue) {
        if (returnOrdinalValue == null)
           returnOrdinalValue = new VectorValue(null, null);

        VectorValue largeReturnOrdinalValue = (VectorValue)returnOrdinalValue;
        // Copies the member-id reference into the caller's object; a null argument gets a fresh
        // VectorValue.
        largeReturnOrdinalValue.setMemberIds(((VectorValue)this.values[index]).getMemberIds());
        largeReturnOrdinalValue.setValue(this.values[index].getValue());

        return largeReturnOrdinalValue;
    }

    @Override
    public OrdinalValue createOrdinalValue() { return new VectorValue(null,null); }

}
