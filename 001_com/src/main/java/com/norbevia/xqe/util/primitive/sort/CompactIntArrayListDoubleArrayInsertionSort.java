package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

public class CompactIntArrayListDoubleArrayInsertionSort extends CompactIntArrayListDoubleArraySort
{
   protected CompactIntArrayListDoubleArrayInsertionSort(CompactIntArrayList theList, double[] theDoubleArray)
   {
      //Calls the base class constructor and sets the attributes.
      super(theList,theDoubleArray);
   }
   
   /**
    * Starts at index 1 because a single element is already sorted. Each new element sinks left
    * until the one before it is not greater. With fewer than two elements the loop body never
    * runs.
    */
   protected void sort()
   {
      int listSize = this.compactList.size();
      
      for(int unsortedIndex = 1; unsortedIndex < listSize;  ++unsortedIndex)
      {
         int sortedIndex = unsortedIndex;
         
         // A strict less-than check stops at an equal neighbour, which keeps the sort stable.
         while( sortedIndex > 0 && compactList.compare(sortedIndex, sortedIndex - 1) < 0)
         {
            swap(sortedIndex, sortedIndex - 1);
            --sortedIndex;
         }
      }      
   }
   /**
    * Validates the inputs first and throws IllegalArgumentException on a null list, a null array
    * or a length mismatch. A list of size 0 or 1 returns without building a sorter.
    */
   public static void sort(CompactIntArrayList bigInt, double[] aValues)
   {
      ArraySortUtility.throwExceptionIfInvalid(bigInt, aValues);
      
      //NO NEED TO SORT IF WE ONLY HAVE ONE ELEMENT
      if( !ArraySortUtility.isSortRequired(bigInt) )
      {
         return;
      }
      
      //Initialize the helper object
      CompactIntArrayListDoubleArrayInsertionSort sorter = new CompactIntArrayListDoubleArrayInsertionSort(bigInt, aValues);
     
      //Call the sort function on our helper class
      sorter.sort();
   }
}
