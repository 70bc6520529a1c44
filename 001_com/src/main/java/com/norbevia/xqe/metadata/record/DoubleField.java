/*
 * Named double dynamic field with type code 6. Only doubleValue and setDoubleValue are overridden,
 * so reading it as any other primitive throws the inherited ClassCastException. Serialization
 * writes the name and then eight bytes for the value. Comparison, equality and hash ignore the
 * name.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class DoubleField extends DynamicFieldBase
{
   private static final long serialVersionUID = 1257692655724790430L;

   @XMLElement private double value = 0.00 ;
   
   public DoubleField() {}
   public DoubleField(String theName) { super(theName); }
   public DoubleField(String theName, double theValue) 
   { 
       super(theName);
       value = theValue ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#getTypeCode()
    */
   public int getTypeCode()
   {
      // Code 6 identifies double fields; DynamicFieldBase treats -1 as null.
      return 6;
   }
   
   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#objectValue()
    */
   public Object objectValue() throws ClassCastException
   {
      // Autoboxed to Double.
      return value;
   }


   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#doubleValue()
    */
   public double doubleValue() throws ClassCastException
   {
      return value ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.IDynamicField#setDoubleValue(double)
    */
   public void setDoubleValue(double theValue) throws ClassCastException
   {
      value = theValue ;
   }
   
      
   public void deexternalize(DataInput input) throws IOException
   {
      super.deexternalize(input) ;
      // Eight bytes, read after the name to mirror externalize.
      value = input.readDouble() ;
   }
   
   public void externalize(DataOutput output) throws IOException
   {
      super.externalize(output);
      output.writeDouble(value) ;
   }
   

   
   public int compareTo(Object other)
   {
      // Null or other field types return -1, placing this field first.
      if (null == other) return -1 ;
      if (!(other instanceof DoubleField)) return -1 ;
      DoubleField otherField = (DoubleField)other ;
      
      double lhs = doubleValue() ;
      double rhs = otherField.doubleValue() ;
      
      // Uses < and >, so when either side is NaN both tests fail and the method returns 0; for
      // example, NaN compared with 1.0 gives 0.
      if (lhs < rhs) return -1 ;
      if (lhs > rhs) return 1 ;
      return 0 ;
   }
   
   public boolean equals(Object other)
   {
      if (null == other) return false ;
      if (!(other instanceof DoubleField)) return false ;
      DoubleField otherField = (DoubleField)other ;
      
      // Compares the values with == and ignores the name.
      return (doubleValue() == otherField.doubleValue()) ;
   }
   
   public int hashCode()
   {
      HashCodeBuilder hcb = new HashCodeBuilder() ;
      hcb.append(doubleValue()) ;
      return hcb.toHashCode() ;
   }

   /* (non-Javadoc)
    * @see com.norbevia.xqe.metadata.record.DynamicFieldBase#copy()
    */
   public Object copy()
   {
      // The copy keeps the same name and value.
      return new DoubleField(getName(), doubleValue());
   }
   

}
