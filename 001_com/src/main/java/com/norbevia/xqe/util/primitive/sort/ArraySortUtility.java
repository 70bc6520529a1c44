package com.norbevia.xqe.util.primitive.sort;

import java.util.List;

public class ArraySortUtility
{
   
   /**
    * Throws IllegalArgumentException when either array is null or the lengths differ. Arrays of
    * length 0 pass.
    */
   public static void throwExceptionIfInvalid(long[] aKeys, double[] aValues)
   {
      //Validate the keys array and make sure it it not null.
      if( aKeys == null )
      {
         throw new IllegalArgumentException( "The array of longs must not be null." );
      }

      //Validate the aValues array and make sure it is not null.
      if( aValues == null )
      {
         throw new IllegalArgumentException( "The array of doubles must not be null." );
      }

      //Validate that the aValues array has the same length as the aKeys array.
      if( aValues.length != aKeys.length )
      {
         throw new IllegalArgumentException(
            "The array of doubles must have the same length as the array of longs." );
      }      
   }
   
   /**
    * Checks the keys and the doubles first, then the byte array.
    */
   public static void throwExceptionIfInvalid(long[] aKeys, double[] aValues, byte[] aValues1)
   {
      ArraySortUtility.throwExceptionIfInvalid(aKeys, aValues);
      
      //Validate the aValues1 array and make sure that it is not null.
      if( aValues1 == null )
      {
         throw new IllegalArgumentException( "The array of bytes must not be null." );
      }

      //Validate that the aValues1 array has the same number of elements as the aKeys array.
      if( aValues1.length != aKeys.length )
      {
         throw new IllegalArgumentException(
            "The array of bytes must have the same length as the array of longs." );
      }
   }

   public static void throwExceptionIfInvalid(long[] aKeys, double[] aValues, short[] aValues1)
   {
      ArraySortUtility.throwExceptionIfInvalid(aKeys, aValues);
      
      //Validate the aValues1 array and make sure that it is not null.
      if( aValues1 == null )
      {
         throw new IllegalArgumentException( "The array of shorts must not be null." );
      }

      //Validate that the aValues1 array has the same number of elements as the aKeys array.
      if( aValues1.length != aKeys.length )
      {
         throw new IllegalArgumentException(
            "The array of shorts must have the same length as the array of longs." );
      }

   }

   /**
    * The key and double checks run twice here, which is harmless because they only read.
    */
   public static void throwExceptionIfInvalid(long[] aKeys, double[] aValues, 
         short[] aValues1, byte[] aValues2)
   {
      ArraySortUtility.throwExceptionIfInvalid(aKeys, aValues, aValues1);
      ArraySortUtility.throwExceptionIfInvalid(aKeys, aValues, aValues2);
   }   

   //Returns true if a sort is required for aKeys.  This will be the case 
   //if aKeys is not null and contains more than one element.
   public static boolean isSortRequired(long[] aKeys)
   {
      // Empty, single-element and null arrays need no sorting.
      if( aKeys != null && aKeys.length > 1 )
      {
         return true;
      }

      return false;
   }

   /**
    * Only null and size are checked here. The element types are not checked.
    */
   public static void throwExceptionIfInvalid(List<? extends Object> bigIntList, double[] aValues)
   {
      //Validate the list and make sure it it not null.
      if( bigIntList == null )
      {
         throw new IllegalArgumentException( "The list of must not be null." );
      }

      //Validate the aValues array and make sure it is not null.
      if( aValues == null )
      {
         throw new IllegalArgumentException( "The array of doubles must not be null. " );
      }

      //Validate that the aValues array has the same length as the list.
      if( aValues.length != bigIntList.size() )
      {
         throw new IllegalArgumentException(
            "The array of doubles must have the same length as the list." );
      }
   }

   public static void throwExceptionIfInvalid(List<? extends Object> bigIntList, 
         double[] aValues, byte[] aValues1)
   {
      ArraySortUtility.throwExceptionIfInvalid(bigIntList, aValues);

      //Validate the aValues1 array and make sure that it is not null.
      if( aValues1 == null )
      {
         throw new IllegalArgumentException( "The array of bytes must not be null. " );
      }

      //Validate that the aValues1 array has the same number of elements as the list.
      if( aValues1.length != bigIntList.size() )
      {
         throw new IllegalArgumentException(
            "The array of bytes must have the same length as the list." );
      }
   }

   public static void throwExceptionIfInvalid(List<? extends Object> bigIntList, 
         double[] aValues, short[] aValues1)
   {
      ArraySortUtility.throwExceptionIfInvalid(bigIntList, aValues);

      //Validate the aValues1 array and make sure that it is not null.
      if( aValues1 == null )
      {
         throw new IllegalArgumentException( "The array of shorts must not be null. " );
      }

      //Validate that the aValues1 array has the same number of elements as the list.
      if( aValues1.length != bigIntList.size() )
      {
         throw new IllegalArgumentException(
            "The array of shorts must have the same length as the list." );
      }

   }

   public static void throwExceptionIfInvalid(List<? extends Object> bigIntList, double[] aValues, 
         short[] aValues1, byte[] aValues2)
   {
      ArraySortUtility.throwExceptionIfInvalid(bigIntList, aValues, aValues1);
      ArraySortUtility.throwExceptionIfInvalid(bigIntList, aValues, aValues2);
   }

   //Returns true if a sort is required for bigIntList.  This will be the case 
   //if bigIntList is not null and contains more than one element.
   public static boolean isSortRequired(List<? extends Object> bigIntList)
   {
      // A null list returns false here, while the validators throw on null. This is why callers
      // validate first.
      if( bigIntList != null && bigIntList.size() > 1 )
      {
         return true;
      }
      return false;
   }

}
