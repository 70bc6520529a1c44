/*
 * Insertion-sorts a long array while carrying the matching double and byte entries along, so each
 * index stays one row. The static sort checks the arrays and returns early when no sort is needed.
 * Otherwise it runs the inherited sort(), which moves data through the overridden swap.
 */
package com.norbevia.xqe.util.primitive.sort;

/**
 * InsertionSort that sorts long, double and byte[] (reference)
 */
public class LongDoubleByteArrayInsertionSort extends LongDoubleArrayInsertionSort {
    private byte[] byteArray;

    protected LongDoubleByteArrayInsertionSort(long[] theLongArray, double[] theDoubleArray,
            byte[] theByteArray) {
        super(theLongArray, theDoubleArray);
        byteArray = theByteArray;
    }

    /**
     * Swaps objects in the long[], double[] and byte[]
     */
    @Override
    protected void swap(int index1, int index2) {
        final long long1 = longArray[index1];
        longArray[index1] = longArray[index2];
        longArray[index2] = long1;

        final double double1 = doubleArray[index1];
        doubleArray[index1] = doubleArray[index2];
        doubleArray[index2] = double1;

        // The byte entry is swapped at the same indices to keep rows aligned: longs {3,1}, doubles
        // {0.3,0.1} and bytes {7,9} become {1,3}, {0.1,0.3} and {9,7} after swap(0,1).
        final byte byte1 = byteArray[index1];
        byteArray[index1] = byteArray[index2];
        byteArray[index2] = byte1;
    }

    public static void sort(long[] longArray, double[] doubleArray, byte[] byteArray) {
        ArraySortUtility.throwExceptionIfInvalid(longArray, doubleArray, byteArray);
        if (!ArraySortUtility.isSortRequired(longArray)) {
            return;
        }

        final LongDoubleByteArrayInsertionSort insertionSort = new LongDoubleByteArrayInsertionSort(
                longArray, doubleArray, byteArray);
        insertionSort.sort();
    }
}
