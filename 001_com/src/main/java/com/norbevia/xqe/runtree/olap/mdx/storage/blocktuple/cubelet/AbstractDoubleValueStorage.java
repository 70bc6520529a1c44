/*
 * Collects double cell values in growable lists, freezes them into primitive arrays, and rebuilds
 * DoubleValue objects from those arrays. putImpl appends each value. A format id and a value state
 * are kept per cell only once some cell differs from the first one; until then a single shared id
 * and state stand for every cell. fixImpl must run before buildValue, updateValue or the array
 * getters return anything useful, and once it has run putImpl throws. The size estimate follows
 * the same split, counting per-cell id and state arrays only when they exist.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.JavaObjectMemorySize;
import com.norbevia.xqe.util.primitive.ByteArrayList;
import com.norbevia.xqe.util.primitive.DoubleArrayList;
import com.norbevia.xqe.util.primitive.ShortArrayList;

/**
 * Subclasses read the frozen arrays through the protected getters and rebuild single cells with
 * buildValue.
 */
public abstract class AbstractDoubleValueStorage extends BaseOrdinalValueStorage
{
    protected static final XQELogger TRACE_LOGGER = XQELog.getLogger(
            ServiceEnumeration.XQE,
            "XQE",
            "TupleStorage",
            LogLevel.TRACE);

    private static final int VALUE_SIZE = 8;
    private static final int VALUE_FORMAT_ID_SIZE = 2;
    private static final int VALUE_STATE_SIZE = 1;

    // Growable lists used until fix() is called
    private DoubleArrayList valueList;
    /**
     * Null while every cell put so far has shared globalFormatId; putImpl creates it on the first
     * differing id, and from then on it holds one id per cell.
     */
    private ShortArrayList formatIdList;
    /**
     * Null while every cell put so far has shared globalValueState; putImpl creates it on the
     * first differing state.
     */
    private ByteArrayList valueStateList;

    /**
     * Filled by fixImpl; a non-null array here marks the storage as fixed, which fixImpl and
     * estimateSizeToHoldValues both test.
     */
    private double[] doubleValues = null;
    /**
     * Stays null after fix when every cell had the same format id; getFormatId then falls back to
     * globalFormatId.
     */
    private short[] formatIds = null;
    /**
     * Set from the first value put, and only read while no per-cell ids are kept.
     */
    private short globalFormatId = 0;
    /**
     * Stays null after fix when every cell had the same state; getState then falls back to
     * globalValueState.
     */
    private byte[] valueStates = null;
    private byte globalValueState = 0;

    public AbstractDoubleValueStorage()
    {
        super();
        // Starts at capacity 512; the id and state lists are not created here because they may
        // never be needed.
        this.valueList = new DoubleArrayList(512);
    }

    @Override
    public void putImpl(OrdinalValue ordinalValue)
    {
        // fixImpl sets valueList to null, so a null list means the storage is already fixed.
        if (this.valueList == null)
        {
            throw new IllegalStateException("Cannot add a value after fix() has been called.");
        }

        // size is the count of cells before this one; it serves both as the first-value test and
        // as the number of earlier cells to back-fill.
        int size = this.valueList.size();
        boolean isFirstValue = (size == 0);

        // A value that is not a DoubleValue throws ClassCastException here.
        DoubleValue doubleValue = (DoubleValue) ordinalValue.getValue();

        // value
        double value = doubleValue.getDouble();
        this.valueList.add(value);

        // format id
        short currentFormatId = doubleValue.getInternalFormatId();

        if (this.formatIdList != null)
        {
            // we are recording individually, so we should just add this one and continue
            this.formatIdList.add(currentFormatId);
        }
        else if (isFirstValue)
        {
            // we are not recording individually, so no worries
            // this is the first value, so we can set the global format id
            this.globalFormatId = currentFormatId;
        }
        else if (currentFormatId != this.globalFormatId)
        {
            // we're not recording individually yet
            // this isnt the first value
            // this value doesn't have the same format id as the global one
            //   so, we have to individually record all the ones up until now (and the current one)

            this.formatIdList = new ShortArrayList(size + 1);
            // Example with ids A, A, B: A becomes global on the first put and the second put
            // matches it. On the third put size is 2, so the new list is padded with A for the two
            // earlier cells and then gets B. Later puts take the first branch.
            this.formatIdList.pad(this.globalFormatId, size);
            this.formatIdList.add(currentFormatId);
        }

        // value state
        byte currentValueState = doubleValue.getState().getState();

        if (this.valueStateList != null)
        {
            // we are recording individually, so we should just add this one and continue
            this.valueStateList.add(currentValueState);
        }
        else if (isFirstValue)
        {
            // we are not recording individually, so no worries
            // this is the first value, so we can set the global value state
            this.globalValueState = currentValueState;
        }
        else if (currentValueState != this.globalValueState)
        {
            // we're not recording individually yet
            // this isnt the first value
            // this value doesn't have the same value state as the global one
            //   so, we have to individually record all the ones up until now (and the current one)

            this.valueStateList = new ByteArrayList(size + 1);
            // Same back-fill as for format ids, e.g. states S, S, T end up as S, S, T. Format ids
            // and states switch to per-cell storage independently of each other.
            this.valueStateList.pad(this.globalValueState, size);
            this.valueStateList.add(currentValueState);
        }
    }

