package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.JavaObjectMemorySize;

//Stores short values in a growable smart array.  Index access is constant
//time, so it is appropriate to use this array for best performance when
//sequential access by index is required.
public class ShortArrayList implements ShortList
{
   
   //Constructor 
   //   Allocates the internal array with the requested capacity.
   
   public ShortArrayList(int capacity)
   {
      //Validate the capacity argument.
      if( capacity < 0 )
      {
         throw new IllegalArgumentException(
            String.format("The capacity is invalid: %d.  It must be >= 0.", capacity) );
      }
      else if( capacity > ShortArrayList.MAX_ARRAY_INDEX + 1)
      {
         throw new IllegalArgumentException(String.format(ShortArrayList.CAPACITY_EXCEEDS_MSG_FORMAT, 
                              capacity, ShortArrayList.MAX_ARRAY_INDEX+1));
      }

      this.elements = new short[capacity];
   }

   //Adds the specified short value to the short array list.
   public void add(short newElement)
   {
      //Ensure the internal capacity allows for the new element.
      this.ensureCapacity( this.elementCount + 1 );
      this.elements[ this.elementCount++ ] = newElement;
   }
   
   /**
    * Only grows the list. When newSize is not larger than the current size, nothing changes.
    */
   public void pad(short newElement, int newSize)
   {
      if( this.elementCount >= newSize)
      {
         return;
      }

      this.ensureCapacity( newSize );      
      // Only the new tail is filled, from index elementCount up to newSize exclusive. The existing
      // values are kept.
      java.util.Arrays.fill( this.elements, this.elementCount, newSize, newElement );

      this.elementCount = newSize;
   }

   //Returns the number of keys that have been added to this short array list.
   public int size()
   {
      return this.elementCount;
   }
   
   //Returns the keys in this array list in an array of shorts.
   public short[] toArray()
   {
      short[] arrayToReturn = new short[elementCount];
      System.arraycopy(this.elements, 0, arrayToReturn, 0, elementCount);
      return arrayToReturn;
   }
   
   //Returns the value stored at the specified index location in the array.
   public short get(int index)
   {
      return this.elements[index];
   }
   
   //Assigns newValue to the index specified.  Returns the orginal value that
   //was at index.
   public short set(int index, short newValue)
   {
      short origValue = this.elements[index];
      this.elements[index] = newValue;
      return origValue;         
   }

   //Reduces the capacity to the number of elements that exist now.  This method is likely useful 
   //just before writing the contents to disk when maximizing memory space is critical, or
   //just before putting results into a cache, or whenever the list will not change size.
   public void trim()
   {
      if( this.elementCount != this.elements.length )
      {
         short[] newElements = new short[this.elementCount];
         System.arraycopy(this.elements, 0, newElements, 0, this.elementCount);
         this.elements = newElements;
      }
   }
   
   //Expands the internal capacity of the data array once it becomes full.
   private void ensureCapacity(int requiredSize)
   {
      if( this.elements.length < requiredSize )
      {
         //Check if the new size exceeds the limit
         if( requiredSize > ShortArrayList.MAX_ARRAY_INDEX+1 )
         {
            throw new IllegalArgumentException( String.format(ShortArrayList.CAPACITY_EXCEEDS_MSG_FORMAT, 
                                                requiredSize, ShortArrayList.MAX_ARRAY_INDEX+1) );
         }
         
         //Inflate the size of the array to satisfy the requirement.  The new size
         //will be at least requiredSize.
         int newSize = 0;
         // Below 536870910 the capacity doubles. Example: 1000 becomes 2000.
         if( this.elements.length < 536870910 )
         {
            newSize = this.elements.length << 1;
         } 
         else if (this.elements.length < 2013265914 ) 
         {
            // Large arrays grow by a fixed 134217728 elements so that doubling cannot overflow
            // int.
            newSize = this.elements.length + 134217728;
         } 
         else 
         {
             newSize = ShortArrayList.MAX_ARRAY_INDEX+1;
         }
         
         // The result is never smaller than requiredSize, so a capacity of 0 grows straight to
         // what is needed.
         int newCapacity = Math.max(requiredSize, newSize);
         
         XQEDebugLog.out.printf("Inflate array from %d to %d elements real %d\n", 
                 this.elements.length, newSize, newCapacity);
         
         //Copy the elements from the old internal array into the new array.
         short[] newElements = new short[newCapacity];
         // Copies the full old capacity, so positions beyond size() keep their old values.
         System.arraycopy(this.elements, 0, newElements, 0, this.elements.length);
         this.elements = newElements;
      }
   }
   
   /**
    * The estimate counts the allocated capacity, not just size(), so calling trim() first lowers
    * it.
    */
   public long estimateMemoryUsage()
   {
       //Get the estimated memory usage for the base class and its attributes
       long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(getClass());
      
       //Add one short (2 bytes) for each element in the array
       estimatedSize += JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(
               2, elements.length);
       
       return estimatedSize;
   }

   //Maximum index allowed for storage.
   private static final int MAX_ARRAY_INDEX = 0x7FFFFFFA;
   
   //Number of elements to inflate the array per iteration when its default maximum
   // size of 512Meg (2^29) is exceeded. (128Meg)
   private static final int CHUNK_SIZE = 0x8000000;
   private static final String CAPACITY_EXCEEDS_MSG_FORMAT = 
         "Requested capacity %d exceeds the maximum allowed size %d.";

   //The public getters and setters use indices in the range of 0 to size()-1.
   //The number of elements stored in the array.
   private int elementCount;
   
   //The internal array to hold the elements added to the list.
   private short[] elements;
}
