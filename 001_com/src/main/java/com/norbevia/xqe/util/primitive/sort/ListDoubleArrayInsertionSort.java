package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;

/**
 * Insertion sort of a list in ascending order as defined by the comparator. The double array is reordered in the same way.
 */
public class ListDoubleArrayInsertionSort<T> extends ListDoubleArraySort<T> {

	protected ListDoubleArrayInsertionSort(List<T> list, Comparator<T> comparator, double[] theDoubleArray) {
		super(list, comparator, theDoubleArray);		
	}
	
	/**
	 * The insertion sort assumes the first element is sorted, i.e., a list of size 1.
	 */
	protected void sort() {
		// The list size is read once, and swap never changes it.
		int listSize = list.size();
		for (int unsortedIndex=1; unsortedIndex < listSize; unsortedIndex++)	{
			// A strict less-than test stops at equal elements, so equal keys keep their order in
			// this pass.
			for (int sortedIndex = unsortedIndex; sortedIndex > 0 && 
					listComparator.compare(list.get(sortedIndex), list.get(sortedIndex-1)) < 0; sortedIndex--){ 
				swap(sortedIndex, sortedIndex-1);
			}
		}		
	}
		
	/**
	 * Calls that fail validation throw before anything is changed. Calls for which no sort is
	 * required return without touching the list or the array.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray) {
		ArraySortUtility.throwExceptionIfInvalid(theList, doubleArray);
		
		if (ArraySortUtility.isSortRequired(theList) == false)
			return;
		
		ListDoubleArrayInsertionSort<int[]> insertionSort = new ListDoubleArrayInsertionSort<int[]>(theList, comparator, doubleArray);
		insertionSort.sort();
	}

}
