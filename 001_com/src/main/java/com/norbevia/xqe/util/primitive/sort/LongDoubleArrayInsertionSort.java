/*
 * Insertion-sorts a long array ascending and applies each adjacent swap to the double array too,
 * keeping pairs aligned; the quick sort of the same arrays calls it to finish small ranges.
 */
package com.norbevia.xqe.util.primitive.sort;

public class LongDoubleArrayInsertionSort extends LongDoubleArraySort {

	protected LongDoubleArrayInsertionSort(long[] theLongArray, double[] theDoubleArray) {
		super(theLongArray, theDoubleArray);		
	}
	
	protected void sort() {
		for (int unsortedIndex=1; unsortedIndex < longArray.length; unsortedIndex++)	{
			// The strict < stops at equal keys, so equal longs keep their relative order.
			for (int sortedIndex = unsortedIndex; sortedIndex > 0 && longArray[sortedIndex] < longArray[sortedIndex-1]; sortedIndex--){ 
				swap(sortedIndex, sortedIndex-1);
			}
		}		
	}
		
	public static void sort(long[] longArray, double[] doubleArray) {
		ArraySortUtility.throwExceptionIfInvalid(longArray, doubleArray);
		
		if (ArraySortUtility.isSortRequired(longArray) == false)
			return;
		
		LongDoubleArrayInsertionSort insertionSort = new LongDoubleArrayInsertionSort(longArray, doubleArray);
		insertionSort.sort();
	}
	
}
