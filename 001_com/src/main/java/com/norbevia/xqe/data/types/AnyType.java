package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.IValue;

/**
 * Placeholder type with no values. createValue and getEncodedValueSize always throw, so callers
 * must check for this type before building or sizing values.
 */
public final class AnyType extends DataType
{

    // Required for serialisable objects in java
    static final long serialVersionUID = 399765684580631520L;

  // Name of the object type.
  public static final String TYPE_NAME = "anyType";

  /**
   * The singleton instance of the any type.
   */
  static final AnyType ANYTYPE = new AnyType();

  /**
   * Default constructor.
   */
  private AnyType()
  {
    super( (byte) 22, DataSubType.ANYTYPE );
  }

  /**
   * Get whether this type has scale.
   *
   * @return Whether this type has scale.
   */
  @Override
  public boolean hasScale()
  {
    // No defined scale for the any type.
    return false;
  }

  /**
   * Get scale.
   *
   * @return Scale.
   */
  @Override
  public int getScale()
  {
    // No defined scale for the any type.
    return 0;
  }

  /**
   * Return the model string for the type.
   *
   * @return the model string for the type.
   */
  @Override
  public String toModelType()
  {
    return TYPE_NAME;
  }

  /**
   * Gets type name for the object type.
   *
   * @return - AnyType type name.
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  /**
   * Values of the any type cannot be created.
   *
   * @return never returns.
   * @throws UnsupportedOperationException always.
   */
  @Override
  public IValue createValue()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The any type has no encoded value size.
   *
   * @return never returns.
   * @throws UnsupportedOperationException always.
   */
  @Override
  public int getEncodedValueSize()
  {
    throw new UnsupportedOperationException();
  }
}
