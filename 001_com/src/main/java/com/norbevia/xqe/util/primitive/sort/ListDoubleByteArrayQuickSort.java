package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;

/**
 * This class sorts a list of <code>int[](s)</code>, a <code>double[]</code>, and a <code>byte[]</code> in parallel.
 * <p>
 */
public class ListDoubleByteArrayQuickSort<T> extends ListDoubleArrayQuickSort<T> {

	/**
	 * This array is reordered only through swap, in step with the list and the double array.
	 */
	private byte[] byteArray;
	
	protected ListDoubleByteArrayQuickSort(List<T> theList, Comparator<T> comparator, double[] theDoubleArray, 
			                                   byte[] theByteArray, int theSmallArraySize) {
		
		super(theList, comparator, theDoubleArray, theSmallArraySize);
		byteArray = theByteArray;
	}
	
	/**
	 * Swap the list's, <code>doubleArray</code>'s and <code>byteArray</code>'s 
	 * elements at <code>index1</code> and <code>index2</code>. 
	 */
	protected void swap(int index1, int index2) {
        
		// List.set returns the replaced element and serves as the temporary for the swap.
		T tempValue = list.set(index1, list.get(index2));
		list.set(index2, tempValue);
		double tempDouble = doubleArray[index1]; 
		doubleArray[index1] = doubleArray[index2];
		doubleArray[index2] = tempDouble;
		byte tempByte = byteArray[index1]; 
		byteArray[index1] = byteArray[index2]; byteArray[index2] = tempByte;
	}
	
	/**
     * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
     * <p>
     * Uses <code>SMALL_ARRAY_SIZE_DEFAULT</code> as the cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, byte[] byteArray) {
		
		// A range of 16 elements or fewer is left for the insertion sort.
		sort(theList, comparator, doubleArray, byteArray, ListDoubleByteArrayQuickSort.SMALL_ARRAY_SIZE_DEFAULT);
	}
	
	/**
	 * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
	 * <p>
	 * The cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort is <code>smallArraySize</code>.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, byte[] byteArray, int smallArraySize) {
		
		ArraySortUtility.throwExceptionIfInvalid(theList, doubleArray, byteArray);
		
		if (ArraySortUtility.isSortRequired(theList) == false)
			return;
		
		ListDoubleByteArrayQuickSort<int[]> quickSort = new ListDoubleByteArrayQuickSort<int[]>(theList, comparator, doubleArray, byteArray, smallArraySize);
		
		// Partitioning can leave small ranges unsorted. The flag checked next records whether that
		// happened.
		quickSort.sort(0, theList.size()-1);
		
		if (quickSort.isInsertionSortRequired()) {
		    // The insertion sort must receive the same byte array, or its swaps would lose the
		    // alignment.
		    ListDoubleByteArrayInsertionSort.sort(theList, comparator,  doubleArray, byteArray);
		}
	}
	
}
