package com.norbevia.xqe.util.primitive.sort;

/**
 * QuickSort that sorts long, double and short[] (reference)
 */
public class LongDoubleShortArrayQuickSort extends LongDoubleArrayQuickSort {
    /**
     * Protected so subclasses that add more arrays can swap it in their own swap.
     */
    protected short[] shortArray;

    protected LongDoubleShortArrayQuickSort(long[] theLongArray, double[] theDoubleArray,
            short[] theShortArray, int theSmallArraySize) {
        super(theLongArray, theDoubleArray, theSmallArraySize);
        shortArray = theShortArray;
    }

    /**
     * Swaps objects in long[], double[] and short[]
     */
    @Override
    protected void swap(int index1, int index2) {
        // Partitioning and the final insertion pass both move rows through this method, so every
        // parallel array must be swapped here.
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

    /**
     * Sort based on longArray. DoubleArray and shortArray swap values with LongArray.
     */
    public static void sort(long[] longArray, double[] doubleArray, short[] shortArray) {
        // Sixteen is the default small-segment threshold passed to the four-argument overload.
        sort(longArray, doubleArray, shortArray, 16);
    }

    /**
     * Sort based on longArray. DoubleArray and shortArray swap values with LongArray.
     * 
     * @param smallArraySize - Threshold at which we go to InsertionSort
     */
    public static void sort(long[] longArray, double[] doubleArray, short[] shortArray,
            int smallArraySize) {
        ArraySortUtility.throwExceptionIfInvalid(longArray, doubleArray, shortArray);
        if (!ArraySortUtility.isSortRequired(longArray)) {
            return;
        }

        // The instance keeps the threshold and reports afterwards whether any segment was left for
        // insertion sort.
        final LongDoubleShortArrayQuickSort quickSort = new LongDoubleShortArrayQuickSort(longArray,
                doubleArray, shortArray, smallArraySize);
        // Indices are inclusive, so the last element is at length minus one.
        quickSort.sort(0, longArray.length - 1);

        // Need to do a last pass with InsertionSort to get out-of-order small segments in their
        // correct order *if* there are small segments.
        if (quickSort.isInsertionSortRequired()) {
            // The insertion pass covers the whole array, so the short array stays aligned with its
            // keys.
            LongDoubleShortArrayInsertionSort.sort(longArray, doubleArray, shortArray);
        }
    }
}
