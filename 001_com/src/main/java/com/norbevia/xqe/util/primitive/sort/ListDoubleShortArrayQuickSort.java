package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;

/**
 * Quick sort of a list in ascending order as defined by the comparator. The double array and
 * the short array are reordered in the same way.
 */
public class ListDoubleShortArrayQuickSort<T> extends ListDoubleArrayQuickSort<T> {

	/** Array of shorts corresponding to the list's elements */
	protected short[] shortArray;
	
	/**
	 * Array entries are matched to list positions, so all arrays are indexed as the list is.
	 */
	protected ListDoubleShortArrayQuickSort(List<T> theList, Comparator<T> comparator, double[] theDoubleArray, 
			                                   short[] theShortArray, int theSmallArraySize) {
		super(theList, comparator, theDoubleArray, theSmallArraySize);
		
		shortArray = theShortArray;
	}
	
	/**
	 * Swap the list's, <code>doubleArray</code>'s and <code>shortArray</code>'s
	 * elements at <code>index1</code> and <code>index2</code>.
	 */
	protected void swap(int index1, int index2) {
        
		// Every swap must move the list, the double array and the short array together.
		T tempValue = list.set(index1, list.get(index2));
		list.set(index2, tempValue); 
		double tempDouble = doubleArray[index1]; 
		doubleArray[index1] = doubleArray[index2];
		doubleArray[index2] = tempDouble; 
		short tempShort = shortArray[index1]; 
		shortArray[index1] = shortArray[index2]; shortArray[index2] = tempShort;
	}
	
	/**
     * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
     * <p>
     * Uses <code>SMALL_ARRAY_SIZE_DEFAULT</code> as the cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, short[] shortArray) {
		
		sort(theList, comparator, doubleArray, shortArray, ListDoubleShortArrayQuickSort.SMALL_ARRAY_SIZE_DEFAULT);
	}
	
	/**
	 * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
	 * <p>
	 * The cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort is <code>smallArraySize</code>.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, short[] shortArray, int smallArraySize) {
		
		ArraySortUtility.throwExceptionIfInvalid(theList, doubleArray, shortArray);
		
		if (ArraySortUtility.isSortRequired(theList) == false)
			return;
		
		ListDoubleShortArrayQuickSort<int[]> quickSort = new ListDoubleShortArrayQuickSort<int[]>(theList, comparator, doubleArray, shortArray, smallArraySize);
		
		// Only ranges larger than smallArraySize are partitioned. Smaller ones wait for the
		// insertion sort.
		quickSort.sort(0, theList.size()-1);
		
		if (quickSort.isInsertionSortRequired()) {
		    // This runs only if some range was left at or below the cutoff.
		    ListDoubleShortArrayInsertionSort.sort(theList, comparator,  doubleArray, shortArray);
		}
	}
	
}
