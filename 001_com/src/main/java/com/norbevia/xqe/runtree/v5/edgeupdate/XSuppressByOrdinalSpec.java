package com.norbevia.xqe.runtree.v5.edgeupdate;

/**
 * Suppresses one ordinal on one edge. Both numbers are stored without any range check.
 */
public final class XSuppressByOrdinalSpec {
    
    private int mEdgeNum;
    long mOrdinal;
    

    /**
     * @param theEdgeNum the edge to suppress on
     * @param theOrdinal the ordinal to suppress
     */
    public XSuppressByOrdinalSpec(int theEdgeNum,  long theOrdinal) {
        
            mEdgeNum = theEdgeNum;
            mOrdinal = theOrdinal;
    }

    public int getEdgeNum() {
        return mEdgeNum;
    }
    
    public long getOrdinal() {
        return mOrdinal;
    }
}
