package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.BinaryValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Fixed-length binary whose maximum length also serves as its precision.
 */
public final class BinaryType extends DataType
{
  static final long serialVersionUID = 1L;

  // Name of the object type.
  public static final String TYPE_NAME = "binary";

  // Default max length for a binary
  public static final int DEFAULT_MAXIMUM_LENGTH = 1;

  /**
   * The singleton instance of the binary type.
   */
  public static final BinaryType DEFAULTBINARYTYPE =
    new BinaryType( DEFAULT_MAXIMUM_LENGTH );

  protected int maximumLength;

  /**
   * Create a binary type with a maximum length.
   */
  BinaryType( int maxLength )
  {
    super( (byte) 23, DataSubType.BINARYTYPE );
    // Stored as given. The default singleton uses 1.
    maximumLength = maxLength;

  }

  /**
   * Create a new empty binary data value.
   *
   * @return IValue Empty binary data value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createBinaryValue( this );
  }

  /**
   * Gets the byte count that encodes one binary value.
   *
   * @return The byte count that encodes one binary value.
   */
  @Override
  public int getEncodedValueSize()
  {
    return BinaryValue.getEncodedSize();
  }

  /**
   * Gets type name for the object type.
   *
   * @return - BinaryType type name.
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  // Map the object type to binary(n)
   @Override
  public String getSQLText()
  {
        // For the default singleton this gives "binary(1)".
        return String.format( "%s(%d)", getTypeName(), maximumLength );
    }
    @Override
    public int getPrecision()
    {
        // For binary, precision and maximum length are the same number.
        return maximumLength;
    }

    /**
     * Gets the maximum length of the binary type.
     *
     * @return The maximum length.
     */
    @Override
    public int getMaxLength()
    {
        return maximumLength;
    }

    /**
     * @return the java.sql.Types.BINARY value
     */
    @Override
    public int getJDBCType()
    {
        return - 2; // BINARY value in java.sql.Types
    }
  
}
