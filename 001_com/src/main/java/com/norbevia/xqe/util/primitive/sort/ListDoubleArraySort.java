package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;

public abstract class ListDoubleArraySort<T> {


	/** List whose elements are ordered with the comparator */
	protected List<T> list;
	
	/** Comparator used to determine order of the list's elements */
	protected Comparator<T> listComparator;
	
	/** Array of doubles corresponding to the list's elements */
	protected double[] doubleArray;
	
	protected ListDoubleArraySort(List<T> theList, Comparator<T> comparator, double[] theDoubleArray) {
		
		// The list and array are shared with the caller, and sorting reorders them in place.
		list = theList;
		listComparator = comparator;
		doubleArray = theDoubleArray;
	}
	
	/**
	 * Swap the list's and doubleArray's elements at <code>index1</code> and <code>index2</code>. 
	 */
	protected void swap(int index1, int index2) {
        
		// List.set returns the element it replaced, so no separate get of index1 is needed.
		T tempValue = list.set(index1, list.get(index2));
		list.set(index2, tempValue); 
		double tempDouble = doubleArray[index1]; 
		doubleArray[index1] = doubleArray[index2];
		doubleArray[index2] = tempDouble;
	}
	
}
