package com.ibm.cognos.aurora.core.expert.inference;

/**
 * The array is kept by reference, so the caller and every holder see the same pass numbers and the
 * same adjustment.
 */
public class QTESharedPassNumbers {

    private final int[] mPassNumbers;
    private boolean mPassNumbersAdjusted;

    public QTESharedPassNumbers(int[] aPassNumbers) {
        mPassNumbers = aPassNumbers;
        mPassNumbersAdjusted = false;
    }

    public int[] getPassNumbers() {
        return mPassNumbers;
    }

    /**
     * Shifts every pass number other than -1 by the given starting pass
     * number. The adjustment is applied only once; later calls do nothing.
     */
    public void alignPassNumbersWithLibraryBasePassNumber(int startingPassNumber) {
        if (mPassNumbersAdjusted) {
            return;
        }
        for (int i = 0; i < mPassNumbers.length; i++) {
            if (mPassNumbers[i] != -1) {
                mPassNumbers[i] += startingPassNumber;
            }
        }

        mPassNumbersAdjusted = true;
    }

}
