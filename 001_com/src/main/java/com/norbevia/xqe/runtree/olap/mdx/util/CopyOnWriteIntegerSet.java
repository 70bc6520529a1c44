package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Sorted int set whose array is replaced, never changed in place, on every update (except through
 * the array handed to the constructor), so a reader holding getData keeps a consistent snapshot.
 */
public class CopyOnWriteIntegerSet implements Cloneable
{
	
	// We use the immutable object pattern to make a copy-on-write data structure.
	// We need to replace object data atomically. To do this while guaranteeing 
	//   safety for multiple readers, use the "immutable object" pattern.
	// First, we introduce a getter for this data. When a data update needs to
	// occur, the immutable item 'data' is discarded. 
	// "Operations that involve multiple accesses of an object's state should 
	//   be regarded as compound actions and must be made atomic." Well, in
	//   this case the read and setting of what gets returned in getData specifies
	//   the atomicity.
	//
	private int[] data = new int[0];

	public int[] getData()
	{
		return data;
	}
	
	public void add(int element)
	{
		updateAndInsert(0, element);
	}
	
	/**
	 * Drops entries before startIndex and inserts newElement if absent. The search runs over the
	 * whole array, so startIndex must not exceed the insertion point. Example: data {2,5,9},
	 * startIndex 1, new 7: insertion point 2, result {5,7,9}.
	 */
	private void updateAndInsert(int startIndex, int newElement)
	{	
		// The length of the current data is guaranteed to be at 
		// least startIndex. Otherwise update would have replaced
		// the data directly.
		int oldInsertIndex = Arrays.binarySearch(data, newElement);
		if (oldInsertIndex < 0)
		{
			int len = (data.length - startIndex);
			int[] newData = new int[len + 1];
			oldInsertIndex = -oldInsertIndex - 1;
			int newInsertIndex = oldInsertIndex - startIndex;
			System.arraycopy(data, startIndex, newData, 0, newInsertIndex);
			newData[newInsertIndex] = newElement;
			// Copies the tail from the old insertion point; the whole prefix before startIndex is
			// left out.
			System.arraycopy(data, oldInsertIndex, newData, newInsertIndex + 1, data.length - oldInsertIndex);
			data = newData;
		}
		else
		{
			// No need to redo the entire copy if the startIndex does not need to change.
			if (startIndex > 0)
			{
				int len = (data.length - startIndex);
				int[] newData = new int[len];
				System.arraycopy(data, startIndex, newData, 0, len);
				data = newData;
			}
		}
	}

	/**
	 * Removes every copy of the element; when absent, the same array is kept.
	 */
	public void remove(int element)
	{
		// First pass to find the new size
		int len = data.length;
		int elementCount = 0;

		for (int i = 0; i < len; i++)
		{
			if (data[i] == element)
			{
				elementCount++;
			}
		}

		// Second pass to remove the element
		int[] newData = data;
		if (elementCount > 0)
		{
			newData = new int[len - elementCount];
			int j = 0;

			for (int i = 0; i < len; i++)
			{
				if (data[i] != element)
				{
					newData[j] = data[i];
					j++;
				}
			}
		}
		data = newData;
	}

	// The 'clean' method uses the binary search algorithm to find the individual element 
	// less than or equal to the element given. If the element is not found it guarantees
	// the go-to index where it can safely begin the copy. Note there is special code 
	// to force a greater level of insulation from the binarySearch. If the 'earliest element
	// to keep' was greater than all of the items in the array, the robustness of the 
	// binary search is not guaranteed. Therefore a special test was introduced.
	//
	public void clean(int earliestElementToKeep)
	{
		// Using a binary search, find the copy-range.
		// Copy the array from there to the end of the 
		// array data into newData. Using a binary 
		// search to find the element which must be the 
		// first greater or equal to ...
		//
		int startIndex = Arrays.binarySearch(data, earliestElementToKeep);
		int[] newData;
		// An insertion point equal to length, meaning all elements are smaller, gives -(length+1)
		// and so empties the set.
		if (-startIndex > data.length)
		{
			// The old array is past the end of the data array
			newData = new int[0];
		}
		else
		{
			// This particular implementation of binarySearch does not actually
			// return the value less. So if it's not there, use the insertion point.
			// This guarantees the robustness necessary from the binarySearch
			// in order to enforce the previous test.
			//
			if (startIndex < 0)
				startIndex = -startIndex - 1;
			int len = (data.length - startIndex);
			newData = new int[len];
			System.arraycopy(data, startIndex, newData, 0, len);
		}
		data = newData;
	}
	
