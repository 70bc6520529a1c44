package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.Arrays;
import java.util.Iterator;

/*
 * 
 * A class containing a set of integers. Efficient methods
 * for intersection, union and some standard set properties.
 * 
 * The set is built with fromArrays. If you need an empty set
 * use the no-argument constructor.
 */
public class IntegerSet
{
	/**
	 * Backing array; it may hold duplicates and is sorted only once getData or addPending has
	 * sorted it, or when a constructor was given sorted input.
	 */
	private int data[];
	/**
	 * Buffer for values from add that are not yet merged into data; it is created lazily with
	 * INITIAL_SET_SIZE slots.
	 */
	private int pending[];
	private int pendingCount;
	/**
	 * Set by add and cleared once data has been sorted; getData checks it before returning.
	 */
	private boolean needSort;
	
	private static final int INITIAL_SET_SIZE = 100;
    

	@Override
	public String toString ()
	{
		String result = "IntegerSet (";
		// getData merges pending values first, so the printed values include everything added so
		// far.
		int[] tmpData = getData();
		if (tmpData == null) tmpData = new int[0];
		
		for (int i=0; i<tmpData.length; i++)
		{
			int v = tmpData[i];
			result += v;
			
			if (i<tmpData.length-1)
				result += ",";
		}
		result += ")";
		return result;
	}
	
	/*
	 * Returns the data array, merging pending items and sorting first
	 * when needed.
	 */
	public final int[] getData() 
	{
		// The merge must run before the sort check, because addPending can leave needSort set when
		// it merges a full buffer.
		addPending();
		
		if (this.needSort)
		{
			Arrays.sort(data);
			needSort = false;
		}
		
		return data;
	}
	
	
	/*
	 * Sorts the array, but does not remove duplicates.
	 */
	public IntegerSet(int[] items)
	{		
		// Sorts the caller's array in place and keeps it as the backing data, so later changes to
		// that array change the set.
		Arrays.sort(items);

		pendingCount = 0;
		needSort = false;
		pending = null;
		data = items;
	}	
	
	/*
	 * Sorts the array only when sortIt is set; duplicates are not removed.
	 */
	public IntegerSet(int[] items, boolean sortIt)
	{		
		pendingCount = 0;
		needSort = false;
		
		// When sortIt is false the caller must pass sorted input, because union and intersect rely
		// on ascending order.
		if (sortIt)
			Arrays.sort(items);
		
		data = items;
	}

	
	
	/**
	 * Merges already-sorted inputs into one ascending array without duplicates. When sort is true,
	 * each input is sorted in place first. Example: {1,3} and {3,4} give {1,3,4}.
	 */
	public static IntegerSet fromArrays(int[][] inputs, boolean sort)
	{
		int[] indexes = new int[inputs.length];
		int[] lengths = new int[inputs.length];
		
		// Step 1 - determine output size
		int outSize = 0;
		for (int i=0; i<inputs.length; i++)
		{
			// The total length is an upper bound on the output size; each skipped duplicate counts
			// against it, so outIdx + duplicates reaches outSize exactly once every element has
			// been read.
			outSize += inputs[i].length;
			lengths[i] = inputs[i].length; // optimization
			if (sort)
				Arrays.sort(inputs[i]);
		}
		
		// Step 2 - merge the arrays to have a single sorted, duplicate free
		// resultant array. Runtime is proportional to outSize*inputs.length
		// Possible optimization could be made to merge the arrays in pairs
		// for log(inputs.length) runtime.
		int[] output = new int[outSize];
		int outIdx = 0;
		int duplicates = 0;
		while ((outIdx + duplicates) < outSize)
		{
			// Find the smallest unread value across all inputs
			int leastValue = Integer.MAX_VALUE;
			// The loop only runs while unread elements remain, so some input always supplies a
			// value and this index is set before use.
			int leastValueArrayIdx = -1;

			for (int i=0; i<inputs.length; i++)
			{
				// We've already done this input
				if (indexes[i] >= lengths[i])
					continue;

				int v = inputs[i][indexes[i]];				

				// A strict less-than picks the lowest-numbered input on ties; the equal value in
				// the other input is dropped as a duplicate on a later pass.
				if (v < leastValue)
				{
					leastValue = v;
					leastValueArrayIdx = i;
				}

			}
			// Filter duplicates
			if (outIdx > 0 && output[outIdx-1] == leastValue) 
			{
				duplicates++;
			}
			else
			{
				output[outIdx] = leastValue;
				outIdx++;
			}
			// Increment the index of the read array.
			indexes[leastValueArrayIdx]++;
		}
		
		// Step 3: Sometimes our output has duplicates, need to remove
		if (duplicates > 0)
		{
			// Trims the array to the distinct values, for example 4 slots holding 3 values become
			// 3.
			int[] current = output;
			output = new int[outIdx];
			for (int i=0; i<outIdx;i++)
				output[i] = current[i];
		}

		// Step 4: Return our sorted integer set
		// Since we have already sorted and filtered duplicates, we set sort flag
		// to false
		IntegerSet result = new IntegerSet(output,false);
		return result;
	}
	
