package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Provides a wrapper to store a integer value.
 *
 */
public class IntegerField
    extends DynamicFieldBase
  {

  /**
   * Each instance is stored with type code 3, which ExternalizeUtil.deexternalizeDynamicFields
   * maps back to this class.
   */
  private static final long serialVersionUID = 8075046761837507602L;

  @XMLElement
  private int value = 0;


  /** Creates a field with no name & no value. */
  public IntegerField()
    {
    }


  /**
   * Creates a field with the specified name & no value.
   * @param theName the field name.
   */
  public IntegerField(String theName)
    {
    super(theName);
    }


  /**
   * Creates a field with the specified name & value.
   * @param theName the field name.
   * @param theValue the field value.
   */
  public IntegerField(String theName, int theValue)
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
    // This must stay the same as case 3 in ExternalizeUtil.deexternalizeDynamicFields.
    return 3;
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
   * Returns the field value as a <tt>int</tt>.
   *
   * @return the field value as a <tt>int</tt>.
   * @throws ClassCastException if the field type can't supply this value
   *           as a <tt>int</tt>.
   */
  @Override
  public int intValue() throws ClassCastException
    {
    return value;
    }


  /**
   * Updates the field value to the specified <tt>int</tt>. Any
   * previously existing value is discarded.
   *
   * @param theValue the new field value.
   * @throws ClassCastException if the field type can't accept this value
   *           as a <tt>int</tt>.
   */
  @Override
  public void setIntValue(int theValue) throws ClassCastException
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
    // Base data is read first, then the int, which is the same order externalize writes them.
    super.deexternalize(input);
    this.value = input.readInt();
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
    // The base class data must precede the int so that deexternalize reads the two in the same
    // order.
    super.externalize(output);
    output.writeInt(this.value);
    }


  /**
   * Compares this object to the specified object for order. A
   * <tt>null</tt> argument or one that is not an <tt>IntegerField</tt>
   * yields -1.
   *
   * @param other   the object to compare this <tt>IntegerField</tt> against.
   * @return -1 if the object is less, 0 if it's equal, and +1 if it's
   * greater, to this <tt>IntegerField</tt>.
   */
  @Override
  public int compareTo(Object other)
    {
    if (null == other) return -1;
    // Any object that is not an IntegerField orders as less, whatever its value.
    if (!(other instanceof IntegerField)) return -1;

    IntegerField otherField = (IntegerField) other;

    int lhs = intValue();
    int rhs = otherField.intValue();
    // Explicit comparisons are used instead of subtracting, which could overflow. For example,
    // Integer.MIN_VALUE - 1 wraps to a large positive number.
    if (lhs < rhs) return -1;
    if (lhs > rhs) return +1;
    return 0;
    }


  /**
   * Compares this object to the specified object. The result is
   * <tt>true</tt> if and only if the argument is a non-null
   * <tt>IntegerField</tt> object that represents the same value as this
   * object.
   *
   * @param other   the object to compare this <tt>IntegerField</tt> against.
   * @return <tt>true</tt> if the <tt>IntegerField</tt>s are equal;
   * <tt>false</tt> otherwise.
   */
  @Override
  public boolean equals(Object other)
    {
    if (null == other) return false;
    if (!(other instanceof IntegerField)) return false;

    IntegerField otherField = (IntegerField) other;
    // Equality depends only on the value, not on the field name.
    return (intValue() == otherField.intValue());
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
    hcb.append(intValue());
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
    // The copy keeps both the name and the value.
    return new IntegerField(getName(), intValue());
    }

  }
