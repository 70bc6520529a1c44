package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

/**
 * Quicksort variant that carries a short array alongside the list and the double array.
 */
public class CompactIntArrayListDoubleShortArrayQuickSort extends CompactIntArrayListDoubleArrayQuickSort
{
   protected CompactIntArrayListDoubleShortArrayQuickSort(CompactIntArrayList theList, double[] theDoubleArray, short[] theShortArray, int theSmallArraySize)
   {
      //Calls the base class constructor and sets the attributes.
      super(theList,theDoubleArray, theSmallArraySize);
      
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
      CompactIntArrayListDoubleShortArrayQuickSort.sort(bigInt, aValues, aValues1, SMALL_ARRAY_SIZE_DEFAULT);
   }         
   
   /**
    * The insertion-sort pass that finishes the sort uses the short variant, so the shorts stay
    * aligned there as well.
    */
   public static void sort(CompactIntArrayList bigInt, double[] aValues, short[] aValues1, int smallArraySize)
   {
      //Incomplete list detection.
      ArraySortUtility.throwExceptionIfInvalid(bigInt, aValues, aValues1);
      
      //Verfies if there is a need to sort.
      if( !ArraySortUtility.isSortRequired(bigInt) )
      {
         return;
      }
      
      //Creates a new object that represents the this class.
      CompactIntArrayListDoubleShortArrayQuickSort sorter = new CompactIntArrayListDoubleShortArrayQuickSort(bigInt, aValues, aValues1, smallArraySize);
      
      //Sorts the list with the Quick Sort method.
      sorter.sort(0, bigInt.size() - 1);
      
      //Sorts the list with the insertion sort, if the algorithm stated that 
      //it needed to be sorted.
      if( sorter.isInsertionSortRequired() )
      {
         CompactIntArrayListDoubleShortArrayInsertionSort.sort(bigInt, aValues, aValues1);
      }  
   }

   //Short values that are kept in step with the list while sorting.
   protected short[] shortArray;
}
