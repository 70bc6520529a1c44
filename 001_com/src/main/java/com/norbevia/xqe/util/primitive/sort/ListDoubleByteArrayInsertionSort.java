package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;

/**
 * Insertion sort of a list in ascending order as defined by the comparator. The double array and
 * the byte array are reordered in the same way.
 */
public class ListDoubleByteArrayInsertionSort<T> extends ListDoubleArrayInsertionSort<T> {

	private byte[] byteArray;
	
	protected ListDoubleByteArrayInsertionSort(List<T> theList, Comparator<T> comparator, double[] theDoubleArray, 
			                                   byte[] theByteArray) {
		// The double array is handled by the parent class. This class adds only the byte array.
		super(theList, comparator, theDoubleArray);
		
		byteArray = theByteArray;
		
	}

	/**
	 * Swap the list's, <code>doubleArray</code>'s and <code>byteArray</code>'s
	 * elements at <code>index1</code> and <code>index2</code>.
	 */
	protected void swap(int index1, int index2) {
        
		T tempValue = list.set(index1, list.get(index2));
		list.set(index2, tempValue); 
		double tempDouble = doubleArray[index1]; 
		doubleArray[index1] = doubleArray[index2];
		doubleArray[index2] = tempDouble;
		byte tempByte = byteArray[index1]; 
		byteArray[index1] = byteArray[index2];
		byteArray[index2] = tempByte;
	}
		
	/**
	 * The comparator decides the order. Equal elements keep their relative order because the inner
	 * loop stops at ties.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, byte[] byteArray) {
		ArraySortUtility.throwExceptionIfInvalid(theList, doubleArray, byteArray);
		
		if (ArraySortUtility.isSortRequired(theList) == false)
			return;
		
		// The byte array is moved only through swap, so it always stays aligned with the list and
		// the double array.
		ListDoubleByteArrayInsertionSort<int[]> insertionSort = new ListDoubleByteArrayInsertionSort<int[]>(theList, comparator, doubleArray, byteArray);
		insertionSort.sort();
	}

}
