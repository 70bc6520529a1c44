package com.norbevia.xqe.runtree.olap.mdx.util;

import java.util.Arrays;

/**
 * FastIntersectIntegerSet is a class only intended to be used for a temporary
 * buffer when performing the intersect operation on a CopyOnWriteIntegerSet.
 * 
 * In order to eliminate the overhead and round trip-time, GC time, and parsing
 * in converting integer arrays back and forth to CopyOnWriteIntegerSet objects,
 * this specialized integer set is used.
 * 
 * This particular set assumes that this particular set is disposable, which is
 * what is needed to support the intersect operation.
 */
public class FastIntersectIntegerSet {
	
    /**
     * data is the specialized IntegerSet that contains an
     * array of integer items.
     */
    private int[] data;

    /**
     * length is the length of the specialized IntegerSet.
     */
    private int length;
	
    /**
     * Holds and later overwrites the given array; callers must not use it afterwards.
     */
    public FastIntersectIntegerSet(int[] items, boolean sort) {
        if (sort) {
               Arrays.sort(items);
        }
        data = items;
        length = data.length;
     }

     public int size()
     {
    	return length;
     }
     
     public int[] getData()
     {
    	 return data;
     }
     
     public final void intersect(CopyOnWriteIntegerSet subject)
     {
    	// Initialization
    	 int i1 = 0;
    	 int i2 = 0;
    	 int outIndex = 0;
	     int[] data2 = subject.getData();
	     int d1Len = length;
	     int d2Len = data2.length;
	     // Non-overlapping input sets length to 0, but the loop still runs over the original
	     // length; with null data that loop throws.
	     if (data == null || d1Len == 0 || d2Len == 0 || 
	         data[d1Len - 1] < data2[0] || 
	         data2[d2Len - 1] < data[0]) 
	         {
	        	 length = 0;
	         }
	     
	     int maxSize = d1Len;
	     if (d2Len < maxSize) maxSize = d2Len;
	     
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
	       	if (data[i1] == data2[i2])
	         {
	        	 // Writing in place is fine because outIndex never passes i1.
	        	 data[outIndex++] = data[i1++];
	        	 i2++;
	         }
	         else if (data[i1] > data2[i2])
	             i2++;
	         else
	             i1++;
	           }
	        
	        // The result is written in place into data to avoid
	        //   allocating a new array.
	       
	     length = outIndex;
	  }
  
     @Override
     public String toString()
     {
         String result="IntegerSet (";
         for (int i = 0; i < length; i++)
         {
             int v = data[i];
             result=result + v;
             if (i < length-1) result += ",";
         }
         result=result + ")";
         return result;
     }

}
