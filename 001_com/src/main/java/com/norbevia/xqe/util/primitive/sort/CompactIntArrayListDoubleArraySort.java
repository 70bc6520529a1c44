package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

/**
 * Base class for sorts that reorder a CompactIntArrayList by its own compare. Any parallel arrays
 * must be permuted with the same swaps so that each row stays aligned.
 */
public abstract class CompactIntArrayListDoubleArraySort
{
   protected CompactIntArrayListDoubleArraySort(CompactIntArrayList theList, double[] theDoubleArray)
   {
      this.compactList = theList;
      this.doubleArray = theDoubleArray;
      
   }

   //Swaps the values between the compactList index1 and the compactList index2.
   //It also does an automatic swap with the corresponding value in the double array.
   protected void swap(int index1, int index2)
   {
      compactList.swap(index1, index2);
      
      double doubleTemp = this.doubleArray[index1];
      this.doubleArray[index1] = this.doubleArray[index2];
      this.doubleArray[index2] = doubleTemp;
   }

   protected CompactIntArrayList compactList;
   protected double[] doubleArray;  
}