    @Override
    public void fixImpl()
    {
        // The guard makes repeated calls no-ops; running the body again would fail on the nulled
        // valueList.
        if (this.doubleValues == null)
        {
            // convert array lists and clear old ones
            // when this is done, can safely drop the array lists
            this.doubleValues = this.valueList.toArray();
            this.valueList = null;

            // A list that was never created leaves its array null, which getFormatId and getState
            // read as "use the global value".
            if (this.formatIdList != null)
            {
                this.formatIds = this.formatIdList.toArray();
                this.formatIdList = null;
            }

            if (this.valueStateList != null)
            {
                this.valueStates = this.valueStateList.toArray();
                this.valueStateList = null;
            }
        }
    }

    @Override
    protected long estimateSizeToHoldValues()
    {
        if (this.doubleValues != null)
        {
            // array lists are dropped once the value storage is fixed,
            // so the fixed arrays are measured instead
            return estimateSizeToHoldValues(
                this.doubleValues.length,
                this.formatIds == null,
                this.valueStates != null);
        }
        else
        {
            // Before fix the live lists are measured, so the estimate tracks the cells put so far.
            return estimateSizeToHoldValues(
                this.valueList.size(),
                this.formatIdList == null,
                this.valueStateList != null);
        }
    }

    /**
     * Adds a shallow object size, taken for DoubleNativeValueStorage, to primitive-array
     * estimates. Values cost 8 bytes per cell. Format ids add 2 bytes per cell only when
     * cellsHaveSameFormatIds is false; note that true skips that array. States add 1 byte per cell
     * only when they are kept per cell. For example, 1000 cells with varying ids and one shared
     * state count payloads of 8000 and 2000 bytes and no state array.
     */
    protected static long estimateSizeToHoldValues(long cellCount, boolean cellsHaveSameFormatIds, boolean includeSizeOfValueStates)
    {
        long estimatedShallowSizeOfValuesStorage =
            JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(DoubleNativeValueStorage.class);
        long estimatedRetainedSizeOfDoubleValues =
            JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(VALUE_SIZE, cellCount);

        long estimatedRetainedSizeOfFormatIds = 0;
        if (!cellsHaveSameFormatIds)
        {
            estimatedRetainedSizeOfFormatIds =
                    JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(VALUE_FORMAT_ID_SIZE, cellCount);
        }

        long estimatedRetainedSizeOfValueStates = 0;
        if (includeSizeOfValueStates)
        {
            estimatedRetainedSizeOfValueStates =
                    JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(VALUE_STATE_SIZE, cellCount);
        }

        long estimatedRetainedSizeOfValuesStorage =
            estimatedShallowSizeOfValuesStorage +
            estimatedRetainedSizeOfDoubleValues +
            estimatedRetainedSizeOfFormatIds +
            estimatedRetainedSizeOfValueStates;

        traceEstimatedSize(
                estimatedShallowSizeOfValuesStorage,
                estimatedRetainedSizeOfDoubleValues,
                estimatedRetainedSizeOfFormatIds,
                estimatedRetainedSizeOfValueStates,
                estimatedRetainedSizeOfValuesStorage);

        return estimatedRetainedSizeOfValuesStorage;
    }

