/*
 * Wraps an array of pass numbers that can be shifted by a library's starting pass number only
 * once. The array passed in is stored and returned by reference, so the shift also rewrites the
 * caller's array.
 */
package com.norbevia.xqe.query.engine;

public class QTESharedPassNumbers {
    
    private int[] mPassNumbers;
    
    private boolean mPassNumbersAdjusted;
    
    public QTESharedPassNumbers( int[] passNumbers ) {
        mPassNumbers = passNumbers;
        mPassNumbersAdjusted = false;
    }
    
    public int[] getPassNumbers() {
        return mPassNumbers;
    }
    
    /**
     * Example: {0, -1, 2} with start 10 becomes {10, -1, 12}. A second call with any value changes
     * nothing, because the flag set below stays true.
     */
    public void alignPassNumbersWithLibraryBasePassNumber( int startingPassNumber ) {
        if( mPassNumbersAdjusted ) {
            return;
        }
        
        // entries of -1 are left unshifted
        for( int i = 0; i < mPassNumbers.length; i++ ) {
            if( mPassNumbers[i] != -1 ) {
                mPassNumbers[i] += startingPassNumber;
            }
        }
        
        mPassNumbersAdjusted = true;
    }

}
