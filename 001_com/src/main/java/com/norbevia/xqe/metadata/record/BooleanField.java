/*
 * Named boolean dynamic field that stores one flag, reports type code 0, and serializes as the
 * inherited name followed by a single boolean. Equality, hash and ordering use only the flag,
 * never the name.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class BooleanField extends DynamicFieldBase
{

   private static final long serialVersionUID = -467166560906150808L;

   @XMLElement private boolean value = false ;
   
   public BooleanField() {}
   public BooleanField(String theName) { super(theName); }
   public BooleanField(String theName, boolean theValue) 
   { 
       super(theName);
       value = theValue ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#getTypeCode()
    */
   public int getTypeCode()
   {
      // Code 0 identifies this field type; ByteField uses 1, DoubleField uses 6, and
      // DynamicFieldBase treats -1 as null.
      return 0;
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#objectValue()
    */
   public Object objectValue() throws ClassCastException
   {
      // Autoboxed to Boolean.
      return value;
   }


   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#booleanValue()
    */
   public boolean booleanValue() throws ClassCastException
   {
      return value;
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setBooleanValue(boolean)
    */
   public void setBooleanValue(boolean theValue) throws ClassCastException
   {
      value = theValue;
   }
   
      
   public void deexternalize(DataInput input) throws IOException
   {
      super.deexternalize(input) ;
      // Read after the name so it mirrors externalize; swapping the order would misread the
      // stream.
      value = input.readBoolean() ;
   }
   
   public void externalize(DataOutput output) throws IOException
   {
      super.externalize(output);
      output.writeBoolean(value) ;
   }
   

   
   public int compareTo(Object other)
   {
      // Null and non-BooleanField arguments both return -1, placing this field first.
      if (null == other) return -1 ;
      if (!(other instanceof BooleanField)) return -1 ;
      BooleanField otherField = (BooleanField)other ;
      
      int lhs = 0 ;
      int rhs = 0 ;
      // Maps false to 0 and true to 1, so false sorts before true; true compared with false gives
      // 1 - 0 = 1.
      if (booleanValue()) lhs = 1 ;
      if (otherField.booleanValue()) rhs = 1 ;
      
      return lhs - rhs ;
   }
   
   public boolean equals(Object other)
   {
      if (null == other) return false ;
      if (!(other instanceof BooleanField)) return false ;
      BooleanField otherField = (BooleanField)other ;
      
      // Names are ignored, so two fields with different names but the same flag are equal.
      return (booleanValue() == otherField.booleanValue()) ;
   }
   
   public int hashCode()
   {
      HashCodeBuilder hcb = new HashCodeBuilder() ;
      // The hash depends only on the flag, which keeps it consistent with equals.
      hcb.append(booleanValue()) ;
      return hcb.toHashCode() ;
   }


   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.DynamicFieldBase#copy()
    */
   public Object copy()
   {
      // A new field with the same name and flag; the copy shares no state with this field.
      return new BooleanField(getName(), booleanValue());
   }


}
