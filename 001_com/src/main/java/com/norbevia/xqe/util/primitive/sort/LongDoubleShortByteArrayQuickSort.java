package com.norbevia.xqe.util.primitive.sort;

/**
 * QuickSort that sorts long, double, short[] (reference) and byte[] (reference)
 */
public class LongDoubleShortByteArrayQuickSort extends LongDoubleShortArrayQuickSort {
    /**
     * Held, not copied; the caller's byte array is reordered in place with the other three.
     */
    private byte[] byteArray;

    protected LongDoubleShortByteArrayQuickSort(long[] theLongArray, double[] theDoubleArray,
            short[] theShortArray, byte[] theByteArray, int theSmallArraySize) {
        super(theLongArray, theDoubleArray, theShortArray, theSmallArraySize);
        byteArray = theByteArray;
    }

    /**
     * Swaps objects in long[], double[], short[] and byte[]
     */
    @Override
    protected void swap(int index1, int index2) {
        // This override replaces the parent swap entirely, so the short array must be swapped here
        // too or it falls out of step.
        final long long1 = longArray[index1];
        longArray[index1] = longArray[index2];
        longArray[index2] = long1;

        final double double1 = doubleArray[index1];
        doubleArray[index1] = doubleArray[index2];
        doubleArray[index2] = double1;

        final short short1 = shortArray[index1];
        shortArray[index1] = shortArray[index2];
        shortArray[index2] = short1;

        final byte byte1 = byteArray[index1];
        byteArray[index1] = byteArray[index2];
        byteArray[index2] = byte1;
    }

    /**
     * Sort based on longArray. DoubleArray, shortArray and byteArray swap values with LongArray.
     */
    public static void sort(long[] longArray, double[] doubleArray, short[] shortArray,
            byte[] byteArray) {
        // Sixteen is the default small-segment threshold passed to the five-argument overload.
        sort(longArray, doubleArray, shortArray, byteArray, 16);
    }

    /**
     * Sort based on longArray. DoubleArray, shortArray, and byteArray swap values with LongArray.
     * 
     * @param smallArraySize - Threshold at which we go to InsertionSort
     */
    public static void sort(long[] longArray, double[] doubleArray, short[] shortArray,
            byte[] byteArray, int smallArraySize) {
        ArraySortUtility.throwExceptionIfInvalid(longArray, doubleArray, shortArray, byteArray);
        if (!ArraySortUtility.isSortRequired(longArray)) {
            return;
        }

        // The instance keeps the threshold and reports afterwards whether any segment was left for
        // insertion sort.
        final LongDoubleShortByteArrayQuickSort quickSort = new LongDoubleShortByteArrayQuickSort(
                longArray, doubleArray, shortArray, byteArray, smallArraySize);
        // Indices are inclusive, so the last element is at length minus one.
        quickSort.sort(0, longArray.length - 1);

        // Need to do a last pass with InsertionSort to get out-of-order small segments in their
        // correct order *if* there are small segments.
        if (quickSort.isInsertionSortRequired()) {
            // The insertion pass must use the four-array variant so the short and byte arrays both
            // stay aligned with their keys.
            LongDoubleShortByteArrayInsertionSort.sort(longArray, doubleArray, shortArray, byteArray);
        }
    }
}