    private static void traceEstimatedSize(
        long estimatedShallowSizeOfValuesStorage,
        long estimatedRetainedSizeOfValuesObject,
        long estimatedRetainedSizeOfFormatIdsObject,
        long estimatedRetainedSizeOfValueStatesObject,
        long estimatedRetainedSizeOfValuesStorage)
    {
        // The report is built only when the trace level is on, so the formatting cost is not paid
        // otherwise.
        if (TRACE_LOGGER.isOn(LogLevel.TRACE))
        {
            String traceStringFormat = "%s = %,d bytes\n";
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("\nEstimated memory usage of valuesStorage:\n"));
            sb.append(String.format(traceStringFormat, "valuesStorage shallow size", estimatedShallowSizeOfValuesStorage));
            sb.append(String.format(traceStringFormat, "values retained size", estimatedRetainedSizeOfValuesObject));
            sb.append(String.format(traceStringFormat, "formatIds retained size", estimatedRetainedSizeOfFormatIdsObject));
            sb.append(String.format(traceStringFormat, "valueStates retained size", estimatedRetainedSizeOfValueStatesObject));
            sb.append(String.format(traceStringFormat, "valuesStorage retained size", estimatedRetainedSizeOfValuesStorage));
            TRACE_LOGGER.log(sb.toString());
        }
    }

    @Override
    protected boolean usesOrdinalValueObjects()
    {
        // Cells live in primitive arrays, not as OrdinalValue objects.
        return false;
    }

    /**
     * Returns the internal array itself, not a copy; it is null before fixImpl.
     */
    protected double[] getDoubleValues()
    {
        return this.doubleValues;
    }

    /**
     * Null both before fix and, after fix, when all cells shared one format id.
     */
    protected short[] getFormatIds()
    {
        return this.formatIds;
    }

    /**
     * Null both before fix and, after fix, when all cells shared one state.
     */
    protected byte[] getValueStates()
    {
        return this.valueStates;
    }

    /**
     * Creates a new DoubleValue on each call from the fixed arrays. position must lie within the
     * fixed cell count, or the array access throws.
     */
    protected DoubleValue buildValue(int position)
    {
        DoubleValue dv = DataValueFactory.createDoubleValue();
        dv.set(this.doubleValues[position]);
        dv.setInternalFormatId(this.getFormatId(position));
        dv.setState(this.getState(position));

        return dv;
    }

    private short getFormatId(int position)
    {
        short formatId;

        if (this.formatIds != null)
        {
            formatId = this.formatIds[position];
        }
        else
        {
            formatId = this.globalFormatId;
        }

        return formatId;
    }

    private ValueState getState(int position)
    {
        ValueState state;

        if (this.valueStates != null)
        {
            state = ValueState.getValueState(this.valueStates[position]);
        }
        else
        {
            state = ValueState.getValueState(this.globalValueState);
        }

        return state;
    }

    /**
     * Replaces only the double at position. The new value's format id and state must equal the
     * stored ones; otherwise IllegalStateException is thrown and nothing changes. It returns true
     * whenever it returns normally. It writes into doubleValues, so it needs fixImpl to have run.
     */
    protected boolean updateValue(int position, OrdinalValue ov)
    {
        DoubleValue newValue = (DoubleValue) ov.getValue();

        short existingFormatId = getFormatId(position);

        if (existingFormatId != newValue.getFormatId().getInternalValue())
        {
          throw new IllegalStateException("Format ids are different for value " +
                  newValue + " at ordinal  " + ov.getOrdinal() +
                  "  Existing formatId " + existingFormatId + " new formatId " + newValue.getInternalFormatId());
        }

        ValueState existingState = getState(position);

        if (!existingState.equals(newValue.getState()))
        {
          throw new IllegalStateException("State is different for value " +
                  newValue + " at ordinal " + ov.getOrdinal() +
                  "  Existing state " + existingState + " new state " + newValue.getState());
        }

        this.doubleValues[position] = ((DoubleValue) ov.getValue()).getDouble();
        return true;
    }
}
