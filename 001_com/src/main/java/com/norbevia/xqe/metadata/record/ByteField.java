/*
 * Named byte dynamic field with type code 1. Besides byteValue, it answers every wider numeric
 * accessor by widening the stored byte, so the sign is kept: a stored -5 reads as -5 from
 * intValue, longValue, floatValue and doubleValue. Only setByteValue is overridden for writing.
 * The other setters, booleanValue and stringValue fall through to the inherited
 * ClassCastException. Serialization writes the name and then one byte; equality, hash and ordering
 * use only the value.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class ByteField extends DynamicFieldBase
{

   private static final long serialVersionUID = 7106111961343709166L;

   /**
    * Holds -128 to 127 and defaults to 0.
    */
   @XMLElement private byte value = (byte)0 ;
   
   public ByteField() {}
   public ByteField(String theName) { super(theName); }
   public ByteField(String theName, byte theValue) 
   { 
       super(theName);
       value = theValue ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#getTypeCode()
    */
   public int getTypeCode()
   {
      return 1;
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#objectValue()
    */
   public Object objectValue() throws ClassCastException
   {
      return value;
   }


   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#byteValue()
    */
   public byte byteValue() throws ClassCastException
   {
      return value ;
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#shortValue()
    */
   public short shortValue() throws ClassCastException
   {
      // Widening cast; every byte fits, so no value changes.
      return (short) value ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#intValue()
    */
   public int intValue() throws ClassCastException
   {
      return value ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#longValue()
    */
   public long longValue() throws ClassCastException
   {
      return value ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#floatValue()
    */
   public float floatValue() throws ClassCastException
   {
      return value ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#doubleValue()
    */
   public double doubleValue() throws ClassCastException
   {
      return value ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setByteValue(byte)
    */
   public void setByteValue(byte theValue) throws ClassCastException
   {
      value = theValue ;
   }
   
      
   public void deexternalize(DataInput input) throws IOException
   {
      super.deexternalize(input) ;
      // One byte, read after the name to mirror externalize.
      value = input.readByte() ;
   }
   
   public void externalize(DataOutput output) throws IOException
   {
      super.externalize(output);
      // writeByte writes the low eight bits of its int argument, which here is the whole byte.
      output.writeByte(value) ;
   }
   

   
   public int compareTo(Object other)
   {
      // Null or non-ByteField arguments return -1, placing this field first.
      if (null == other) return -1 ;
      if (!(other instanceof ByteField)) return -1 ;
      ByteField otherField = (ByteField)other ;
      
      byte lhs = byteValue() ;
      byte rhs = otherField.byteValue() ;
      
      // Uses explicit comparisons rather than subtraction; for example, 3 compared with -2 returns
      // 1.
      if (lhs < rhs) return -1 ;
      if (lhs > rhs) return 1 ;
      return 0 ;
   }
   
   public boolean equals(Object other)
   {
      if (null == other) return false ;
      if (!(other instanceof ByteField)) return false ;
      ByteField otherField = (ByteField)other ;
      
      // The name is not compared.
      return (byteValue() == otherField.byteValue()) ;
   }
   
   public int hashCode()
   {
      HashCodeBuilder hcb = new HashCodeBuilder() ;
      hcb.append(byteValue()) ;
      return hcb.toHashCode() ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.DynamicFieldBase#copy()
    */
   public Object copy()
   {
      // The copy keeps both name and value.
      return new ByteField(getName(), byteValue());
   }
   
   

}
