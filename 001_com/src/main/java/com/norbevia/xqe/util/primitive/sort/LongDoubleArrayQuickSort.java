package com.norbevia.xqe.util.primitive.sort;

import java.util.Random;

/**
 * Quick sort longArray in ascending order. The double array is reordered in the same way.
 */
public class LongDoubleArrayQuickSort extends LongDoubleArraySort{

	/** Default cutoff for performing an insertion sort */
	protected static final int SMALL_ARRAY_SIZE_DEFAULT = 16;
	
	/** Cutoff for performing an insertion sort which is set with the public static sort methods */
	private int smallArraySize = SMALL_ARRAY_SIZE_DEFAULT;
	
	/** Set true if while sorting we encounter the need to do an insertion sort on the remainder */
	private boolean isInsertionSortRequired = false;
	
	/** Thread safe source of random numbers for choosing a pivot value */
	private Random random = new Random(0);
	
	protected LongDoubleArrayQuickSort(long[] theLongArray, double[] theDoubleArray, int theSmallArraySize) {
		super(theLongArray, theDoubleArray);
		smallArraySize = theSmallArraySize;
	}

	
	protected boolean isInsertionSortRequired() {
		return isInsertionSortRequired;
	}
	
	protected void sort(int leftIndex,
	                 int rightIndex) {
		
		if (rightIndex <= leftIndex)
			return;
		
		// Small ranges are left for the insertion sort pass
		if ((rightIndex - leftIndex + 1) <= smallArraySize) {
			isInsertionSortRequired = true;
			return;
		}
		
		// Same seeded pivot choice as the list version, so results are repeatable. For example,
		// range 0..99 picks an index in 0..99.
		int partitionIndex = leftIndex + random.nextInt(rightIndex - leftIndex + 1);
		long partitionValue = longArray[partitionIndex];
		// The pivot at rightIndex bounds the left scan. The right scan is bounded by its check
		// against leftIndex.
		swap(partitionIndex, rightIndex);
		int currentLeftIndex = leftIndex - 1;
		int currentRightIndex = rightIndex;
		int equalLeftIndex = leftIndex - 1;
		int equalRightIndex = rightIndex;
		int lastEqualRightIndex = rightIndex - 1;
		while (true) {
			// While the data is less than the partition value, move through the array
			while (longArray[++currentLeftIndex] < partitionValue);

			// Move down the array while the element is greater than the partition value and the left end is not reached
			while ((longArray[--currentRightIndex] > partitionValue) && (currentRightIndex != leftIndex));

			// Stop once the left and right scans have crossed
			if (currentLeftIndex >= currentRightIndex) {
				break;
			}

			swap(currentLeftIndex, currentRightIndex);

			// If equal to the partition value, move to the left end, use equalLeftIndex as index
			if (longArray[currentLeftIndex] == partitionValue) {
				swap(++equalLeftIndex, currentLeftIndex);
			}

			// If equal to the partition value, move to the right end, use equalRightIndex as index
			if (longArray[currentRightIndex] == partitionValue) {
				swap(currentRightIndex, --equalRightIndex);
			}
		}

		// Place the pivot at the crossing point unless an equal value is already there;
		// then the pivot at rightIndex is moved together with the other equal values
		if (longArray[currentLeftIndex] == partitionValue) {
			// A crossing at rightIndex means the pivot already sits in its final slot.
			if (currentLeftIndex != rightIndex) {
				lastEqualRightIndex = rightIndex;
				if (currentLeftIndex == equalRightIndex) {
					// The crossing slot already holds an equal key next to the right block, so it
					// is left out of the move.
					equalRightIndex++;
				}
			}
		} else {
			swap(currentLeftIndex, rightIndex);
		}

		// Move the equal values from the left end next to the crossing point
		currentRightIndex = currentLeftIndex - 1;
		// Equal keys are gathered just left of the crossing point.
		for (int currentEqualIndex = leftIndex; currentEqualIndex <= equalLeftIndex; currentEqualIndex++) {
			swap(currentEqualIndex, currentRightIndex--);
		}

		// Move the equal values from the right end next to the crossing point
		currentLeftIndex++;
		// Equal keys from the right end are gathered just right of the crossing point.
		for (int currentEqualRightIndex = lastEqualRightIndex; currentEqualRightIndex >= equalRightIndex; currentEqualRightIndex--) {
			swap(currentLeftIndex++, currentEqualRightIndex);
		}

		//Now call the quick sort algorithm recursively
		sort(leftIndex, currentRightIndex);
		sort(currentLeftIndex, rightIndex);
		
		return;
	}
	
	/**
     * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
     * <p>
     * Uses <code>SMALL_ARRAY_SIZE_DEFAULT</code> as the cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort.
	 */
	public static void sort(long[] longArray, double[] doubleArray) {
		
		sort(longArray, doubleArray, LongDoubleArrayQuickSort.SMALL_ARRAY_SIZE_DEFAULT);
	}
	
	/**
	 * Sort ascending while ensuring that none of the parameters is null nor sorting is required.
	 * <p>
	 * The cutoff size for sorting a portion of the array 
     * with the quick sort versus the insertion sort is <code>smallArraySize</code>.
	 * Default is <code>SMALL_ARRAY_SIZE_DEFAULT</code>
	 */
	public static void sort(long[] longArray, double[] doubleArray, int smallArraySize) {
		
		ArraySortUtility.throwExceptionIfInvalid(longArray, doubleArray);
		
		if (ArraySortUtility.isSortRequired(longArray) == false)
			return;
		
		LongDoubleArrayQuickSort quickSort = new LongDoubleArrayQuickSort(longArray, doubleArray, smallArraySize);
		
		quickSort.sort(0, longArray.length-1);
		
		if (quickSort.isInsertionSortRequired()) {
		    // One insertion sort over the whole array finishes every small range at once.
		    LongDoubleArrayInsertionSort.sort(longArray,  doubleArray);
		}
	}
	
}
