package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultsets.ContextValue;

/**
 * Wraps another type for context entries. Codes, precision, scale, length, equality and text come
 * from the wrapped type, while value creation and the name are its own.
 */
public final class ContextValueType extends DataType
{

    // Required for serialisable objects in java
    static final long serialVersionUID = 0L;

    private IDataType wrappedType;

    /**
     * Create a context value type wrapping the given type.
     */
    ContextValueType( IDataType underlyingType )
    {
        // A null underlying type fails here with a NullPointerException.
        super( underlyingType.getCCLTypeCode(), underlyingType.getSubType() );
        wrappedType = underlyingType;
    }

  /**
   * Create a new empty data value for a context entry.
   *
   * @return IValue Empty context entry value.
   */
  @Override
  public IValue createValue()
  {
    return new ContextValue();
  }

  /**
   * Gets the byte count that encodes one context entry value.
   *
   * @return The byte count that encodes one context entry value.
   */
  @Override
  public int getEncodedValueSize()
  {
    // No fixed encoded size is given for context entries.
    return -1;
  }

  /**
   * Gets type name for the object type.
   *
   * @return - ContextValueType type name.
   */
  @Override
  public String getTypeName()
  {
    return "ContextValue";
  }

  @Override
  public int hashCode()
  {
    return wrappedType.hashCode();
  }

  @Override
  public boolean equals( Object obj )
  {
    // Compares the wrapped type with obj, so a context type equals the type it wraps whenever that
    // type's equals accepts it.
    return wrappedType.equals( obj );
  }

  @Override
  public int getPrecision() throws XQERuntimeException
  {
    return wrappedType.getPrecision();
  }

  @Override
  public int getScale() throws XQERuntimeException
  {
    return wrappedType.getScale();
  }

  @Override
  public int getLength()
  {
    return wrappedType.getLength();
  }

  @Override
  public boolean hasPrecision()
  {
    return wrappedType.hasPrecision();
  }

  @Override
  public boolean hasScale()
  {
    return wrappedType.hasScale();
  }

  @Override
  public String toString()
  {
    return wrappedType.toString();
  }
}
