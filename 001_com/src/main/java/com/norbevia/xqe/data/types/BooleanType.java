package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public final class BooleanType extends DataType
{
  static final long serialVersionUID = -52303321702091515L;
  // Name of the object type.
  public static final String TYPE_NAME = "boolean";

  /**
   * The singleton instance of the boolean type.
   */
  public static final BooleanType BOOLEANTYPE = new BooleanType();

  private BooleanType()
  {
    // createValue below takes no type argument, unlike the parameterised types.
    super( (byte) 51, DataSubType.BOOLEANTYPE );
  }

  /**
   * Get a new instance of boolean data value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createBooleanValue();
  }

  /**
   * Get the size of the runtime representation of the value.
   */
  @Override
  public int getEncodedValueSize()
  {
    return BooleanValue.getEncodedSize();
  }

  /**
   * Gets name of the type
   *
   * @return BooleanType name
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  @Override
  public int sizeOf()
  {
    // One byte here and in getLength, but getCCLLength reports 4. The two measures differ and are
    // not interchangeable.
    return 1;
  }

  @Override
  public int getLength()
  {
    return 1;
  }

  @Override
  public int getCCLLength()
  {
    return 4;
  }

  /**
   * Return the model string for the type.
   * @return the model string for the type.
   */
  @Override
  public String toModelType()
  {
      // The model string is the type name itself, "boolean".
      return getTypeName();
  }

  /**
   * @return the java.sql.Types.BOOLEAN value
   */
  @Override
  public int getJDBCType()
  {
      return 16;
  }
}