	/*
	 * Create an empty set
	 */
	public IntegerSet()
	{
		super();
		data = null;
		pending = null;
		pendingCount = 0;
	}
	
	/*
	 * Not efficient at all!!
	 */
	public final void add(int i)
	{
		// A new value may be out of order, so the next getData has to sort.
		needSort = true;
		
		if (pending == null)
			pending = new int[INITIAL_SET_SIZE];
		
		// The buffer is emptied as soon as it fills, so this index stays below its length.
		pending[pendingCount] = i;
		pendingCount++;
		
		// Check for grow, better to add pending once a while
		// instead of every time in case a bunch of items get added.
		if (pendingCount == pending.length)
		{
			addPending();
		}
		
	}
	
	
	/*
	 * Add pending items to the data array and reset the pending count.
	 * When the pending buffer was full it is kept for reuse and sorting
	 * is left to getData; otherwise the buffer is released and the data sorted.
	 * Duplicates are not removed.
	 */
	private void addPending()
	{
		// Nothing to merge; data stays as it is, possibly null for an empty set.
		if (pending == null || pendingCount <= 0) return;
		
		int currentDataSize = 0;
		if (data != null && data.length > 0) currentDataSize = data.length;
		// Example: 5 existing values and 3 pending values give an 8-slot array, with the pending
		// values placed after the existing ones.
		int[] temp = new int[pendingCount+currentDataSize];
		
		for (int i=0; i<currentDataSize; i++)
			temp[i] = data[i];
		
		int count = 0;
		for (int j=currentDataSize; j<temp.length; j++)
		{
			temp[j] = pending[count];
			count++;
		}
		
		data = temp;
		
		// This test compares the count with the buffer capacity. A full buffer comes from add and
		// is kept for reuse, with sorting left to getData. A partial buffer is merged on a read,
		// so it is released and the data sorted now.
		if (pendingCount != INITIAL_SET_SIZE)
		{
			pending = null;
			Arrays.sort(data);
			needSort = false;
		}
		pendingCount = 0;
	}

	/*
	 * Union built by merging both sets with fromArrays.
	 */
	public IntegerSet union2(IntegerSet subject) {
		// Goes through fromArrays, so the result has no duplicates even if either set holds
		// repeats.
		int[] data1 = this.getData();
		int[] data2 = subject.getData();
		if (data1 == null) data1 = new int[0];
		if (data2 == null) data2 = new int[0];
		int[][] input = new int[2][];
		input[0] = data1;
		input[1] = data2;
		return IntegerSet.fromArrays(input, false);
	}
	
	
	
