package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.soldavel.runtree.DynamicHashMap;

/**
 * Base class for set function state that handles the distinct flag.
 *
 */
public abstract class GeneralSetFunctionState implements ISetFunctionState
{
    private static final long serialVersionUID = 1L;

    /**
     * True if only distinct values are to be processed.
     */
    private boolean distinct;
    /**
     * A map of distinct values seen so far.  If null, then no distinct data values have
     * been handled yet.
     */
    private DynamicHashMap hashMap;

    /**
     * Constructor
     */
    public GeneralSetFunctionState()
    {
    }

    /**
     * Creates the state and records the distinct flag.
     * @param context the context
     * @param type the data type of the function
     * @param isDistinct true if the distinct flag is set, false if not set
     */
    public GeneralSetFunctionState(XDataContext context, IDataType type, boolean isDistinct)
    {
        // Context and type are not used here; the distinct map is built lazily on the first value.
        this.distinct = isDistinct;
    }

    /**
     * Handles the distinct flag and returns a boolean to indicate if a value has been
     * processed yet.  This function is expected to be called by the subclass's processValue
     * function, and the subclass should process the value only if this function returns true.
     * @param context the context
     * @param input the value to process
     * @return true if the value hasn't been processed yet, false if it has
     */
    public boolean processValue(XDataContext context, IValue input)
    {
        if (!this.distinct)
        {
            return true;
        }

        // see if the value has been seen before
        if (this.hashMap == null)
        {
            // The key type is taken from the first input value, so later values are expected to
            // share that type.
            this.hashMap = new DynamicHashMap(context, input.getDataType(), true);
        }
        // containsKey adds a value it has not seen, so a repeat is found the next time.
        if (this.hashMap.containsKey(input))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Terminates the function and clears the map of distinct values if necessary.  This
     * function is expected to be called or used by the subclass's terminate(XDataContext).
     */
    public void terminate()
    {
        // Safe to call more than once; the map is released only once and cleared for reuse.
        if (hashMap != null)
        {
            this.hashMap.release();
            this.hashMap = null;
        }
    }

    /**
     * Terminates the object.
     */
    public void terminate(XDataContext context)
    {
        // does nothing by default; subclasses override to release their resources
    }
}
