package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Provides a wrapper to store a float value.
 *
 */
public class FloatField
    extends DynamicFieldBase
  {

  /**
   * Each instance is stored with type code 5. ExternalizeUtil.deexternalizeDynamicFields maps that
   * code back to this class, so the two must change together.
   */
  private static final long serialVersionUID = 7496094901662041829L;

  @XMLElement
  private float value = 0.0f;


  /** Creates a field with no name & no value. */
  public FloatField()
    {
    }


  /**
   * Creates a field with the specified name & no value.
   * @param theName the field name.
   */
  public FloatField(String theName)
    {
    super(theName);
    }


  /**
   * Creates a field with the specified name & value.
   * @param theName the field name.
   * @param theValue the field value.
   */
  public FloatField(String theName, float theValue)
    {
    super(theName);
    this.value = theValue;
    }


  /**
   * Returns an integer specifying what field type this is.
   * @return the field type.
   */
  @Override
  public int getTypeCode()
    {
    // This must stay the same as case 5 in ExternalizeUtil.deexternalizeDynamicFields, or stored
    // fields will be read back as the wrong class.
    return 5;
    }


  /**
   * Returns the field value as a generic object.
   *
   * @return the field value as an object.
   * @throws ClassCastException if the field type can't supply this value
   *           as an object.
   */
  @Override
  public Object objectValue() throws ClassCastException
    {
    return value;
    }


  /**
   * Returns the field value as a <tt>float</tt>.
   *
   * @return the field value as a <tt>float</tt>.
   * @throws ClassCastException if the field type can't supply this value
   *           as a <tt>float</tt>.
   */
  @Override
  public float floatValue() throws ClassCastException
    {
    return value;
    }


  /**
   * Updates the field value to the specified <tt>float</tt>. Any
   * previously existing value is discarded.
   *
   * @param theValue the new field value.
   * @throws ClassCastException if the field type can't accept this value
   *           as a <tt>float</tt>.
   */
  @Override
  public void setFloatValue(float theValue) throws ClassCastException
    {
    this.value = theValue;
    }


  /**
   * Reads the field value from the specified data input.
   *
   * @param input the data input.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public void deexternalize(DataInput input) throws IOException
    {
    // Base data is read first, then the float, which is the same order externalize writes them.
    super.deexternalize(input);
    this.value = input.readFloat();
    }


  /**
   * Writes the field value to the specified data output.
   *
   * @param output the data output.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public void externalize(DataOutput output) throws IOException
    {
    // The base class data must precede the float so that deexternalize reads the two in the same
    // order.
    super.externalize(output);
    output.writeFloat(this.value);
    }


  /**
   * Compares this object to the specified object for order. A
   * <tt>null</tt> argument or one that is not a <tt>FloatField</tt>
   * yields -1.
   *
   * @param other   the object to compare this <tt>FloatField</tt> against.
   * @return -1 if the object is less, 0 if it's equal, and +1 if it's
   * greater, to this <tt>FloatField</tt>.
   */
  @Override
  public int compareTo(Object other)
    {
    if (null == other) return -1;
    // Any object that is not a FloatField orders as less, whatever its value.
    if (!(other instanceof FloatField)) return -1;

    FloatField otherField = (FloatField) other;

    float lhs = floatValue();
    float rhs = otherField.floatValue();
    // If either side is NaN, both tests are false and the result is 0.
    if (lhs < rhs) return -1;
    if (lhs > rhs) return +1;
    return 0;
    }


  /**
   * Compares this object to the specified object. The result is
   * <tt>true</tt> if and only if the argument is a non-null
   * <tt>FloatField</tt> object that represents the same value as this
   * object.
   *
   * @param other   the object to compare this <tt>FloatField</tt> against.
   * @return <tt>true</tt> if the <tt>FloatField</tt>s are equal;
   * <tt>false</tt> otherwise.
   */
  @Override
  public boolean equals(Object other)
    {
    if (null == other) return false;
    if (!(other instanceof FloatField)) return false;

    FloatField otherField = (FloatField) other;
    // Uses float ==, so 0.0f equals -0.0f and NaN equals nothing, itself included.
    return (floatValue() == otherField.floatValue());
    }


  /**
   * Returns a hash code based on the field value.
   *
   * @return a int that represents a hashcode for this object.
   */
  @Override
  public int hashCode()
    {
    HashCodeBuilder hcb = new HashCodeBuilder();
    hcb.append(floatValue());
    return hcb.toHashCode();
    }


  /**
   * Returns a copy of this object.
   *
   * @return a copy of this object.
   */
  @Override
  public Object copy()
    {
    return new FloatField(getName(), floatValue());
    }

  }
