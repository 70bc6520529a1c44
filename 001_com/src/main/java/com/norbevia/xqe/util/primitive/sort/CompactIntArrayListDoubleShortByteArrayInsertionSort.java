package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

/**
 * Insertion sort that carries both a short array and a byte array alongside the list and the
 * double array.
 */
public class CompactIntArrayListDoubleShortByteArrayInsertionSort extends CompactIntArrayListDoubleShortArrayInsertionSort
{
   protected CompactIntArrayListDoubleShortByteArrayInsertionSort(CompactIntArrayList theList, double[] theDoubleArray, short[] theShortArray, byte[] theByteArray)
   {
      //Calls the base class constructor and sets the attributes.
      super(theList,theDoubleArray, theShortArray);
      
      this.byteArray = theByteArray;
   }
  
   //Swaps the values between the compactList index1 and the compactList index2.
   //It also does an automatic swap with the corresponding double, short and byte array value.
   protected void swap(int index1, int index2)
   {
      compactList.swap(index1, index2);
      
      double doubleTemp = this.doubleArray[index1];
      this.doubleArray[index1] = this.doubleArray[index2];
      this.doubleArray[index2]  = doubleTemp;
      
      short shortTemp = this.shortArray[index1];
      this.shortArray[index1] = this.shortArray[index2];
      this.shortArray[index2]  = shortTemp;
      
      byte byteTemp = this.byteArray[index1];
      this.byteArray[index1] = this.byteArray[index2];
      this.byteArray[index2]  = byteTemp;
   }
   
   /**
    * Validation checks the short array and the byte array, each against the list length.
    */
   public static void sort(CompactIntArrayList bigInt, double[] aValues, short[] aValues1, byte[] aValues2)
   {
      //Incomplete list detection.
      ArraySortUtility.throwExceptionIfInvalid(bigInt, aValues, aValues1, aValues2);
     
      //Verfies if there is a need to sort.
      if( !ArraySortUtility.isSortRequired(bigInt) )
      {
         return;
      }
     
      //Creates a new object that represents the this class.
      CompactIntArrayListDoubleShortByteArrayInsertionSort sorter = new CompactIntArrayListDoubleShortByteArrayInsertionSort(bigInt, aValues, aValues1, aValues2);
      
      //Sorts the list with insertion sort.
      sorter.sort();
   }

   //Byte values that are kept in step with the list while sorting.
   private byte[] byteArray;
}
