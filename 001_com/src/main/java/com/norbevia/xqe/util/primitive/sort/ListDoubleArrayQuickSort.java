package com.norbevia.xqe.util.primitive.sort;

import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Quick sort of a list of <code>int[]</code> in ascending order. The double array is reordered in the same way.
 * <p>
 * This sort algorithm is based upon Dijkstra's "Dutch Flag" problem
 * by using 3 indices, such that the pivot value has been swapped such that all values less than than the pivot are before 
 * all values equal to the pivot value which are before all values greater than the pivot value
 * <p> 
 * Functionally, this makes the Quicksort similar to completely Quicksorting <code>2</code> parallel <code>int[]</code>(s).
 * <p>
 */
public class ListDoubleArrayQuickSort<T> extends ListDoubleArraySort<T> {

	/** Default cutoff for performing an insertion sort */
	protected static final int SMALL_ARRAY_SIZE_DEFAULT = 16;
	
	/** Cutoff for performing an insertion sort which is set with the public static sort methods */
	private int smallArraySize = SMALL_ARRAY_SIZE_DEFAULT;
	
	/** Set true if while sorting we encounter the need to do an insertion sort on the remainder */
	private boolean isInsertionSortRequired = false;
	
	/** Thread safe source of random numbers for choosing a pivot value */
	private Random random = new Random(0);
	
	protected ListDoubleArrayQuickSort(List<T> list, Comparator<T> comparator, double[] theDoubleArray, int theSmallArraySize) {
		super(list, comparator, theDoubleArray);
		// A smallArraySize of 1 or less means the quick sort handles every range of two or more
		// elements itself.
		smallArraySize = theSmallArraySize;
	}

	
	protected boolean isInsertionSortRequired() {
		return isInsertionSortRequired;
	}
	
	protected void sort(int leftIndex,
	                 int rightIndex) {
		
		// A range of zero or one element is already sorted. Recursion can also pass a right index
		// below the left index when one side of the partition is empty.
		if (rightIndex <= leftIndex)
			return;
		
		// Small ranges are left for the insertion sort pass
		if ((rightIndex - leftIndex + 1) <= smallArraySize) {
			isInsertionSortRequired = true;
			return;
		}
		
		// The seeded Random gives the same pivot sequence for the same input. For example, with
		// leftIndex 10 and rightIndex 29, the pivot index falls in 10..29.
		int partitionIndex = leftIndex + random.nextInt(rightIndex - leftIndex + 1);
		T partitionValue = list.get(partitionIndex);
		// The pivot parked at rightIndex acts as a sentinel. It stops the left scan, because the
		// pivot is never less than itself.
		swap(partitionIndex, rightIndex);
		int currentLeftIndex = leftIndex - 1;
		int currentRightIndex = rightIndex;
		// Keys equal to the pivot are collected at both ends of the range. Indices
		// leftIndex..equalLeftIndex and equalRightIndex..lastEqualRightIndex hold them during the
		// loop.
		int equalLeftIndex = leftIndex - 1;
		int equalRightIndex = rightIndex;
		int lastEqualRightIndex = rightIndex - 1;
		while (true) {
			// While the data is less than the partition value, move through the list
			while (listComparator.compare(list.get(++currentLeftIndex), partitionValue) < 0);

			// Move down the list while the element is greater than the partition value and the left end is not reached
			while ((listComparator.compare(list.get(--currentRightIndex), partitionValue) > 0) && (currentRightIndex != leftIndex));

			// Stop once the left and right scans have crossed
			if (currentLeftIndex >= currentRightIndex) {
				break;
			}

			// After this swap, either element may equal the pivot. The next two checks move such
			// elements out of the way.
			swap(currentLeftIndex, currentRightIndex);

			// If equal to the partition value, move to the left end, use equalLeftIndex as index
			if (listComparator.compare(list.get(currentLeftIndex), partitionValue) == 0) {
				swap(++equalLeftIndex, currentLeftIndex);
			}

			// If equal to the partition value, move to the right end, use equalRightIndex as index
			if (listComparator.compare(list.get(currentRightIndex), partitionValue) == 0) {
				swap(currentRightIndex, --equalRightIndex);
			}
		}

		// Place the pivot at the crossing point unless an equal value is already there;
		// then the pivot at rightIndex is moved together with the other equal values
		if (listComparator.compare(list.get(currentLeftIndex), partitionValue) == 0) {
			// When the crossing point is rightIndex itself, the pivot is already in place. Nothing
			// more is needed.
			if (currentLeftIndex != rightIndex) {
				// Widening the right block to include rightIndex carries the pivot in with the
				// other equal keys.
				lastEqualRightIndex = rightIndex;
				if (currentLeftIndex == equalRightIndex) {
					// The crossing element already lies beside the equal block, so it is excluded
					// from the move to avoid swapping it twice.
					equalRightIndex++;
				}
			}
		} else {
			swap(currentLeftIndex, rightIndex);
		}

		// Move the equal values from the left end next to the crossing point
		currentRightIndex = currentLeftIndex - 1;
		// Each equal key from the left end is swapped to the slots just below the crossing point.
		// currentRightIndex ends as the last index of the less-than part.
		for (int currentEqualIndex = leftIndex; currentEqualIndex <= equalLeftIndex; currentEqualIndex++) {
			swap(currentEqualIndex, currentRightIndex--);
		}

		// Move the equal values from the right end next to the crossing point
		currentLeftIndex++;
		// Each equal key from the right end is swapped to the slots just above the crossing point.
		// currentLeftIndex ends as the first index of the greater-than part.
		for (int currentEqualRightIndex = lastEqualRightIndex; currentEqualRightIndex >= equalRightIndex; currentEqualRightIndex--) {
			swap(currentLeftIndex++, currentEqualRightIndex);
		}

		//Now call the quick sort algorithm recursively
		sort(leftIndex, currentRightIndex);
		// The equal block between the two calls is final and is never visited again.
		sort(currentLeftIndex, rightIndex);
		
		return;
	}
	
	/**
     * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
     * <p>
     * Uses <code>SMALL_ARRAY_SIZE_DEFAULT</code> as the cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort.
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray) {
		
		sort(theList, comparator, doubleArray, ListDoubleArrayQuickSort.SMALL_ARRAY_SIZE_DEFAULT);
	}
	
	/**
	 * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
	 * <p>
	 * The cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort is <code>smallArraySize</code>.
	 * Default is <code>SMALL_ARRAY_SIZE_DEFAULT</code>
	 */
	public static void sort(List<int[]> theList, Comparator<int[]> comparator, double[] doubleArray, int smallArraySize) {
		
		ArraySortUtility.throwExceptionIfInvalid(theList, doubleArray);
		
		if (ArraySortUtility.isSortRequired(theList) == false)
			return;
		
		ListDoubleArrayQuickSort<int[]> quickSort = new ListDoubleArrayQuickSort<int[]>(theList, comparator, doubleArray, smallArraySize);
		
		quickSort.sort(0, theList.size()-1);
		
		if (quickSort.isInsertionSortRequired()) {
		    // A single insertion sort over the whole list finishes every range that was left
		    // small.
		    ListDoubleArrayInsertionSort.sort(theList, comparator,  doubleArray);
		}
	}
	
}