	public void update(int earliestElementToKeep, int newElement)
	{
		int startIndex = Arrays.binarySearch(data, earliestElementToKeep);
		// When every element is older, the set becomes just the new element.
		if (-startIndex > data.length)
		{
			// The old array is past the end of the data array
			int[] newData = new int[] {newElement};
			data = newData;
		}
		else
		{
			// This particular implementation of binarySearch does not actually
			// return the value less. So if it's not there, use the insertion point.
			// This guarantees the robustness necessary from the binarySearch
			// in order to enforce the previous test.
			//
			if (startIndex < 0) 
				startIndex = -startIndex - 1;
			updateAndInsert(startIndex, newElement);
		}
		
		
	}
	
		// Sorting should only occur at construction time to keep the set in a sorted order.
	public Object copy() 
	{
		// Shares the same array; safe only because updates always install a new one.
		return new CopyOnWriteIntegerSet(this.getData(), false);
	}
		
	// For the copy on write set, construction of an empty set or from 
	/// a sorted incoming array of integers.
	public CopyOnWriteIntegerSet()
	{
	}
	
	/**
	 * The array is kept, not copied; the caller must not change it later. With sort false it must
	 * already be ascending.
	 */
	public CopyOnWriteIntegerSet(int[] items, boolean sort)
	{
		if (sort)
			Arrays.sort(items);
		data = items;
	}
	
	/**
	 * Gets the union of a set of integer arrays, without duplicates. 
	 * @param inputs
	 * @param sort
	 */
	public static CopyOnWriteIntegerSet fromArrays(int[][] inputs, boolean sort)
	{
		// First extract the size of the array.
		int[] indexes = new int[inputs.length];
		int[] lengths = new int[inputs.length];
		int outSize = 0;
		for (int i = 0; i < inputs.length; i++)
		{
			outSize += inputs[i].length;
			lengths[i] = inputs[i].length;
			if (sort)
				Arrays.sort(inputs[i]);
		}
		
		// The output array has the space to be as big 
		// as the sum of sizes, although it may be 
		// smaller.
		int[] output = new int[outSize];
		int outIdx = 0;
		int duplicates = 0;
		// k-way merge of sorted inputs; each pass takes the smallest head. Example: {1,3} and
		// {3,4} give {1,3,4} with one duplicate. Inputs are sorted in place when sort is true.
		while (outIdx + duplicates < outSize)
		{
			int leastValue = Integer.MAX_VALUE;
			int leastValueArrayIdx = -1;
			for (int i = 0; i < inputs.length; i++)
			{
				if (indexes[i] < lengths[i])
				{
					int v = inputs[i][indexes[i]];
					if (v < leastValue)
					{
						leastValue = v;
						leastValueArrayIdx = i;
					}
				}
			}
			// A value equal to the previous output is counted and skipped, which removes
			// duplicates across and within inputs.
			if (outIdx > 0 && output[outIdx - 1] == leastValue)
			{
				duplicates++;
			}
			else
			{
				output[outIdx] = leastValue;
				outIdx++;
			}
			indexes[leastValueArrayIdx]++;
		}
			
		// Finally trim the output array in case there were
		// duplicates.
		if (duplicates > 0)
		{
			int[] current = output;
			output = new int[outIdx];
			for (int i = 0; i < outIdx; i++)
				output[i] = current[i];
		}
		
		return new CopyOnWriteIntegerSet(output, false);
	}
	
	
	public CopyOnWriteIntegerSet union2(CopyOnWriteIntegerSet subject)
	{
		// Potential Future Optimization.
		// Use an IntegerSet class like the one for runjoin to do an in-place
		// add.
		
		int[] data1 = this.getData();
		int[] data2 = subject.getData();
		int[][] input = new int[2][];
		input[0] = data1;
		input[1] = data2;
		return fromArrays(input, false);
	}
	
