/*
 * Base for named, typed dynamic fields. It holds the name, serializes it, and gives every typed
 * getter and setter a default that throws ClassCastException. A subclass overrides only the
 * accessors that fit its stored type, so asking for the wrong type raises the exception instead of
 * converting. Subclasses call super.externalize and super.deexternalize first, so the name always
 * precedes the value in the stream. They also supply the type code, the boxed value and copy.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public abstract class DynamicFieldBase 
   implements IDynamicField, Serializable
{
   /**
    * (non-Javadoc)
    * @see java.io.Serializable
    */
   private static final long serialVersionUID = -1368160542439722611L;
   
   /**
    * Message shared by every default accessor.
    */
   private static final String ERRMSG_ILLEGAL_TYPE_CAST = "Illegal type cast";
   
   /**
    * Null until a constructor or deexternalize sets it; the no-argument constructor leaves it
    * null.
    */
   @XMLElement private String name = null;
   
   public DynamicFieldBase() {}
   
   public DynamicFieldBase(String theName) 
   {
      name = theName ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#getName()
    */
   public final String getName()
   {
      return name;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#isNull()
    */
   public boolean isNull()
   {
      // A type code of -1 marks a null field; the field classes in this package shown here return
      // 0, 1 or 6.
      return getTypeCode() == -1;
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#booleanValue()
    */
   public boolean booleanValue() throws ClassCastException
   {
      // Throws unconditionally; the return below is never reached but is needed to compile, and
      // each default accessor and setter follows this pattern.
      throwIllegalTypeCast();
      return false;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#byteValue()
    */
   public byte byteValue() throws ClassCastException
   {
      throwIllegalTypeCast();
      return 0;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#shortValue()
    */
   public short shortValue() throws ClassCastException
   {
      throwIllegalTypeCast();
      return 0;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#intValue()
    */
   public int intValue() throws ClassCastException
   {
      throwIllegalTypeCast();
      return 0;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#longValue()
    */
   public long longValue() throws ClassCastException
   {
      throwIllegalTypeCast();
      return 0;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#floatValue()
    */
   public float floatValue() throws ClassCastException
   {
      throwIllegalTypeCast();
      return 0;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#doubleValue()
    */
   public double doubleValue() throws ClassCastException
   {
      throwIllegalTypeCast();
      return 0;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#stringValue()
    */
   public String stringValue() throws ClassCastException
   {
      throwIllegalTypeCast();
      return null;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#value()
    */
   public Value value() throws ClassCastException
   {
      // The same default applies to Value-typed access, so only a subclass that stores a Value can
      // answer it.
      throwIllegalTypeCast();
      return null;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setBooleanValue(boolean)
    */
   public void setBooleanValue(boolean theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setByteValue(byte)
    */
   public void setByteValue(byte theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setShortValue(short)
    */
   public void setShortValue(short theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setIntValue(int)
    */
   public void setIntValue(int theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setLongValue(long)
    */
   public void setLongValue(long theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setFloatValue(float)
    */
   public void setFloatValue(float theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setDoubleValue(double)
    */
   public void setDoubleValue(double theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setStringValue(java.lang.String)
    */
   public void setStringValue(String theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setValue(com.norbevia.xqe.data.values.Value)
    */
   public void setValue(Value theValue) throws ClassCastException
   {
      throwIllegalTypeCast();
   }


   public void deexternalize(DataInput input) throws IOException
   {
      // Reads only the name; subclasses read their value after calling this.
      name = ExternalizeUtil.deexternalizeString(input) ;
   }
   
   public void externalize(DataOutput output) throws IOException
   {
      // Writes only the name; the subclass value follows it in the stream.
      ExternalizeUtil.externalizeString(output, name);
   }
   

   
   /**
    * Static helper so every default accessor throws the same exception type and message.
    */
   protected static void throwIllegalTypeCast() 
      throws ClassCastException
   {
      throw new ClassCastException(ERRMSG_ILLEGAL_TYPE_CAST);
   }

   /**
    * Abstract so each subclass builds a copy of its own type; the subclass versions shown declare
    * no checked exception.
    */
   public abstract Object copy()
      throws CloneNotSupportedException;
   
   public String toString()
   {
      StringBuilder buf = new StringBuilder();
      // Uses the subclass's objectValue; for example, a BooleanField named "x" holding true prints
      // x=true, and a null name prints as "null".
      buf.append(getName()).append('=').append(objectValue());
      return buf.toString();
   }
   
}
