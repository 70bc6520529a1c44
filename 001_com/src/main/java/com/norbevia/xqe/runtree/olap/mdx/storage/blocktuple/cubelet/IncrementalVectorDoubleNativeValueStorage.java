package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.VectorValue;

/** Increment implementation used by cubelet hierarchy storage */
public class IncrementalVectorDoubleNativeValueStorage extends VectorDoubleNativeValueStorage implements IIncrementalOrdinalValueStorage {


    /**
     * The unique count is assigned by IncrementFactory, so copying from another increment does not
     * carry it over.
     */
    private int numUniqueValues = 0;

    /** Constructor */
    public IncrementalVectorDoubleNativeValueStorage(int memberIdArrayWidth) {
        super(memberIdArrayWidth);
    }
   
    /** 
     * Constructor: create an incremental storage from the previous increment object.
     * @param otherValues contains the cubelet values that need to go into this increment. 
     **/
    public IncrementalVectorDoubleNativeValueStorage(VectorDoubleNativeValueStorage otherValues) {
        // The member-id width is copied so that vectors from the source fit this storage.
        super(otherValues.getMemberIdArrayWidth());
        int numValues = otherValues.getNumValues();
        VectorValue ov = new VectorValue(null, null);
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
