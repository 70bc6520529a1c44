package com.norbevia.xqe.util.primitive.sort;

/**
 * QuickSort that sorts long, double and byte[] (reference)
 */
public class LongDoubleByteArrayQuickSort extends LongDoubleArrayQuickSort {
    /**
     * Held, not copied; the caller's byte array is reordered in place alongside the keys.
     */
    private byte[] byteArray;

    protected LongDoubleByteArrayQuickSort(long[] theLongArray, double[] theDoubleArray,
            byte[] theByteArray, int theSmallArraySize) {
        super(theLongArray, theDoubleArray, theSmallArraySize);
        byteArray = theByteArray;
    }

    /**
     * Swaps objects in the long[], double[] and byte[]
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

        final byte byte1 = byteArray[index1];
        byteArray[index1] = byteArray[index2];
        byteArray[index2] = byte1;
    }

    /**
     * Sort based on longArray. DoubleArray and byteArray swap values with LongArray.
     */
    public static void sort(long[] longArray, double[] doubleArray, byte[] byteArray) {
        // Sixteen is the default small-segment threshold passed to the four-argument overload.
        sort(longArray, doubleArray, byteArray, 16);
    }

    /**
     * Sort based on longArray. DoubleArray and byteArray swap values with LongArray.
     * 
     * @param smallArraySize - Threshold at which we go to InsertionSort
     */
    public static void sort(long[] longArray, double[] doubleArray, byte[] byteArray,
            int smallArraySize) {
        ArraySortUtility.throwExceptionIfInvalid(longArray, doubleArray, byteArray);
        if (!ArraySortUtility.isSortRequired(longArray)) {
            return;
        }

        // The instance keeps the threshold and reports afterwards whether any segment was left for
        // insertion sort.
        final LongDoubleByteArrayQuickSort quickSort = new LongDoubleByteArrayQuickSort(longArray,
                doubleArray, byteArray, smallArraySize);
        // Indices are inclusive, so the last element is at length minus one.
        quickSort.sort(0, longArray.length - 1);

        // Need to do a last pass with InsertionSort to get out-of-order small segments in their
        // correct order *if* there are small segments.
        if (quickSort.isInsertionSortRequired()) {
            // The insertion pass covers the whole array, so it also validates and aligns the byte
            // array again.
            LongDoubleByteArrayInsertionSort.sort(longArray, doubleArray, byteArray);
        }
    }
}
