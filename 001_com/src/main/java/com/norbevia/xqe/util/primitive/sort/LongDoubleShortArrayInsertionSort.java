/*
 * Insertion-sorts a long array while moving the matching double and short entries with it, so each
 * index stays one row. LongDoubleShortArrayQuickSort calls its static sort as a last pass when
 * isInsertionSortRequired holds. The sorter keeps the caller's array references, so the arrays are
 * reordered in place.
 */
package com.norbevia.xqe.util.primitive.sort;

/**
 * InsertionSort that sorts long, double and short[] (reference)
 */
public class LongDoubleShortArrayInsertionSort extends LongDoubleArrayInsertionSort {
    /**
     * Protected so the byte-carrying subclass can swap it in its own swap override.
     */
    protected short[] shortArray;

    protected LongDoubleShortArrayInsertionSort(long[] theLongArray, double[] theDoubleArray,
            short[] theShortArray) {
        super(theLongArray, theDoubleArray);
        shortArray = theShortArray;
    }

    /**
     * Swaps objects in long[], double[] and short[]
     */
    @Override
    protected void swap(int index1, int index2) {
        final long long1 = longArray[index1];
        longArray[index1] = longArray[index2];
        longArray[index2] = long1;

        final double double1 = doubleArray[index1];
        doubleArray[index1] = doubleArray[index2];
        doubleArray[index2] = double1;

        final short short1 = shortArray[index1];
        shortArray[index1] = shortArray[index2];
        shortArray[index2] = short1;
    }

    public static void sort(long[] longArray, double[] doubleArray, short[] shortArray) {
        ArraySortUtility.throwExceptionIfInvalid(longArray, doubleArray, shortArray);
        // When this check fails, the method returns with the arrays untouched and no sorter is
        // built.
        if (!ArraySortUtility.isSortRequired(longArray)) {
            return;
        }

        final LongDoubleShortArrayInsertionSort insertionSort = new LongDoubleShortArrayInsertionSort(
                longArray, doubleArray, shortArray);
        insertionSort.sort();
    }
}
