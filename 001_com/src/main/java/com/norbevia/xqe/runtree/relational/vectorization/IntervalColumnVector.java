/*
 * Stores one batch column of SQL intervals, each slot holding a sign and an int array of either
 * two year-month fields or five day-time fields. The nested struct holds one interval and does
 * normalized comparison and a byte-level encoding. The column builds one struct per slot up front,
 * and most writes copy into those structs. The null, repeating and selection flags come from the
 * base class and are checked before any slot is read, with repeating columns reading slot 0 only.
 * Bulk operations such as vectorCopyImpl, copySelected and fill store struct references instead,
 * so the vectors involved then share those objects.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntervalValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

public class IntervalColumnVector extends ColumnVector
{
   /**
    * One interval value: a sign of 1 or -1 times a magnitude spread over the fields array, whose
    * length (2 or 5) decides which index constants apply.
    */
   public static class IntervalStruct implements
         Comparable<IntervalColumnVector.IntervalStruct>, IEncodable
   {
      public int        sign;
      public int[]      fields;
      public IDataType  dataType;
   
      public IntervalStruct( IDataType dType, int nFields )
      {
         this.dataType = dType;
         this.sign = 1;
         this.fields = new int[nFields];
      }
   
      public IntervalStruct( IDataType dType, int theSign, int[] theFields )
      {
         this.dataType = dType;
         this.sign = theSign;
         this.fields = theFields;
      }
      
      /**
       * Leaves dataType null, so normalize, copy and toString on such a struct pass a null type to
       * TimestampUtil.
       */
      public IntervalStruct( int theSign, int[] theFields )
      {
         this.sign = theSign;
         this.fields = theFields;
      }
   
      /**
       * Only for two-field year-month structs; the day-time overload below writes indexes up to 4.
       */
      public void set( int theSign, int years, int months )
      {
         this.sign = theSign;
         this.fields[YEAR] = years;
         this.fields[MONTH] = months;
      }
   
      public void set( int theSign, int day, int hour, int minute,
            int second, int nanoseconds )
      {
         this.sign = theSign;
         this.fields[DAY] = day;
         this.fields[HOUR] = hour;
         this.fields[MINUTE] = minute;
         this.fields[SECOND] = second;
         this.fields[NANOSECONDS] = nanoseconds;
      }
   
      /**
       * Normalizes the fields in place for this struct's type.
       */
      public void normalize()
      {
         TimestampUtil.normalize( dataType, sign, this.fields );
      }

      // compares normalized copies; this instance is left unchanged
      public boolean equals( IntervalStruct iStruct )
      {
         IntervalStruct iStruct1;
         IntervalStruct iStruct2;
         // A sign mismatch is decided before normalizing; both copies are then normalized with
         // this struct's type so they can be compared field by field.
         if( this.sign != iStruct.sign ) return false;
         iStruct1 = copyAndNormalize( dataType );
         iStruct2 = iStruct.copyAndNormalize( dataType );
         return Arrays.equals( iStruct1.fields, iStruct2.fields );
      }

      @Override
      public int compareTo( IntervalColumnVector.IntervalStruct iStruct )
      {
         IntervalStruct iStruct1;
         IntervalStruct iStruct2;
         // Opposite signs decide the order at once; otherwise normalized fields are compared from
         // the most significant index down and the result is flipped for negatives. Example: -2y0m
         // against -1y5m finds 2 > 1 at YEAR and returns -1, so -2 years sorts below -1 year 5
         // months.
         if( this.sign > 0 && iStruct.sign < 0 )
            return 1;
         if( this.sign < 0 && iStruct.sign > 0 )
            return -1;
         iStruct1 = copyAndNormalize( this.dataType );
         iStruct2 = iStruct.copyAndNormalize( this.dataType );
         int nFields = iStruct1.fields.length;
         for( int i = 0 ; i < nFields ; i++ )
         {
            if( iStruct1.fields[i] > iStruct2.fields[i] )
               return 1 * sign;
            else if( iStruct1.fields[i] < iStruct2.fields[i] )
               return -1 * sign;
         }
         return 0;
      }
      
      /**
       * Builds a separate struct so normalizing never changes the caller's fields.
       */
      private IntervalStruct copyAndNormalize( IDataType dataType )
      {
         int nFields = this.fields.length;
         IntervalStruct iStruct2 = new IntervalStruct( dataType, nFields );
         iStruct2.sign = this.sign;
         System.arraycopy(this.fields, 0, iStruct2.fields, 0, nFields);
         TimestampUtil.normalize( dataType, iStruct2.sign, iStruct2.fields );
         return iStruct2;
      }
      
      public IntervalStruct copy() {
         IntervalStruct is = new IntervalStruct( dataType, this.fields.length );
         is.copyFrom( this );
         return is;
      }
      
      /**
       * Copies as many fields as this struct holds, so the source must have at least that many.
       */
      public void copyFrom(IntervalStruct iStruct) {
         sign = iStruct.sign;
         System.arraycopy( iStruct.fields, 0, fields, 0, fields.length );
      }
      
      public boolean isYearMonthInterval() {
         return fields.length == NFIELDS_YM_INTERVAL;
      }

      @Override
      public void encode( XDataContext context, DataOutput oStream )
            throws IOException
      {
         // The sign goes out as a single byte and each field as a 4-byte int. A year-month struct
         // therefore takes 1 + 2 * 4 = 9 bytes.
         oStream.writeByte( sign );
         for( int i = 0 ; i < fields.length ; i++ )
            oStream.writeInt( fields[i] );
      }

      @Override
      public void decode( XDataContext context, DataInput iStream )
            throws IOException
      {
         // readByte sign-extends, so a written -1 reads back as -1. The existing fields array
         // fixes how many ints are read.
         sign = iStream.readByte();
         for( int i = 0 ; i < fields.length ; i++ )
            fields[i] = iStream.readInt();
      }

      @Override
      public int sizeOf()
      {
         // Counts the sign as one int-sized entry next to the fields.
         return ValueSizeInfo.getSizeOf( ValueSizeInfo.ValueEntry.PRIMITIVEINT ) * ( fields.length + 1 );
      }
      
      @Override
      public String toString()
      {
         return TimestampUtil.getIntervalString( dataType, this.sign, this.fields );
      }
   }

   private static final int     NFIELDS_YM_INTERVAL = 2;
   private static final int     NFIELDS_DT_INTERVAL = 5;
   /**
    * Year-month and day-time indexes overlap (YEAR and DAY are both 0), so the meaning of an index
    * depends on the struct's field count.
    */
   public static final int      YEAR        = 0;
   public static final int      MONTH       = 1;
   public static final int      DAY         = 0;
   public static final int      HOUR        = 1;
   public static final int      MINUTE      = 2;
   public static final int      SECOND      = 3;
   public static final int      NANOSECONDS = 4;
   protected int                sign        = 1;
   /**
    * One struct per slot, allocated by the constructor and by expandImpl.
    */
   public IntervalStruct[]      vector;
   private int                  nFields;

   public IntervalColumnVector( IDataType dType, boolean isSorted, int vectorSize )
   {
      super( dType, isSorted, vectorSize );
      this.vector = new IntervalStruct[ vectorSize ];
      // type code 60 is the day-time interval, everything else is year-month
      if( dType.getCCLTypeCode() == DataTypeCode.CCLDTYPEINTERVAL2 ) {
         nFields = NFIELDS_DT_INTERVAL;
      } else {
         nFields = NFIELDS_YM_INTERVAL;
      }
      // Every slot gets its own struct so copyFrom and set can write into it without allocating.
      for( int i = 0 ; i < vectorSize ; i++ ) {
         this.vector[i] = new IntervalStruct( dType, nFields );
      }
      noNulls = true;
   }

   @Override
   public void complete( int nValues )
   {
      // Unsorted columns keep the repeating flag as it is. In a sorted run, equal first and last
      // entries imply every entry is equal. nValues must be at least 1.
      if( !isSorted )
         return;
      if( !isNull[0] && !isNull[nValues - 1] )
         isRepeating = vector[0].compareTo( vector[nValues - 1] ) == 0;
      else
         isRepeating = isNull[0] && isNull[nValues - 1];
   }

   @Override
   public void copyFrom( int outIndex, ColumnVector inputColumnVector,
         int inputIndex )
   {
      int srcIndex = inputIndex;
      if( inputColumnVector.isRepeating )
         srcIndex = 0;
      // A repeating source is read from slot 0. A non-null source leaves isNull[outIndex]
      // unchanged, and the struct is copied in both cases.
      if( inputColumnVector.isNull[srcIndex] )
      {
         isNull[outIndex] = true;
         noNulls = false;
      }
      this.vector[outIndex].copyFrom( ( (IntervalColumnVector)inputColumnVector ).vector[srcIndex] );
   }
   
   @Override
   public void assign( int outIndex, IValue value )
   {
      if( value.isNull() )
      {
         isNull[outIndex] = true;
         noNulls = false;
         return;
      }
      // Copies the value's sign and as many of its fields as the slot holds. The null branch
      // returns before this, leaving the old struct contents in place.
      this.vector[outIndex].sign = ((IntervalValue)value).getSign();
      int[] fields = this.vector[outIndex].fields;
      int[] otherFields = ((IntervalValue)value).getFields();
      System.arraycopy( otherFields, 0, fields, 0, fields.length );
   }
   
   @Override
   public void assign( int outIndex, Object value )
   {
      if( value == null )
      {
         isNull[outIndex] = true;
         noNulls = false;
         return;
      }
      // The object is expected to be a String. It is parsed by a fresh interval value of this
      // column's type and then stored through the IValue overload.
      Value valueObj;
      // type code 17 is the year-month interval
      if( this.dataType.getCCLTypeCode() == DataTypeCode.CCLDTYPEYMINTERVAL ) {
         valueObj = DataValueFactory.createIntervalYearMonthValue( ( IntervalYearMonthType )this.dataType );
      } else {
         valueObj = DataValueFactory.createIntervalDayTimeValue( ( IntervalDayTimeType )this.dataType );
      }
      valueObj.set( (String)value );
      assign( outIndex, valueObj );
   }

   @Override
   public void assign( int outIndex, ColumnVector right, int rightIndex )
   {
      int srcIndex = rightIndex;
      if( right.isRepeating )
         srcIndex = 0;
      if( right.isNull[srcIndex] )
      {
         isNull[outIndex] = true;
         noNulls = false;
      }
      this.vector[outIndex].copyFrom( ( (IntervalColumnVector)right ).vector[srcIndex] );
   }

   @Override
   public void vectorCopyImpl( ColumnVector inputColumnVector, int size )
   {
      IntervalStruct[] inputVector = ( (IntervalColumnVector)inputColumnVector ).vector;
      // Chosen by this vector's repeating flag, not the input's. Struct references are copied, so
      // both vectors share them afterwards.
      if( isRepeating )
         vector[0] = inputVector[0];
      else
         System.arraycopy( inputVector, 0, vector, 0, size );
   }

   public void set( int index, IntervalStruct intervalValue )
   {
      // Copies into the slot's own struct, so later changes to intervalValue do not reach the
      // column.
      vector[index].copyFrom( intervalValue );
   }

   public void add( int index, int field, int value )
   {
      // Adds to the raw field without normalizing. For example, adding 90 to SECOND leaves 90
      // seconds there until normalize runs. Field codes not listed in the switch are ignored.
      int[] fields = vector[index].fields;
      // field codes: 1 year, 2 month, 5 day, 10 hour, 12 minute, 13 second
      switch( field )
      {
      case Calendar.DAY_OF_MONTH:
         fields[DAY] += value;
         break;
      case Calendar.MONTH:
         fields[MONTH] += value;
         break;
      case Calendar.HOUR:
         fields[HOUR] += value;
         break;
      case Calendar.MINUTE:
         fields[MINUTE] += value;
         break;
      case Calendar.SECOND:
         fields[SECOND] += value;
         break;
      case Calendar.YEAR:
         fields[YEAR] += value;
         break;
      }
   }

   public void addNanoseconds( int index, int value )
   {
      // Index 4 exists only in five-field day-time structs.
      vector[index].fields[NANOSECONDS] += value;
   }

   @Override
   public Object getObject( int index )
   {
      if( isNull[index] )
         return null;
      // Returns the slot's live struct, so changes made through it alter the column.
      return this.vector[index];
   }

   @Override
   public byte[] getBytes( int i )
   {
      throw new UnsupportedOperationException();
   }

   public void fill( IntervalStruct value )
   {
      // Makes the column one non-null repeating value and stores the given struct by reference in
      // slot 0.
      noNulls = true;
      isRepeating = true;
      isNull[0] = false;
      vector[0] = value;
   }
   
   @Override
   public boolean equals( int i, int j )
   {
      // In a repeating column every index refers to slot 0, so any two indexes are equal. Two
      // nulls also count as equal.
      if( isRepeating ) return true;
      if( isNull[i] && isNull[j] ) return true;
      if( !isNull[i] && !isNull[j] )
         return vector[i].equals( vector[j] );
      else
         return false;
   }

   @Override
   public boolean equals( int i, ColumnVector cv, int j )
   {
      IntervalColumnVector vector2 = (IntervalColumnVector)cv;
      int srcIndex1 = i;
      int srcIndex2 = j;
      if( isRepeating )
         srcIndex1 = 0;
      if( cv.isRepeating )
         srcIndex2 = 0;
      if( isNull[srcIndex1] && vector2.isNull[srcIndex2] )
         return true;
      if( !isNull[srcIndex1] && !vector2.isNull[srcIndex2] )
         return vector[srcIndex1].equals( vector2.vector[srcIndex2] );
      else
         return false;
   }
   
   @Override
   public boolean equals( int i, Object o )
   {
      return false;
   }
   
   @Override
   public int compare( int i, int j )
   {
      // Both indexes are redirected to slot 0 for repeating.
      int index1 = i;
      int index2 = j;
      if( isRepeating )
      {
         index1 = 0;
         index2 = 0;
      }
      // Nulls sort before every non-null interval, and two nulls compare as equal.
      if( isNull[index1] && isNull[index2] )
         return 0;
      if( isNull[index1] ) // null is smaller
         return -1;
      if( isNull[index2] )
         return 1;
      return vector[index1].compareTo( vector[index2] );
   }
   
   @Override
   public int compare( int i, ColumnVector cv, int j )
   {
      IntervalColumnVector vector2 = (IntervalColumnVector)cv;
      int index1 = i;
      int index2 = j;
      if( isRepeating )
         index1 = 0;
      if( cv.isRepeating )
         index2 = 0;
      if( isNull[index1] && vector2.isNull[index2] )
         return 0;
      if( isNull[index1] ) // null is smaller
         return -1;
      if( vector2.isNull[index2] )
         return 1;
      return vector[index1].compareTo( vector2.vector[index2] );
   }
   
   @Override
   public int compareWithImplicitCast( int i, ColumnVector cv, int j )
   {
      // Intervals are compared without any cast.
      return this.compare( i, cv, j );
   }
   
   @Override
   public boolean copyValue( int sourceIndex, int targetIndex, ColumnVector targetColumn, boolean force )
   {
      // If the target repeats with the same value (or both are null), nothing is written.
      // Otherwise its slot 0 value is spread out before the flag is cleared. With force, slots
      // 1..targetIndex-1 receive it; for example, targetIndex 3 fills slots 1 and 2, and then slot
      // 3 takes the source. Without force, every slot up to the end receives it.
      if( isRepeating )
         sourceIndex = 0;
      IntervalColumnVector target = ( IntervalColumnVector ) targetColumn;
      if( targetColumn.isRepeating )
      {
         // check if target value is the same as source value
         if( !isNull[sourceIndex] && !target.isNull[0]
             && vector[sourceIndex].compareTo( target.vector[0] ) == 0 )
            return true;
         
         if( isNull[sourceIndex] && target.isNull[0] )
            return true;

         // mismatch: the target stops repeating, so its repeating value is
         // expanded either up to targetIndex - 1 (force) or over the whole vector
         if( targetIndex > 0 || !force )
         {
            if( force )
               targetColumn.materializeRepeatingValues( targetIndex - 1 );
            else
               targetColumn.materializeRepeatingValues( target.vector.length - 1 );
         }
      }

      targetColumn.isRepeating = false;
      
      // Deep copy into the target's own struct, followed by the null flag. A null copied here
      // clears the target's noNulls.
      target.vector[targetIndex].copyFrom( vector[sourceIndex] );

      target.isNull[targetIndex] = isNull[sourceIndex];
      if( target.isNull[targetIndex] )
         target.noNulls = false;
         
      return true;
   }
   

   public void copySelected( boolean selectedInUse, int[] sel, int size,
         IntervalColumnVector output )
   {
      // Output has nulls if and only if input has nulls.
      output.noNulls = noNulls;
      // For a repeating input only slot 0 is copied. Otherwise values and null flags go to the
      // same indexes they hold in the input. Structs are shared by reference, and output null
      // flags are left untouched when the input has no nulls.
      output.isRepeating = false;

      // Handle repeating case
      if( isRepeating )
      {
         output.vector[0] = vector[0];
         output.isNull[0] = isNull[0];
         output.isRepeating = true;
         return;
      }

      // Handle normal case
      // Copy data values over
      if( selectedInUse )
         for( int i, j = 0 ; j < size ; j++ )
         {
            i = sel[j];
            output.vector[i] = vector[i];
         }
      else
         System.arraycopy( vector, 0, output.vector, 0, size );

      // Copy nulls over if needed
      if( !noNulls )
      {
         if( selectedInUse )
            for( int i, j = 0 ; j < size ; j++ )
            {
               i = sel[j];
               output.isNull[i] = isNull[i];
            }
         else
            System.arraycopy( isNull, 0, output.isNull, 0, size );
      }
   }

   @Override
   protected boolean materializeRepeatingValues( int size )
   {
      if( isRepeating )
      {
         // Fills slots 1..size inclusive with deep copies of slot 0, so size must be below
         // vector.length. Returns false and changes nothing when the column is not repeating.
         for( int i = 1 ; i <= size ; i++ )
         {
            this.vector[i].copyFrom( this.vector[0] );
            this.isNull[i] = this.isNull[0];
         }
         return true;
      }
      else
         return false;
   }
   
   @Override
   public ColumnVector copy( int size )
   {
      // The copy owns new structs. A repeating source fills only slot 0; otherwise every slot up
      // to vector.length is copied with its null flag.
      IntervalColumnVector copy = new IntervalColumnVector( this.dataType, this.isSorted, this.vector.length );
      copy.isRepeating = isRepeating;
      copy.noNulls = noNulls;
      if( isRepeating )
      {
         copy.vector[0].copyFrom( this.vector[0] );
         copy.isNull[0] = this.isNull[0];
      }
      else
         for( int i = 0 ; i < this.vector.length ; i++ )
         {
            copy.vector[i].copyFrom( this.vector[i] );
            copy.isNull[i] = this.isNull[i];
         }
      return copy;
   }

   @Override
   public void expandImpl( int increment )
   {
      IntervalStruct[] newVector = new IntervalStruct[ this.vector.length + increment ];
      // Every new slot gets a struct, but the first old-length slots are then overwritten with the
      // existing structs. Only the added tail holds fresh objects.
      for( int i = 0 ; i < newVector.length ; i++ )
         newVector[i] = new IntervalStruct( this.dataType, nFields );
      System.arraycopy( this.vector, 0, newVector, 0, this.vector.length );
      this.vector = newVector;
   }
   
   @Override
   public void encode( XDataContext context, DataOutput oStream, int size, int[] selected ) throws IOException
   {
      super.encode( context, oStream, size, selected );
      // Null slots write no bytes. Without a selection array, the first size slots are written;
      // with one, the slots it lists are written in its order.
      if( isRepeating )
      {
         if( !isNull[0] )
            this.vector[0].encode( context, oStream );
      }
      else if( selected != null )
      {
         if ( noNulls )
         {
            for( int i = 0, j; i < size; i++ ) {
               j = selected[i];
               this.vector[j].encode( context, oStream );
            }
         }
         else
         {
            for( int i = 0, j; i < size; i++ ) {
               j = selected[i];
               if( !isNull[j] )
                  this.vector[j].encode( context, oStream );
            }
         }
      }
      else if( noNulls )
      {
         for( int i = 0; i < size; i++ )
            this.vector[i].encode( context, oStream );
      }
      else
      {
         for( int i = 0; i < size; i++ )
            if( !isNull[i] )
               this.vector[i].encode( context, oStream );
      }
   }

   @Override
   public int decode( XDataContext context, DataInput iStream ) throws IOException
   {
      // The base decode supplies the size and the repeating and null flags. Values are read into
      // slots 0..size-1 in stream order, and null slots are skipped just as encode skipped them.
      int size = super.decode( context, iStream );
      if( isRepeating )
      {
         if( !isNull[0] )
            this.vector[0].decode( context, iStream );
      }
      else if( noNulls )
      {
         for( int i = 0; i < size; i++ )
            this.vector[i].decode( context, iStream );
      }
      else
      {
         for( int i = 0; i < size; i++ )
            if( !isNull[i] )
               this.vector[i].decode( context, iStream );
      }
      return size;
   }
   
   @Override
   public int sizeOf()
   {
      int result = super.sizeOf();
      // size of this.vector:
      result += ValueSizeInfo.getSizeOf( ValueSizeInfo.ValueEntry.PRIMITIVEINT ) * ( nFields + 1 ) * this.vector.length;
      
      result += ValueSizeInfo.getSizeOf( ValueSizeInfo.ValueEntry.PRIMITIVEINT ) * 2;
      
      return result;
   }

   @Override
   public int hashCode( int index )
   {
      // The hash covers the raw fields only: the sign is not included and the fields are not
      // normalized first. Nulls hash to Integer.MIN_VALUE.
      if( isRepeating )
         index = 0;
      if( isNull[index] )
         return Integer.MIN_VALUE;
      return Arrays.hashCode( this.vector[index].fields );
   }

   @Override
   public void getValue( int index, Value v )
   {
      // The format id is set on the value whether or not the slot is null.
      v.setFormatId( formatId );
      if( isNull[index] )
         v.setNull();
      else
         ( (IntervalValue)v ).set( vector[index] );
   }

   @Override
   public void valueToXMLStringImpl( XMLWriter xmlWriter, int index )
   {
   }

}
