/*
 * Reads a heap column's value list through a cursor of its own; the list is shared with the
 * column, so its size is checked on each call.
 */
package com.ibm.cognos.aurora.core.bvt.heap;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.core.bvt.IBVColumnReader;

import java.io.EOFException;
import java.util.List;

/**
 * Reads the value list of a heap column.
 */
public class HeapBVColumnReader implements IBVColumnReader
{
    private final List<IValue> mElements;
    private int mNext;

    public HeapBVColumnReader(List<IValue> elements)
    {
        mElements = elements;
    }

    public IValue next() throws EOFException
    {
        if (mNext >= mElements.size())
        {
            throw new EOFException();
        }
        return mElements.get(mNext++);
    }

    /**
     * Unlike next, this leaves the cursor where it was; a value past the int range is truncated by
     * the cast.
     */
    public IValue get(long index)
    {
        return mElements.get((int) index);
    }

    public void reset()
    {
        mNext = 0;
    }

    public void close()
    {
    }
}
