package com.norbevia.xqe.util.primitive.sort;

import com.norbevia.xqe.util.primitive.CompactIntArrayList;

import java.util.Random;

/**
 * Three-way quicksort of the list that keeps the parallel double array in step. Ranges at or below
 * smallArraySize are left unsorted, and a single insertion-sort pass over the whole list then
 * finishes them.
 */
public class CompactIntArrayListDoubleArrayQuickSort extends CompactIntArrayListDoubleArraySort
{
   protected CompactIntArrayListDoubleArrayQuickSort(CompactIntArrayList theList, double[] theDoubleArray, int theSmallArraySize)
   {
      //Calls the base class constructor and sets the attributes.
      super(theList,theDoubleArray);
      
      smallArraySize = theSmallArraySize;
   }
   
   protected boolean isInsertionSortRequired()
   {
      return this.isInsertionSortRequired;
   }
   
   /**
    * Sorts the inclusive range from leftIndex to rightIndex. Keys equal to the pivot are first
    * parked at both ends, then moved to the middle so that they are excluded from the recursive
    * calls.
    */
   protected void sort(int leftIndex, int rightIndex)
   {
      //SIZE CHECK: In special cases, we only sort part of our list. When the size is 1 
      //there is no need to sort.
      if( rightIndex <= leftIndex )
      {
        return;
      }

      //SMALL SIZE CHECK: When our elements are few it is faster to use insertion sort.
      //So, we check to see if we need to use insertion sort to complete the sort; if so,
      //we set that as true and leave the function
      if(( rightIndex - leftIndex + 1 ) <= this.smallArraySize )
      {
         this.isInsertionSortRequired = true;
         return;
      }
      
      //Randomly pick one value in the array and store it as the partition and swap it to end of
      //the list.
      int partitionIndex = leftIndex + this.random.nextInt(rightIndex - leftIndex + 1);
      // The pivot value is copied out before the swap, so later comparisons use the value itself
      // and not a position that moves.
      int[] partitionValue = this.compactList.get(partitionIndex);
      swap(partitionIndex, rightIndex);
      
      //Sets the indexes to iterate through the list. The left will start before the first index
      //since it always increments first. On the other hand, the right starts at the last 
      //because it is always decremented first.
      int currentLeftIndex = leftIndex - 1;
      int currentRightIndex = rightIndex;

      //Values equal to the partition are gathered at both ends of the range: the left
      //equal segment grows from leftIndex and the right equal segment grows down
      //towards the middle from rightIndex - 1.
      int equalLeftIndex = leftIndex - 1;
      int equalRightIndex = rightIndex;
      
      //Last index of the right equal segment, used when the equals are moved
      //into the middle.
      int lastEqualRightIndex = rightIndex - 1;

      //Parses through the list. It ends when the currentLeftIndex reaches 
      //the currentRightIndex.
      while( true)
      {
         ////
         //Finds Points to Swap
         ////
         
         //Moves the left index right while its value is less than the partition value.
         while( this.compactList.compare(++currentLeftIndex, partitionValue) < 0)
         {
            continue;
         }
         
         //Moves the right index left while its value is greater than the partition value,
         //without going past leftIndex.
         while( this.compactList.compare(--currentRightIndex, partitionValue) > 0 )
         {
            // The right scan has no sentinel, so this check keeps it from running below leftIndex.
            if( currentRightIndex == leftIndex)
            {
               break;
            }
         }
         
         ////
         //Ends the Loop
         ////
         
         //When the indexes meet or cross, it has already parsed through all spots.
         if( currentLeftIndex >= currentRightIndex)
         {
            break;
         }
         //This means that the loop needs to continue and finds another value to swap.
         else
         {
            //Swaps the values because the value on the left is not less than the 
            //partition and the one on the right is not greater than it.
            swap(currentLeftIndex , currentRightIndex );
            
            //When the left index matches the partitionValue, it is moved to 
            //the left equal segment.
            if( this.compactList.compare(currentLeftIndex, partitionValue) == 0)
            {
               swap(++equalLeftIndex, currentLeftIndex);
            }
            //When the right index matches the partitionValue, it is moved to 
            //the right equal segment.
            if( this.compactList.compare(currentRightIndex, partitionValue) == 0 )
            {
               swap(currentRightIndex, --equalRightIndex);
            }
            
         }
      }
      
      //Places the partition value: when the value at the meeting point already equals
      //it, the partition at rightIndex joins the right equal segment instead.
      if( this.compactList.compare(currentLeftIndex, partitionValue) == 0 )
      {
         if( currentLeftIndex != rightIndex )
         {
            lastEqualRightIndex = rightIndex;
            if( currentLeftIndex == equalRightIndex )
            {
               equalRightIndex++;
            }
         }
      }
      else
      {
         swap(currentLeftIndex, rightIndex);
      }
      
      ////
      //Sorts the Separate Parts
      ////
      
      //The end of the left segment is just before the middle spot, which holds
      //the equals segment between the left and right separate segments.
      currentRightIndex = currentLeftIndex - 1;
    
      //Starts at the beginning of the left equal segment.
      int currentEqualIndex = leftIndex;
      
      //Swaps the values from the left equal segment next to the middle spot.
      while( currentEqualIndex <= equalLeftIndex)
      {
         swap(currentEqualIndex++, currentRightIndex--);
      }
      
      //Increase the left index by one because the current location has already
      //been set as the partition.
      currentLeftIndex = currentLeftIndex + 1;
      
      //Starts at the last index of the right equal segment.
      currentEqualIndex = lastEqualRightIndex;
      
      //Swaps the values from the right equal segment next to the middle spot.
      while( currentEqualIndex >= equalRightIndex )
      {
         swap(currentLeftIndex++,  currentEqualIndex--);
      }
      
      ////
      //Recursive Calls
      ////
      
      this.sort(leftIndex, currentRightIndex);
      // Recursion depth depends on how well the random pivots split the data, and a very uneven
      // split gives deep recursion.
      this.sort(currentLeftIndex, rightIndex);     
   }
   public static void sort(CompactIntArrayList bigInt, double[] aValues)
   {
      CompactIntArrayListDoubleArrayQuickSort.sort(bigInt, aValues, SMALL_ARRAY_SIZE_DEFAULT);
   }
   
