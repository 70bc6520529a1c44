package com.norbevia.xqe.data.types;

import com.norbevia.xqe.exception.XQEMessageKeys;

public abstract class ExternalBufferType extends TextType
{
  // Required for serialisable objects in java.
  static final long serialVersionUID = -5117305801160082662L;

  // LPAREN and RPAREN
  private static final String LPAREN = "(";
  private static final String RPAREN = ")";

  // Name of the object type.
  public static final String TYPE_NAME = "externalBuffer";

  /**
   * Create the external buffer type from the instance of the object type.
   *
   * @param dType Type of data
   */
  protected ExternalBufferType( byte dType )
  {
    super( dType );
  }

  /**
   * Create the external buffer type with the external buffer type code.
   */
  protected ExternalBufferType()
  {
    // Type code 45 is used for plain external buffers, and subclasses pass their own.
    super( (byte) 45 );
  }

  /**
   * Create a string type with a maximum length.
   *
   * @param maxStrLength The maximum length of the string
   */
  public ExternalBufferType( int maxStrLength )
  {
    this( (byte) 45, maxStrLength );
  }

  /**
   * Create a string type with a maximum length.
   *
   * @param dType Type of data
   * @param maxStrLength The maximum length of the string
   */
  protected ExternalBufferType( byte dType, int maxStrLength )
    throws TypeInvalidArgumentException
  {
    super( dType );

    // -1 is allowed and anything smaller throws, reported under this class's TYPE_NAME even when
    // called from a subclass.
    if ( maxStrLength < -1 )
    {
      throw new TypeInvalidArgumentException(
        XQEMessageKeys.DAT_InvalidStringLength,
        Integer.toString( maxStrLength ),
        TYPE_NAME );
    }

    maximumLength = maxStrLength;
  }

  // Map the object type to its SQL type name with an optional (n)
   @Override
  public String getSQLText()
  {
      StringBuilder buffer = new StringBuilder();
    buffer.append( getSQLTypeName() );

    // A length of 0 or -1 leaves the length off. A length of 20 gives "<SQL type name>(20)".
    if ( maximumLength > 0 )
    {
      buffer.append( String.format( "(%1$d)", maximumLength ) );
    }

    return buffer.toString();
    }

  /**
   * Returns a String describing the character type as:
   * typeName(length)
   *
   * @return String describing the character type.
   */
  @Override
  public String toString()
  {
    String value = getTypeName();

    // Unlike getSQLText, a length of 0 is printed here, as "char(0)", while -1 prints the bare
    // name.
    if ( maximumLength >= 0 )
    {
      value = value + LPAREN + maximumLength + RPAREN;
    }

    return value;
  }
}
