package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;

/**
 * This class sorts a list of <code>int[](s)</code>, a <code>double[]</code>, a <code>short[]</code>,
 * and a <code>byte[]</code> in parallel.
 */
public class ListDoubleShortByteArrayQuickSort<T> extends ListDoubleShortArrayQuickSort<T> {

	private byte[] byteArray;
	
	/**
	 * The cutoff is passed up the chain to the quick sort's partitioning logic.
	 */
	protected ListDoubleShortByteArrayQuickSort(List<T> theList, Comparator<T> comparator, double[] theDoubleArray, 
			                                   short[] theShortArray, byte[] theByteArray, int theSmallArraySize) {
		
		super(theList, comparator, theDoubleArray, theShortArray, theSmallArraySize);
		byteArray = theByteArray;
	}

	/**
	 * Swap the list's, <code>doubleArray</code>'s, <code>shortArray</code>'s and <code>byteArray</code>'s
	 * elements at <code>index1</code> and <code>index2</code>.
	 */
	protected void swap(int index1, int index2) {
        
		// List.set returns the replaced element, which serves as the temporary.
		T tempValue = list.set(index1, list.get(index2));
		list.set(index2, tempValue);
		double tempDouble = doubleArray[index1]; 
		doubleArray[index1] = doubleArray[index2];
		doubleArray[index2] = tempDouble; 
		short tempShort = shortArray[index1]; 
		shortArray[index1] = shortArray[index2];
		shortArray[index2] = tempShort;
		byte tempByte = byteArray[index1]; 
		byteArray[index1] = byteArray[index2]; byteArray[index2] = tempByte;
	}
	
	/**
     * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
     * <p>
     * Uses <code>SMALL_ARRAY_SIZE_DEFAULT</code> as the cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, short[] shortArray, byte[] byteArray) {
		
		// A range of 16 elements or fewer is left for the insertion sort.
		sort(theList, comparator, doubleArray, shortArray, byteArray, ListDoubleShortByteArrayQuickSort.SMALL_ARRAY_SIZE_DEFAULT);
	}
	
	/**
	 * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
	 * <p>
     * The cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort is <code>smallArraySize</code>.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, short[] shortArray, byte[] byteArray, int smallArraySize) {
		
		ArraySortUtility.throwExceptionIfInvalid(theList, doubleArray, shortArray, byteArray);
		
		if (ArraySortUtility.isSortRequired(theList) == false)
			return;
		
		ListDoubleShortByteArrayQuickSort<int[]> quickSort = new ListDoubleShortByteArrayQuickSort<int[]>(theList, 
				                                                                                          comparator, 
				                                                                                          doubleArray, 
				                                                                                          shortArray,
				                                                                                          byteArray,
				                                                                                          smallArraySize);
		
		// Sorting starts on the full index range 0..size-1.
		quickSort.sort(0, theList.size()-1);
		
		if (quickSort.isInsertionSortRequired()) {
			// This is called only when the quick sort left small ranges unsorted.
			ListDoubleShortByteArrayInsertionSort.sort(theList, comparator,  doubleArray, shortArray, byteArray);
		}
	}
	
}
