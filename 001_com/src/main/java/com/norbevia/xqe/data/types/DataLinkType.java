package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataLinkValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Data link type with a single instance, grouped under the variant sub type.
 */
public final class DataLinkType extends DataType
{
  static final long serialVersionUID = 539883639077706431L;
  // Name of the object type.
  public static final String TYPE_NAME = "datalink";

  /**
   * The singleton instance of the data link type.
   */
  public static final DataLinkType DATALINKTYPE = new DataLinkType();

  private DataLinkType()
  {
    super( (byte) 48, DataSubType.VARIANTTYPE );
  }


  @Override
  public IValue createValue()
  {
    return DataValueFactory.createDataLinkValue();
  }

  @Override
  public int getEncodedValueSize()
  {
    return DataLinkValue.getEncodedSize();
  }

  /**
   * Gets name of the type
   *
   * @return DataLinkType name
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  @Override
  public String toModelType()
  {
    // Reported to the model as unsupported rather than by its type name.
    return "unsupported";
  }

  /**
   * @return the java.sql.Types.DATALINK value
   */
  @Override
  public int getJDBCType()
  {
    return 70;
  }  
}
