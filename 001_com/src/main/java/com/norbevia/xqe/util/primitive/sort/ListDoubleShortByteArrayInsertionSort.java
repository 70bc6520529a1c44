/*
 * Insertion-sorts a list by its comparator and keeps a double, short and byte array aligned with
 * it. The inherited sort() loop calls swap for each adjacent exchange, so overriding swap here
 * moves all four at the same indices together. The static sort checks the inputs, returns early
 * when no sort is needed, then builds the sorter and runs it; the matching quick sort calls it to
 * finish the small ranges it left.
 */
package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;

/**
 * This class sorts a list of <code>int[](s)</code>, a <code>double[]</code>, a <code>short[]</code>,
 * and a <code>byte[]</code> in parallel.
  */
public class ListDoubleShortByteArrayInsertionSort<T> extends ListDoubleShortArrayInsertionSort<T> {

	private byte[] byteArray;
	
	protected ListDoubleShortByteArrayInsertionSort(List<T> theList, Comparator<T> comparator, double[] theDoubleArray, 
			                                   short[] theShortArray, byte[] theByteArray) {
		super(theList, comparator, theDoubleArray, theShortArray);
		
		byteArray = theByteArray;
	}

	/**
	 * Swap the list's, <code>doubleArray</code>'s, <code>shortArray</code>'s and <code>byteArray</code>'s
	 * elements at <code>index1</code> and <code>index2</code>.
	 */
	protected void swap(int index1, int index2) {
        
		// list.set returns the element it replaced, so the old value at index1 is carried to
		// index2 without a second get.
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
	
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, short[] shortArray, byte[] byteArray) {
		
		ArraySortUtility.throwExceptionIfInvalid(theList, doubleArray, shortArray, byteArray);
		
		if (ArraySortUtility.isSortRequired(theList) == false)
			return;
		
		ListDoubleShortByteArrayInsertionSort<int[]> insertionSort = new ListDoubleShortByteArrayInsertionSort<int[]>(theList, comparator, doubleArray, shortArray, byteArray);
		insertionSort.sort();
	}

}
