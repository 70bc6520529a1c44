/*
 * Adds values straight to the list the column holds, so a reader on the same list sees them at
 * once.
 */
package com.ibm.cognos.aurora.core.bvt.heap;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.core.bvt.IBVColumnAppender;

import java.util.List;

/**
 * Appends to the value list of a heap column.
 */
public class HeapBVColumnAppender implements IBVColumnAppender
{
    private final List<IValue> mElements;

    public HeapBVColumnAppender(List<IValue> elements)
    {
        mElements = elements;
    }

    public void append(IValue value)
    {
        mElements.add(value);
    }

    /**
     * Nothing is buffered, so there is nothing to flush or release.
     */
    public void close()
    {
    }
}