	/**
	 * Union two sorted integer sets to build a resultant
	 * set that is sorted and duplicate free.
	 * @param subject
	 * @return
	 */
	public IntegerSet union(IntegerSet subject)
	{
		int index1 = 0;
		int index2 = 0;
		int outIndex = 0;
		int[] data1 = this.getData();
		int[] data2 = subject.getData();
		if (data1 == null) data1 = new int[0];
		if (data2 == null) data2 = new int[0];
		// The result can be at most the combined length when no value is shared.
		int maxSize = data1.length+data2.length;
		int[] out = new int[maxSize];
		
		// Both inputs come from getData and are sorted, which gives a linear merge.
		while (index1 < data1.length || index2 < data2.length) {
			// Once one side is exhausted, the rest of the other side is copied over as it is;
			// repeats within it are kept.
			if (index1 == data1.length) {
				out[outIndex] = data2[index2];
				outIndex++;
				index2++;
				continue;
			}
			if (index2 == data2.length) {
				out[outIndex] = data1[index1];
				outIndex++;
				index1++;
				continue;
			}
			// Skips every copy of a value shared by both sides, so it is written once.
			if (data1[index1] == data2[index2]) {
				int value = data1[index1];
				// Check for duplicates
				while (index1 < data1.length && data1[index1] == value) index1++;
				while (index2 < data2.length && data2[index2] == value) index2++;
				out[outIndex] = value;
				outIndex++;
				continue;
			}
			if (data1[index1] > data2[index2]) {
				out[outIndex] = data2[index2];				
				outIndex++;	
				index2++;
				continue;
			}
			out[outIndex] = data1[index1];
			outIndex++; 
			index1++;
		}
		int[] result = new int[outIndex];
		for (int i=0; i<result.length; i++) {
			result[i] = out[i];
		}
		return new IntegerSet(result, false);
	}
	
	/*
	 * Get intersection of two arrays in sorted and duplicate free order. 
	 * Assumes arrays are already sorted and duplicate free.
	 */
	public final IntegerSet intersect(IntegerSet subject)
	{
		int index1 = 0;
		int index2 = 0;
		int outIndex = 0;
		int[] data1 = this.getData();
		int[] data2 = subject.getData();
		if (data1 == null) data1 = new int[0];
		if (data2 == null) data2 = new int[0];
		int d1Len = data1.length; // optimization
		int d2Len = data2.length; // optimization
		
		// Shortcut when there is no overlap in the datasets
		if (d1Len==0 || d2Len==0 ||
			data1[d1Len-1] < data2[0] ||
			data2[d2Len-1] < data1[0])
		{
			// Returns an empty set when either input is empty or the two ranges cannot overlap,
			// for example [1..5] and [7..9].
			return new IntegerSet(new int[0],false);
		}
		
		
		// Maximum intersection size is
		// minimum of the datasets
		int maxSize = d1Len;
		if (d2Len < maxSize)
			maxSize = d2Len;
		// The intersection can be no larger than the smaller input.
		int[] out = new int[maxSize];
		
		
		while (index1 < d1Len && index2 < d2Len) {
			if (data1[index1] == data2[index2]) {
				// Since we have no duplicates, both indexes move along one at a time.
				out[outIndex++] = data[index1++]; 
				index2++;
				continue;
			}
			
			// Increment index of lowest value. This will guarantee find all
			// the intersections.
			if (data1[index1] > data2[index2]) {
				index2++;
				continue;
			}
			
			index1++;
		}

		int[] result = new int[outIndex];
		for (int i=0; i<result.length; i++) {
			result[i] = out[i];
		}
		// Result is already sorted
		IntegerSet is = new IntegerSet(result,false);

		return is;
	}
	
	
	
	/*
	 * Get the size of the set
	 */
	public int size() 
	{ 
		// Merges pending values first, so the count includes values added since the last read.
		if (pendingCount > 0) addPending();
		if (data != null)
			return data.length; 
		// A set built with the no-argument constructor and never added to has null data and size
		// 0.
		return 0; 
	}

	/*
	 * Not guaranteed sorted order.
	 */
	public Iterator<Integer> iterator() 
	{
		// Flushes pending values, but does not sort when a full buffer was merged, so the order
		// can be unsorted.
		if (pendingCount > 0) addPending();
		
		// The iterator reads the live backing array; on an empty set that array is null.
		return new QuickIntersectSetIterator(data);
	}
	
	class QuickIntersectSetIterator implements Iterator<Integer> {
		
		int subject[];
		int idx = 0;
		int size = 0;
		
		QuickIntersectSetIterator(int[] theData)
		{
			subject = theData;
			size = theData == null ? 0 : theData.length;
		}

		@Override
		public boolean hasNext() {
			return idx < size;
		}

		@Override
		public Integer next() {
			Integer result = new Integer(subject[idx]);
			idx++;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}

}
