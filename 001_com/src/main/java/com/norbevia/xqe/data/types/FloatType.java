package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.FloatValue;
import com.norbevia.xqe.data.values.IValue;

/**
 * Fixed 4-byte floating type. Precision is always 7 and scale always 0.
 */
public final class FloatType extends NumericType
{
    // Required for serialisable objects in java
    static final long serialVersionUID = 2191563782459021266L;

    // Name of the object type.
    public static final String TYPE_NAME = "float";

    /**
     * Matches the literal 4 in sizeOf and getLength, so change them together.
     */
    public static final int FLOAT_SIZE = 4;

    public static final int FLOAT_PRECISION = 7;

    /**
     * The singleton instance of the FloatType
     */
    public static final FloatType FLOATTYPE = new FloatType();

    /**
     * Default constructor.
     */
    private FloatType()
    {
        super( (byte) 10 );
    }

  /**
   * Create a new empty data value for a float.
   *
   * @return IValue Empty new float value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createFloatValue();
  }

  /**
   * Gets the byte count that encodes one value.
   *
   * @return The byte count that encodes one value.
   */
  @Override
  public int getEncodedValueSize()
  {
    return FloatValue.getEncodedSize();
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
    // Defers to NumericType rather than to getScale, which is always 0.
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
    return FLOAT_PRECISION;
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
   * @return FloatType name
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  /**
   * Gets the length in bytes for float.
   *
   * @return The length in bytes.
   */
  @Override
  public int sizeOf()
  {
        return 4;
    }

    @Override
    public int getLength()
    {
        return 4;
    }

  /**
   * Return the model string for the type.
   *
   * @return the model string for the type.
   */
  @Override
  public String toModelType()
  {
      // The model string is "float32" rather than the type name "float".
      return "float32";
  }

  /**
   * @return the java.sql.Types.FLOAT value
   */
  @Override
  public int getJDBCType()
  {
      return 6; 
  }
}
