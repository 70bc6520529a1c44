/*
 * Base for interval values made of a sign and a fixed number of int fields whose meaning the
 * subclasses give. It sets these from strings, vector structs or other values and keeps the sign
 * as plus or minus one alongside the fields. The numeric getters go through the subclass's
 * getInteger and a temporary IntegerValue, and the encoding adds the sign as a single byte after
 * the base state.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Arrays;

public abstract class IntervalValue extends Value
	implements IExtract, IAddable, ISubtractable, IMultiplicable, IDivisible,INegatable {                                                     
	static final long serialVersionUID = -4231132006736867360L;
 
 /**
  * Kept as 1 or -1 apart from the fields.
  */
 protected int sign = 1;
 protected int[] fields;
 
 
  /**
   * The field count is fixed when the value is built and sets the length of fields.
   */
  IntervalValue(IntervalType type, int nFields)
 {
	 super(type);
	 fields = new int[nFields];
 }
 
 /**
  * Gives a valid positive zero with every field cleared, not a null.
  */
 public void zero() {
	sign = 1;
	for (int i=0; i< fields.length; i++){
		fields[i] = 0;
	}
	setNotNull();
}
 
public void set(Object pObject) throws UnsupportedOperationException
{
	if(pObject == null)
		setNull();
	else if(pObject instanceof String)
		set((String)pObject);
	else if (pObject instanceof IntervalColumnVector.IntervalStruct)
		set((IntervalColumnVector.IntervalStruct)pObject);
	else 
		super.set(pObject);
}
 
 public void abs() throws XQERuntimeException
 {
     if (!isOK())
     {
    	 return;
     }
     else if (isNull())
     {
    	 return;
     }
     else
     {
    	 // Only the sign changes, because the fields hold the size of the interval.
    	 if(sign<0)
    		 sign=1;
     }
 }

    public int getSign() {
        return sign;
    }

 public void subtract(IValue v1, IValue v2)
         throws ValueArithmeticException
 {
   // The value is overwritten by the first operand and then reduced by the second.
   this.set(v1);
   subtract(v2);
 }

    public boolean exactlyEquivalent(Value otherValue)
 {
     boolean result = super.exactlyEquivalent(otherValue);
     if(result && isOK())
         result = sign == ((IntervalValue)otherValue).sign;
     return result;
 }

 public void decode(XDataContext context, DataInput iStream)
	 throws java.io.IOException
 {
   super.decode(context,iStream);
   // The sign is read after the base state, in the order encode writes it.
   sign = iStream.readByte();
 }
 
 public void encode(XDataContext context, DataOutput oStream)
	 throws java.io.IOException
 {
   super.encode(context,oStream);
   oStream.writeByte(sign);
 }

 public Object getObject() {
	return getString();
 }

 public int[] getFields() {
	 // Callers get a copy, so changing it does not alter this value.
	 return Arrays.copyOf(fields, fields.length);
 }

 public void set(IntervalColumnVector.IntervalStruct iStruct) throws ValueConversionException
 {
	sign = iStruct.sign;
 	// The struct's fields go into the start of this array, so the struct may not have more fields
 	// than this interval has.
 	System.arraycopy(iStruct.fields, 0, fields, 0, iStruct.fields.length);
 	setNotNull();
 }
 
public short getShort(int precision, int scale) {
	IntegerValue v = DataValueFactory.createIntegerValue();
	v.set(getInteger(precision, scale));
 	return v.getShort(); 
 }

 public long getLong(int precision, int scale) {

	IntegerValue v = DataValueFactory.createIntegerValue();
	v.set(getInteger(precision, scale));
 	return v.getLong(); 
 }

  public float getFloat() {
 	IntegerValue v = DataValueFactory.createIntegerValue();
	IntegerType it = DataTypeFactory.getIntegerType();
	// The float and double forms use the default integer type's precision and scale, not
	// caller-given ones.
	v.set(getInteger(it.getPrecision(),it.getScale()));
 	return v.getFloat(); 
  }

  public double getDouble() {
 	IntegerValue v = DataValueFactory.createIntegerValue();
	IntegerType it = DataTypeFactory.getIntegerType();
	v.set(getInteger(it.getPrecision(),it.getScale()));
 	return v.getDouble(); 
  }
}
