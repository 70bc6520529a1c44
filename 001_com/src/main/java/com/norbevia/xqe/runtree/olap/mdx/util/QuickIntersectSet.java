/*
 * Keeps a set of ints as an array that is sorted when needed, and intersects two such sets with a
 * single merge walk. Values passed to add go into a pending buffer of 100 slots. That buffer is
 * appended to the data array when it fills, or before getData, intersect, size or iterator read
 * the data. needSort records that the array still has to be sorted. intersect returns a new set of
 * the values common to both inputs.
 */
package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.Arrays;
import java.util.Iterator;

public class QuickIntersectSet {
    
	private int[] data;
	private int[] pending;
	private int pendingCount;
	private boolean needSort;

	private static final int INITIAL_SET_SIZE = 100;

	/**
	 * Sorts the caller's array in place and keeps that same array as the data.
	 */
	public QuickIntersectSet(int[] items) {
	    Arrays.sort(items);
	    pendingCount = 0;
		needSort = false;
		pending = null; 
		
	    data = items;
	}
	
	public int[] getData() {
		addPending();
		if (needSort) {
			Arrays.sort(data);
			needSort = false;
		}
		return data;
	}
	
	/**
	 * With sortIt false the array must already be sorted, because needSort stays false and
	 * intersect will not sort it.
	 */
	public QuickIntersectSet(int[] items, boolean sortIt) {
	    pendingCount = 0;
		needSort = false;
		
		if (sortIt) {
			Arrays.sort(items);
		}
	    data = items;
	}

	public QuickIntersectSet() {
		data = null; 
		pending = null;
		pendingCount = 0;
	}
	
	/**
	 * Sets needSort so the next read sorts. Once the 100th pending value is stored, the buffer is
	 * flushed into data.
	 */
	public void add(int i) {
		needSort = true;
		if (pending == null) {
			pending = new int[INITIAL_SET_SIZE];
		}
		pending[pendingCount] = i;
		pendingCount++;
		// grow data if we have filled up the pending array		
		if (pendingCount == pending.length) {
			addPending();
		}
	}
	
	private void addPending() {
		if (pending != null && pendingCount > 0) {
			// add the new values
			int temp[];
			int currentDataSize = 0;
			if (data != null && data.length > 0)
				currentDataSize = data.length;
			temp = new int[pendingCount+currentDataSize];
			// existing values
			for (int i = 0; i < currentDataSize; i++) {
				temp[i] = data[i];
			}
			int count = 0;
			// additional values
			for (int j=currentDataSize; j < temp.length; j++) {
				temp[j] = pending[count];
				count++;
			}
			data = temp;
			// A flush from a full buffer keeps the buffer for reuse and leaves needSort set, so
			// the sort waits until a read. A partial flush drops the buffer and sorts at once.
			if (pendingCount != INITIAL_SET_SIZE) {
				pending = null;
				Arrays.sort(data);
				needSort = false;
			}
			pendingCount = 0;
		}		
	}
	
	public QuickIntersectSet intersect(QuickIntersectSet subject) {
		if (pending != null && pendingCount > 0) {
			addPending();
		}
		if (needSort) {
			Arrays.sort(data);
			needSort = false;
		}
		
		
		int i1 = 0;
		int i2 = 0;
		int outIndex = 0;
		
		int[] data1 = data;
		int[] data2 = subject.getData();
		
		if (data1 == null || data2 == null || data1.length==0 || data2.length==0) {
		    return new QuickIntersectSet(new int[0],false); // empty intersection		
		}
		
		// The intersection can be no larger than the smaller input
		int maxSize = (data1.length < data2.length) ? data1.length : data2.length;
		int[] out = new int[maxSize];

		// Advances whichever index points at the smaller value, and writes equal values once while
		// advancing both. For example, {1,3,5} and {3,4,5} give {3,5}.
		while (i1 < data1.length && i2 < data2.length) {
			if (data1[i1]==data2[i2]) {
				out[outIndex] = data[i1];
				outIndex++;
				i1++; i2++;
				continue;
			}
			else if (data1[i1]>data2[i2]) {
				i2++;
				continue;
			} else {
				i1++;
				continue;
			}
		}
		
		// Copies only the outIndex filled slots, so the result has no unused tail.
		int[] result = new int[outIndex];
		for (int i=0; i< result.length; i++) {
			result[i] = out[i];
		}
		
		return new QuickIntersectSet(result,false);
	}

	public int size() {
		if (pendingCount > 0) {
			addPending();
		}
		if (data != null) {
			return data.length;
		} else {
			return 0;
		}
	}
	
	public Iterator<Integer> iterator() {
		if (pendingCount > 0) {
			addPending();
		}
		return new QuickIntersectSet.QuickIntersectSetIterator(data);
	}
	
	class QuickIntersectSetIterator implements Iterator<Integer> {
		int idx=0;
		int[] subject; 
		int size;
		
		QuickIntersectSetIterator(int[] theData) {
			this.subject = theData;
			this.size = (theData == null) ? 0 : theData.length;
		}
	
		public boolean hasNext() {
			return idx < size;
		}
	
		public Integer next() {
			Integer result = new Integer(this.subject[idx]);
			idx++;
			return result;
		}
	
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
		
}
