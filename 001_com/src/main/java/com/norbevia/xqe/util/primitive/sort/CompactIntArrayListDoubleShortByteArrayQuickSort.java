package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

/**
 * Quick sort of a <code>CompactIntArrayList</code> with <code>int[]</code> elements in ascending order. The double,
 * short and byte arrays are reordered in the same way.
 * <p>
 * This sort algorithm is based upon Dijkstra's "Dutch Flag" problem
 * by using 3 indices, such that the pivot value has been swapped such that all values less than than the pivot are before 
 * all values equal to the pivot value which are before all values greater than the pivot value
 * <p> 
 * Functionally, this makes the Quicksort similar to completely Quicksorting 
 * <code>3</code> parallel <code>int[]</code>(s).
 * <p>
 */
public class CompactIntArrayListDoubleShortByteArrayQuickSort extends CompactIntArrayListDoubleShortArrayQuickSort{

	private byte[] byteArray;
	
	/**
	 * The three parallel arrays are held by reference and reordered in place. No lengths are
	 * compared here.
	 */
	protected CompactIntArrayListDoubleShortByteArrayQuickSort(CompactIntArrayList bigIntList, 
			                                double[] theDoubleArray, short[] theShortArray, byte[] theByteArray, int theSmallArraySize) {
		
		super(bigIntList, theDoubleArray, theShortArray, theSmallArraySize);
		byteArray = theByteArray;
	}
	
	/**
	 * Swap the <code>doubleArray</code>, <code>shortArray</code>, and <code>byteArray</code> 
	 * elements in addition to the intArray represented with a <code>CompactIntArrayList</code>.
	 */
	protected void swap(int index1, int index2) {
        
		// Every swap must move all four sequences together so that index i keeps referring to the
		// same record.
		compactList.swap(index1,index2);
		double tempDouble = doubleArray[index1]; doubleArray[index1] = doubleArray[index2]; doubleArray[index2] = tempDouble;
		short tempShort = shortArray[index1]; shortArray[index1] = shortArray[index2]; shortArray[index2] = tempShort;
		byte tempByte = byteArray[index1]; byteArray[index1] = byteArray[index2]; byteArray[index2] = tempByte;
	}
	
	/**
     * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
     * <p>
     * Uses 16 as the cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort.
	 */
	public static void sort(CompactIntArrayList bigIntList, double[] doubleArray, short[] shortArray, byte[] byteArray) {
		
		// A range of 16 elements or fewer is left for the final insertion sort.
		sort(bigIntList, doubleArray, shortArray, byteArray, 16);
	}
	
	/**
	 * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
	 * <p>
	 * The cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort is <code>smallArraySize</code>.
	 */
	public static void sort(CompactIntArrayList bigIntList, double[] doubleArray, short[] shortArray, byte[] byteArray, int smallArraySize) {
		
		// Validation runs before anything is allocated or reordered.
		ArraySortUtility.throwExceptionIfInvalid(bigIntList, doubleArray, shortArray, byteArray);
		
		if (ArraySortUtility.isSortRequired(bigIntList) == false)
			return;
		
		CompactIntArrayListDoubleShortByteArrayQuickSort quickSort = new CompactIntArrayListDoubleShortByteArrayQuickSort(bigIntList, doubleArray, shortArray, byteArray, smallArraySize);
		
		// This pass only partitions ranges larger than smallArraySize. Smaller ranges stay
		// unsorted, but they already sit between their correct neighbours.
		quickSort.sort(0, bigIntList.size()-1);
		
		// The insertion sort runs over the whole list, not only over the small ranges. It stays
		// cheap because each element is already within its small range. It is skipped when every
		// range was already finished by partitioning.
		if (quickSort.isInsertionSortRequired()) {
		    CompactIntArrayListDoubleShortByteArrayInsertionSort.sort(bigIntList,  doubleArray, shortArray, byteArray);
		}
	}
	
}
