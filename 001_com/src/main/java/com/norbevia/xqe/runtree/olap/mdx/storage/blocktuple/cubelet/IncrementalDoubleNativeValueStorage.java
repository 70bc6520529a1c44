package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;

/**
 * Increment storage for linear (ordinal-keyed) cubelets. It tracks how many of its values do not
 * exist in the base storage.
 */
public class IncrementalDoubleNativeValueStorage extends DoubleNativeValueStorage implements IIncrementalOrdinalValueStorage {


    /**
     * This is set explicitly by IncrementFactory and not derived from put, so the copy constructor
     * leaves it at 0.
     */
    private int numUniqueValues = 0;

    /** Constructor */
    public IncrementalDoubleNativeValueStorage() {
        super();
    }

    
    /** 
     * Constructor: create an incremental storage from the previous increment object.
     * @param otherValues contains the cubelet values that need to go into this increment. 
     **/
    public IncrementalDoubleNativeValueStorage(DoubleNativeValueStorage otherValues) {
        super();
        int numValues = otherValues.getNumValues();
        OrdinalValue ov = new OrdinalValue(0L, null);
        for (int i = 0; i < numValues; i++) {
            otherValues.get(i, ov);
            put(ov);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getNumUniqueValues() {
        return numUniqueValues;
    }

    /** {@inheritDoc} */
    @Override
    public void setNumUniqueValues(int numValues) {
        numUniqueValues = numValues;
    }

}
