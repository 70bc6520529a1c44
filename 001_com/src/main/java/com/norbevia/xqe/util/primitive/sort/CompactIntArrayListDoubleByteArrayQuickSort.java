package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

/**
 * Quicksort variant that carries a byte array alongside the list and the double array.
 */
public class CompactIntArrayListDoubleByteArrayQuickSort extends CompactIntArrayListDoubleArrayQuickSort
{
   protected CompactIntArrayListDoubleByteArrayQuickSort(CompactIntArrayList theList, double[] theDoubleArray, byte[] theByteArray, int theSmallArraySize)
   {
      //Calls the base class constructor and sets the attributes.
      super(theList,theDoubleArray, theSmallArraySize);
      
      this.byteArray = theByteArray;
   }
  
   //Swaps the values between the compactList index1 and the compactList index2.
   //It also does an automatic swap with the corresponding double and byte array value.
   protected void swap(int index1, int index2)
   {
      compactList.swap(index1, index2);
      
      double doubleTemp = this.doubleArray[index1];
      this.doubleArray[index1] = this.doubleArray[index2];
      this.doubleArray[index2]  = doubleTemp;
      
      byte byteTemp = this.byteArray[index1];
      this.byteArray[index1] = this.byteArray[index2];
      this.byteArray[index2]  = byteTemp;
   }
   public static void sort(CompactIntArrayList bigInt, double[] aValues, byte[] aValues1)
   {
      CompactIntArrayListDoubleByteArrayQuickSort.sort(bigInt, aValues, aValues1, SMALL_ARRAY_SIZE_DEFAULT);
   }
   
   /**
    * The insertion-sort pass that finishes the sort uses the byte variant, so the bytes stay
    * aligned there as well.
    */
   public static void sort(CompactIntArrayList bigInt, double[] aValues, byte[] aValues1, int smallArraySize)
   {
      //Incomplete list detection.
      ArraySortUtility.throwExceptionIfInvalid(bigInt, aValues, aValues1);
     
      //Verfies if there is a need to sort.
      if( !ArraySortUtility.isSortRequired(bigInt) )
      {
         return;
      }
      
      //Creates a new object that represents the this class.
      CompactIntArrayListDoubleByteArrayQuickSort sorter = new CompactIntArrayListDoubleByteArrayQuickSort(bigInt, aValues, aValues1, smallArraySize);
      
      //Sorts the list with the Quick Sort method.
      sorter.sort(0, bigInt.size() - 1);
      
      //Sorts the list with the insertion sort, if the algorithm stated that 
      //it needed to be sorted.
      if( sorter.isInsertionSortRequired() )
      {
         CompactIntArrayListDoubleByteArrayInsertionSort.sort(bigInt, aValues, aValues1);
      }  
   }
   
   //Byte values that are kept in step with the list while sorting.
   private byte[] byteArray;   
}
