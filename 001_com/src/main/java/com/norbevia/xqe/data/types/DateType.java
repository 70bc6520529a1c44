package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;

public final class DateType extends DataType
{

  static final long serialVersionUID = 539883639050706431L;
  // Name of the object type.
  public static final String TYPE_NAME = "date";

  /**
   * The singleton instance of the date type.
   */
  public static final DateType DATETYPE = new DateType();

  /**
   * Default constructor.
   */
  private DateType()
  {
    // Date values use the date-time sub type.
    super( (byte) 57, DataSubType.DATETIMETYPE );
  }

  @Override
  public IValue createValue()
  {
    return DataValueFactory.createDateValue();
  }

  @Override
  public int getEncodedValueSize()
  {
    return DateValue.getEncodedSize();
  }

  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  @Override
  public int sizeOf()
  {
    // Four bytes both here and in getLength. Keep the two in step.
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
      // Same text as TYPE_NAME.
      return "date";
  }

  /**
   * @return the java.sql.Types.DATE value
   */
  @Override
  public int getJDBCType()
  {
      return 91; // DATE value in java.sql.Types
  }
}
