package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;

/**
 * Fixed 8-byte floating type. Precision is always 15 and scale always 0.
 */
public final class DoubleType extends NumericType
{
  // Required for serialisable objects in java
  static final long serialVersionUID = 2191563782459021266L;

  // Name of the object type.
  public static final String TYPE_NAME = "double";

  /**
   * Matches the literal 8 returned by sizeOf and getLength, so change them together.
   */
  public static final int DOUBLE_SIZE = 8;

  public static final int DOUBLE_PRECISION = 15;

  /**
   * The singleton instance of the DoubleType
   */
  public static final DoubleType DOUBLETYPE = new DoubleType();

  /**
   * Default constructor.
   */
  private DoubleType()
  {
    // No precision or scale is stored, and the getters below return constants.
    super( (byte) 11 );
  }

  /**
   * Create a new empty data value for a double.
   *
   * @return IValue Empty new double value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createDoubleValue();
  }

  /**
   * Gets the byte count that encodes one value.
   *
   * @return The byte count that encodes one value.
   */
  @Override
  public int getEncodedValueSize()
  {
    return DoubleValue.getEncodedSize();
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
   * Does this type have a scale?
   *
   * @return The result of the parent type.
   */
  @Override
  public boolean hasScale()
  {
    // Defers to NumericType rather than checking getScale, which is always 0 here.
    return super.hasScale();
  }

  /**
   * Gets precision specified in this type.
   *
   * @return Maximum precision specified.
   */
  @Override
  public int getPrecision()
  {
    return DOUBLE_PRECISION;
  }

  /**
   * Gets scale specified in this type.
   *
   * @return Scale specified on this type.
   */
  @Override
  public int getScale()
  {
    return 0;
  }


  /**
   * Gets type name for the type
   *
   * @return DoubleType name
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  // Map the double type to SQL string DOUBLE PRECISION
   @Override
  public String getSQLTypeName()
  {
    // SQL text uses "DOUBLE PRECISION" while the type name stays "double".
    return "DOUBLE PRECISION";
  }

  /**
   * Gets the length in bytes for double.
   *
   * @return The length in bytes.
   */
  @Override
  public int sizeOf()
  {
    return 8;
  }

  @Override
  public int getLength()
  {
    return 8;
  }

  /**
   * Return the model string for the type.
   *
   * @return the model string for the type.
   */
  @Override
  public String toModelType()
  {
      return "float64";
  }

  /**
   * @return the java.sql.Types.DOUBLE value
   */
  @Override
  public int getJDBCType()
  {
      return 8;
  }
}
