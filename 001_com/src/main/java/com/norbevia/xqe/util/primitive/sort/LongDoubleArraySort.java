package com.norbevia.xqe.util.primitive.sort;

/**
 * When sorting long and double arrays and a reference array,
 * sort the long array and swap the objects in each array.
 */
public abstract class LongDoubleArraySort {
    /**
     * The arrays are held, not copied, so sorting reorders the caller's arrays in place.
     */
    protected long[] longArray;
    protected double[] doubleArray;

    protected LongDoubleArraySort(long[] theLongArray, double[] theDoubleArray) {
        longArray = theLongArray;
        doubleArray = theDoubleArray;
    }

    /**
     * Moves a whole row: the double at an index always travels with its long key.
     */
    protected void swap(int index1, int index2) {
        final long long1 = longArray[index1];
        longArray[index1] = longArray[index2];
        longArray[index2] = long1;

        final double double1 = doubleArray[index1];
        doubleArray[index1] = doubleArray[index2];
        doubleArray[index2] = double1;
    }
}
