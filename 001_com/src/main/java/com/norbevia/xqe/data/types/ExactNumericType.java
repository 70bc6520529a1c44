package com.norbevia.xqe.data.types;

/**
 * Abstract base class to provide some functionality for all exact numeric
 * types;integer, smallint, tinyint, and decimal.
 *
 */
public abstract class ExactNumericType extends NumericType
{
  /** The Serial Version UID */
  static final long serialVersionUID = 399765684580631520L;

  protected static final int TEN = 10;

  /**
   * The precision of the type. It affects our ability to accurately
   * represent the exact value.
   */
  protected int precision;

  /**
   * The scale of the type. The location of the decimal point in the
   * number.
   */
  protected int scale;

  /**
   * Collection type code, precision and scale
   *
   * @param dType Type code for this data type.
   * @param thePrecision The type precision.
   * @param theScale The type scale.
   *
   */
  protected ExactNumericType( byte dType, int thePrecision, int theScale )
  {
    // Stores precision and scale without checks. Subclasses such as DecimalType validate them.
    super( dType );
    precision = thePrecision;
    scale = theScale;
  }

  /**
   * Does this type have a precision?
   *
   * @return Always True.
   */
  @Override
  public boolean hasPrecision()
  {
    return true;
  }

  /**
   * Gets precision specified in this type.
   *
   * @return Maximum precision specified.
   */
  @Override
  public int getPrecision()
  {
    return precision;
  }

  /**
   * Gets scale specified in this type.
   *
   * @return Scale specified on this type.
   */
  @Override
  public int getScale()
  {
    return scale;
  }

  /**
   * Does this type have a scale?
   *
   * @return True if the scale is not zero. False otherwise.
   */
  @Override
  public boolean hasScale()
  {
    // Negative scales also count as having a scale.
    return scale != 0;
  }

  /**
   * Compare with another data type for identity. Use this to weed out
   * string and collection types that have to match in size as well as
   * struct types that need all the same subelement type info.
   */
  @Override
  public boolean exactlyEquivalent( Object obj )
  {
    // Now institute type-specific tests.
    if ( !( obj instanceof ExactNumericType ) )
    {
      // Also the result for null.
      return false;
    }

    // The subclass equals decides type identity, and then scale and precision are compared
    // directly as well.
    ExactNumericType dt = (ExactNumericType) obj;

    // Now institute type-specific tests...
    return equals( dt ) && scale == dt.scale && precision == dt.precision;
  }

  /**
   * Returns a String describing the numeric type in the format:
   * datatype(precision, scale). If the scale is zero, the (precision, scale)
   * is dropped.
   *
   * @return String describing the type
   */
  @Override
  public String toString()
  {
    String value = getTypeName();

    // A type with scale 0 prints as its bare name, while scale 2 with precision 10 prints as
    // "name(10,2)". DecimalType overrides this.
    if ( hasScale() )
    {
      value = value + "(" + getPrecision() + "," + getScale() + ")";
    }

    return value;
  }
}
