/*
 * Holds the edge number and four flags that choose which kinds of cell value lead to suppression
 * on that edge.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

public final class XSuppressSpec {
    
    private int mEdgeNum;
    boolean mZero;
    boolean mDivByZero;
    boolean mNulls;
    boolean mOverflow;

    /**
     * The argument order is nulls, divByZero, zero, overflow, which differs from the field order,
     * so callers must pass the flags in this order.
     */
    XSuppressSpec(int theEdgeNum, boolean theNulls, boolean theDivByZero, boolean theZero, boolean theOverflow) {
        
            mEdgeNum = theEdgeNum;
            mNulls = theNulls;
            mDivByZero = theDivByZero;
            mZero = theZero;
            mOverflow = theOverflow;
    }

    public int getEdgeNum() {
        return mEdgeNum;
    }
    
    public boolean getZero() {
        return mZero;
    }
    public boolean getDivByZero() {
        return mDivByZero;
    }
    public boolean getNulls() {
        return mNulls;
    }
    
    public boolean getOverflow() {
        return mOverflow;
    }
}
