package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.CharValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.ibm.icu.text.Collator;

/**
 * Norbevia Query Engine
 *
 */
public class CharType extends ExternalBufferType
{
  static final long serialVersionUID = -5117305801160082662L;

  // Name of the object type.
  public static final String TYPE_NAME = "char";

  // Default max length for a character type
  public static final int DEFAULT_MAXIMUM_CHAR_LENGTH = 256;

  /**
   * The singleton instance of the char type.
   */
  public static final CharType DEFAULTCHARTYPE = new CharType( DEFAULT_MAXIMUM_CHAR_LENGTH );

  /**
   * Create a string type with a maximum length.
   *
   * @param maxStrLength The maximum length of the string
   */
  CharType( int maxStrLength )
  {
    // Goes through ExternalBufferType(int), which uses type code 45 and rejects lengths below -1
    // under the externalBuffer name.
    super( maxStrLength );

    // -1 is accepted and anything smaller is rejected.
    if ( maxStrLength < -1 )
    {
      throw new TypeInvalidArgumentException(
        XQEMessageKeys.DAT_InvalidStringLength,
        Integer.toString( maxStrLength ),
        getTypeName() );
    }

    maximumLength = maxStrLength;
  }

  /**
   * Create a string type with a maximum length.
   *
   * @param dType Type code for this data type.
   * @param maxStrLength The maximum length of the string
   */
  protected CharType( byte dType, int maxStrLength )
    throws TypeInvalidArgumentException
  {
    // Subclasses pass their own type code. Length checking is done in ExternalBufferType.
    super( dType, maxStrLength );

  }

  /**
   * Get a new instance of string data value.
   *
   * @param collator - a Collator instance.
   *
   * @return A new instance of string data value.
   */
  @Override
  public IValue createValue( Collator collator )
  {
    TextValue v = DataValueFactory.createCharValue( this, collator );

    return v;
  }

  /**
   * Get a new instance of string data value.
   *
   * @return A new instance of string data value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createCharValue( this );
  }

  /**
   * Get the size of the runtime representation of the value.
   *
   * @return Size of the runtime representation of the value.
   */
  @Override
  public int getEncodedValueSize()
  {
    return CharValue.getEncodedSize();
  }

  /**
   * Does this type have a maximum length?
   *
   * @return true if this type has a maximum length, false otherwise.
   */
  @Override
  public boolean hasMaximumLength()
  {
    // Always reported as having a maximum length, even though
    // maximumLength may still be -1.
    return true;
  }

  /**
   * Gets type name for the type
   *
   * @return CharType name
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  /**
   * Compare with another object for identity
   */
  @Override
  public boolean exactlyEquivalent( Object obj )
  {
    // Same tests.
    boolean status = super.exactlyEquivalent( obj );

    // Check for same class of object.
    if ( status )
    {
      // Narrows the TextType checks. instanceof also accepts subclasses of CharType and rejects
      // null.
      status = ( obj instanceof CharType );
    }

    return status;
  }

  /**
   * @return the java.sql.Types.CHAR value
   */
  @Override
  public int getJDBCType()
  {
    return 1;
  }
  
}