	/**
	 * Two-way merge of sorted arrays; the shared-value loop also collapses duplicates inside one
	 * array, while duplicates that are not shared pass through.
	 */
	public CopyOnWriteIntegerSet union(CopyOnWriteIntegerSet subject)
	{
		int i1 = 0;
		int i2 = 0;
		int outIndex = 0;
		int[] data1 = this.getData();
		int[] data2 = subject.getData();
		int maxSize = data1.length + data2.length;
		int[] out = new int[maxSize];
		while (i1 < data1.length || i2 < data2.length)
		{
			if (i1 == data1.length)
			{
				out[outIndex] = data2[i2];
				outIndex++;
				i2++;
			}
			else if (i2 == data2.length)
			{
				out[outIndex] = data1[i1];
				outIndex++;
				i1++;
			}
			else if (data1[i1] == data2[i2])
			{
				int value = data1[i1];
				// Skip every copy of the shared value in both arrays.
				while (i1 < data1.length && data1[i1] == value) 
					i1++;
				while (i2 < data2.length && data2[i2] == value) 
					i2++;
				
				out[outIndex] = value;
				outIndex++;
			}
			else if (data1[i1] > data2[i2])
			{
				out[outIndex] = data2[i2];
				outIndex++;
				i2++;
			}
			else
			{
				out[outIndex] = data1[i1];
				outIndex++;
				i1++;
			}
		}
		int[] result = new int[outIndex];
		for (int i = 0; i < result.length; i++)
			result[i] = out[i];
		return new CopyOnWriteIntegerSet(result, false);
	}

	
	public final CopyOnWriteIntegerSet intersect(CopyOnWriteIntegerSet subject)
	{
		// Initialization
		//
		int i1 = 0;
		int i2 = 0;
		int outIndex = 0;
		int[] data1 = this.getData();
		int[] data2 = subject.getData();
		int d1Len = data1.length;
		int d2Len = data2.length;
		// Empty or non-overlapping ranges end at once, before any allocation.
		if (d1Len == 0 || d2Len == 0 || 
			data1[d1Len - 1] < data2[0] || 
			data2[d2Len - 1] < data1[0])
			return new CopyOnWriteIntegerSet(new int[0], false);
			
		int maxSize = d1Len;
		if (d2Len < maxSize)
			maxSize = d2Len;
		int[] out = new int[maxSize];
		
		// So what happens here.
		//
		// The smaller the jump ahead the better, because the compiler 
		// can keep some of these in registers, the cache-misses can be less
		// frequent, etc.
		//
		// At the same time, doing the smaller jumps requires the while 
		// condition to be the strictest - a lot of performance is lost in 
		// the while condition when a 'and' is included.
		//
		// So here's a trick to deal with that - test the upper/lower 
		// bounds to avoid the while condition from having to test them
		// too.
		//
		// We may want to optimize this further using binary searches.
		//
		while (i1 < d1Len && i2 < d2Len)
		{
			// Each match advances both sides, so repeated values are paired one to one.
			if (data1[i1] == data2[i2])
			{
				out[outIndex++] = data1[i1++];
				i2++;
			}
			else if (data1[i1] > data2[i2])
				i2++;
			else
				i1++;
		}
		
		int[] result = new int[outIndex];
		for (int i = 0; i < result.length; i++) result[i] = out[i];
		return new CopyOnWriteIntegerSet(result, false);
	}
	
	public int size()
	{
		return data.length;
	}
	
	/**
	 * Returns an iterator for the set.
	 * @see java.util.Set#iterator()
	 */
	public Iterator<Integer> iterator() 
	{
		return new Iterator<Integer>() {
	        private final int[] snapshot = getData();
	        private int cursor = 0;
	
			public boolean hasNext() {
				return cursor < snapshot.length;
			}

			public Integer next() {
	            try {
	                // Iterates a snapshot taken when the iterator was made; later changes are not
	                // seen.
	                return new Integer(snapshot[cursor++]);
	            } catch (IndexOutOfBoundsException ex) {
	                throw new NoSuchElementException();
	            }   
			}
			
			// A no-op, so the set stays unchanged however this is called.
			public void remove() {
			    // intentionally does nothing.
			}
		};
	}
	
	@Override
	public String toString()
    {
        String result="IntegerSet (";
        int[] thisData = this.getData();
        for (int i = 0; i < thisData.length; i++)
        {
            int v = thisData[i];
            result=result + v;
            if (i < thisData.length-1) result += ",";
        }
        result=result + ")";
        return result;
    }

	
}
