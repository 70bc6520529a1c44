/*
 * Abstract base for cubelet value storage that counts stored values per data type while loading
 * and turns those counts into a memory estimate. put tallies each value's type and count, then
 * hands the value to putImpl. fix sets the final count, calls fixImpl, computes and caches the
 * estimate, and then drops the per-type tallies. Until fix runs, estimateMemoryUsage computes the
 * estimate on demand from the live tallies. Storages can be chained through next, and each
 * estimate adds in the chained storage's own estimate.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;

//  base class for cubelet data storage
public abstract class BaseOrdinalValueStorage
        implements
            IOrdinalValueStorage
{
    protected static final int INITIAL_SIZE = 512;
    /**
     * Number of values put so far for each data type; fix sets it to null, so put must only be
     * called before fix.
     */
    private HashMapObjectLong<IDataType> typeCount;
    /**
     * Cached estimate, zero until fix computes it.
     */
    private long estimatedSize;
    protected int  valuesCount;
    protected int incrementId;
    private IIncrementalOrdinalValueStorage next;

    public BaseOrdinalValueStorage()
    {
        typeCount=new HashMapObjectLong<IDataType>();
        estimatedSize=0;
        incrementId = 0;
        next = null;
    }

    @Override
    public final boolean get(OrdinalValue data) {
        return getImpl(data);
    }

    protected abstract boolean getImpl(OrdinalValue data);

    @Override
    public final void put(OrdinalValue data) {
        // The type tally must be updated before putImpl so that an estimate taken mid-load covers
        // this value.
        final IDataType dt=data.getValue().getDataType();
        final long aCount=typeCount.get(dt);
        typeCount.put(dt,aCount+1);
        valuesCount++;
        putImpl(data);
    }

    protected abstract void putImpl(OrdinalValue data);

    @Override
    public final void fix(int numValues) {
        // The count passed in replaces the one accumulated by put.
        this.valuesCount=numValues;
        fixImpl();
        // With no values the estimate is zero outright, skipping estimateSizeToHoldValues and any
        // chained storage.
        if(valuesCount==0) {
            estimatedSize=0;
        } else {
            estimatedSize=calcEstimatedSize(typeCount);
        }
        typeCount=null;
    }

    protected abstract void fixImpl();

    protected abstract long estimateSizeToHoldValues();

    /**
      * @return estimates memory usage
      */
    @Override
    public final long estimateMemoryUsage() {
        // A zero estimate with tallies still present means fix has not run yet, so the estimate is
        // computed from the current tallies. After fix with zero values the tallies are null and
        // zero is returned.
        if (estimatedSize == 0 && typeCount != null) {
           return calcEstimatedSize(typeCount);
        }
        return estimatedSize;
    }

    /**
     * Subclasses return false to skip per-value object sizing, leaving only
     * estimateSizeToHoldValues and the chained storage.
     */
    protected boolean usesOrdinalValueObjects()
    {
        return true;
    }

    private long calcEstimatedSize(HashMapObjectLong<IDataType> typeCount)
    {
        long size=0;
        // Add the size of the OrdinalValue objects
        if( this.usesOrdinalValueObjects() )
        {
            if (typeCount.size()==0)
                size=0;
            else
            {
                // The estimate starts at one rather than zero once any type has been counted.
                size=1;
                for (IDataType type : typeCount.keySet())
                {
                    long count = typeCount.get( type );
                    long totalSizeForObjectsOfThatType = 0;

                    int dataTypeSize = type.sizeOf();
                    // A non-negative sizeOf marks a fixed-size type, so no values need reading.
                    // For example, 10 values give (valueSize + OrdinalValue.getMemorySize()) * 10.
                    if ( dataTypeSize >= 0 )
                    {
                        // It is a simple type. We can figure out the memory size just from the data type.
                        long valueSize = Value.getMemorySize( dataTypeSize, 0 );
                        totalSizeForObjectsOfThatType = ( valueSize + OrdinalValue.getMemorySize()) * count;
                    } else {
                        // Object type. Most likely these are sets. We need to iterate over all objects to figure out how much memory they use.
                        long sizeOfObjects = 0;
                        OrdinalValue ov = createOrdinalValue(); // re-use the same OrdinalValue for better performance
                        // Reads every stored index from 0 to valuesCount - 1 through get. Only
                        // values whose type is the very same object as the current key add to the
                        // total. Among those, only Set payloads add a size; anything else is
                        // logged and adds nothing.
                        for (int i = 0; i < this.valuesCount; i++)
                        {
                            this.get( i , ov );
                            IValue value = ov.getValue();
                            if ( (value != null) && (value.getDataType() == type) )
                            {
                                if ( value instanceof ObjectValue )
                                {
                                    Object objValue = ((ObjectValue)value).getObject();
                                    if ( objValue instanceof Set ) {
                                        sizeOfObjects += ((Set)objValue).sizeOf();
                                    }
                                    else
                                    {
                                        // This is an unexpected type
                                        XQELogger mErrorLogger = XQELog.getLogger(
                                                ServiceEnumeration.XQE,
                                                "XQE",
                                                "Exception",
                                                LogLevel.ERROR);
                                        mErrorLogger.log(LogLevel.ERROR, "Need to expand BaseOrdinalValueStorage for unexpected class stored in a cubelet ObjectValue: " + objValue.getClass() );
                                    }
                                }
                            }
                        } // loop over values
                        // The per-entry OrdinalValue overhead is still charged once for each
                        // counted value, even when its payload added nothing.
                        totalSizeForObjectsOfThatType = sizeOfObjects + OrdinalValue.getMemorySize() * count;
                    }
                    size += totalSizeForObjectsOfThatType; // size of the values and lookup data structures
                }
            }
        }
        // Add the size of the data under management by the Storage object
        size += estimateSizeToHoldValues();

        // Add in all linked ones
        if(next!=null) {
            // Chained storages are added recursively, so the head of a chain reports the total for
            // the whole chain.
            size+=next.estimateMemoryUsage();
        }

        return size;
    }

    @Override
    public int getNumValues() {
        return valuesCount;
    }

    @Override
    public int getIncrementId() {
        return incrementId;
    }

    public void setIncrementId(int theIncrementId) {
        incrementId = theIncrementId;
    }

    @Override
    public IIncrementalOrdinalValueStorage getNext() {
        return next;
    }

    @Override
    public void setNext(IIncrementalOrdinalValueStorage nextStorage) {
        next = nextStorage;
    }

    /**
     * Returns a placeholder with ordinal 0 and no value; calcEstimatedSize reuses one of these as
     * the buffer that get fills.
     */
    @Override
    public OrdinalValue createOrdinalValue()
    {
        // default value without a payload
        return new OrdinalValue( 0, (IValue)null );
    }
}
