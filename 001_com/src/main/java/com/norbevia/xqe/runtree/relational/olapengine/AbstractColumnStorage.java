package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Abstract base class for building column storage fragments.
 */
abstract public class AbstractColumnStorage implements IColumnStorage {

    /**
     * One stage of a fragment's life (initial, loading, spilling, retrieving); the fragment hands
     * store and retrieve to its current state.
     */
    interface State {
        boolean retrieve();

        void store(IValue theValue);
    }

    /**
     * The data context.
     */
    protected XDataContext context;

    /**
     * The input stream buffer.
     */
    protected DataInputStream iStream;

    /**
     * The output stream buffer.
     */
    protected DataOutputStream oStream;

    /**
     * The number of values stored in this fragment.
     */
    protected int valueCount;

    /**
     * Underlying buffer for values.
     */
    protected IValue buffer;

    /**
     * Shared through the control, so every fragment built from one control draws on the same
     * memory budget.
     */
    protected MemoryAllocator allocator;

    AbstractColumnStorage(ColumnStorageControl control) {
        this.context = control.getContext();
        // The output and input streams share one ColumnBuffer, so bytes written through oStream
        // are read back in order through iStream.
        ColumnBuffer tmp = new ColumnBuffer(control.getPageStorage());
        oStream = tmp.getDataOutputStream();
        iStream = tmp.getDataInputStream();
        valueCount = 0;
        allocator = control.getMemoryAllocator();
        // No buffer until the caller supplies one; retrieve implementations write into it, so it
        // must be set before retrieve is called.
        setBuffer(null);
    }

    /**
     * Retrieve the next value from the fragment placing the value in the
     * buffer.
     * 
     * @return true if a value was retrieved, false at end of data.
     */
    abstract public boolean retrieve();

    /**
     * Check if the fragment has no rows.
     * 
     * @return true if no rows
     */
    public boolean isEmpty() {
        return valueCount == 0;
    }

    /**
     * Set the buffer to use for retrieve.
     * 
     * @param theBuffer The buffer to use.
     */
    public void setBuffer(IValue theBuffer) {
        this.buffer = theBuffer;
    }

    /**
     * Get the buffer for use in retrieve.
     * 
     * @return The IValue buffer.
     */
    public IValue getBuffer() {
        return buffer;
    }

}
