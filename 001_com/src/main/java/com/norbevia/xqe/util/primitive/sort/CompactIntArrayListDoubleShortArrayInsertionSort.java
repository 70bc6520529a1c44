package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

/**
 * Insertion sort that carries a short array alongside the list and the double array.
 */
public class CompactIntArrayListDoubleShortArrayInsertionSort extends CompactIntArrayListDoubleArrayInsertionSort
{
   protected CompactIntArrayListDoubleShortArrayInsertionSort(CompactIntArrayList theList, double[] theDoubleArray, short[] theShortArray)
   {
      //Calls the base class constructor and sets the attributes.
      super(theList,theDoubleArray);
      
      this.shortArray = theShortArray;
   }
  
   //Swaps the values between the compactList index1 and the compactList index2.
   //It also does an automatic swap with the corresponding double and short array value.
   protected void swap(int index1, int index2)
   {
      compactList.swap(index1, index2);
      
      double doubleTemp = this.doubleArray[index1];
      this.doubleArray[index1] = this.doubleArray[index2];
      this.doubleArray[index2]  = doubleTemp;
      
      short shortTemp = this.shortArray[index1];
      this.shortArray[index1] = this.shortArray[index2];
      this.shortArray[index2]  = shortTemp;
   }
   public static void sort(CompactIntArrayList bigInt, double[] aValues, short[] aValues1)
   {
      //Incomplete list detection.
      ArraySortUtility.throwExceptionIfInvalid(bigInt, aValues, aValues1);
     
      //Verfies if there is a need to sort.
      if( !ArraySortUtility.isSortRequired(bigInt) )
      {
         return;
      }
     
      //Creates a new object that represents the this class.
      CompactIntArrayListDoubleShortArrayInsertionSort sorter = new CompactIntArrayListDoubleShortArrayInsertionSort(bigInt, aValues, aValues1);
      
      //Sorts the list with insertion sort.
      sorter.sort();
   }         

   //Short values that are kept in step with the list while sorting.
   protected short[] shortArray;
}
