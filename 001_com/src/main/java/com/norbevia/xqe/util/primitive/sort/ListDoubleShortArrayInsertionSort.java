package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;

/**
 * Insertion sort of a list in ascending order as defined by the comparator. The double array and
 * the short array are reordered in the same way.
 */
public class ListDoubleShortArrayInsertionSort<T> extends ListDoubleArrayInsertionSort<T> {

	/**
	 * This field is protected so that subclasses that add more arrays can swap it too.
	 */
	protected short[] shortArray;
	
	protected ListDoubleShortArrayInsertionSort(List<T> theList, Comparator<T> comparator, double[] theDoubleArray, 
			                                   short[] theShortArray) {
		super(theList, comparator, theDoubleArray);
		
		// The short array must have an entry for every list position that swap can reach.
		shortArray = theShortArray;
	}
	
	/**
	 * Swap the list's, <code>doubleArray</code>'s and <code>shortArray</code>'s
	 * elements at <code>index1</code> and <code>index2</code>.
	 */
	protected void swap(int index1, int index2) {
        
		// List.set returns the replaced element and serves as the temporary for the swap.
		T tempValue = list.set(index1, list.get(index2));
		list.set(index2, tempValue); 
		double tempDouble = doubleArray[index1]; 
		doubleArray[index1] = doubleArray[index2];
		doubleArray[index2] = tempDouble;
		short tempShort = shortArray[index1]; 
		shortArray[index1] = shortArray[index2]; shortArray[index2] = tempShort;
	}
	
	/**
	 * The element type is fixed to int[] here, while the instance methods work with any T.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, short[] shortArray) {
		
		ArraySortUtility.throwExceptionIfInvalid(theList, doubleArray, shortArray);
		
		if (ArraySortUtility.isSortRequired(theList) == false)
			return;
		
		ListDoubleShortArrayInsertionSort<int[]> insertionSort = new ListDoubleShortArrayInsertionSort<int[]>(theList, comparator, doubleArray, shortArray);
		insertionSort.sort();
	}

}
