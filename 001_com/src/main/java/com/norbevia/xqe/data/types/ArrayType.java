package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Norbevia Query Engine
 *
 */
public class ArrayType extends CollectionType
{
  /// Required for serialisable objects in java
  static final long serialVersionUID = 1L;

  /// The name of the type
  public static final String TYPE_NAME = "array";

  /// The default maximum length of the array
  public static final int DEFAULT_MAX_LENGTH = -1;

  /// The singleton instance of the array type.
  public static final ArrayType ARRAYTYPE = new ArrayType();

  /**
   * Stays -1 unless the two-argument constructor supplies a length.
   */
  private int maxLength = DEFAULT_MAX_LENGTH;

  /**
   * Default constructor.
   */
  ArrayType()
  {
    // No element type is set here, so getElementType returns null for the ARRAYTYPE singleton.
    super( (byte) 102 );
    // maxLength needs to be set after call to super()
    // because super() context must be the first statement
    maxLength = DEFAULT_MAX_LENGTH;
  }

  /**
   * Create an array type with the given element type.
   *
   * @param dType the type of the array elements
   */
  ArrayType( IDataType dType )
  {
    super( (byte) 102 );
    // Assigned after super() because CollectionType's constructor takes only the type code.
    dataType = dType;
  }

  /**
   *
   * @param dType the type of the array elements
   * @param length the maximum number of elements in the array
   */
  ArrayType( IDataType dType, int length )
  {
    this( dType );
    // maxLength needs to be set after call to this()
    // because this() call must be the first statement
    maxLength = length;
  }

  /**
   * Gets the maximum number of elements in the array.
   *
   * @return The maximum number of elements.
   */
  @Override
  public int getMaxLength()
  {
    return maxLength;
  }

  /**
   * Create a new empty array data value.
   *
   * @return IValue Empty array data value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createArrayValue( this );
  }

  /**
   * Gets the byte count that encodes data of this type.
   *
   * @return the byte count that encodes data of this type.
   */
  @Override
  public int getEncodedValueSize()
  {
    return ArrayValue.getEncodedSize();
  }

  /**
   * Gets type name for the type
   *
   * @return ArrayType name
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  // Map the collection type to SQL text: <element type> array[n]
   @Override
  public String getSQLText()
  {
    // For element type decimal(10,2) and maxLength 5 this gives "decimal(10,2) array[5]". The
    // default length prints as "[-1]".
    if ( dataType == null )
    {
      return String.format( "%s[%d]", getTypeName(), maxLength );
    }
    return String.format( "%s %s[%d]", dataType.toString(), getTypeName(), maxLength );
  }

  /**
   * @return the java.sql.Types.ARRAY value
   */
  @Override
  public int getJDBCType()
  {
    return 2003;
  }

  /**
   * Get the string representation of the type.
   *
   * @return the string representation of the type.
   */
  @Override
  public String toString()
  {
    return getSQLText();
  }
}
