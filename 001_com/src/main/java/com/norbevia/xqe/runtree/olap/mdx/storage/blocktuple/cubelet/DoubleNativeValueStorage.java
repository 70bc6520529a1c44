package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.JavaObjectMemorySize;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.util.Arrays;

/**
 * The OrdinalValueStorage uses primitive matching values to store the ordinal values
 * and the {@link DoubleValue} values.  It should be used in case where norbevia values
 * are needed.
 *
 */
public class DoubleNativeValueStorage extends AbstractDoubleValueStorage 
{
    /**
     * Bytes per long ordinal: 64 / 8 = 8.
     */
    private static final int ORDINAL_SIZE = Long.SIZE / Byte.SIZE;
    
    private LongArrayList ordinalList;
    private long [] ordinals = null;
    
    /**
     * Constructor which sets up lists
     */
    public DoubleNativeValueStorage() 
    {
        // Ordinals are gathered in a growable list until fix(); after that they live in the sorted
        // array and the list is null.
        ordinalList = new LongArrayList(512);
    }


    /**
     * @see BaseOrdinalValueStorage#getImpl(OrdinalValue)
     */
    @Override
    public boolean getImpl( OrdinalValue ordinalValue ) 
    {
        // Binary search needs fix() to have run: before it, ordinals is null and this throws.
        int position = Arrays.binarySearch(ordinals, ordinalValue.getOrdinal());
        if (position < 0) {
            return false;
        }
        DoubleValue dv = buildValue(position);
        ordinalValue.setValue(dv);
        return true;
    }


    /**
     * @see BaseOrdinalValueStorage#putImpl(OrdinalValue)
     */
    @Override
    public void putImpl( OrdinalValue ordinalValue ) 
    {
        if (ordinalList == null) {
            // A null list marks a fixed storage, which takes no more puts.
            throw new IllegalStateException("Cannot add a value after fix() has been called.");
        }
        long ordinal = ordinalValue.getOrdinal();
        ordinalList.add(ordinal);
        super.putImpl(ordinalValue);
    }

    @Override
    public void fixImpl() 
    {
        // Guard makes fixImpl idempotent; a second call does nothing.
        if (ordinalList != null) {
            ordinals = ordinalList.toArray();
            ordinalList = null;
            // The base values are fixed first so their arrays exist. They are then sorted together
            // with the ordinals, keeping each ordinal at the same index as its value, format id
            // and state.
            super.fixImpl();      // fix the values
            com.norbevia.xqe.util.primitive.Arrays.sort(ordinals,
                        getDoubleValues(),
                        getFormatIds(),
                        getValueStates());
        }
    }
    

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AbstractDoubleValueStorage#estimateSizeToHoldValues()
     */
    @Override
    protected long estimateSizeToHoldValues() 
    {
        long baseSize = super.estimateSizeToHoldValues();
        long ordinalSize = 0;
        // Uses the array size after fix() and the list size before it.
        if (ordinals != null) {
            ordinalSize = JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(ORDINAL_SIZE, ordinals.length);
        }
        else {
            ordinalSize = JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(ORDINAL_SIZE, ordinalList.size());
        }
        traceEstimatedSize(ordinalSize);                        
        return ordinalSize + baseSize;
    }
    
    /**
     * This estimates the size  holding values  size given the number of cell counts
     */
    public static long estimateSizeToHoldValues( long cellCount, boolean cellsHaveSameFormatIds, boolean includeSizeOfValueStates )
    {
        long baseSize = AbstractDoubleValueStorage.estimateSizeToHoldValues(cellCount, cellsHaveSameFormatIds, includeSizeOfValueStates);
        // Static estimate for a planned cell count: 1000 cells add the array size for 1000
        // eight-byte longs.
        long estimatedRetainedSizeOfOrdinals = JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(ORDINAL_SIZE, cellCount);
        traceEstimatedSize(estimatedRetainedSizeOfOrdinals);
        return baseSize + estimatedRetainedSizeOfOrdinals;
    }

    // Set up the tracing about the size of the object.
    private static void traceEstimatedSize(long estimatedRetainedSizeOfOrdinalsObject) 
    {
        if (TRACE_LOGGER.isOn(LogLevel.TRACE)) {
            String traceStringFormat = "%s = %,d bytes\n";
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(traceStringFormat, "ordinals retained size", estimatedRetainedSizeOfOrdinalsObject));
            
            TRACE_LOGGER.log(sb.toString());
        }               
    }


    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.IOrdinalValueStorage#get(int, com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue)
     */
    @Override
    public OrdinalValue get(int index, OrdinalValue returnOrdinalValue) 
    {
        if (returnOrdinalValue == null) {
            returnOrdinalValue = new OrdinalValue(0, null);
        }
        // The index is into the sorted array, so it is valid only after fix() and within 0 to
        // length-1.
        returnOrdinalValue.setOrdinal(ordinals[index]);
        returnOrdinalValue.setValue(buildValue(index));
        return returnOrdinalValue;
    }


    /**
     * Update the value stored for the ordinal of the given value.
     * @param ov the value to use to update
     * @return true if updated, false if the ordinal was not found
     */
    public boolean updateValue(OrdinalValue ov) 
    {
        // Only existing ordinals can change; an unknown ordinal returns false and nothing is
        // added.
        int position = Arrays.binarySearch(ordinals, ov.getOrdinal());
        if (position < 0) {
            return false;
        }
        super.updateValue(position, ov);
        return true;
    }


    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.IOrdinalValueStorage#getIndex(com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue)
     */
    @Override
    public int getIndex(OrdinalValue ordinalValue) 
    {
        // A negative result means not found; it is the insertion point encoded by
        // Arrays.binarySearch.
        return Arrays.binarySearch(ordinals, ordinalValue.getOrdinal());
    }

}