   /**
    * smallArraySize sets the range length at or below which quicksort stops. A value of 0 or less
    * means every range of two or more elements is partitioned.
    */
   public static void sort(CompactIntArrayList bigInt, double[] aValues, int smallArraySize)
   {
      //Incomplete list detection.
      ArraySortUtility.throwExceptionIfInvalid(bigInt, aValues);
     
      //Verfies if there is a need to sort.
      if( !ArraySortUtility.isSortRequired(bigInt) )
      {
         return;
      }
      
      //Creates a new object that represents the this class.
      CompactIntArrayListDoubleArrayQuickSort sorter = new CompactIntArrayListDoubleArrayQuickSort(bigInt, aValues, smallArraySize);
      
      //Sorts the list with the Quick Sort method.
      sorter.sort(0, bigInt.size() - 1);
      
      //Sorts the list with the insertion sort, if the algorithm stated that 
      //it needed to be sorted.
      if( sorter.isInsertionSortRequired() )
      {
         CompactIntArrayListDoubleArrayInsertionSort.sort(bigInt, aValues);
      }  
   }
   
   //Random number generator with a fixed seed used to pick the partition.
   private Random random = new Random(0);
   
   //When our elements are few it is faster to use insertion sort. This number
   //identifies the highest number that is considered few elements.
   private int smallArraySize = 16;
   protected static final int SMALL_ARRAY_SIZE_DEFAULT = 16;

   //Indicates whether the algorithm needs to sort it with insertion sort to finish
   //the sorting
   private boolean isInsertionSortRequired = false;
   
}
