/*
 * Insertion-sorts a long array while moving the matching double, short and byte entries with it,
 * so all four values at an index stay one row. LongDoubleShortByteArrayQuickSort calls this static
 * sort for its last pass.
 */
package com.norbevia.xqe.util.primitive.sort;

/**
 * InsertionSort that sorts long, double, short[] (reference) and byte[] (reference)
 */
public class LongDoubleShortByteArrayInsertionSort extends LongDoubleShortArrayInsertionSort {
    private byte[] byteArray;

    protected LongDoubleShortByteArrayInsertionSort(long[] theLongArray, double[] theDoubleArray,
            short[] theShortArray, byte[] theByteArray) {
        super(theLongArray, theDoubleArray, theShortArray);
        // Only the byte array is kept here; the long, double and short arrays are held by the
        // superclasses.
        byteArray = theByteArray;
    }

    /**
     * Swaps objects in long[], double[], short[], and byte[]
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

        // The byte swap uses the same two indices as the other arrays. If byteArray is shorter
        // than any index the sort touches, this line throws ArrayIndexOutOfBoundsException.
        final byte byte1 = byteArray[index1];
        byteArray[index1] = byteArray[index2];
        byteArray[index2] = byte1;
    }

    public static void sort(long[] longArray, double[] doubleArray, short[] shortArray,
            byte[] byteArray) {
        ArraySortUtility.throwExceptionIfInvalid(longArray, doubleArray, shortArray, byteArray);
        if (!ArraySortUtility.isSortRequired(longArray)) {
            return;
        }

        final LongDoubleShortByteArrayInsertionSort insertionSort = new LongDoubleShortByteArrayInsertionSort(
                longArray, doubleArray, shortArray, byteArray);
        insertionSort.sort();
    }
}
