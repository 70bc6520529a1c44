package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

/**
 * Insertion sort that also keeps a byte array aligned with the list and the double array.
 */
public class CompactIntArrayListDoubleByteArrayInsertionSort extends CompactIntArrayListDoubleArrayInsertionSort
{
   protected CompactIntArrayListDoubleByteArrayInsertionSort(CompactIntArrayList theList, double[] theDoubleArray, byte[] theByteArray)
   {
      //Calls the base class constructor and sets the attributes.
      super(theList,theDoubleArray);
      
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
   
   /**
    * Checks for nulls and equal lengths across all three inputs before sorting.
    */
   public static void sort(CompactIntArrayList bigInt, double[] aValues, byte[] aValues1)
   {
      ArraySortUtility.throwExceptionIfInvalid(bigInt, aValues, aValues1);
      
      //NO NEED TO SORT IF WE ONLY HAVE ONE ELEMENT
      if( !ArraySortUtility.isSortRequired(bigInt) )
      {
         return;
      }
      
      //Initialize the helper object
      CompactIntArrayListDoubleByteArrayInsertionSort sorter = new CompactIntArrayListDoubleByteArrayInsertionSort(bigInt, aValues, aValues1);
     
      //Call the sort function on our helper class
      sorter.sort();
   }
   
   //Byte values that are kept in step with the list while sorting.
   private byte[] byteArray;
}
