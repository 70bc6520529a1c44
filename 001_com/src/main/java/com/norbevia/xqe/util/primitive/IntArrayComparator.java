/*
 * Orders rows of ints lexicographically, comparing position by position and returning at the first
 * difference. Besides plain int arrays, it compares rows stored column-wise, where each column is
 * held in a byte, short or int list or array and an index picks the row. Some variants compare two
 * stored rows; others compare one stored row with a given value array. One shared instance is
 * handed out by getInstance.
 */
package com.norbevia.xqe.util.primitive;

import java.util.Comparator;

public class IntArrayComparator implements Comparator<int[]> {
	
	/**
	 * The comparator holds no state, so a single instance serves every caller.
	 */
	private static final IntArrayComparator THE_INSTANCE = new IntArrayComparator();
	
	public static IntArrayComparator getInstance() {		
		return THE_INSTANCE;
	}
	
	@Override
	public int compare(int[] o1, int[] o2) {	
		// Null sorts before any array, and two nulls compare equal.
		if ((null == o1) || (null == o2)) {		
			if ((null == o1) && (null == o2)) 
				return 0;
			else if (null == o1)
				return -1;
			else
				return 1;			
		}
		else {
		
			// Example: {1,5} against {1,7} matches at position 0 and returns -1 at position 1.
			for (int i = 0; i < o1.length; ++i) {
				if (o1[i] > o2[i]) 
					return 1;
				else if (o1[i] < o2[i])
					return -1;
			}	
			
			return 0;
		}
	}
	
	public int compare(ArrayListInt[] intValues, ShortArrayList[] shortValues, ByteArrayList[] byteValues, int index1, int index2) {
		for (int i = 0; i < intValues.length; i++) {
			int value1 = 0;
			int value2 = 0;
			
			// Within a column, byte storage is checked first, then short, then int. A column with
			// none of them leaves both values at 0, so it never decides the order.
			if (byteValues[i] != null) {
				value1 = byteValues[i].get(index1);
				value2 = byteValues[i].get(index2);
			}
			else if (shortValues[i] != null) {
				value1 = shortValues[i].get(index1);
				value2 = shortValues[i].get(index2);
			}
			else if (intValues[i] != null) {
				value1 = intValues[i].get(index1);
				value2 = intValues[i].get(index2);
			}
			
			if (value1 < value2) 
				return -1;
			else if (value1 > value2)
				return 1;
		}
		
		return 0;
	}
	
	public int compare(ArrayListInt[] intValues, ShortArrayList[] shortValues, ByteArrayList[] byteValues, int[] fixedValues, int index, int[] theValue) {
		for (int i = 0; i < intValues.length; i++) {
			// theValue holds one target value per column, compared against the row at index.
			int value2 = theValue[i];
			int value1;
			
			if (byteValues[i] != null) {
				value1 = byteValues[i].get(index);
			}
			else if (shortValues[i] != null) {
				value1 = shortValues[i].get(index);
			}
			else if (intValues[i] != null) {
				value1 = intValues[i].get(index);
			}
			else {
				// A column with no per-row storage uses fixedValues[i], one constant shared by
				// every row.
				value1 = fixedValues[i];
			}
			
			if (value1 < value2) 
				return -1;
			else if (value1 > value2)
				return 1;
		}
		
		return 0;
	}	
	
	/**
	 * Same column precedence and zero default as the list-based two-row version, reading plain
	 * arrays instead of lists.
	 */
	public int compare(int[][] intValues, short[][] shortValues, byte[][] byteValues, int index1, int index2) {
		for (int i = 0; i < intValues.length; i++) {
			int value1 = 0;
			int value2 = 0;
			
			if (byteValues[i] != null) {
				value1 = byteValues[i][index1];
				value2 = byteValues[i][index2];
			}
			else if (shortValues[i] != null) {
				value1 = shortValues[i][index1];
				value2 = shortValues[i][index2];
			}
			else if (intValues[i] != null) {
				value1 = intValues[i][index1];
				value2 = intValues[i][index2];
			}
			
			if (value1 < value2) 
				return -1;
			else if (value1 > value2)
				return 1;
		}
		
		return 0;
	}
	
	public int compare(int[][] intValues, short[][] shortValues, byte[][] byteValues, int[] fixedValues, int index, int[] theValue) {
		// Array-based counterpart of the list-based row-versus-value version, with the same
		// fallback to fixedValues.
		for (int i = 0; i < intValues.length; i++) {
			int value2 = theValue[i];
			int value1;
			
			if (byteValues[i] != null) {
				value1 = byteValues[i][index];
			}
			else if (shortValues[i] != null) {
				value1 = shortValues[i][index];
			}
			else if (intValues[i] != null) {
				value1 = intValues[i][index];
			}
			else {
				value1 = fixedValues[i];
			}
			
			if (value1 < value2) 
				return -1;
			else if (value1 > value2)
				return 1;
		}
		
		return 0;
	}
}
